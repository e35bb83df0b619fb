/*
 * Checks the activity methods that native code calls directly against Robolectric's shadow
 * services: clipboard, device id, vibrator, view intents and finishing. Each test gets a freshly
 * launched activity from DwarfHost in setUp. Calls that native code may make off the main thread
 * go through fromAnotherThread, so that any work they post to the main looper has run before the
 * assertions.
 */
package com.syvolor.dwarf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The calls that native code makes on the activity, some of them from its own thread. */
@RunWith(RobolectricTestRunner.class)
public class DwarfActivityCallsTest
{
	private DwarfActivity m_Activity;

	@Before
	public void setUp() throws Exception
	{
		m_Activity = DwarfHost.launch().get();
	}

	/**
	 * The join must come before idle(), so that whatever the call posted is already queued when
	 * idle() drains the looper. Without the join, the assertions could run before that work.
	 */
	private static void fromAnotherThread(Runnable call) throws Exception
	{
		Thread thread = new Thread(call);
		thread.start();
		thread.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void copyToClipboardPutsTheTextOnTheClipboard() throws Exception
	{
		fromAnotherThread(() -> m_Activity.copyToClipboard("strike the earth"));
		ClipboardManager clipboard = (ClipboardManager)m_Activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("strike the earth", clipboard.getText().toString());
	}

	@Test
	public void deviceIdPrefersTelephonyThenAndroidIdAndIsNullOnAnException()
	{
		ShadowTelephonyManager telephony =
			shadowOf((TelephonyManager)m_Activity.getSystemService(Context.TELEPHONY_SERVICE));
		// Both ids are set first so the test can remove them one at a time. The telephony id wins
		// while it is set, and clearing it falls back to ANDROID_ID. Withdrawing the phone-state
		// permission makes the telephony lookup throw, and getDeviceID then answers null instead
		// of falling back.
		Settings.Secure.putString(m_Activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
		telephony.setDeviceId("imei");
		assertEquals("imei", m_Activity.getDeviceID());
		telephony.setDeviceId(null);
		assertEquals("android-id", m_Activity.getDeviceID());
		telephony.setReadPhoneStatePermission(false);
		assertNull(m_Activity.getDeviceID());
	}

	@Test
	public void vibrateRunsTheVibrator()
	{
		assertTrue(m_Activity.hasVibrator());
		m_Activity.vibrate(30);
		Vibrator vibrator = (Vibrator)m_Activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(30, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void webAndPurchasePagesOpenAsViewIntentsAndABadUriIsSwallowed()
	{
		m_Activity.openWebpage("https://example.org/news");
		m_Activity.openPurchase("market://details?id=com.syvolor.dwarf");
		// A null address must neither throw nor start anything; the final null check proves that
		// only two intents were started.
		m_Activity.openWebpage(null);
		// The latest started comes first.
		for (String uri : new String[] {"market://details?id=com.syvolor.dwarf", "https://example.org/news"}) {
			Intent intent = shadowOf(m_Activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(Uri.parse(uri), intent.getData());
		}
		assertNull(shadowOf(m_Activity).getNextStartedActivity());
	}

	@Test
	public void postFinishFinishesOnceFromAnyThread() throws Exception
	{
		fromAnotherThread(() -> {
			m_Activity.postFinish();
			m_Activity.postFinish();
		});
		assertTrue(m_Activity.isFinishing());
		// Finishing is counted through the activity's own log line, so a second postFinish must
		// neither log nor finish again.
		long finishes = ShadowLog.getLogsForTag("DwarfActivity").stream()
			.filter(item -> item.msg.equals("DwarfActivity.finish")).count();
		assertEquals(1, finishes);
	}
}
