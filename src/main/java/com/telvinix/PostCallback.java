package com.telvinix;

/**
 * Runs tasks on the game thread or on the main (UI) thread.
 */
public interface PostCallback {

	void postToGameThread(Runnable runnable);

	void postToMainThread(Runnable runnable);
}
