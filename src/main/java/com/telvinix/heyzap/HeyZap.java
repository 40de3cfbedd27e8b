/*
 * Thin wrapper around HeyzapLib. onCreate loads the library directly, with the prompt overlay off.
 * Each start and checkin overload posts its HeyzapLib call onto the game thread through the
 * activity's PostCallback. load and init do nothing.
 */
package com.telvinix.heyzap;

import android.os.Bundle;

import com.heyzap.sdk.HeyzapLib;
import com.telvinix.TelvinixException;
import com.telvinix.tools.IGameActivity;
import com.telvinix.tools.TelvinixTools;
import com.telvinix.tools.TelvinixWrapper;

import org.w3c.dom.Node;

public class HeyZap extends TelvinixWrapper {
	public HeyZap(IGameActivity gameActivity, TelvinixTools tools) {
		super(gameActivity, tools);
	}

	@Override
	public void load() throws TelvinixException {}

	@Override
	public void init(Node data) throws TelvinixException {}
	
    @Override
    public void onCreate(Bundle savedInstanceState){
        // Runs on the calling thread rather than the game thread, with the overlay explicitly
        // disabled.
        HeyzapLib.load(getGameActivity().getActivity(),/* promptOverlay */ false);
    }

	/**
	 * The one-argument HeyzapLib.load leaves the overlay choice to the library's default.
	 */
	public void start() {
		getGameActivity().getCallback().postToGameThread(new Runnable() {
			@Override
			public void run() {
				HeyzapLib.load(getGameActivity().getActivity());
			}
		});
	}

	public void start(final boolean promptOverlay) {
		getGameActivity().getCallback().postToGameThread(new Runnable() {
			@Override
			public void run() {
				HeyzapLib.load(getGameActivity().getActivity(), promptOverlay);
			}
		});
	}
	
	public void checkin() {
		getGameActivity().getCallback().postToGameThread(new Runnable() {
			@Override
			public void run() {
				HeyzapLib.checkin(getGameActivity().getActivity());
			}
		});
	}

	/**
	 * The tag is captured as final so the posted runnable can pass it to HeyzapLib.checkin.
	 */
	public void checkin(final String tag) {
		getGameActivity().getCallback().postToGameThread(new Runnable() {
			@Override
			public void run() {
				HeyzapLib.checkin(getGameActivity().getActivity(), tag);
			}
		});
	}
}
