// Stand-in for the ads SDK's sign-in service (no registry serves the SDK, and its servers can't be reached):
// it signs a local account in at once; a caller may switch the signed-in account.
package com.beltetor.sdk.comm.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.beltetor.sdk.logging.Area;
import com.beltetor.sdk.logging.Logger;

import java.util.Comparator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Signs the device's local account in when initialized (its user access ID is kept across starts)
 * and tells the registered listeners about every sign-in that follows.
 */
public class AuthManager {

	private static AuthManager _Instance = null;

	private final SharedPreferences _prefs;
	private final Set<AuthListener> _listeners = new CopyOnWriteArraySet<AuthListener>();
	private volatile String _userAccessId;

	public interface AuthListener extends Comparator<AuthListener> {

		/**
		 * @param newAccount whether another account than before is signed in
		 */
		void notifyAuthCompleted(boolean newAccount);

		String getUniqueId();

	}

	private AuthManager(Context context) {
		_prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
		_userAccessId = _prefs.getString("user_access_id", null);

		if (_userAccessId == null) {
			this.switchAccount(UUID.randomUUID().toString());
		}
	}

	/**
	 * Idempotent: the first call signs the local account in.
	 */
	public static synchronized void initialize(Context context) {
		if (_Instance == null) {
			_Instance = new AuthManager(context.getApplicationContext());
		}
	}

	public static synchronized AuthManager getInstance() {
		if (_Instance == null) {
			throw new IllegalStateException("initialize() must be called before using AuthManager");
		}

		return _Instance;
	}

	/**
	 * The local account is signed in by initialize(), so there is nothing left to wait for.
	 */
	public void waitOnAuth() {
	}

	public boolean isAuthed() {
		return (_userAccessId != null);
	}

	public String getUserAccessId() {
		return _userAccessId;
	}

	public void registerCallbacks(AuthListener listener) {
		_listeners.add(listener);
	}

	/**
	 * Signs the given account in, as the service does when the user changes; the listeners hear
	 * whether the account changed.
	 */
	public void switchAccount(String userAccessId) {
		boolean newAccount = !userAccessId.equals(_userAccessId);

		_userAccessId = userAccessId;
		_prefs.edit().putString("user_access_id", userAccessId).commit();
		Logger.d(Area.AUTH.value(), "AuthManager: signed in %1$s (new account: %2$s)", userAccessId, newAccount);

		for (AuthListener listener : _listeners) {
			listener.notifyAuthCompleted(newAccount);
		}
	}
}
