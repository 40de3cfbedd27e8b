/*
 * Connects the Helpshift support SDK to the wrapper lifecycle. load reads the API key, domain and
 * app ID from string resources, and onCreate installs Helpshift with them, so load must run before
 * onCreate. onCreate also registers the GCM registration id as the device token. Before a screen
 * is opened, and whenever the user id changes, the Helpshift identifier is set to the stored user
 * id followed by a device suffix built once in the constructor.
 */
package com.telvinix.helpshift;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gcm.GCMRegistrar;
import com.helpshift.Helpshift;
import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.diag.Log;
import com.telvinix.tools.IGameActivity;
import com.telvinix.tools.TelvinixTools;
import com.telvinix.tools.TelvinixWrapper;

import org.w3c.dom.Node;

public class HelpshiftWrapper extends TelvinixWrapper {
    
    private static final String HELPSHIFT_API_KEY = "helpshift_api_key";
    private static final String HELPSHIFT_DOMAIN = "helpshift_domain";
    private static final String HELPSHIFT_APP_ID = "helpshift_app_id";
    private static final String TAG = "TelvinixHelpShiftWrapper";

    /**
     * Device suffix ":serial:androidId", with a leading colon. Appended to user id "42" it gives
     * "42:serial:androidId", and with the default empty user id the identifier starts with the
     * colon.
     */
    private String mAdditionalUserId;
    private String mUserId = "";

    private String mApiKey;
    private String mDomain;
    private String mAppId;
    private Activity mActivity;

    public HelpshiftWrapper(final IGameActivity gameActivity, TelvinixTools tools) {
        super(gameActivity, tools);
        mActivity = gameActivity.getActivity();
        mAdditionalUserId = "";
        String serialNumber = android.os.Build.SERIAL;
        String androidId = android.provider.Settings.Secure.getString(mActivity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // A null serial or Android ID becomes empty, so both null give "::".
        mAdditionalUserId += ":"+(serialNumber == null?"":serialNumber)+":"+(androidId == null?"":androidId);
    }

    @Override
    public void load() throws TelvinixException {
        mApiKey = Utils.getStringResource(mActivity, HELPSHIFT_API_KEY);
        mDomain = Utils.getStringResource(mActivity, HELPSHIFT_DOMAIN);
        mAppId = Utils.getStringResource(mActivity, HELPSHIFT_APP_ID);

        // If any of the three resources is empty, load throws TelvinixException.
        if(mApiKey.isEmpty()||mDomain.isEmpty()||mAppId.isEmpty()) {
            throw new TelvinixException();
        }
    }

    @Override
    public void init(Node data) throws TelvinixException {
        // The data node is ignored; only a debug message is logged.
        Log.d(TAG, "HelpShift inited");
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Helpshift.install(mActivity.getApplication(), mApiKey, mDomain, mAppId);
        Helpshift.registerDeviceToken(mActivity, GCMRegistrar.getRegistrationId(mActivity));
    }

    public void showFAQs() {
        // The identifier is set again before each screen so the latest setUserId value applies.
        // runOnUiThread lets callers on other threads open the screen.
        Helpshift.setUserIdentifier(mUserId + mAdditionalUserId);
        mActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
                Helpshift.showFAQs(mActivity);
            }
        });
    }

    public void showConversation() {
        Helpshift.setUserIdentifier(mUserId + mAdditionalUserId);
        mActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
                Helpshift.showConversation(mActivity);
            }
        });
    }

    /**
     * The new id is stored for later screens and also sent to Helpshift at once.
     */
    public void setUserId(String userId) {
        mUserId = userId;
        Helpshift.setUserIdentifier(mUserId + mAdditionalUserId);
    }

    public void setUserNameAndEmail(String name, String email) {
        Helpshift.setNameAndEmail(name, email);
    }

}
