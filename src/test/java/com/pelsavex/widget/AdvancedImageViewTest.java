/*
 * Tests AdvancedImageView with PNGs served by LocalHttp and views placed in Robolectric
 * activities. Each test first calls the static initialize with its own Configuration, which sets
 * the cache rules. The tests cover download, caching in cacheDir/image and the CropTop matrix,
 * then folder separation, fade-in visibility and sizes that are not fixed pixels, and finally
 * cache clearing by file age.
 */
package com.pelsavex.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelsavex.LocalHttp;
import com.pelsavex.widget.AdvancedImageView.AdvanceScaleType;
import com.pelsavex.widget.AdvancedImageView.ClearImageCacheStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdvancedImageViewTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * A view downloads the image into cacheDir/image/ and shows it; a second view takes it from the
	 * cache, and CropTop scales a portrait image to the layout width and shows the middle of a
	 * landscape one.
	 */
	@Test
	public void downloadsCachesAndShows() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 40x80 portrait PNG; PNG is lossless, so the quality value has no effect.
		Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		LocalHttp server = new LocalHttp();
		server.bodies.put("/img.png", png.toByteArray());
		try {
			AdvancedImageView.initialize(context, new AdvancedImageView.Configuration());
			ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
			FrameLayout root = new FrameLayout(controller.get());
			AdvancedImageView first = new AdvancedImageView(controller.get());
			AdvancedImageView second = new AdvancedImageView(controller.get());
			root.addView(first, 120, 240);
			root.addView(second, 120, 240);
			controller.get().setContentView(root);
			controller.start().resume().visible();
			// Waiting until layout gives the views their 120x240 size means the size-dependent
			// decoding and matrix below see real dimensions.
			LocalHttp.await(() -> second.getWidth() == 120);

			String url = server.url("/img.png");
			first.setImageHttpUrl(url);
			LocalHttp.await(() -> first.getDrawable() != null);
			assertEquals(View.VISIBLE, first.getVisibility());
			assertEquals(40, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
			// The download leaves exactly one file in cacheDir/image.
			assertEquals(1, new File(context.getCacheDir(), "image").list().length);

			second.setScaleType(ImageView.ScaleType.MATRIX);
			second.setAdvanceScaleType(AdvanceScaleType.CropTop);
			second.setImageHttpUrl(url);
			// The same URL on the second view yields a drawable straight away with no waiting, and
			// the hit count stays at 1, so the image came from the cache.
			assertNotNull(second.getDrawable());
			assertEquals(1, server.hits("/img.png"));
			float[] values = new float[9];
			second.getImageMatrix().getValues(values);
			// CropTop scales the 40-wide image to the 120-wide view: 120 / 40 = 3.
			assertEquals(3f, values[Matrix.MSCALE_X], 0.001f);

			second.setImageBitmap(Bitmap.createBitmap(240, 80, Bitmap.Config.ARGB_8888));
			second.getImageMatrix().getValues(values);
			assertEquals(3f, values[Matrix.MSCALE_Y], 0.001f);
			// The 240x80 landscape image is scaled to the 240 height: 240 / 80 = 3. It becomes 720
			// wide and is shifted by -(720 - 120) / 2 = -300 so that its middle shows.
			assertEquals(-(240 * 3 - 120) / 2f, values[Matrix.MTRANS_X], 0.001f);
		} finally {
			server.stop();
		}
	}

	/**
	 * Images of one name in two folders stay apart; a fading-in view given a cached URL shows it at
	 * once; a weighted zero width decodes at the screen's width, and CropTop on a match_parent width
	 * scales to it.
	 */
	@Test
	public void folderFadeInAndSizesThatAreNoPixels() throws Exception {
		LocalHttp server = new LocalHttp();
		// Two PNGs named img.png in folders /40/ and /60/, 40 and 60 pixels wide, so the width
		// shows which file was served.
		for (int width : new int[] { 40, 60 }) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			Bitmap.createBitmap(width, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
			server.bodies.put("/" + width + "/img.png", png.toByteArray());
		}
		try {
			AdvancedImageView.initialize(context, new AdvancedImageView.Configuration());
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			LinearLayout root = new LinearLayout(activity);
			AdvancedImageView view = new AdvancedImageView(activity);
			// A zero width with weight 1 is a size that is not a pixel count; the test javadoc has
			// it decode at the screen's width.
			root.addView(view, new LinearLayout.LayoutParams(0, 100, 1));
			activity.setContentView(root);
			for (int width : new int[] { 40, 60 }) {
				view.setImageHttpUrl(server.url("/" + width + "/img.png"));
				// The view waits for the bitmap of this folder's width, so the /60/ load cannot
				// pass by reusing the /40/ cache entry.
				LocalHttp.await(() -> view.getDrawable() != null
						&& ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width);
			}

			server.delayMillis = 1000;
			view.setImageHttpUrl(server.url("/slow.png"));
			// /slow.png is held back 1000 ms, and while it loads the fading-in view stays
			// INVISIBLE.
			assertEquals(View.INVISIBLE, view.getVisibility());
			view.setImageHttpUrl(server.url("/40/img.png"));
			// A URL already in the cache makes the view VISIBLE at once, even with the slow load
			// outstanding.
			assertEquals(View.VISIBLE, view.getVisibility());

			view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
			view.setScaleType(ImageView.ScaleType.MATRIX);
			view.setAdvanceScaleType(AdvanceScaleType.CropTop);
			view.setImageBitmap(Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888));
			float[] values = new float[9];
			view.getImageMatrix().getValues(values);
			// With a match_parent width, CropTop scales the 40-wide bitmap to the display width,
			// so the expected scale is display width / 40.
			assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth() / 40f, values[Matrix.MSCALE_X], 0.001f);
		} finally {
			server.stop();
		}
	}

	/** Nothing goes while the count is at the maximum; past it the newest optimal number stay. */
	@Test
	public void clearToOptimalLevelKeepsNewest() throws Exception {
		AdvancedImageView.initialize(context, new AdvancedImageView.Configuration()
				.setClearImageCacheStrategy(ClearImageCacheStrategy.KeepAll).setCacheSize(3, 2));
		File dir = new File(context.getCacheDir(), "image");
		String names = "abcde";
		int[] ages = { 5, 1, 4, 2, 3 };
		for (int i = 0; i < 5; i++) {
			File file = new File(dir, names.substring(i, i + 1));
			file.createNewFile();
			// Ages are 100,000,000 ms apart, far beyond any file-system timestamp granularity:
			// a=5, b=1, c=4, d=2, e=3 in those units.
			file.setLastModified(ages[i] * 100000000L);
			if (i == 2) {
				AdvancedImageView.clearCache(context, ClearImageCacheStrategy.ClearToOptimalLevel);
				// With a, b and c, the count equals the maximum of 3, so nothing is removed.
				assertEquals(3, dir.list().length);
			}
		}
		AdvancedImageView.clearCache(context, ClearImageCacheStrategy.ClearToOptimalLevel);
		String[] left = dir.list();
		Arrays.sort(left);
		// Five files exceed the maximum, so only the two newest remain: a (5) and c (4).
		assertArrayEquals(new String[] { "a", "c" }, left);
	}
}
