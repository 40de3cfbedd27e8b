package com.telvinix.tools;

import android.app.Activity;
import android.view.View;

import com.telvinix.PostCallback;

/**
 * What the tools need from the game's activity.
 */
public interface IGameActivity {

	Activity getActivity();

	PostCallback getCallback();

	View getView();
}
