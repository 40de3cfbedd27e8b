package com.telvinix.tools;

import java.util.List;

/**
 * A cloud save provider, handed in by the game through TelvinixTools.registerCloudSave(). It reports
 * each result through TelvinixTools.cloudOperationResult().
 */
public interface CloudSave {

	void initCloudSaves(List<String> filenames);

	void cloudLoad();

	void cloudSave();
}
