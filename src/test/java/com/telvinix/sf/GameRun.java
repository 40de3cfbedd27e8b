package com.telvinix.sf;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: launches the game's activity as the launcher does, optionally with a given game.xml
 * (put into the files folder with .loadmain, the code's own way), and runs the main and game loopers.
 */
public final class GameRun {

	private GameRun() {
	}

	public static File filesDir() {
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		return dir != null ? dir : RuntimeEnvironment.getApplication().getFilesDir();
	}

	/**
	 * Writes the given settings as game.xml with .loadmain; null keeps the shipped asset.
	 */
	public static void useGameXml(String xml) throws IOException {
		if (xml == null) {
			return;
		}
		File dir = filesDir();
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "game.xml"))) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		new File(dir, ".loadmain").createNewFile();
	}

	/**
	 * Settings with the given elements inside {@code <settings debug="1">} and download disabled.
	 */
	public static String settings(String elements) {
		return "<settings debug=\"1\"><download enabled=\"false\"/>" + elements + "</settings>";
	}

	/**
	 * Creates, starts and resumes the game's activity with the given game.xml (null: the shipped one).
	 */
	public static ActivityController<com.telvinix.game.MainActivity> launch(String xml) throws IOException {
		useGameXml(xml);
		ActivityController<com.telvinix.game.MainActivity> controller =
				Robolectric.buildActivity(com.telvinix.game.MainActivity.class).create().start().resume();
		idle(controller.get());
		return controller;
	}

	/**
	 * Runs what is due on the main looper and the game thread, until both are idle.
	 */
	public static void idle(MainActivity activity) {
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (activity.gameThread != null) {
				shadowOf(activity.gameThread.getLooper()).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static android.os.Handler gameThread(MainActivity activity) {
		return activity.gameThread;
	}
}
