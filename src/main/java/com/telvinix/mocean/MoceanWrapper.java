/*
 * Shows a single Mocean banner ad over the game view. load reads the site and zone ids, and init
 * takes the game's main-thread callback. onGameStarted then builds the ad view inside a
 * LinearLayout that is not yet attached to the game view. setVisible adds or removes that layout
 * on the main thread, with a slide-in animation when showing. The calls must run in the order
 * load, init, onGameStarted, then update, show or setVisible, because each step reads fields the
 * earlier ones set.
 */
package com.telvinix.mocean;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.MASTAdView.MASTAdView;
import com.MASTAdView.MASTAdViewCore;
import com.telvinix.PostCallback;
import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.diag.Log;
import com.telvinix.tools.IGameActivity;
import com.telvinix.tools.TelvinixTools;
import com.telvinix.tools.TelvinixWrapper;

import org.w3c.dom.Node;

public class MoceanWrapper extends TelvinixWrapper {
	private static final String TAG = "TelvinixMoceanWrapper";
	
	private static final String SITE = "mocean_site";
	private static final String ZONE = "mocean_zone";
	
	private MASTAdView mAdServerView = null;
	private Context mContext = null;
	private View mLayout = null;
	private PostCallback mCallback = null;
	
	private int mWidth = 0;
	/**
	 * Used both as the ad view's layout height in pixels and as the slide-in distance, so changing
	 * it changes both.
	 */
	private int mHeight = 100;
	private int mSite;
	private int mZone;
	
	/**
	 * Holds the last requested state and is flipped before the posted work runs, so repeated
	 * requests for the same state are ignored.
	 */
	private boolean mVisible = false;
	
	private LinearLayout mLinearLayout = null;
	
	public MoceanWrapper(final IGameActivity game, TelvinixTools tools){
		super(game, tools);
		
		mContext = game.getActivity();
	}

	@Override
	public void load() throws TelvinixException{
		try {
			// Both resources must hold integer text; anything else surfaces as TelvinixException
			// from load.
			mSite = Integer.parseInt(Utils.getStringResource(mContext, SITE));
			mZone = Integer.parseInt(Utils.getStringResource(mContext, ZONE));	
		}catch (NumberFormatException e) {
			throw new TelvinixException();
		}		
	}

	@Override
	public void init(Node config) throws TelvinixException {
		mCallback = getGameActivity().getCallback();
	}

	@Override
	public void onGameStarted() {
		mLayout = getGameActivity().getView();
		
		// Read on the calling thread, in pixels, and later passed to setMaxSizeX as the widest ad
		// allowed.
		mWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		
		// The ad view and layout are assigned inside this runnable, so they stay null until the
		// main thread runs it.
		mCallback.postToMainThread(new Runnable() {
			public void run() {
				mAdServerView = new MASTAdView(mContext, mSite, mZone);
				mAdServerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeight));	
				
				mLinearLayout = new LinearLayout(mContext);
				mLinearLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

				mAdServerView.setMaxSizeX(mWidth);
				mAdServerView.setAd_Call_Timeout(100); 
				mAdServerView.setTest(false);
				mAdServerView.setPremium(1);
				// The background starts fully transparent (alpha 0) and turns black once the begin
				// callback fires.
				mAdServerView.setBackgroundColor(Color.argb(0, 255, 255, 255));
				mAdServerView.setTextColor(Color.WHITE); 
				mAdServerView.setInternalBrowser(false);
				mAdServerView.setUpdateTime(60);
				mAdServerView.setLogLevel(3); 

				mAdServerView.update();
				mAdServerView.requestLayout();

				mAdServerView.setOnAdDownload(new MASTAdViewCore.MASTOnAdDownload() {

					@Override
					public void error(MASTAdView sender, String error) {
						Log.w(TAG, "Ad hasn't been load successfully");
					}

					@Override
					public void end(MASTAdView sender) {
						Log.i(TAG, "Ad has been load successfully");
						
					}

					@Override
					public void begin(MASTAdView sender) {
						// The change is posted rather than applied directly, so it happens on the
						// main thread whichever thread begin is called from.
						mCallback.postToMainThread(new Runnable() {
							public void run() {
								mAdServerView.setBackgroundColor(Color.BLACK);
								mAdServerView.requestLayout();
							}
						});
						Log.i(TAG, "Start loading ad");
						
					}
				});
				mAdServerView.setFocusable(false);

				// The layout now holds the ad but is not attached to mLayout; setVisible(true)
				// attaches it.
				mLinearLayout.addView(mAdServerView);
			}  
		});	
	}
	
	public void update(){
		mAdServerView.update();
	}
	
	public void show(){
		mAdServerView.show();
	}
	
	public void setVisible(final boolean value){

		// For example, setVisible(true) called twice flips mVisible from false to true and posts
		// once, then the second call returns early.
		if (value){
			if(mVisible){
				return;
			}else{
				mVisible = true;
			}
		}else{
			if(!mVisible){
				return;
			}else{
				mVisible = false;
			}
		}
		
		mCallback.postToMainThread(new Runnable() {
			public void run() {
				if (value){
					// Slide the banner in from above the top edge
					TranslateAnimation animation = new TranslateAnimation(0, 0, -mHeight, 0);
					animation.setDuration(2000);  
					animation.setFillAfter(true);
					((ViewGroup) mLayout).addView(mLinearLayout);
					mAdServerView.startAnimation(animation);
				}else{
					// Any running slide-in is cancelled before the layout is detached.
					Animation animation = mAdServerView.getAnimation();
					if (animation!=null){
						animation.cancel();
					}
					((ViewGroup) mLayout).removeView(mLinearLayout);
				}
			}
		});
	}
}
