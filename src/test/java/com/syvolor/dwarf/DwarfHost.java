package com.syvolor.dwarf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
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
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends DwarfActivity> activity =
			Class.forName(intent.getComponent().getClassName()).asSubclass(DwarfActivity.class);
		return Robolectric.buildActivity(activity, intent).setup();
	}

	public static List<String> nativeLog(DwarfActivity activity) throws Exception
	{
		return Files.readAllLines(new File(activity.getFilesDir(), "native.log").toPath());
	}
}
