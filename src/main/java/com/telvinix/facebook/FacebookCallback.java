package com.telvinix.facebook;

import com.telvinix.PostCallback;
import com.telvinix.diag.Log;

import java.util.Arrays;
import java.util.Map;

/**
 * Facebook events for the game. The default instance hands each event to the game thread through
 * the post callback and logs it there; the game may override the methods in its own instance.
 */
public class FacebookCallback {
	private static final String TAG = "facebook";

	private PostCallback mPostCallback = null;

	/**
	 * Sets who runs the events on the game thread. Without one they run on the calling thread.
	 * 
	 * @param callback Post callback of the game activity.
	 */
	public void setPostCallback(final PostCallback callback) {
		mPostCallback = callback;
	}

	public void onLoginSuccessful(final Map<String, String> user, final String toolsId) {
		post("Login successful: " + user + " (" + toolsId + ")");
	}

	public void onLogoutSuccessful(final String toolsId) {
		post("Logout successful (" + toolsId + ")");
	}

	public void onLoginFailed(final String toolsId) {
		post("Login failed (" + toolsId + ")");
	}

	public void onMessageShared(final int id, final String toolsId) {
		post("Message shared: " + id + " (" + toolsId + ")");
	}

	public void onRequestsSent(final Object[] to, final String tag, final String toolsId) {
		post("Requests sent to " + Arrays.toString(to) + ", tag " + tag + " (" + toolsId + ")");
	}

	/**
	 * Logs the event on the game thread.
	 */
	private void post(final String event) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, event);
			}
		};

		if (mPostCallback != null) {
			mPostCallback.postToGameThread(task);
		}
		else {
			task.run();
		}
	}
}
