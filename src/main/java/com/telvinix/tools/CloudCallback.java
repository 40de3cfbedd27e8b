package com.telvinix.tools;

/**
 * Receives the results of cloud load and save operations.
 */
public interface CloudCallback {

	void cloudLoadSuccessful();

	void cloudLoadFailed();

	void cloudSaveSuccessful();

	void cloudSaveFailed();
}
