package com.telvinix.resourcesmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.telvinix.TelvinixException;
import com.telvinix.diag.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Downloads the game's resources listed in the settings' download element into the files folder,
 * from {@code <url>/<deviceQuality>/<name>}. Files already there are kept.
 */
public final class ResourcesManager {
	private static final String TAG = "ResourcesManager";
	private static final int TIMEOUT_MS = 15000;

	public interface ResourceManagerCallback {
		void downloadSucessfull();

		void downloadFailed();
	}

	private static Activity sActivity;
	private static String sBaseUrl;
	private static List<String> sFiles;
	private static ResourceManagerCallback sCallback;
	private static boolean sReady = false;

	private ResourcesManager() {
	}

	/**
	 * Reads the url attribute and the file children of the download element. A missing url, or a
	 * file without a name, throws and leaves the manager unset.
	 */
	public static void init(Activity activity, Node downloadNode, String deviceQuality, ResourceManagerCallback callback) throws TelvinixException {
		sReady = false;
		Node url = downloadNode.getAttributes().getNamedItem("url");
		if (url == null || url.getNodeValue().length() == 0) {
			Log.e(TAG, "The download element has no url.");
			throw new TelvinixException();
		}
		String base = url.getNodeValue();
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		List<String> files = new ArrayList<String>();
		NodeList children = downloadNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeName().equals("file")) {
				Node name = child.getAttributes().getNamedItem("name");
				if (name == null || name.getNodeValue().length() == 0) {
					Log.e(TAG, "A file element has no name.");
					throw new TelvinixException();
				}
				files.add(name.getNodeValue());
			}
		}
		sActivity = activity;
		sBaseUrl = base + "/" + deviceQuality + "/";
		sFiles = files;
		sCallback = callback;
		sReady = true;
	}

	/**
	 * Fetches the missing files on a background thread, then reports on the main thread: success
	 * when all are in place, failure at the first file that can't be had. Does nothing before a
	 * successful init().
	 */
	public static void checkResources() {
		if (!sReady) {
			Log.w(TAG, "Not initialised, nothing to check.");
			return;
		}
		final File dir = getFilesDir(sActivity);
		final String baseUrl = sBaseUrl;
		final List<String> files = sFiles;
		final ResourceManagerCallback callback = sCallback;
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = true;
				for (String name : files) {
					File target = new File(dir, name);
					if (target.exists()) {
						continue;
					}
					try {
						download(baseUrl + name, target);
						Log.d(TAG, "Downloaded " + name);
					} catch (IOException e) {
						Log.e(TAG, "Can't download " + name + ": " + e);
						success = false;
						break;
					}
				}
				final boolean result = success;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (result) {
							callback.downloadSucessfull();
						} else {
							callback.downloadFailed();
						}
					}
				});
			}
		}, "resources").start();
	}

	public static void onNewIntent() {
	}

	public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * The folder game.xml is read from: external files, else internal files.
	 */
	private static File getFilesDir(Activity activity) {
		File dir = activity.getExternalFilesDir(null);
		if (dir == null) {
			dir = activity.getFilesDir();
		}
		return dir;
	}

	/**
	 * Writes into a temporary file beside the target and renames it, so only a whole file lands.
	 */
	private static void download(String address, File target) throws IOException {
		File parent = target.getParentFile();
		if (!parent.exists() && !parent.mkdirs()) {
			throw new IOException("Can't create " + parent);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		File temp = new File(parent, target.getName() + ".part");
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			long expected = connection.getContentLength();
			long written = 0;
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(temp);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						written += count;
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			if (expected >= 0 && written != expected) {
				throw new IOException("Got " + written + " of " + expected + " bytes");
			}
			if (!temp.renameTo(target)) {
				throw new IOException("Can't rename " + temp);
			}
		} finally {
			temp.delete();
			connection.disconnect();
		}
	}
}
