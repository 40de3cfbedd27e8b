/*
 * Fits into the TelvinixWrapper lifecycle driven by the game and its tools. init only writes an
 * info log entry, onResume and onPause pass straight to the base class, and load, the display
 * calls and the points calls all return without any effect.
 */
package com.telvinix.zeerabbit;

import com.telvinix.TelvinixException;
import com.telvinix.diag.Log;
import com.telvinix.tools.IGameActivity;
import com.telvinix.tools.TelvinixTools;
import com.telvinix.tools.TelvinixWrapper;

import org.w3c.dom.Node;

public class ZeeRabbitWrapper extends TelvinixWrapper
{
    private static final String TAG = "ZeeRabbitWrapper";

    /**
     * Placement values taken by show, which does not read them.
     */
    public enum Positions {Top, Bottom, Level, Flyer}

    public ZeeRabbitWrapper(IGameActivity game, TelvinixTools tools)
    {
        super(game, tools);
    }

    @Override
    public void load() throws TelvinixException
    {
    }

    @Override
    public void init(Node node) throws TelvinixException
    {
        Log.i(TAG, "ZeeRabbit deleted!");
    }

    @Override
    public void onResume()
    {
        // Calling super keeps the base class's resume handling running.
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    public void showHomeScreen()
    {
    }

    public void show(String name, ZeeRabbitWrapper.Positions position)
    {
    }

    public void hide(String name)
    {
    }

    public void sendPoints(int points, int time)
    {
    }

    public void startSendPoints(int time)
    {
    }

    /**
     * Overload of startSendPoints with no time argument; neither overload has any effect.
     */
    public void startSendPoints()
    {
    }

    public void stopSendPoints()
    {
    }
}
