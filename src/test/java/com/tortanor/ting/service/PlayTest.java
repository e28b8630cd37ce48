package com.tortanor.ting.service;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WebServiceStandIn;

/** The start and end of a test of playing or downloading: PlaySupport's set-up before it, its tear-down after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayTest {

	protected WebServiceStandIn server;

	@Before
	public void setUpPlaying() {
		server = PlaySupport.setUp();
	}

	@After
	public void stop() throws InterruptedException {
		PlaySupport.tearDown();
	}
}
