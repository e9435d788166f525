/*
 * Checks that opening the voicemail list moves audio left in the old cache directory to where the
 * provider now reads it. A paused AsyncTask executor runs the background move only when told, and
 * idle then delivers its result on the main looper.
 */
package com.obmemex.pelsavex.voicemail;

import static org.junit.Assert.*;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** The list moves the old cache/voicemail files into files/voicemail when it opens. */
@RunWith(RobolectricTestRunner.class)
public class CacheMigrationTest {
	@Test
	public void listMovesOldCachedAudioWhereTheProviderReadsIt() throws Exception {
		Screens.ready();
		Uri uri = Screens.insert(Screens.at(2025, 12, 18, 8, 15), Screens.CONTACT_NUMBER, 0, null);
		File old = new File(Phone.app().getCacheDir(), "voicemail");
		old.mkdirs();
		// The old file is named after the item URI's last path segment; that name ties it to the
		// row after the move.
		Files.write(new File(old, uri.getLastPathSegment()).toPath(), "old audio".getBytes());
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);

		Robolectric.buildActivity(VoicemailListAct.class).setup();
		// runAll runs the queued background work here; without it the old directory would still
		// exist when asserted.
		background.runAll();
		Phone.idle();

		assertFalse(old.exists());
		try (InputStream in = Phone.app().getContentResolver().openInputStream(uri)) {
			assertEquals("old audio", new String(in.readAllBytes()));
		}
	}
}
