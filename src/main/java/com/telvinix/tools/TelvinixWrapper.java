/*
 * Holds the activity and owning TelvinixTools for a tool, gives subclasses string-resource access,
 * and tracks a two-part readiness state.
 */
package com.telvinix.tools;

import android.content.Intent;
import android.os.Bundle;

import com.telvinix.TelvinixException;
import com.telvinix.Utils;

import org.w3c.dom.Node;

/**
 * Base for each tool created from a settings element. TelvinixTools calls load() then init(node),
 * then forwards lifecycle calls. All default handlers do nothing.
 */
public abstract class TelvinixWrapper {

	private final IGameActivity mGameActivity;
	private final TelvinixTools mMarketingTools;
	private boolean mDataReady = false;
	private boolean mOnStop = false;
	
	private TelvinixWrapper() {
		mGameActivity = null;
		mMarketingTools = null;
	}
	
	public TelvinixWrapper(IGameActivity gameActivity, TelvinixTools marketingTools) {
		mGameActivity = gameActivity;
		mMarketingTools = marketingTools;		
	}
		
	protected IGameActivity getGameActivity() {
		return mGameActivity;		
	}
	
	protected TelvinixTools getTelvinixTools() {
		return mMarketingTools;
	}
	
	protected String getStringResource(String id) {
		return Utils.getStringResource(mGameActivity.getActivity(), id);
	}

	abstract public void init(Node node) throws TelvinixException;
	
	abstract public void load() throws TelvinixException;
	
	/**
	 * Returns whatever TelvinixTools has registered for this runtime class: possibly a different
	 * object of that class, or null if none is registered.
	 */
	public TelvinixWrapper getInstance() {
		return getTelvinixTools().getWrapperInstance(this.getClass());
	}

	public boolean onBackPressed() {		
		return false;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onDestroy() {		
	}
	
	public void onNewIntent(Intent intent) {		
	}
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {		
	}

	public void onPause() {		
	}

	public void onStart() {		
	}

	public void onRestart() {		
	}

	public void onStop() {
		mOnStop = true;
	}

	public void onResume() {
	}
	
	public void onSaveInstanceState(Bundle outState) {		
	}
	
	public void onGameStarted() {		
	}
	
	public void setDataReady() {
		mDataReady = true;
	}
	
	/**
	 * True only after both setDataReady() and onStop(); a subclass overriding onStop must call
	 * super.onStop() for this to become true. resetReady() clears both flags.
	 */
	public boolean getReady() {
		return mDataReady && mOnStop;
	}
	
	public void resetReady() {
		mDataReady = false;
		mOnStop = false;
	}
}
