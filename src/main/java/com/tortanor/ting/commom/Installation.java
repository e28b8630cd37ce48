/*
 * Gives the app a random identifier that lasts across launches: the first call writes a UUID to
 * the INSTALLATION file in the app's files folder, and later calls return the value read back from
 * it.
 */
package com.tortanor.ting.commom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import android.content.Context;

/**
 * 设备ID：第一次调用时生成并保存在应用的文件目录，以后每次启动读取同一个值
 */
public class Installation {
	private static final String INSTALLATION = "INSTALLATION";
	private static String sID = null;

	/**
	 * synchronized so that two first calls cannot both create the file; once sID is cached, calls
	 * return it without any I/O, and I/O failures are rethrown as RuntimeException.
	 */
	public synchronized static String GetDeviceID(Context context) {
		if (sID == null) {
			File file_ = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!file_.exists()) {
					FileOutputStream out_ = new FileOutputStream(file_);
					out_.write(UUID.randomUUID().toString().getBytes("UTF-8"));
					out_.close();
				}
				FileInputStream in_ = new FileInputStream(file_);
				byte[] bytes_ = new byte[(int) file_.length()];
				int read_ = in_.read(bytes_);
				in_.close();
				sID = new String(bytes_, 0, Math.max(read_, 0), "UTF-8");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}
}
