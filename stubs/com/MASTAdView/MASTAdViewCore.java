/*
 * Stand-in for the core view of the Mocean (MAST) ad SDK, which no package registry serves.
 * It keeps the settings the integration layer makes and plays the download steps to the
 * listener; it fetches no ads.
 */
package com.MASTAdView;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * The ad view's settings and the download listener; update() runs one ad download.
 */
public class MASTAdViewCore extends View {

	/**
	 * Told when an ad download starts, ends, or fails.
	 */
	public interface MASTOnAdDownload {
		void begin(MASTAdView sender);

		void end(MASTAdView sender);

		void error(MASTAdView sender, String error);
	}

	private final int mSite;
	private final int mZone;
	private int mMaxSizeX;
	private int mAdCallTimeout;
	private boolean mTest;
	private int mPremium;
	private int mTextColor;
	private boolean mInternalBrowser;
	private int mUpdateTime;
	private int mLogLevel;
	private MASTOnAdDownload mOnAdDownload;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	protected MASTAdViewCore(Context context, int site, int zone) {
		super(context);
		mSite = site;
		mZone = zone;
	}

	public void setMaxSizeX(int maxSizeX) {
		mMaxSizeX = maxSizeX;
	}

	/**
	 * Timeout of an ad call, in milliseconds.
	 */
	public void setAd_Call_Timeout(int timeout) {
		mAdCallTimeout = timeout;
	}

	public void setTest(boolean test) {
		mTest = test;
	}

	public void setPremium(int premium) {
		mPremium = premium;
	}

	public void setTextColor(int color) {
		mTextColor = color;
	}

	public void setInternalBrowser(boolean internalBrowser) {
		mInternalBrowser = internalBrowser;
	}

	/**
	 * Seconds between ad updates.
	 */
	public void setUpdateTime(int seconds) {
		mUpdateTime = seconds;
	}

	public void setLogLevel(int level) {
		mLogLevel = level;
	}

	public void setOnAdDownload(MASTOnAdDownload listener) {
		mOnAdDownload = listener;
	}

	/**
	 * Starts an ad download in the background, as the SDK does: the listener set by then hears
	 * begin and then end on the main thread.
	 */
	public void update() {
		mHandler.post(new Runnable() {
			public void run() {
				MASTOnAdDownload listener = mOnAdDownload;
				if (listener != null) {
					listener.begin((MASTAdView) MASTAdViewCore.this);
					listener.end((MASTAdView) MASTAdViewCore.this);
				}
			}
		});
	}

	/**
	 * Shows the ad view at once.
	 */
	public void show() {
		setVisibility(View.VISIBLE);
		invalidate();
	}
}
