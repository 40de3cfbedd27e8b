// Stand-in for the publisher's platform SDK, which no registry serves. game.MainActivity only
// constructs it, so the constructor is all there is.
package com.alawar.platform;

import android.app.Activity;

public class AwPlatform {

	public AwPlatform(Activity activity) {
	}
}
