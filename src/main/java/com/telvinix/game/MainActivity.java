/*
 * Keeps the game activity in immersive full-screen mode and offers static helpers for the app's
 * version name and a device identifier. setSystemUiVisibility is applied again in onCreate,
 * onResume, on every window focus change and from the listener registered in onCreate. Because the
 * listener fires whenever system UI visibility changes, bars the user brings back are hidden
 * again. The static helpers reach the running activity through self().
 */
package com.telvinix.game;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.alawar.platform.AwPlatform;
import com.telvinix.integrationactivity.IntegrationActivity;

public class MainActivity extends IntegrationActivity {
	AwPlatform m_AwPlatform;
	
	/**
	 * Read once when the class loads and compared against KITKAT before any immersive flag is
	 * used.
	 */
	private static final int CURRENT_API_VERSION = android.os.Build.VERSION.SDK_INT;
	
	/**
	 * Returns versionName for this package, or an empty string when the package lookup throws
	 * NameNotFoundException.
	 */
	static public String getClientVersion() {
	    String version = "";
	    PackageInfo pInfo;
	    try {
	        pInfo = self().getPackageManager().getPackageInfo(self().getPackageName(), 0);
	        version = pInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {}
	    return version;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_AwPlatform = new AwPlatform(this);
		setSystemUiVisibility();
		UiChangeListener(); 
	}
	

    @Override
    protected void onResume() {
        super.onResume();
        setSystemUiVisibility();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        setSystemUiVisibility();
    }

	private void setSystemUiVisibility() {
        // The immersive-sticky flag needs KitKat (API 19); on older versions nothing is changed.
        if (CURRENT_API_VERSION >= android.os.Build.VERSION_CODES.KITKAT){
        	int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getView().setSystemUiVisibility(uiOptions);
        }	
	}

    /**
     * The listener calls setSystemUiVisibility again on every visibility change, whatever option
     * value it receives.
     */
    private void UiChangeListener(){
        getView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {

            @Override
            public void onSystemUiVisibilityChange(int option) {
                setSystemUiVisibility();
            }
        });
    }
    
    /**
     * Joins the serial and the Android ID with a colon, and a null part becomes empty. For
     * example, a null serial and the ID "abc" give ":abc".
     */
    public static String getUniqueId() {
        String serialNumber = android.os.Build.SERIAL;
        String androidId = android.provider.Settings.Secure.getString(self().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (serialNumber == null)
           serialNumber = "";
        if (androidId == null)
           androidId = "";
        return serialNumber + ":" + androidId;
   }
}
