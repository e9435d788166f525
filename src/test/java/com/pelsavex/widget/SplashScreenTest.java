/*
 * Robolectric test of a SplashScreen subclass that supplies a black background and a star logo. It
 * checks that constructing the view sets that background and adds exactly one child: an ImageView
 * with a drawable, centred in its parent. It also checks that the same ImageView is passed to the
 * OnScreenCreated hook.
 */
package com.pelsavex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
	static class Splash extends SplashScreen {
		/**
		 * Set only by OnScreenCreated, so it stays null if the hook never runs.
		 */
		ImageView created;

		Splash(Context context) {
			super(context);
		}

		@Override
		protected int getBackgroundResId() {
			return android.R.color.black;
		}

		@Override
		protected int getLogoResId() {
			return android.R.drawable.star_on;
		}

		@Override
		protected void OnScreenCreated(Context context, ImageView appLogo) {
			created = appLogo;
		}
	}

	@Test
	public void showsBackgroundAndCentredLogo() {
		Splash splash = new Splash(RuntimeEnvironment.getApplication());
		assertEquals(Color.BLACK, ((ColorDrawable) splash.getBackground()).getColor());
		assertEquals(1, splash.getChildCount());
		ImageView logo = (ImageView) splash.getChildAt(0);
		assertNotNull(logo.getDrawable());
		// The rules array holds RelativeLayout.TRUE at the CENTER_IN_PARENT index only when that
		// rule was added.
		assertEquals(RelativeLayout.TRUE,
				((RelativeLayout.LayoutParams) logo.getLayoutParams()).getRules()[RelativeLayout.CENTER_IN_PARENT]);
		// Identity check, so a copy of the logo passed to the hook would fail.
		assertSame(logo, splash.created);
	}
}
