package com.syvolor.dwarf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the activity as Android does, from the manifest's launcher entry, and reads what the
 * native stand-in received.
 */
public final class DwarfHost
{
	public static ActivityController<? extends DwarfActivity> launch() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Taking the class from the launch intent keeps the tests on whichever DwarfActivity
		// subclass the manifest names.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends DwarfActivity> activity =
			Class.forName(intent.getComponent().getClassName()).asSubclass(DwarfActivity.class);
		return Robolectric.buildActivity(activity, intent).setup();
	}

	public static List<String> nativeLog(DwarfActivity activity) throws Exception
	{
		return Files.readAllLines(new File(activity.getFilesDir(), "native.log").toPath());
	}

	/** The arguments after the app handle of each call that the named native method received. */
	public static List<String> nativeCalls(DwarfActivity activity, String name) throws Exception
	{
		// The spaces around the handle keep handle 1 from matching a line for handle 12. They also
		// mean that calls with nothing after the handle are never collected.
		String prefix = name + " " + activity.getNativeApp() + " ";
		List<String> calls = new ArrayList<String>();
		for (String line : nativeLog(activity)) {
			if (line.startsWith(prefix)) {
				calls.add(line.substring(prefix.length()));
			}
		}
		return calls;
	}
}
