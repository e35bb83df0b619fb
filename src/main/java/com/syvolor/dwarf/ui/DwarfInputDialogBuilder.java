/*
 * Builds the one-line text prompt that native code fills in and shows. The typed line lives in a
 * single EditText that is the dialog's whole view. Both buttons report through one shared
 * listener, which looks up the native handle only when a button is clicked.
 */
package com.syvolor.dwarf.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.syvolor.dwarf.DwarfActivity;

/**
 * Asks the player for one line of text. Native code creates it through
 * DwarfActivity.createInputDialogBuilder, may set a title and message, and shows it. OK hands the
 * typed text, and Cancel hands a cancel, to native code, but only when getNativeApp() is non-zero.
 */
public class DwarfInputDialogBuilder extends AlertDialog.Builder
{
	private DwarfActivity m_Activity;

	private EditText m_Input;

	/** Text is the line that the player typed, or null when the dialog was cancelled. */
	private native void onInputDialogResultNative(int pApp, String text);

	public DwarfInputDialogBuilder(DwarfActivity activity)
	{
		super(activity);
		this.m_Activity = activity;

		m_Input = new EditText(activity);
		m_Input.setSingleLine(true);
		setView(m_Input);

		// Both buttons share one listener: OK hands on the text, Cancel hands on null.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The handle is read at click time, not when the dialog was built, so a handle
				// that became 0 while the dialog was open sends nothing.
				int nativeApp = m_Activity.getNativeApp();
				if (nativeApp != 0)
				{
					String text = null;
					// Only OK reads the field, so pressing OK on an empty field still sends an
					// empty string, which differs from the null that Cancel sends.
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						text = m_Input.getText().toString();
					}
					onInputDialogResultNative(nativeApp, text);
				}
			}
		};
		setPositiveButton(android.R.string.ok, listener);
		setNegativeButton(android.R.string.cancel, listener);
	}

	/**
	 * The dialog is shown on the UI thread, so this may be called from any thread. It returns
	 * null, since the dialog may not exist yet when this returns.
	 */
	@Override
	public AlertDialog show()
	{
		m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// This call must be qualified with super, because an unqualified show() here would
				// resolve to this override and post itself again without end.
				DwarfInputDialogBuilder.super.show();
			}
		});

		return null;
	}
}
