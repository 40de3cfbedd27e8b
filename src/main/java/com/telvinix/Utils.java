package com.telvinix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Small helpers for resources, assets, files and the screen.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * The string resource with this name, or "" when there is none.
	 */
	public static String getStringResource(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		if (id == 0) {
			return "";
		}
		return context.getString(id);
	}

	/**
	 * Copies the asset into dir, made when missing, over any older copy.
	 */
	public static void unpackAssetsFile(String name, Context context, File dir) throws IOException {
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("Can't create " + dir);
		}
		InputStream in = context.getAssets().open(name);
		try {
			OutputStream out = new FileOutputStream(new File(dir, name));
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * True on a tablet-sized screen, whose smallest width is 600dp or more.
	 */
	public static boolean isHdDevice(Activity activity) {
		return activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * Names of the files under dir, relative to it; subfolders are entered when recursive. Empty
	 * when dir is missing.
	 */
	public static ArrayList<String> getFilesInDirectory(File dir, boolean recursive) {
		ArrayList<String> names = new ArrayList<String>();
		addFiles(dir, "", recursive, names);
		return names;
	}

	private static void addFiles(File dir, String prefix, boolean recursive, ArrayList<String> names) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				if (recursive) {
					addFiles(file, prefix + file.getName() + "/", true, names);
				}
			} else {
				names.add(prefix + file.getName());
			}
		}
	}

	/**
	 * The decoded image at path; a relative path is taken from the files directory. Null when the
	 * file is missing or holds no image.
	 */
	public static Bitmap getImageBitmap(String path, Context context) {
		File file = new File(path);
		if (!file.isAbsolute()) {
			file = new File(context.getFilesDir(), path);
		}
		if (!file.isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}
}
