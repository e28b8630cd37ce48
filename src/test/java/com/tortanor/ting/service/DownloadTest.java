package com.tortanor.ting.service;

import static com.tortanor.ting.TestSupport.settle;

import org.junit.After;

/** A test of downloading: as PlayTest, with the stand-in's audio released and the download workers settled after it. */
public abstract class DownloadTest extends PlayTest {

	@After
	@Override
	public void stop() throws InterruptedException {
		server.releaseAudio();
		super.stop();
		settle();
	}
}
