/*
 * Turns the "rne" and "pfe" flags in the shared HSConfig map into two answers: whether to show the
 * name/email form and whether email is required.
 */
package com.helpshift;

import com.helpshift.res.values.HSConfig;

public final class IdentityFilter {

	protected static boolean showNameEmailForm() {
		// Both keys must be present in configData, because a missing entry unboxes null and throws
		// a NullPointerException.
		if ((Boolean)HSConfig.configData.get("rne")) {
			return true;
		}
		if ((Boolean)HSConfig.configData.get("pfe")) {
			return true;
		}
		return false;
	}
	
	protected static boolean requireEmail(HSStorage storage){
		if ((Boolean)HSConfig.configData.get("rne")) {
			return true;
		}if ((Boolean)HSConfig.configData.get("pfe")) {
			// With only "pfe" set, the answer comes from the stored setting; "rne" overrides it
			// above.
			return storage.getRequireEmail();
		}
		return false;
	}
}
