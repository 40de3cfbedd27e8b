/*
 * Places AdMob banners and interstitials into a game activity, keyed by location names that
 * getStringResource resolves to ad unit ids. init reads the debug and toast flags from an XML
 * node, and createRequest uses the debug flag when it builds each ad request. Interstitials are
 * created and cached on the main thread, and must be cached before they are shown. Each banner is
 * wrapped in a LinearLayout that is added to the game view and tracked by location, so showing a
 * location again replaces its old banner. A shared listener reports ad events as toasts when
 * enabled.
 */
package com.telvinix.admob;

import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.MASTAdView.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.telvinix.TelvinixException;
import com.telvinix.tools.IGameActivity;
import com.telvinix.tools.TelvinixTools;
import com.telvinix.tools.TelvinixWrapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AdmobWrapper extends TelvinixWrapper {
	private static final String TAG = "TelvinixAdmobWrapper";
	private static final String ADMOB_SHOW_TOASTS = "show_toasts";
	private static final String ADMOB_DEBUG_MODE = "debug";
	
	/**
	 * Both flags default to false and change only when init finds the matching attribute.
	 */
	private boolean mShowToasts = false;
	private boolean mDebug = false;
	/**
	 * Keyed by the resolved ad unit id, not by the location name.
	 */
	private AdmobHashMap mInterstitialMap = new AdmobHashMap();
	/**
	 * Keyed by location name, and holds the wrapper layout rather than the AdView.
	 */
	private Map<String, LinearLayout> mBanners = new HashMap<String, LinearLayout>();
	
	public AdmobWrapper(IGameActivity gameActivity, TelvinixTools marketingTools)
	{
		super(gameActivity,marketingTools);
	}

	/**
	 * Intentionally empty: ads are created on demand by the cache and show methods.
	 */
	@Override
	public void load() throws TelvinixException {
		
	}

	@Override
	public void init(Node node) throws TelvinixException {
		NamedNodeMap attrs = node.getAttributes();
		Node attr;
		
		attr = attrs.getNamedItem(ADMOB_DEBUG_MODE);
		if(attr != null)
			mDebug = Boolean.parseBoolean(attr.getNodeValue());
		
		attr = attrs.getNamedItem(ADMOB_SHOW_TOASTS);
		if(attr != null)
			mShowToasts = Boolean.parseBoolean(attr.getNodeValue());
	}
	
	/**
	 * In debug mode, both the emulator and this device are registered as test devices.
	 */
	private AdRequest createRequest() {
		AdRequest.Builder adBuilder = new AdRequest.Builder();
		if (mDebug) {
			String androidId = Settings.Secure.getString(
					getGameActivity().getActivity().getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// Locale.US keeps the upper-casing the same whatever the device's default locale is.
			String testDeviceId = Utils.md5(androidId).toUpperCase(
					Locale.US);

			adBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice(
					testDeviceId);
		}
		return adBuilder.build();
	}
	

	/**
	 * The first call for an id creates the ad and starts loading it; later calls reload the
	 * existing ad. The map is only changed inside the posted task.
	 */
	public void cacheInterstitial(String location) {
		Log.v(TAG, "Caching "+location);
		final String id = getStringResource(location);
		getGameActivity().getCallback().postToMainThread(new Runnable() {
			public void run() {
				if (mInterstitialMap.get(id) == null) {
					mInterstitialMap.put(id);
				} else {
					mInterstitialMap.get(id).loadAd(createRequest());
				}
			}
		});
	}
	
	public void showInterstitial(String location) {
		final String id = getStringResource(location);
		Log.v(TAG, "Show "+location);
		// This check runs on the caller's thread, but cacheInterstitial adds its entry only once
		// its posted task runs, so a show before then logs the error.
		if (mInterstitialMap.get(id) != null) {
			getGameActivity().getCallback().postToMainThread(new Runnable() {
				@Override
				public void run() {
					mInterstitialMap.get(id).show();
				}
			});
		} else {
			Log.e(TAG, "Use cacheInterstitial method before showInterstitial");
		}
	}
	
	/**
	 * size and position must match one of the strings below; any other value sets no ad size or no
	 * gravity.
	 */
	public void showBanner(final String location, final String size, final String position) {
		Log.i(TAG, "Show: "+location+" "+size+" "+position);
		getGameActivity().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This already runs on the UI thread, where runOnUiThread runs its task at once,
				// so the old banner is removed before the new one is stored.
				hideBanner(location);
				// Sets the ad unit ID, ad size, and ad listener for the AdView.
				AdView adView = new AdView(
						getGameActivity().getActivity());
				adView.setAdUnitId(getStringResource(location));
				adView.setAdListener(new AdmobAdListener());
				
				if (size.equals("banner")) {
					adView.setAdSize(AdSize.BANNER);
				} else if (size.equals("large_banner")) {
					adView.setAdSize(AdSize.LARGE_BANNER);
				} else if (size.equals("medium_rectangle")) {
					adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
				} else if (size.equals("full_banner")) {
					adView.setAdSize(AdSize.FULL_BANNER);
				} else if (size.equals("leaderboard")) {
					adView.setAdSize(AdSize.LEADERBOARD);
				} else if (size.equals("smart_banner")) {
					adView.setAdSize(AdSize.SMART_BANNER);
				}
				// The wrapper fills the parent, and its gravity places the wrap-content ad inside
				// it.
				LinearLayout mainLayout = new LinearLayout(getGameActivity().getActivity());
				if (position.equals("top")) {
					mainLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
				} else if (position.equals("bottom")) {
					mainLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
				} else if (position.equals("center")) {
					mainLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
				}
				adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				mainLayout.addView(adView);
				// The banner is stored under location so that hideBanner(location) can find it
				// later.
				mBanners.put(location,mainLayout);
				((ViewGroup)getGameActivity().getView()).addView(mainLayout);
				// Loading starts only after the view is attached to the game view.
				adView.loadAd(createRequest());
			}
		});
	}
	
	public void hideBanner(final String location) {
		getGameActivity().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This does nothing when the location has no banner. Child 0 is the only view that
				// showBanner adds, so the cast finds the AdView.
				if(mBanners.get(location) != null) {
					((AdView) mBanners.get(location).getChildAt(0)).destroy();
					((ViewGroup)getGameActivity().getView()).removeView(mBanners.get(location));
					mBanners.remove(location);
				}
			}
		});
		
	}
	
	
	/**
	 * Used by both banners and interstitials; apart from toasts, its only effect is a relayout
	 * after a load.
	 */
	private class AdmobAdListener extends AdListener {
	    public AdmobAdListener() { }
		
        @Override
        public void onAdLoaded() {
            // Code to be executed when an ad finishes loading.
            this.showToast("onAdLoaded()");
            getGameActivity().getActivity().runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				getGameActivity().getView().requestLayout();
    			}
            });
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Code to be executed when an ad request fails.
        	String errorReason = "";
            // Codes not listed leave errorReason empty, which produces "onAdFailedToLoad()".
            switch (errorCode) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    errorReason = "Internal error";
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    errorReason = "Invalid request";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    errorReason = "Network Error";
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    errorReason = "No fill";
                    break;
            }
            this.showToast(String.format("onAdFailedToLoad(%s)", errorReason));
        }

        @Override
        public void onAdOpened() {
            // Code to be executed when an ad opens an overlay that
            // covers the screen.
            this.showToast("onAdOpened()");
        }

        @Override
        public void onAdClosed() {
            // Code to be executed when the user is about to return
            // to the app after tapping on an ad.
            this.showToast("onAdClosed()");
        }

        @Override
        public void onAdLeftApplication() {
            // Code to be executed when the user has left the app.
            this.showToast("onAdLeftApplication()");
        }
		
		/**
		 * This does nothing unless show_toasts was true, and the toast itself is posted to the
		 * main thread.
		 */
		private void showToast(final String message) {
            if (mShowToasts) {
        		getGameActivity().getCallback().postToMainThread(new Runnable() {
        			public void run() {
        				Toast.makeText(getGameActivity().getActivity(), message, Toast.LENGTH_SHORT).show();
        			}
        		});
            }
        }
		
	}
	
	/**
	 * Adds a put(key) overload that builds and starts loading an interstitial, using the key as
	 * its ad unit id.
	 */
	private class AdmobHashMap extends HashMap<String, InterstitialAd> {
		private static final long serialVersionUID = 1L;

		public void put(final String key) {
			InterstitialAd interstitial = new InterstitialAd(getGameActivity().getActivity());
			interstitial.setAdUnitId(key);
			interstitial.loadAd(createRequest());
			interstitial.setAdListener(new AdmobAdListener());
			
			// The key doubles as the ad unit id, matching the id that cacheInterstitial and
			// showInterstitial look up.
			super.put(key, interstitial);
    	}
		
	}
}
