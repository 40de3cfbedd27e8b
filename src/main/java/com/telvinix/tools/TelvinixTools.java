/*
 * Loads a set of tool wrappers from a game.xml settings file and passes the host activity's
 * lifecycle and result calls on to them. init() reads the file from the app's files directory and
 * creates one TelvinixWrapper per recognized child element. It also records billing and offers
 * settings, which onGameStarted() later uses to start PurchaseManager and OffersManager. Each
 * lifecycle method forwards first to every loaded wrapper, then to the static managers where that
 * event applies. Instances register in a static map by id; cloud save and load go to a registered
 * CloudSave or report success straight to the CloudCallback.
 */
package com.telvinix.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.admob.AdmobWrapper;
import com.telvinix.alawarservices.AlawarFrameworkWrapper;
import com.telvinix.amazon.AmazonGameCircleWrapper;
import com.telvinix.analytics.Analytics;
import com.telvinix.applovin.AppLovinWrapper;
import com.telvinix.appsflyer.AppsFlyerWrapper;
import com.telvinix.chartboost.ChartboostWrapper;
import com.telvinix.diag.Log;
import com.telvinix.facebook.ShareToFacebook;
import com.telvinix.helpshift.HelpshiftWrapper;
import com.telvinix.heyzap.HeyZap;
import com.telvinix.mocean.MoceanWrapper;
import com.telvinix.mopub.MopubWrapper;
import com.telvinix.newsletter.NewsletterWrapper;
import com.telvinix.notifications.NotificationsWrapper;
import com.telvinix.offers.manager.OffersManager;
import com.telvinix.playservices.PlayServicesWrapper;
import com.telvinix.purchase.manager.PurchaseManager;
import com.telvinix.purchase.wizq.WizQPurchase;
import com.telvinix.pushwoosh.PushWooshWrapper;
import com.telvinix.ratemyapp.RateMyApp;
import com.telvinix.tellafriend.TellAFriendWrapper;
import com.telvinix.twitter.TwitterWrapper;
import com.telvinix.vungle.VungleWrapper;
import com.telvinix.zeerabbit.ZeeRabbitWrapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TelvinixTools {
	private static final String TAG = "TelvinixMarketingTools";

	/**
	 * Selects which success/failure callback pair cloudOperationResult calls.
	 */
	public enum CloudOperations {Save, Load} 

	private IGameActivity mGameActivity;
	private CloudSave mCloud;
	private CloudCallback mCloudCallback;

	private boolean mBilling = false;
	private String mBillingName = "";

	private boolean mBillingDebug = false;

	private boolean mOffers = false;
	private String mOffersName = "";

	private boolean mOffersDebug = false;
	
	private String mId;
	
	/**
	 * Shared registry of instances by id; each constructor call adds to it, and finalize removes
	 * the entry only while it still points to that instance.
	 */
	private static Map<String, TelvinixTools> mTelvinixToolsMap = new HashMap<String, TelvinixTools>();
	/**
	 * One wrapper per concrete class, filled by init(); a later element that creates the same
	 * class replaces the earlier wrapper. HashMap keeps no order, so lifecycle calls reach
	 * wrappers in an unspecified order.
	 */
	private Map<Class<? extends TelvinixWrapper>, TelvinixWrapper> mWrappersMap;

	private TelvinixTools() {
	}

	public TelvinixTools(IGameActivity gameActivity, String id) {
		mGameActivity = gameActivity;
		mWrappersMap = new HashMap<Class<? extends TelvinixWrapper>, TelvinixWrapper>();
		mId = id;

		// A duplicate id only logs a warning; the put below then makes the new instance the one
		// returned for that id.
		if (mTelvinixToolsMap.get(id) != null) {
			Log.w(TAG, "Instance with the same id already exists.");
		}
		mTelvinixToolsMap.put(id, this);
	}

	public TelvinixTools(IGameActivity gameActivity) {
		// The empty id is the one the no-argument getTelvinixToolsInstance() looks up.
		this(gameActivity, "");
	}

	@Override
	protected void finalize() throws Throwable {
		// The two-argument remove leaves the entry alone if a newer instance has since taken this
		// id.
		mTelvinixToolsMap.remove(mId, this);
	}

	public boolean onCreate(Bundle savedInstanceState) {
		for (Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapper : mWrappersMap.entrySet()) {
			wrapper.getValue().onCreate(savedInstanceState);
		}
		OffersManager.onCreate(savedInstanceState);
		return true;
	}

	/**
	 * Wrappers resume before the purchase and offers managers do.
	 */
	public void onResume() {
		for (Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapper : mWrappersMap.entrySet()) {
			wrapper.getValue().onResume();
		}
		PurchaseManager.resume();
		OffersManager.onResume();
	}

	public void onSaveInstanceState(Bundle outState) {
		for (Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapper : mWrappersMap.entrySet()) {
			wrapper.getValue().onSaveInstanceState(outState);
		}
	}

	public void onPause() {
		for (Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapper : mWrappersMap.entrySet()) {
			wrapper.getValue().onPause();
		}		
		OffersManager.onPause();
	}

	public void onStart() {
		for (Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapper : mWrappersMap.entrySet()) {
			wrapper.getValue().onStart();
		}
		OffersManager.onStart();
	}

	public void onStop() {
		for (Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapper : mWrappersMap.entrySet()) {
			wrapper.getValue().onStop();
		}
		OffersManager.onStop();
		WizQPurchase.instance.onStop();
	}

	public void onDestroy() {
		for (Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapper : mWrappersMap.entrySet()) {
			wrapper.getValue().onDestroy();
		}
		// PurchaseManager is disposed here, and onResume calls resume on it.
		PurchaseManager.dispose();
		OffersManager.onDestroy();
	}

	public void onRestart() {
		for (Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapper : mWrappersMap.entrySet()) {
			wrapper.getValue().onRestart();
		}
		WizQPurchase.instance.onRestart();
		OffersManager.onRestart();
	}

	/**
	 * Returns the app's external files directory, or internal storage when that call gives null
	 * (for example, no external storage mounted). Before API 8 it builds the same
	 * Android/data/<package>/files path by hand and creates it if missing.
	 */
	private File getExternalFilesDir() {
		File file;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			file = mGameActivity.getActivity().getExternalFilesDir(null);
			if (file == null) {
				file = mGameActivity.getActivity().getFilesDir();
			}
		} else {
			String packageName = mGameActivity.getActivity().getPackageName();
			File externalPath = Environment.getExternalStorageDirectory();
			file = new File(externalPath.getAbsolutePath() + "/Android/data/" + packageName + "/files");
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return file;
	}

	public void onGameStarted() {
		for (Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapper : mWrappersMap.entrySet()) {
			wrapper.getValue().onGameStarted();
		}

		// mBilling, mOffers and their names and debug flags come from elements read by init(), so
		// init() must run first or neither manager starts. Debug purchase is switched on after
		// PurchaseManager.init, while offers debug is set before OffersManager.init.
		if (mBilling) {
			HashMap<String, String> params = new HashMap<String, String>();
			PurchaseManager.init(mGameActivity.getActivity(), mGameActivity.getCallback(), mBillingName, params);
			if (mBillingDebug) {
				PurchaseManager.toggleDebugPurchase(true);
			}
		}

		if (mOffers) {
			HashMap<String, String> params = new HashMap<String, String>();
			OffersManager.toggleDebugOffers(mOffersDebug);
			OffersManager.init(mGameActivity.getActivity(), mGameActivity.getCallback(), mOffersName, params);
		}
	}

	public void OnNewIntent(Intent intent) {
		for (Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapper : mWrappersMap.entrySet()) {
			wrapper.getValue().onNewIntent(intent);
		}
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		for (Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapper : mWrappersMap.entrySet()) {
			wrapper.getValue().handleActivityResult(requestCode, resultCode, data);
		}
		PurchaseManager.handleActivityResult(requestCode, resultCode, data);
		OffersManager.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stops at the first wrapper that consumes the press; because map order is unspecified, which
	 * one wins when several would consume it is not defined.
	 */
	public boolean onBackPressed() {
		for (Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapper : mWrappersMap.entrySet()) {
			if (wrapper.getValue().onBackPressed()) {
				return true;
			}
		}
		return false;
	}

	public String getBillingName() {
		return mBillingName;
	}

	public String getOffersName() {
		return mOffersName;
	}

	public void init() {
		// A .loadmain marker in the files directory skips unpacking, so a game.xml already placed
		// there is parsed instead of the asset copy.
		boolean forceStart = new File(getExternalFilesDir(), ".loadmain").exists();
		if (!forceStart) {
			try {
				Utils.unpackAssetsFile("game.xml", mGameActivity.getActivity(), getExternalFilesDir());
			} catch (IOException e) {
				// A failed unpack is only printed; parsing below still tries whatever game.xml
				// exists.
				e.printStackTrace();
			}
		}

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Do not resolve external entities; parsers that lack these features go on as before
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		}
		DocumentBuilder builder;
		Document doc = null;
		try {
			builder = factory.newDocumentBuilder();
			doc = builder.parse(new File(getExternalFilesDir(), "game.xml"));
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		// A missing or unreadable game.xml loads no tools
		if (doc == null) {
			return;
		}

		// Only a root element named "settings" is used. A numeric debug attribute above 0 sets the
		// verbose log level. A missing or non-numeric value leaves the level unchanged.
		NodeList rootNodes = doc.getChildNodes();
		Node rootNode = null;
		for (int i = 0; i < rootNodes.getLength(); i++) {
			Node node = rootNodes.item(i);
			String nodeName = node.getNodeName();
			if (nodeName.equals("settings")) {
				rootNode = node;
				NamedNodeMap attrs = node.getAttributes();
				Node attr = attrs.getNamedItem("debug");
				if (attr != null) {
					String attrValue = attr.getNodeValue();
					int debug = 0;
					try {
						debug = Integer.parseInt(attrValue);
					} catch (Exception e) {
					}
					if (debug > 0) {
						Log.setLogLevel(android.util.Log.VERBOSE);
						
					}
				}
			}
		}

		// Each child of settings is matched by name against the known tools; the names differ, so
		// at most one branch creates a tool. Text and comment nodes match no name and are skipped.
		if (rootNode != null) {
			NodeList nodes = rootNode.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				String nodeName = node.getNodeName();
				TelvinixWrapper tool = null;

				if (nodeName.equals("chartboost")) {
					tool = new ChartboostWrapper(mGameActivity, this);
				}

				if (nodeName.equals("apps_flyer")) {
					tool = new AppsFlyerWrapper(mGameActivity, this);
				}

				if (nodeName.equals("mocean")) {
					tool = new MoceanWrapper(mGameActivity, this);
				}

				if (nodeName.equals("push_woosh")) {
					tool = new PushWooshWrapper(mGameActivity, this);
				}

				if (nodeName.equals("rate_my_app")) {
					tool = new RateMyApp(mGameActivity, this);
				}
				
				if (nodeName.equals("alawar_framework")) {
					tool = new AlawarFrameworkWrapper(mGameActivity, this);
				}

				if (nodeName.equals("newsletter")) {
					tool = new NewsletterWrapper(mGameActivity, this);

				}

				if (nodeName.equals("tell_a_friend")) {
					tool = new TellAFriendWrapper(mGameActivity, this);
				}

				if (nodeName.equals("vungle")) {
					tool = new VungleWrapper(mGameActivity, this);

				}
				
				if (nodeName.equals("facebook")) {
					tool = new ShareToFacebook(mGameActivity, this);
				}

				if (nodeName.equals("twitter")) {
					tool = new TwitterWrapper(mGameActivity, this);
				}
				
				if (nodeName.equals("heyzap")) {
					tool = new HeyZap(mGameActivity, this);
				}
				
				if (nodeName.equals("admob")) {
					tool = new AdmobWrapper(mGameActivity, this);
				}
				
				if (nodeName.equals("mopub")) {
					tool = new MopubWrapper(mGameActivity, this);
				}
				
				if (nodeName.equals("game_circle")) {
					tool = new AmazonGameCircleWrapper(mGameActivity, this);
				}
				
				if (nodeName.equals("applovin")) {
					tool = new AppLovinWrapper(mGameActivity, this);
				}
				
				if (nodeName.equals("zeerabbit")) {
					tool = new ZeeRabbitWrapper(mGameActivity, this);
				}
				
				if (nodeName.equals("helpshift")) {
					tool = new HelpshiftWrapper(mGameActivity, this);
				}
				
				if (nodeName.equals("analytics")) {
					tool = new Analytics(mGameActivity, this);
				}
				
				if (nodeName.equals("notifications")) {
					tool = new NotificationsWrapper(mGameActivity, this);
				}

				if (nodeName.equals("playservices")) {
					tool = new PlayServicesWrapper(mGameActivity, this);
				}

				// load() runs before init(node), which receives the element so the wrapper can
				// read its own attributes. Either failure aborts init() with an
				// IllegalStateException naming the wrapper class, leaving earlier wrappers
				// registered and later elements unread.
				if (tool != null) {
					try {
						tool.load();
						tool.init(node);
					} catch (TelvinixException e) {
						throw new IllegalStateException("There is an error with marketig tools. " + tool.getClass().toString());
					}
					mWrappersMap.put(tool.getClass(), tool);
					Log.v(TAG, "Marketing tool " + tool.getClass().toString() + " has been loaded.");
				} else {
					// billing and offers create no wrapper; they only set fields for
					// onGameStarted(). debug becomes true only for a case-insensitive "true", a
					// missing attribute keeps the previous value, and a repeated element
					// overwrites earlier values.
					if (nodeName.equals("billing")) {
						mBilling = true;
						NamedNodeMap attrs = node.getAttributes();
						Node attr = attrs.getNamedItem("debug");
						if (attr != null) {
							mBillingDebug = Boolean.parseBoolean(attr.getNodeValue());
						}
						attr = attrs.getNamedItem("name");
						if (attr != null) {
							mBillingName = attr.getNodeValue();
						}
					}
					if (nodeName.equals("offers")) {
						mOffers = true;
						NamedNodeMap attrs = node.getAttributes();
						Node attr = attrs.getNamedItem("debug");
						if (attr != null) {
							mOffersDebug = Boolean.parseBoolean(attr.getNodeValue());
						}
						attr = attrs.getNamedItem("name");
						if (attr != null) {
							mOffersName = attr.getNodeValue();
						}
					}
				}
			}
		}
	}

	/**
	 * True when at least one activity resolves a VIEW intent for the URI; any exception along the
	 * way yields false.
	 */
	public boolean canOpenURL(String url) {
		boolean result = false;
		try {
			Uri uri = Uri.parse(url);
			PackageManager pm = mGameActivity.getActivity().getPackageManager();
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
			if (activities.size() > 0) {
				result = true;
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Failing to start the activity, including when nothing can handle the URI, is caught and only
	 * logged at debug level.
	 */
	public void openURL(String url) {
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			mGameActivity.getActivity().startActivity(browserIntent);
		} catch (Exception e) {
			Log.d(TAG, "Can't open URL");
		}
	}

	public void openMarketPage() {
		openURL("https://play.google.com/store/apps/details?id=" + mGameActivity.getActivity().getPackageName());
	}

	/**
	 * A connecting network counts as connected; a null NetworkInfo means no Wi-Fi network is
	 * known.
	 */
	public boolean isWifiConnected() {
		final ConnectivityManager connManager = (ConnectivityManager) mGameActivity.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnectedOrConnecting();
	}

	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) mGameActivity.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnectedOrConnecting();
	}

	public void registerCloudSave(CloudSave cloudSave) {
		mCloud = cloudSave;
	}

	public void initCloudSaves(List<String> filenames) {
		if (mCloud != null) {
			mCloud.initCloudSaves(filenames);
		}
	}

	/**
	 * Without a registered CloudSave this reports success at once, so callers get a callback
	 * either way.
	 */
	public void cloudLoad() {
		Log.v(TAG, "cloudLoad()");
		if (mCloud != null) {
			mCloud.cloudLoad();
		} else {
			cloudOperationResult(CloudOperations.Load, true);			
		}		
	}

	public void cloudSave() {
		Log.v(TAG, "cloudSave()");
		if (mCloud != null) {
			mCloud.cloudSave();
		} else {
			cloudOperationResult(CloudOperations.Save, true);						
		}
	}

	public void setCloudCallback(CloudCallback cloudCallback) {
		mCloudCallback = cloudCallback;
	}


	/**
	 * Calls mCloudCallback directly, so setCloudCallback must run before any result arrives,
	 * including the immediate one from cloudLoad or cloudSave.
	 */
	public void cloudOperationResult(CloudOperations operation, boolean success) {
		switch (operation) {
		case Load:
			if (success) {
				mCloudCallback.cloudLoadSuccessful();
			} else {
				mCloudCallback.cloudLoadFailed();
			}
			break;
		case Save:
			if (success) {
				mCloudCallback.cloudSaveSuccessful();
			} else {
				mCloudCallback.cloudSaveFailed();
			}
			break;
		default :
			Log.e(TAG, "Unknown cloud operation");
		}
	}
	
		
	public Map<Class<? extends TelvinixWrapper>, TelvinixWrapper> getWrappersMap() {
		return mWrappersMap;
	}

	/**
	 * Looks up by exact class: asking for a superclass of a loaded wrapper, or a class with no
	 * wrapper, returns null, since casting null succeeds.
	 */
	public <T extends TelvinixWrapper> T getWrapperInstance(Class<T> wrapperClass) {
		return wrapperClass.cast(mWrappersMap.get(wrapperClass));
	}

	public static TelvinixTools getTelvinixToolsInstance(String id) {
		return mTelvinixToolsMap.get(id);
	}		

	public static TelvinixTools getTelvinixToolsInstance() {
		return mTelvinixToolsMap.get("");
	}

	public String getId() {
		return mId;
	}

	/**
	 * Any package the PackageManager knows counts as installed; only NameNotFoundException gives
	 * false.
	 */
	public boolean isApplicationInstalled(String pname) {
		boolean result = true;
		PackageManager packageManager = mGameActivity.getActivity().getPackageManager();
		try {
			packageManager.getPackageInfo(pname, PackageManager.GET_META_DATA);	
		} catch (PackageManager.NameNotFoundException e) {
			result = false;
		}
		return result;
	}
}
