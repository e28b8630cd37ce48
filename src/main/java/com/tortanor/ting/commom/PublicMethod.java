/*
 * Static helpers shared across the app, holding no state beyond one timeout: the installed
 * version, network state, SOAP calls to the .NET web service, loading and caching images on disk,
 * folder handling and date arithmetic. CheckSoftVer builds on getWebService, and downloadImage
 * calls DirIsExist before it writes. The network helpers block for up to the 15-second timeout
 * while connecting and reading, and they report failure by returning null or false rather than by
 * throwing.
 */
package com.tortanor.ting.commom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tortanor.ting.R;

/**
 * 公共方法：版本、网络、WebService、图片、目录和日期
 */
public class PublicMethod {

	/** WebService 和下载的超时（毫秒） */
	private static final int TIMEOUT = 15000;

	/**
	 * The versionName of the installed package, or "" when it cannot be read.
	 */
	public static String getVerName(Context context) {
		try {
			// versionName can be null, and that case is returned as "" as well.
			String ver_ = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return ver_ == null ? "" : ver_;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * True when a network connection is up. Reads the connectivity state only, no I/O.
	 */
	public static boolean IsHaveInternet(Context context) {
		ConnectivityManager cm_ = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null manager and no active network both count as offline.
		NetworkInfo info_ = cm_ == null ? null : cm_.getActiveNetworkInfo();
		return info_ != null && info_.isConnected();
	}

	/**
	 * Calls a .NET web service method with params[i] = {name, value} and returns its Result
	 * object, or null when nothing answers or anything fails.
	 */
	public static SoapObject getWebService(String nameSpace_, String url_, String methodName_, String soapAction_,
			int paramCount_, String[][] params_) {
		try {
			SoapObject request_ = new SoapObject(nameSpace_, methodName_);
			// Only the first paramCount_ rows are sent, so params_ needs at least that many, each
			// with a name at [0] and a value at [1].
			for (int i = 0; i < paramCount_; i++) {
				request_.addProperty(params_[i][0], params_[i][1]);
			}
			SoapSerializationEnvelope envelope_ = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// dotNet makes ksoap2 encode the envelope the way .NET web services expect.
			envelope_.dotNet = true;
			envelope_.setOutputSoapObject(request_);
			new HttpTransportSE(url_, TIMEOUT).call(soapAction_, envelope_);
			// The cast fails for a primitive response, and the catch turns that into null just as
			// it does a timeout or a fault.
			return (SoapObject) envelope_.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * True when a running service has this class name.
	 */
	public static boolean ServiceIsWorked(String serviceName_, Context context) {
		ActivityManager am_ = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service; serviceName_ must be the full class
		// name to match.
		List<ActivityManager.RunningServiceInfo> list_ = am_.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info_ : list_) {
			if (info_.service.getClassName().equals(serviceName_)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Decodes appDir_ + secondDir_ + threeDir_ + fileName_, or null when there is no such file.
	 */
	public static Bitmap getBitmap(String appDir_, String secondDir_, String threeDir_, String fileName_) {
		if (fileName_ == null || fileName_.equals("")) {
			return null;
		}
		File file_ = new File(appDir_ + secondDir_ + threeDir_ + fileName_);
		if (!file_.isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(file_.getPath());
	}

	/**
	 * 把图片修正为圆形
	 */
	public static Bitmap makeRoundCorner(Bitmap bitmap_) {
		// The circle's diameter is the shorter side: a 200x100 bitmap gives size 100.
		int size_ = Math.min(bitmap_.getWidth(), bitmap_.getHeight());
		Bitmap output_ = Bitmap.createBitmap(size_, size_, Bitmap.Config.ARGB_8888);
		Canvas canvas_ = new Canvas(output_);
		Paint paint_ = new Paint();
		paint_.setAntiAlias(true);
		canvas_.drawOval(new RectF(0, 0, size_, size_), paint_);
		// SRC_IN keeps the bitmap's pixels only where the oval has already been drawn, which cuts
		// the square down to a circle.
		paint_.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Centres the square crop: for 200x100, left is (200 - 100) / 2 = 50 and top is 0, so the
		// source rect spans 50..150 by 0..100.
		int left_ = (bitmap_.getWidth() - size_) / 2;
		int top_ = (bitmap_.getHeight() - size_) / 2;
		canvas_.drawBitmap(bitmap_, new Rect(left_, top_, left_ + size_, top_ + size_), new Rect(0, 0, size_, size_), paint_);
		return output_;
	}

	/**
	 * Saves urlDir_ + urlFileName_ as appDir_ + secondDir_ + threeDir_ + fileName_, creating the
	 * folders. True when the whole file is there: already cached, or downloaded now.
	 */
	public static boolean downloadImage(boolean haveNet_, boolean mustDown_, String appDir_, String secondDir_,
			String threeDir_, String fileName_, String urlDir_, String urlFileName_) {
		if (fileName_ == null || fileName_.equals("") || urlFileName_ == null || urlFileName_.equals("")) {
			return false;
		}
		File file_ = new File(appDir_ + secondDir_ + threeDir_ + fileName_);
		// An empty file does not count as cached and is fetched again.
		if (file_.isFile() && file_.length() > 0) {
			return true;
		}
		// The flags are checked only when nothing is cached; a fetch needs both a network and
		// mustDown_.
		if (!haveNet_ || !mustDown_) {
			return false;
		}
		DirIsExist(appDir_ + secondDir_ + threeDir_);
		// The download goes to a .tmp file and is renamed at the end, so an interrupted download
		// never leaves a partial file under the real name, which the cache check above would take
		// as finished.
		File part_ = new File(file_.getPath() + ".tmp");
		HttpURLConnection conn_ = null;
		try {
			conn_ = (HttpURLConnection) new URL(urlDir_ + urlFileName_).openConnection();
			conn_.setConnectTimeout(TIMEOUT);
			conn_.setReadTimeout(TIMEOUT);
			if (conn_.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in_ = conn_.getInputStream();
			OutputStream out_ = new FileOutputStream(part_);
			try {
				byte[] buffer_ = new byte[4096];
				for (int n_; (n_ = in_.read(buffer_)) > 0;) {
					out_.write(buffer_, 0, n_);
				}
			} finally {
				out_.close();
				in_.close();
			}
			// The rename's result is returned, so true means the complete file now stands under
			// its real name.
			return part_.renameTo(file_);
		} catch (Exception e) {
			// Any failure deletes the partial file; a non-200 answer returns before that file is
			// created.
			part_.delete();
			return false;
		} finally {
			if (conn_ != null) {
				conn_.disconnect();
			}
		}
	}

	/**
	 * Fetches and decodes the image at url_ without saving it; null when offline or failed.
	 */
	public static Bitmap getHttpBitmap(boolean haveNet_, String url_) {
		if (!haveNet_ || url_ == null || url_.equals("")) {
			return null;
		}
		HttpURLConnection conn_ = null;
		try {
			conn_ = (HttpURLConnection) new URL(url_).openConnection();
			conn_.setConnectTimeout(TIMEOUT);
			conn_.setReadTimeout(TIMEOUT);
			if (conn_.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in_ = conn_.getInputStream();
			try {
				// decodeStream gives null for data that is not an image, and that null is passed
				// on.
				return BitmapFactory.decodeStream(in_);
			} finally {
				in_.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (conn_ != null) {
				conn_.disconnect();
			}
		}
	}

	/**
	 * 检查版本：[0] 错误码，[1] 信息（""表示正常），[2] 是否强制升级，[3] 服务器版本号。
	 * No reply gives [0] = "1" and the web service error; a reply gives [0] = "0" and its message.
	 */
	public static String[] CheckSoftVer(Context context, String methodName_, String nameSpace_, String url_,
			String deviceID_, String verName_) {
		// controlID is "1_" followed by the method name, and the three parameters are sent in this
		// order.
		String[][] params_ = { { "CMark", deviceID_ }, { "controlID", "1_" + methodName_ }, { "Ver_", verName_ } };
		SoapObject response_ = getWebService(nameSpace_, url_, methodName_, nameSpace_ + "/" + methodName_, 3, params_);
		if (response_ == null) {
			// The error form: code "1", the web service error text, and empty version fields.
			return new String[] { "1", context.getString(R.string.error_msg_getWebserviceError), "", "" };
		}
		String[] result_ = { "0", "", "", "" };
		// Property 0 of the reply is skipped and properties 1 to 3 fill result_[1..3]; a shorter
		// reply leaves the rest "", so a reply with 3 properties fills [1] and [2] and leaves [3]
		// "".
		for (int i = 1; i < 4 && i < response_.getPropertyCount(); i++) {
			Object value_ = response_.getProperty(i);
			result_[i] = value_ == null ? "" : value_.toString();
		}
		return result_;
	}

	/**
	 * Creates the folder when it is missing; true when it exists afterwards.
	 */
	public static boolean DirIsExist(String dirPath_) {
		File dir_ = new File(dirPath_);
		// An existing folder returns true without calling mkdirs; mkdirs also creates any missing
		// parents.
		return dir_.isDirectory() || dir_.mkdirs();
	}

	/**
	 * Deletes a folder with everything in it; a missing folder is left alone.
	 */
	public static void deleteDir(File dir_) {
		// listFiles gives null for a plain file or a missing path, so the recursion stops there
		// and delete() removes the entry itself.
		File[] files_ = dir_.listFiles();
		if (files_ != null) {
			for (File file_ : files_) {
				deleteDir(file_);
			}
		}
		dir_.delete();
	}

	/**
	 * The "yyyy-MM-dd HH:mm:ss" date a few seconds before date_; date_ itself when it cannot be
	 * read. Each of the three numbers counts seconds and they add up: PlayerService's 2, 2, 6 give
	 * 10 seconds, so a chapter left and one chosen in the same second sort in that order.
	 */
	public static String getDiffDateStr(String date_, int seconds1_, int seconds2_, int seconds3_) {
		// A new SimpleDateFormat is made on each call because the class is not thread-safe.
		SimpleDateFormat format_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Calendar calendar_ = Calendar.getInstance();
			calendar_.setTime(format_.parse(date_));
			// Example: 10:00:05 with 2, 2 and 6 gives 09:59:55; Calendar carries the change across
			// minute, hour and day boundaries.
			calendar_.add(Calendar.SECOND, -(seconds1_ + seconds2_ + seconds3_));
			return format_.format(calendar_.getTime());
		} catch (ParseException e) {
			// Text that cannot be parsed is returned unchanged.
			return date_;
		}
	}
}
