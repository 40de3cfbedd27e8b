/*
 * Acts as both the IGameActivity and the PostCallback that the wrappers use. The activity itself,
 * its thread-posting methods and the shared TelvinixTools instance tie them together. Init runs a
 * callback chain: resource check, then downloadSucessfull, then cloudLoad, then
 * cloudLoadSuccessful, and finally startGame. Only startGame calls the base class Init. Either
 * failure callback calls stopGame instead. Subclasses plug in through parseGameXml, GetSaveFiles
 * and the tools setter.
 */
package com.telvinix.integrationactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.telvinix.PostCallback;
import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.resourcesmanager.ResourcesManager;
import com.telvinix.sf.MainActivity;
import com.telvinix.tools.CloudCallback;
import com.telvinix.tools.IGameActivity;
import com.telvinix.tools.TelvinixTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Forwards lifecycle, intent, result and back-key events to TelvinixTools. Startup runs in order:
 * game.xml, tools, optional resource download, cloud load, then the game.
 */
public class IntegrationActivity extends MainActivity implements PostCallback, IGameActivity {
	/**
	 * Created in the constructor, so it exists before any lifecycle callback forwards to it.
	 */
	private TelvinixTools mTools;
	private final String GAME_XML = "game.xml";
	/**
	 * True by default. initResourcesManager may set it from the download node's enabled attribute,
	 * which decides whether Init checks resources or loads cloud saves directly.
	 */
	private boolean mUseResourceManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// In create, start and restart the tools run after super; in resume, pause, stop, destroy
		// and save-state they run before it.
		super.onCreate(savedInstanceState);
		mTools.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		mTools.onStart();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		mTools.OnNewIntent(intent);
		if(mUseResourceManager) {
			ResourcesManager.onNewIntent();
		}
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		mTools.handleActivityResult(requestCode, resultCode, intent);
		if(mUseResourceManager) {
			ResourcesManager.handleActivityResult(requestCode, resultCode, intent);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onDestroy() {
		mTools.onDestroy();
		super.onDestroy();
		// Ending the process after onDestroy means static state, such as ResourcesManager's, does
		// not carry over to the next launch.
		System.exit(0);
	}

	@Override
	protected void onResume() {
		mTools.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mTools.onPause();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		mTools.onStop();
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		mTools.onRestart();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		mTools.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is consumed only when the tools report they handled it; otherwise
			// default handling applies.
			if (mTools.onBackPressed()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, keyEvent);
	}

	public IntegrationActivity() {
		mTools = new TelvinixTools(this);
		mUseResourceManager = true;
	}
	@Override
	protected void Init() {
		try {
			// A game.xml parse failure is only logged, and setup continues.
			parseGameXml();
		} catch (TelvinixException e) {
			e.printStackTrace();
		}
		mTools.init();
		mTools.initCloudSaves((ArrayList<String>) GetSaveFiles());
		// Only the load results act: success starts the game and failure stops it. Save results
		// are ignored.
		mTools.setCloudCallback(new CloudCallback() {
			
			@Override
			public void cloudSaveSuccessful() {
				
			}
			
			@Override
			public void cloudSaveFailed() {
				
			}
			
			@Override
			public void cloudLoadSuccessful() {
				startGame();
			}
			
			@Override
			public void cloudLoadFailed() {
				stopGame();
			}
		});
		
		try {
			initResourcesManager();
		} catch (TelvinixException e) {
			e.printStackTrace();
			stopGame();
		}
		
		// If enabled="false" cleared the flag, the download step is skipped and the chain starts
		// at cloudLoad.
		if(mUseResourceManager) {
			startResourcesManager();
		}
		else {
			mTools.cloudLoad();
		}
	}
	/**
	 * Parses game.xml from the directory returned by getExternalFilesDir() and finds the download
	 * element. It then registers callbacks so a successful download continues to cloudLoad and a
	 * failed one calls stopGame.
	 */
	protected void initResourcesManager() throws TelvinixException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // Refuse DOCTYPE declarations where the parser supports it, so no external entities get resolved
        try {
        	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
        	// If the parser does not support the feature, this is only logged and parsing
        	// continues.
        	e.printStackTrace();
        }
        DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new TelvinixException();
		}
        Document doc = null;
		try {
			doc = db.parse(new File(getExternalFilesDir(), GAME_XML));
		} catch (SAXException e) {
			e.printStackTrace();
			throw new TelvinixException();
		} catch (IOException e) {
			e.printStackTrace();
			throw new TelvinixException();
		}
        // Only the children of the document's first node are scanned, and the first element named
        // download is used.
        NodeList nl = doc.getChildNodes().item(0).getChildNodes();
        Node downloadNode = null;
        for (int i=0; i < nl.getLength(); i++) {
        	Node nn = nl.item(i);
        	if(nn.getNodeName().equals("download")) {
        		Node n = nn.getAttributes().getNamedItem("enabled");
        		if(n != null) {
	        		// Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1"
	        		// disables downloading. A missing attribute leaves the flag as it was.
	        		mUseResourceManager = Boolean.parseBoolean(n.getNodeValue());
	        		if(!mUseResourceManager) return;
        		}
        		downloadNode = nn;
        		break;
        	}
        }
        // With no download element, the exception makes Init call stopGame.
        if(downloadNode == null) {
        	throw new TelvinixException();
        }
		// HD devices report "Tablet" and all others "Phone".
		String deviceQuality = Utils.isHdDevice(this)?"Tablet":"Phone";
		ResourcesManager.init(this, downloadNode, deviceQuality, new ResourcesManager.ResourceManagerCallback() {
			
			@Override
			public void downloadSucessfull() {
				mTools.cloudLoad();
			}
			
			@Override
			public void downloadFailed() {
				stopGame();
			}
		});
	}
	
	protected void startResourcesManager() {
		ResourcesManager.checkResources();
	}
	
	/**
	 * Empty hook for subclasses.
	 */
	protected void parseGameXml() throws TelvinixException {}
	
	protected List<String> GetSaveFiles(){
		return Utils.getFilesInDirectory(getSavesFileDir(), true);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public PostCallback getCallback() {
		return this;
	}

	@Override
	public void postToGameThread(Runnable runnable) {
		// When gameThread is null, the runnable is dropped without running.
		if(gameThread!=null)
			gameThread.post(runnable);
	}

	@Override
	public void postToMainThread(Runnable runnable) {
		post(runnable);
	}
	
	protected void startGame() {
		String manufacture = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Only an exact match on manufacturer "Amazon" and model "Kindle Fire" sets a 24-bit back
		// buffer. This happens before the base Init runs.
		if(manufacture.equals("Amazon")&&model.equals("Kindle Fire")) {
			setBackBufferColorDepth(24);
		}
		// The base activity's Init runs only here, after cloud load succeeds; the tools are told
		// afterwards.
		super.Init();
		mTools.onGameStarted();
	}

	protected TelvinixTools getTelvinixTools() {
		return mTools;
	}

	protected void setTelvinixTools(TelvinixTools tools) {
		mTools = tools;
	}
	
}
