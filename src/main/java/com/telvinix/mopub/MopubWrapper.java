/*
 * Manages MoPub interstitials and banners, each found by an ad unit id read from a string resource
 * named by the caller's location. init reads two optional boolean attributes from the config node,
 * and show_toasts decides whether listener events appear as toasts. cacheInterstitial creates or
 * reloads an interstitial on the main thread, and showInterstitial later shows it only if it is
 * ready. showBanner first removes any banner at the same location, then adds a new MoPubView in a
 * full-screen LinearLayout. hideBanner destroys the banner and detaches it from the game view.
 * Both listeners request a relayout of the game view when an ad loads.
 */
package com.telvinix.mopub;

import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.telvinix.TelvinixException;
import com.telvinix.tools.IGameActivity;
import com.telvinix.tools.TelvinixTools;
import com.telvinix.tools.TelvinixWrapper;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class MopubWrapper extends TelvinixWrapper {

  private static final String TAG = "TelvinixMopubWrapper";

  private static final String MOPUB_DEBUG_MODE = "debug";
  private static final String MOPUB_SHOW_TOASTS = "show_toasts";

  private boolean mShowToasts = false;
  private boolean mDebug = false;

  /**
   * Interstitials are keyed by the resolved ad unit id, while banners are keyed by the location
   * name itself.
   */
  private MopubHashMap mInterstitialMap = new MopubHashMap();
  private Map<String, LinearLayout> mBanners = new HashMap<String, LinearLayout>();

  private class MopubHashMap extends HashMap<String, MoPubInterstitial> {
    private static final long serialVersionUID = 1L;

    public MopubHashMap() { super(); }

    // Creates an interstitial for the ad unit id, starts loading it and stores it
    public void put(String key) {
      MoPubInterstitial interstitial = new MoPubInterstitial(getGameActivity().getActivity(), key);
      interstitial.load();
      interstitial.setInterstitialAdListener(new MopubAdListener());
      super.put(key, interstitial);
    }
  }

  private class MopubAdListener implements MoPubInterstitial.InterstitialAdListener {
    public MopubAdListener() {
    }

    /**
     * Toasts are posted to the main thread only when show_toasts is enabled; otherwise the events
     * pass silently.
     */
    private void showToast(final String message) {
      if (mShowToasts) {
        getGameActivity().getCallback().postToMainThread(new Runnable() {

          @Override
          public void run() {
            Toast.makeText(getGameActivity().getActivity(), message, Toast.LENGTH_SHORT).show();
          }
        });
      }
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
      showToast("onInterstitialClicked()");
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
      showToast("onInterstitialDismissed()");
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
      showToast("onInterstitialFailed(" + errorCode.toString() + ")");
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
      showToast("onInterstitialLoaded()");
      // A relayout runs on the UI thread so that a newly loaded ad is measured and drawn.
      getGameActivity().getActivity().runOnUiThread(new Runnable() {

        @Override
        public void run() {
          getGameActivity().getView().requestLayout();
        }
      });
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
      showToast("onInterstitialShown()");
    }
  }

  private class MopubBannerListener implements MoPubView.BannerAdListener {
    public MopubBannerListener() {}

    /**
     * Works the same way as the interstitial listener's toast helper and uses the same show_toasts
     * flag.
     */
    private void showToast(final String message) {
      if (mShowToasts) {
        getGameActivity().getCallback().postToMainThread(new Runnable() {

          @Override
          public void run() {
            Toast.makeText(getGameActivity().getActivity(), message, Toast.LENGTH_SHORT).show();
          }
        });
      }
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
      showToast("onBannerClicked()");
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
      showToast("onBannerCollapsed()");
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
      showToast("onBannerExpanded()");
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode code) {
      showToast("onBannerFailed(" + code.toString() + ")");
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
      showToast("onBannerLoaded()");
      // Loaded banners trigger the same relayout of the game view as loaded interstitials.
      getGameActivity().getActivity().runOnUiThread(new Runnable() {

        @Override
        public void run() {
          getGameActivity().getView().requestLayout();
        }
      });
    }
  }

  public MopubWrapper(IGameActivity game, TelvinixTools tools) {
    super(game, tools);
  }

  @Override
  public void load() throws TelvinixException {}

  @Override
  public void init(Node config) throws TelvinixException {
    // A missing attribute keeps the default of false. Boolean.parseBoolean treats only "true", in
    // any case, as true, so a value such as "1" or "yes" also gives false.
    NamedNodeMap attributes = config.getAttributes();

    Node node = attributes.getNamedItem(MOPUB_DEBUG_MODE);
    if (node != null) {
      mDebug = Boolean.parseBoolean(node.getNodeValue());
    }

    node = attributes.getNamedItem(MOPUB_SHOW_TOASTS);
    if (node != null) {
      mShowToasts = Boolean.parseBoolean(node.getNodeValue());
    }
  }

  public void cacheInterstitial(String location) {
    Log.v(TAG, "Caching " + location);
    // The location is a resource name, and the ad unit id is read from it on the calling thread
    // before the work is posted.
    final String id = getStringResource(location);
    getGameActivity().getCallback().postToMainThread(new Runnable() {

      @Override
      public void run() {
        // The first call for an id creates and starts loading the interstitial. Later calls reload
        // the stored instance instead of creating another.
        if (mInterstitialMap.get(id) == null) {
          mInterstitialMap.put(id);
        } else {
          mInterstitialMap.get(id).load();
        }
      }

    });
  }

  public void showInterstitial(String location) {
    final String id = getStringResource(location);
    Log.v(TAG, "Show " + location);

    // The map is checked on the calling thread, and readiness is checked inside the runnable. If
    // the ad is not ready yet, nothing is shown and nothing is logged.
    if (mInterstitialMap.get(id) != null) {
      getGameActivity().getCallback().postToMainThread(new Runnable() {

        @Override
        public void run() {
          if (mInterstitialMap.get(id).isReady()) {
            mInterstitialMap.get(id).show();
          }
        }

      });
    } else {
      Log.e(TAG, "Use cacheInterstitial method before showInterstitial");
    }
  }

  public void showBanner(final String location, final String position) {
    Log.i(TAG, "Show: " + location);
    getGameActivity().getActivity().runOnUiThread(new Runnable() {

      @Override
      public void run() {
        // This already runs on the UI thread, where runOnUiThread executes at once, so the old
        // banner is removed before the new one is stored.
        hideBanner(location);

        MoPubView moPubView = new MoPubView(getGameActivity().getActivity());
        moPubView.setAdUnitId(getStringResource(location));
        moPubView.setBannerAdListener(new MopubBannerListener());
        moPubView.loadAd();

        LinearLayout bannerViewGroup = new LinearLayout(getGameActivity().getActivity());
        // Any position other than top, bottom or center leaves the LinearLayout's default gravity
        // in place.
        if (position.equals("top")) {
          bannerViewGroup.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        } else if (position.equals("bottom")) {
          bannerViewGroup.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } else if (position.equals("center")) {
          bannerViewGroup.setGravity(Gravity.CENTER);
        }

        moPubView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        // The wrapper fills the game view, so its gravity places the banner relative to the whole
        // screen area.
        bannerViewGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        bannerViewGroup.addView(moPubView);
        mBanners.put(location, bannerViewGroup);
        ((ViewGroup) getGameActivity().getView()).addView(bannerViewGroup);
      }
    });
  }

  public void hideBanner(final String location) {
    getGameActivity().getActivity().runOnUiThread(new Runnable() {

      @Override
      public void run() {
        // Child 0 is the MoPubView added in showBanner. It is destroyed before the wrapper is
        // detached, and an unknown location does nothing.
        if (mBanners.get(location) != null) {
          ((MoPubView) mBanners.get(location).getChildAt(0)).destroy();
          ((ViewGroup) getGameActivity().getView()).removeView(mBanners.get(location));
          mBanners.remove(location);
        }
      }
    });
  }

}
