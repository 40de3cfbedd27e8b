/*
 * Runs the game from a plain main method. The class hands itself to JUnitCore so that Robolectric
 * hosts the activity. The game.xml path travels from main to run through a system property. run
 * then reports, on standard output, the log, the loaded tools, whether the game thread started,
 * the billing name and the view tree, before ending the activity.
 */
package com.telvinix;

import android.view.View;
import android.view.ViewGroup;

import com.telvinix.sf.GameRun;
import com.telvinix.tools.TelvinixTools;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (no test): launches com.telvinix.game.MainActivity under Robolectric, the Android host,
 * through create, start and resume, prints the log and the view tree, then pauses, stops and
 * destroys it; destroy ends the process. An argument names another game.xml to use.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		// An empty first argument counts as none, and the assets' game.xml is used.
		if (args.length > 0 && !args[0].isEmpty()) {
			// run takes no arguments, so the path is handed over as a system property, made
			// absolute before the test runner starts.
			System.setProperty("start.gameXml", Paths.get(args[0]).toAbsolutePath().toString());
		}
		boolean ok = new JUnitCore().run(Request.method(Start.class, "run")).wasSuccessful();
		// The exit code is 0 if run passed and 1 otherwise.
		System.exit(ok ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String path = System.getProperty("start.gameXml");
		// A null xml tells GameRun.launch to use the game.xml from the assets.
		String xml = path == null ? null : new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		System.out.println("== settings: " + (path == null ? "game.xml from the assets" : path));
		ActivityController<com.telvinix.game.MainActivity> controller = GameRun.launch(xml);
		com.telvinix.game.MainActivity activity = controller.get();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			System.out.println(item.type + "/" + item.tag + ": " + item.msg);
		}
		TelvinixTools tools = TelvinixTools.getTelvinixToolsInstance();
		System.out.println("== tools loaded: " + tools.getWrappersMap().keySet());
		// The game thread exists only if the game actually started.
		System.out.println("== game started: " + (GameRun.gameThread(activity) != null) + ", finishing: " + activity.isFinishing());
		System.out.println("== billing: " + tools.getBillingName());
		System.out.println("== view tree:");
		print(activity.getWindow().getDecorView(), "");
		System.out.println("== pause, stop, destroy (destroy ends the process)");
		controller.pause().stop().destroy();
	}

	/**
	 * Walks the tree depth first, with two more spaces per level; any view that is not VISIBLE,
	 * whether INVISIBLE or GONE, is marked hidden.
	 */
	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getName() + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
