package com.syvolor.dwarf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class DwarfActivityTest
{
	@Test
	public void launchFillsTheConfigAndCreatesTheNativeApp() throws Exception
	{
		DwarfActivity activity = DwarfHost.launch().get();
		Properties config = activity.getConfig();
		assertEquals("Android", config.getProperty("platform.name"));
		assertEquals(activity.getFilesDir().toString(), config.getProperty("app.internal_files.dir"));
		assertEquals("123", config.getProperty("app.version.number"));
		assertEquals("1.2.45", config.getProperty("app.version.string"));

		List<String> log = DwarfHost.nativeLog(activity);
		System.out.println("native.log:\n" + String.join("\n", log));
		int app = activity.getNativeApp();
		// The trailing - marks a creation with no saved state; after recreate, the same place
		// holds the saved state string.
		assertEquals("onCreateNative " + app + " -", log.get(0));
		assertTrue(log.indexOf("onStartNative " + app) < log.indexOf("onResumeNative " + app));
	}

	@Test
	public void aZeroHandleFromNativeCodeFailsTheCreation() throws Exception
	{
		DwarfActivity activity = DwarfHost.launch().get();
		// Without a files folder the native stand-in creates no app and answers 0.
		activity.getConfig().remove("app.internal_files.dir");
		// Here createNativeApp is called directly with a null saved state, and it must turn the
		// handle 0 into exactly this exception message.
		RuntimeException e = assertThrows(RuntimeException.class, () -> activity.createNativeApp(null));
		assertEquals("failed to create AndroidApp!", e.getMessage());
	}

	@Test
	public void lifecycleReachesNativeCodeUntilDestroy() throws Exception
	{
		ActivityController<? extends DwarfActivity> controller = DwarfHost.launch();
		DwarfActivity activity = controller.get();
		int app = activity.getNativeApp();
		activity.onWindowFocusChanged(true);
		controller.pause().stop().destroy();
		// Neither this focus loss nor the surface teardown below may reach native code after
		// destroy. The expected list ends at nativeOnActivityDestroyed, and its only focus entry
		// carries 1.
		activity.onWindowFocusChanged(false);
		activity.surfaceDestroyed(null);

		String a = " " + app;
		// Each lifecycle step logs its on...Native call with the handle, followed by the matching
		// nativeOnActivity entry, in lifecycle order.
		assertEquals(Arrays.asList("onCreateNative" + a + " -", "nativeOnActivityCreated",
			"onStartNative" + a, "nativeOnActivityStarted", "onResumeNative" + a, "nativeOnActivityResumed",
			"onWindowFocusChangedNative" + a + " 1", "onPauseNative" + a, "nativeOnActivityPaused",
			"onStopNative" + a, "nativeOnActivityStopped", "onDestroyNative" + a, "nativeOnActivityDestroyed"),
			DwarfHost.nativeLog(activity));

		List<String> controllerCalls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Controller")) {
			controllerCalls.add(item.msg);
		}
		// The controller stub logs under the tag Controller, so this proves one resume and one
		// pause reached it, and nothing on stop or destroy.
		assertEquals(Arrays.asList("onResume", "onPause"), controllerCalls);
	}

	@Test
	public void aRecreatedActivityGetsBackTheSavedNativeState() throws Exception
	{
		ActivityController<? extends DwarfActivity> controller = DwarfHost.launch();
		int app = controller.get().getNativeApp();
		// recreate saves the old instance's state and creates a new instance. Its handle is read
		// again, since it need not equal the old one.
		DwarfActivity recreated = controller.recreate().get();

		List<String> log = DwarfHost.nativeLog(recreated);
		assertTrue(log.contains("nativeOnActivitySaveInstanceState state-of-" + app));
		assertTrue(log.contains("onCreateNative " + recreated.getNativeApp() + " state-of-" + app));
	}

	@Test
	public void surfaceEventsReachNativeCode() throws Exception
	{
		DwarfActivity activity = DwarfHost.launch().get();
		SurfaceView view = (SurfaceView)activity.getContentLayout().getChildAt(0);
		activity.surfaceCreated(view.getHolder());
		// The format arrives as its int value, which is 3 for PixelFormat.RGB_888.
		activity.surfaceChanged(view.getHolder(), PixelFormat.RGB_888, 640, 480);
		activity.surfaceDestroyed(view.getHolder());

		List<String> log = DwarfHost.nativeLog(activity);
		int app = activity.getNativeApp();
		assertEquals(Arrays.asList("onSurfaceCreatedNative " + app, "onSurfaceChangedNative " + app + " 3 640 480",
			"onSurfaceDestroyedNative " + app), log.subList(log.size() - 3, log.size()));
	}

	/** A touch event whose pointers have the given Android ids, at x = 10 * id and y = x + 1. */
	private static MotionEvent touch(int action, int... ids)
	{
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 * ids[i];
			coords[i].y = 10 * ids[i] + 1;
		}
		// Pointers keep the order of ids, so pointer index 1 in a two-id event is the second id.
		// For example, id 7 sits at x 70, y 71.
		return MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void eachFingerGetsASlotThatNativeCodeSees() throws Exception
	{
		DwarfActivity activity = DwarfHost.launch().get();
		SurfaceView view = (SurfaceView)activity.getContentLayout().getChildAt(0);
		// Pointer index 1 sits in the index bits, so the second pointer, id 7, is the one going
		// down.
		int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5));
		view.dispatchTouchEvent(touch(second, 5, 7));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, 7));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 5, 7));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 7));
		// Each entry is action, slot, x, y. Ids 5 and 7 get slots 0 and 1 in arrival order, and
		// POINTER_DOWN reports only the new pointer while MOVE reports both. The POINTER_UP with
		// index bits 0 lifts id 5, giving 1 0 50 51, and the final UP lifts id 7, giving 1 1 70
		// 71.
		assertEquals(Arrays.asList("0 0 50 51", "0 1 70 71", "2 0 50 51", "2 1 70 71", "1 0 50 51", "1 1 70 71"),
			DwarfHost.nativeCalls(activity, "onTouchEventNative"));

		// Sixteen fingers: the last is dropped; a cancel then releases the fifteen held slots.
		int[] ids = new int[16];
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
		for (int i = 1; i < ids.length; i++) {
			ids[i] = i;
			int action = MotionEvent.ACTION_POINTER_DOWN | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
			view.dispatchTouchEvent(touch(action, Arrays.copyOf(ids, i + 1)));
		}
		// Cancel carries all sixteen ids, but only the fifteen pointers holding slots get an
		// entry, each with coordinates 0 0.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, ids));
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < 15; i++) {
			expected.add("0 " + i + " " + (10 * i) + " " + (10 * i + 1));
		}
		for (int i = 0; i < 15; i++) {
			expected.add("1 " + i + " 0 0");
		}
		List<String> log = DwarfHost.nativeCalls(activity, "onTouchEventNative");
		// The first six entries belong to the two-finger run above. Its slots were freed by then,
		// so the slots start again at 0 here.
		assertEquals(expected, log.subList(6, log.size()));
	}

	@Test
	public void keyPressesAndReleasesReachNativeCodeButRepeatsDoNot() throws Exception
	{
		DwarfActivity activity = DwarfHost.launch().get();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		// This is the same key again with repeat count 1; the expected list has only one down for
		// it.
		activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 1));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());

		// Entries are action, then key code: 29 is KEYCODE_A and 4 is KEYCODE_BACK. So Back also
		// reaches native code, while the activity keeps running.
		assertEquals(Arrays.asList("0 29", "1 29", "0 4", "1 4"), DwarfHost.nativeCalls(activity, "onKeyEventNative"));
	}
}
