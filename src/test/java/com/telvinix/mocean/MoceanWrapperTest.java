package com.telvinix.mocean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.MASTAdView.MASTAdView;
import com.telvinix.game.MainActivity;
import com.telvinix.game.R;
import com.telvinix.sf.GameRun;
import com.telvinix.tools.TelvinixTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MoceanWrapperTest {

	/**
	 * The banner, built and updated at game start, is added once by setVisible(true) with the
	 * slide-in; setVisible(false) cancels the slide and removes it. update reaches the listener. The
	 * banner may be as wide as the screen.
	 */
	@Test
	public void setVisibleSlidesBannerInAndOut() throws Exception {
		MainActivity game = GameRun.launch(GameRun.settings("<mocean/>")).get();
		MoceanWrapper mocean = TelvinixTools.getTelvinixToolsInstance().getWrapperInstance(MoceanWrapper.class);
		ViewGroup view = (ViewGroup) game.getView();
		int before = view.getChildCount();
		mocean.setVisible(true);
		mocean.setVisible(true);
		GameRun.idle(game);
		assertEquals(before + 1, view.getChildCount());
		MASTAdView ad = (MASTAdView) ((ViewGroup) view.getChildAt(before)).getChildAt(0);
		assertEquals(game.getResources().getDisplayMetrics().widthPixels, (int) ReflectionHelpers.getField(ad, "mMaxSizeX"));
		Animation slide = ad.getAnimation();
		assertTrue(slide instanceof TranslateAnimation);
		// begin of the download made the background opaque
		assertEquals(Color.BLACK, ((ColorDrawable) ad.getBackground()).getColor());
		mocean.setVisible(false);
		mocean.setVisible(false);
		GameRun.idle(game);
		assertEquals(before, view.getChildCount());
		assertEquals(Long.MIN_VALUE, slide.getStartTime());

		ad.setBackgroundColor(Color.TRANSPARENT);
		mocean.update();
		GameRun.idle(game);
		assertEquals(Color.BLACK, ((ColorDrawable) ad.getBackground()).getColor());
	}

	/**
	 * A site id that is no number fails the wrapper's load, which stops the settings.
	 */
	@Test
	public void nonNumericSiteFailsLoad() throws Exception {
		GameRun.useGameXml(GameRun.settings("<mocean/>"));
		IllegalStateException e = assertThrows(IllegalStateException.class,
				() -> Robolectric.buildActivity(OddSite.class).create());
		assertTrue(e.getMessage().endsWith(MoceanWrapper.class.toString()));
	}

	/**
	 * The game with a site id that is no number.
	 */
	public static class OddSite extends MainActivity {
		private Resources mResources;

		@Override
		public Resources getResources() {
			if (mResources == null) {
				Resources r = super.getResources();
				mResources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.mocean_site ? "site" : super.getString(id);
					}
				};
			}
			return mResources;
		}
	}
}
