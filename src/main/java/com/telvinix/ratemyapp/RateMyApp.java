package com.telvinix.ratemyapp;

import com.telvinix.TelvinixException;
import com.telvinix.diag.Log;
import com.telvinix.tools.IGameActivity;
import com.telvinix.tools.TelvinixTools;
import com.telvinix.tools.TelvinixWrapper;

import org.w3c.dom.Node;

/**
 * Made for the {@code <rate_my_app>} element. This build holds no RateMyApp SDK, so the wrapper
 * only logs that it was loaded and keeps the base lifecycle calls.
 */
public class RateMyApp extends TelvinixWrapper {
	private static final String TAG = "RateMyApp";

	public RateMyApp(IGameActivity gameActivity, TelvinixTools tools) {
		super(gameActivity, tools);
	}

	@Override
	public void load() throws TelvinixException {
	}

	/**
	 * The node is never read; this method only logs.
	 */
	@Override
	public void init(Node node) throws TelvinixException {
		Log.i(TAG, "RateMyApp loaded.");
	}
}
