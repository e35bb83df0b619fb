package com.syvolor.dwarf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		assertEquals("onCreateNative " + app + " -", log.get(0));
		assertTrue(log.indexOf("onStartNative " + app) < log.indexOf("onResumeNative " + app));
	}

	@Test
	public void aZeroHandleFromNativeCodeFailsTheCreation() throws Exception
	{
		DwarfActivity activity = DwarfHost.launch().get();
		// Without a files folder the native stand-in creates no app and answers 0.
		activity.getConfig().remove("app.internal_files.dir");
		RuntimeException e = assertThrows(RuntimeException.class, () -> activity.createNativeApp(null));
		assertEquals("failed to create AndroidApp!", e.getMessage());
	}
}
