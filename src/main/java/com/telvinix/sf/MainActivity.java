package com.telvinix.sf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;

/**
 * The engine's activity: makes the game view, starts the game thread in Init() and offers the
 * folders and threads the integration layer uses.
 */
public class MainActivity extends Activity {
	private static MainActivity sSelf;

	/**
	 * Runs game tasks; null until the game starts.
	 */
	protected Handler gameThread;

	private FrameLayout mView;
	private Handler mMainHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainHandler = new Handler(getMainLooper());
		mView = new FrameLayout(this);
		setContentView(mView);
		sSelf = this;
		Init();
	}

	/**
	 * Starts the game thread.
	 */
	protected void Init() {
		if (gameThread == null) {
			HandlerThread thread = new HandlerThread("game");
			thread.start();
			gameThread = new Handler(thread.getLooper());
		}
	}

	@Override
	protected void onDestroy() {
		if (gameThread != null) {
			gameThread.getLooper().quitSafely();
		}
		super.onDestroy();
	}

	public View getView() {
		return mView;
	}

	public void post(Runnable runnable) {
		mMainHandler.post(runnable);
	}

	public static MainActivity self() {
		return sSelf;
	}

	protected void stopGame() {
		finish();
	}

	/**
	 * The folder game.xml is unpacked to and downloaded resources are kept in.
	 */
	protected File getExternalFilesDir() {
		File file = getExternalFilesDir(null);
		if (file == null) {
			file = getFilesDir();
		}
		return file;
	}

	protected File getSavesFileDir() {
		File dir = new File(getFilesDir(), "saves");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	protected void setBackBufferColorDepth(int bits) {
		getWindow().setFormat(bits > 16 ? PixelFormat.RGBA_8888 : PixelFormat.RGB_565);
	}
}
