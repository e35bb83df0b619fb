/*
 * Opens the input dialog, types into it and presses a button, then checks what native code
 * received.
 */
package com.syvolor.dwarf.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.syvolor.dwarf.DwarfActivity;
import com.syvolor.dwarf.DwarfHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DwarfInputDialogBuilderTest
{
	private static void answer(DwarfActivity activity, String text, int button)
	{
		activity.createInputDialogBuilder().setTitle("Name").show();
		// The test runs on the main thread, where runOnUiThread runs the show at once, so the
		// latest dialog is this one.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)shadowOf(dialog).getView()).setText(text);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void okHandsTheTextAndCancelHandsACancelToNativeCode() throws Exception
	{
		DwarfActivity activity = DwarfHost.launch().get();
		answer(activity, "Urist", DialogInterface.BUTTON_POSITIVE);
		answer(activity, "ignored", DialogInterface.BUTTON_NEGATIVE);

		assertEquals(Arrays.asList("text Urist", "cancel"), DwarfHost.nativeCalls(activity, "onInputDialogResultNative"));
	}
}
