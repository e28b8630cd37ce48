/*
 * Base class for the app's Robolectric tests: before each test, server receives the web service
 * from TestSupport.server(), and after it TestSupport.settle() runs so the app's workers are
 * settled before the next test.
 */
package com.tortanor.ting;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WebServiceStandIn;

/** The start and end of a test of the app: the stand-in reset before it, the app's workers settled after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected WebServiceStandIn server;

	@Before
	public void setUp() {
		server = TestSupport.server();
	}

	@After
	public void tearDown() {
		TestSupport.settle();
	}
}
