/*
 * Exercises the six Stateful activity bases through one subclass of each. Each subclass records
 * what it hears into the static lists heard and built. The behaviour and dialog tests loop over
 * SCREENS so every base gets identical checks, and each pass starts by clearing the shared list.
 * Two further tests use the application itself: a debug state that outlasts a connectivity
 * broadcast, and an upgrade hook keyed on versionCode.
 */
package com.pelsavex.robo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obmemex.pelsavex.voicemail.VoiceAppState;
import com.obmemex.pelsavex.voicemail.strategy.PoorStrategy;
import com.obmemex.pelsavex.voicemail.strategy.RichStrategy;
import com.obmemex.pelsavex.voicemail.strategy.SyncStrategy;
import com.obmemex.pelsavex.voicemail.SmartVisualVoiceMailApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatefulComponentsTest {
	/**
	 * The lists are static because Robolectric constructs the activities, so they cannot be handed
	 * an instance. All six screens share the lists, and each loop pass clears them before use.
	 */
	static final List<List<Object>> heard = new ArrayList<List<Object>>();
	static final List<String> built = new ArrayList<String>();

	/**
	 * Records the "k" argument and returns a new Dialog. The entries in built therefore show how
	 * many times a dialog was built and with which argument.
	 */
	static Dialog build(Activity activity, Bundle args) {
		built.add(args.getString("k"));
		return new Dialog(activity);
	}

	public static class Plain extends StatefulActivity<SyncStrategy, VoiceAppState> {
		@Override
		public void onApplicationBehaviorChanged(SyncStrategy s, boolean foreground) {
			heard.add(Arrays.asList(s, foreground));
		}

		@Override
		public Dialog onCreateDialogCompat(int id, Bundle args) {
			return build(this, args);
		}
	}

	public static class Group extends StatefulActivityGroup<SyncStrategy, VoiceAppState> {
		@Override
		public void onApplicationBehaviorChanged(SyncStrategy s, boolean foreground) {
			heard.add(Arrays.asList(s, foreground));
		}

		@Override
		public Dialog onCreateDialogCompat(int id, Bundle args) {
			return build(this, args);
		}
	}

	public static class Fragments extends StatefulFragmentActivity<SyncStrategy, VoiceAppState> {
		@Override
		public void onApplicationBehaviorChanged(SyncStrategy s, boolean foreground) {
			heard.add(Arrays.asList(s, foreground));
		}

		@Override
		public Dialog onCreateDialogCompat(int id, Bundle args) {
			return build(this, args);
		}
	}

	public static class ListScreen extends StatefulListActivity<SyncStrategy, VoiceAppState> {
		@Override
		public void onApplicationBehaviorChanged(SyncStrategy s, boolean foreground) {
			heard.add(Arrays.asList(s, foreground));
		}

		@Override
		public Dialog onCreateDialogCompat(int id, Bundle args) {
			return build(this, args);
		}
	}

	public static class Prefs extends StatefulPreferenceActivity<SyncStrategy, VoiceAppState> {
		@Override
		public void onApplicationBehaviorChanged(SyncStrategy s, boolean foreground) {
			heard.add(Arrays.asList(s, foreground));
		}

		@Override
		public Dialog onCreateDialogCompat(int id, Bundle args) {
			return build(this, args);
		}
	}

	public static class Tabs extends StatefulTabActivity<SyncStrategy, VoiceAppState> {
		@Override
		public void onApplicationBehaviorChanged(SyncStrategy s, boolean foreground) {
			heard.add(Arrays.asList(s, foreground));
		}

		@Override
		public Dialog onCreateDialogCompat(int id, Bundle args) {
			return build(this, args);
		}
	}

	static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Plain.class, Group.class,
			Fragments.class, ListScreen.class, Prefs.class, Tabs.class);

	private final SmartVisualVoiceMailApplication app = (SmartVisualVoiceMailApplication) RuntimeEnvironment
			.getApplication();

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Swaps to the other strategy, which validates the behavior and broadcasts it. */
	private SyncStrategy swapStrategy() {
		// Always picks the other type, so every call is a real change. The new instance is
		// returned so the test can compare it with what the screens heard, and idling lets the
		// broadcast reach the screens.
		SyncStrategy next = app.getApplicationStrategy() instanceof RichStrategy ? new PoorStrategy(app)
				: new RichStrategy(app);
		app.setApplicationStrategy(next);
		idle();
		return next;
	}

	/** A change reaches each open screen with its foreground flag, and none after it is destroyed. */
	@Test
	public void behaviorChangeReachesOpenScreens() {
		for (Class<? extends Activity> screen : SCREENS) {
			heard.clear();
			// setup() leaves the screen resumed. The first swap is heard with foreground true, the
			// swap after pause() is heard with false, and the swap after destroy() adds nothing,
			// so the size stays at 2.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
			SyncStrategy strategy = swapStrategy();
			assertEquals(screen.getSimpleName(), Arrays.asList(Arrays.asList(strategy, true)), heard);
			controller.pause();
			strategy = swapStrategy();
			assertEquals(Arrays.asList(strategy, false), heard.get(1));
			controller.stop().destroy();
			swapStrategy();
			assertEquals(2, heard.size());
		}
	}

	private static Bundle args(String value) {
		Bundle args = new Bundle();
		args.putString("k", value);
		return args;
	}

	/**
	 * The same arguments reuse the dialog, nulls included; changed ones, or a new key, build it
	 * again with the new arguments.
	 */
	@Test
	public void showDialogCompatRebuildsOnlyOnChangedArgs() {
		for (Class<? extends Activity> screen : SCREENS) {
			built.clear();
			// The cast holds only because each of the six bases implements IStatefulComponent.
			IStatefulComponent<?> component = (IStatefulComponent<?>) Robolectric.buildActivity(screen).setup().get();
			// Trace of built: the no-argument call records null; "a" differs from it and records
			// "a"; the repeated "a" reuses the dialog; "b" records "b"; a null value after "b"
			// records null; the repeated null reuses the dialog. That gives [null, "a", "b",
			// null].
			component.showDialogCompat(1);
			component.showDialogCompat(1, args("a"));
			component.showDialogCompat(1, args("a"));
			component.showDialogCompat(1, args("b"));
			component.showDialogCompat(1, args(null));
			component.showDialogCompat(1, args(null));
			assertEquals(screen.getSimpleName(), Arrays.asList(null, "a", "b", null), built);
		}
	}

	/** A debug state holds against a connectivity broadcast until it is disabled. */
	@Test
	public void debugStateHoldsUntilDisabled() {
		// The state is captured before the debug state is enabled, so it is the state the
		// application worked out itself.
		VoiceAppState validated = app.getApplicationState();
		app.enableDebugApplicationState(VoiceAppState.ROAMING_NETWORK);
		// Without the debug hold, this broadcast is what would make the application re-evaluate
		// its state.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertSame(VoiceAppState.ROAMING_NETWORK, app.getApplicationState());
		app.disableDebugApplicationState();
		assertSame(validated, app.getApplicationState());
	}

	/** The upgrade hook runs on the first start and again only when the version changes. */
	@Test
	public void upgradeHookRunsOncePerVersion() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Already "[]" on the first read, because the hook ran when Robolectric created the
		// application.
		assertEquals("[]", prefs.getString("keyLastSyncMsgIDList", null));
		prefs.edit().putString("keyLastSyncMsgIDList", "[m1]").commit();
		// Running onCreate again under the same version leaves the stored "[m1]" alone.
		app.onCreate();
		assertEquals("[m1]", prefs.getString("keyLastSyncMsgIDList", null));
		// The shadow package manager's package info is mutable. Raising versionCode to 2 makes the
		// next onCreate see a new version and reset the list to "[]".
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		app.onCreate();
		assertEquals("[]", prefs.getString("keyLastSyncMsgIDList", null));
	}
}
