/*
 * Hosts a native application, loaded from a shared library, inside a fullscreen SurfaceView
 * activity. onCreate reads manifest metadata, builds a Properties config with file directories and
 * version strings, sets up the view and services, loads the library and then asks native code for
 * an app handle. Lifecycle, surface, focus, key and touch callbacks are passed to native code only
 * while that handle (m_NativeApp) is nonzero. Touch pointers are mapped onto a fixed table of
 * slots, so native code sees small slot indices instead of Android pointer ids. Public helpers
 * expose device details, clipboard, vibration, URL opening and finishing.
 */
package com.syvolor.dwarf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.bda.controller.Controller;
import com.syvolor.dwarf.audio.DwarfMusicDevice;
import com.syvolor.dwarf.gameservice.DwarfGooglePlayGames;
import com.syvolor.dwarf.ui.DwarfInputDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

public class DwarfActivity
	extends Activity
	implements SurfaceHolder.Callback, View.OnTouchListener
{
	/**
	 * Handle returned by onCreateNative; 0 means no native app exists, and every forwarding method
	 * checks it before calling native code. onDestroy sets it back to 0.
	 */
	private int m_NativeApp = 0;

	private static final String META_DATA_LIB_NAME = "dwarf.app.lib_name";
	private static final String META_DATA_VERBOSE = "dwarf.app.verbose";

	private static final String DEFAULT_LIB_NAME = "main";
	private static final String DEFAULT_FUNC_NAME = "AndroidApp_onCreate";

	private static final String KEY_NATIVE_SAVED_STATE = "android:native_state";

	private static final String LOG_VERBOSE_TAG = "DwarfActivity";

	private boolean m_bVerbose;
	/**
	 * Touch slot table: the array index is the id sent to native code, and the value is the
	 * Android pointer id held there, or -1 when the slot is free. With 15 slots, a 16th
	 * simultaneous finger gets no slot, and its events are never forwarded.
	 */
	private int[] m_PointerIDs = new int[15];
	{
		// Instance initializer, so every slot starts free before the first touch arrives.
		Arrays.fill(m_PointerIDs, -1);
	}
	private DwarfGooglePlayGames m_GooglePlayGames;
	private DwarfMusicDevice m_MusicDevice;
	private Properties m_Config;
	private RelativeLayout m_Layout;
	private SurfaceView m_View;
	private Vibrator m_Vibrator;

	private native int onCreateNative(AssetManager pAssetManager, Properties config, byte[] pSavedState);
	private native void onDestroyNative(int pApp);
	private native void onKeyEventNative(int pApp, int action, int keyCode);
	private native void onPauseNative(int pApp);
	private native void onResumeNative(int pApp);
	private native void onStartNative(int pApp);
	private native void onStopNative(int pApp);
	private native void onSurfaceChangedNative(int pApp, Surface pWindow, int pFormat, int pWidth, int pHeight);
	private native void onSurfaceCreatedNative(int pApp, Surface pWindow);
	private native void onSurfaceDestroyedNative(int pApp);
	private native void onTouchEventNative(int pApp, int action, int id, int x, int y);
	private native void onWindowFocusChangedNative(int pApp, boolean bFocused);

	public static native void nativeOnActivityCreated(Activity pActivity, Bundle pSavedInstanceState);
	private static native void nativeOnActivityDestroyed(Activity pActivity);
	private static native void nativeOnActivityPaused(Activity pActivity);
	private static native void nativeOnActivityResumed(Activity pActivity);
	private static native void nativeOnActivitySaveInstanceState(Activity pActivity, Bundle pSavedInstanceState);
	private static native void nativeOnActivityStarted(Activity pActivity);
	private static native void nativeOnActivityStopped(Activity pActivity);

	/**
	 * Claims the lowest free slot for the pointer and returns its index, or -1 when all 15 are
	 * taken. It does not check whether the id is already held.
	 */
	private int addPointerID(int id) {
		for (int i = 0; i < m_PointerIDs.length; i++) {
			if (m_PointerIDs[i] == -1) {
				m_PointerIDs[i] = id;
				return i;
			}
		}

		return -1;
	}

	/**
	 * Sends a release for every held slot and frees it. Nothing is sent or cleared before the
	 * native app exists.
	 */
	private void cancelAllDown() {
		if (m_NativeApp != 0) {
			for (int i = 0; i < m_PointerIDs.length; i++) {
				if (m_PointerIDs[i] != -1) {
					onTouchEventNative(m_NativeApp, MotionEvent.ACTION_UP, i, 0, 0);
					m_PointerIDs[i] = -1;
				}
			}
		}
	}

	/**
	 * Returns the slot holding this pointer id, or -1 if the pointer was never given a slot.
	 */
	private int findPointerID(int id) {
		for (int i = 0; i < m_PointerIDs.length; i++) {
			if (m_PointerIDs[i] == id) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Writes to the log only when the manifest metadata turned verbose mode on.
	 */
	private void logVerbose(String text) {
		if (m_bVerbose) {
			Log.v(LOG_VERBOSE_TAG, text);
		}
	}

	/**
	 * Frees the first slot holding this pointer id and returns its index, or -1 when none matches.
	 */
	private int removePointerID(int id) {
		for (int i = 0; i < m_PointerIDs.length; i++) {
			if (m_PointerIDs[i] == id) {
				m_PointerIDs[i] = -1;
				return i;
			}
		}

		return -1;
	}

	/**
	 * Posts the write to the UI thread, so it may be called from any thread. Below Honeycomb it
	 * does nothing.
	 */
	public void copyToClipboard(final String str) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ClipboardManager lClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
					if (lClipboard != null) {
						lClipboard.setText(str);
					}
				}
			});
		}
	}

	public DwarfInputDialogBuilder createInputDialogBuilder() {
		return new DwarfInputDialogBuilder(this);
	}

	/**
	 * The native saved state is null on a fresh start or when the bundle has no bytes under the
	 * key. A 0 handle is treated as fatal, so later callbacks never run without a native app.
	 */
	protected void createNativeApp(Bundle pSavedInstanceState) {
		byte[] savedState = null;
		if (pSavedInstanceState != null) {
			savedState = pSavedInstanceState.getByteArray(KEY_NATIVE_SAVED_STATE);
		}

		m_NativeApp = onCreateNative(getAssets(), m_Config, savedState);
		if (m_NativeApp == 0) {
			throw new RuntimeException("failed to create AndroidApp!");
		}
	}

	@Override
	public void finish() {
		super.finish();

		logVerbose("DwarfActivity.finish");
	}

	/**
	 * Combines both ABI fields, for example "armeabi-v7a (armeabi)".
	 */
	public String getCPUInstructionSet() {
		return Build.CPU_ABI + " (" + Build.CPU_ABI2 + ")";
	}

	public Properties getConfig() {
		return m_Config;
	}

	protected ViewGroup getContentLayout() {
		return m_Layout;
	}

	/**
	 * Tries the telephony device id first and falls back to Settings.Secure.ANDROID_ID. Any
	 * exception, such as a SecurityException when the permission is not granted, yields null.
	 */
	public String getDeviceID() {
		String deviceID;

		try {
			TelephonyManager mgr = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
			if (mgr != null) {
				deviceID = mgr.getDeviceId();
				if (deviceID != null) {
					return deviceID;
				}
			}

			deviceID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch (Exception e) {
			deviceID = null;
		}

		return deviceID;
	}

	public String getDeviceName() {
		return Build.MODEL + " (" + Build.DEVICE + ")";
	}

	public DwarfGooglePlayGames getGooglePlayGames() {
		return m_GooglePlayGames;
	}

	public DwarfMusicDevice getMusicDevice() {
		return m_MusicDevice;
	}

	public int getNativeApp() {
		return m_NativeApp;
	}

	public String getOSName() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Reports false below Honeycomb or when no vibrator service is returned.
	 */
	public boolean hasVibrator() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Vibrator lVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
			if (lVibrator != null) {
				return lVibrator.hasVibrator();
			}
		}

		return false;
	}

	public void loadInterstitialAd() {
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Every result is handed to the games object, which onCreate creates before any result can
		// arrive.
		logVerbose("onActivityResult with requestCode=" + requestCode + " responseCode=" + responseCode + " intent=" + intent);

		m_GooglePlayGames.onActivityResult(requestCode, responseCode, intent);
	}

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		String libName = DEFAULT_LIB_NAME;

		// Retrieve some information about the activity and application.
		// Verbose mode and library name
		ActivityInfo aInfo;
		try {
			// Reads this activity's own metadata. Verbose defaults to false and the library name
			// to "main". A missing component is fatal.
			aInfo = this.getPackageManager().getActivityInfo(getIntent().getComponent(), PackageManager.GET_META_DATA);
			if (aInfo.metaData != null) {
				m_bVerbose = aInfo.metaData.getBoolean(META_DATA_VERBOSE, false);
				String tmpLibName = aInfo.metaData.getString(META_DATA_LIB_NAME);
				if (tmpLibName != null) {
					libName = tmpLibName;
				}
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Error getting activity info", e);
		}

		logVerbose("onCreate");

		// App directories
		String appDir = null;
		String dataDir = null;

		// Internal directory (mandatory)
		File internalDir = getFilesDir();
		if (internalDir != null) {
			appDir = internalDir.toString();
		}

		// If getFilesDir gave nothing, the path is built from the application data directory plus
		// "/files".
		if (appDir == null)
		{
			if (aInfo.applicationInfo != null) {
				if (aInfo.applicationInfo.dataDir != null) {
					appDir = aInfo.applicationInfo.dataDir + "/files";
				}
			}
		}

		if (appDir == null) {
			throw new RuntimeException("Error getting filesDir!");
		}

		// External directory
		File externalDir = this.getExternalFilesDir(null);
		// getExternalFilesDir can return null, for example when shared storage is unavailable. In
		// that case the external key is left out of the config.
		if (externalDir != null) {
			dataDir = externalDir.getPath();
		}

		// Collect game controller device IDs
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			ArrayList<Integer> javaGameControllerIds = new ArrayList<Integer>();
			for (int deviceId : InputDevice.getDeviceIds()) {
				InputDevice dev = InputDevice.getDevice(deviceId);
				int sources = dev.getSources();
				// A device counts as a game controller when its source bits fully contain
				// SOURCE_GAMEPAD or SOURCE_JOYSTICK, and each id is added once.
				if ((((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) ||
					((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) &&
					!javaGameControllerIds.contains(deviceId)) {
					javaGameControllerIds.add(deviceId);
				}
			}
		}

		// This config object is passed to onCreateNative and returned by getConfig, so the keys
		// set here are what native code receives.
		m_Config = new Properties();
		m_Config.setProperty("platform.name", "Android");
		m_Config.setProperty("app.internal_files.dir", appDir);
		if (dataDir != null) {
			m_Config.setProperty("app.external_files.dir", dataDir);
		}

		// App version
		PackageManager pm = this.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);

			// The version code is split into its last two digits and the rest. For example, 12345
			// gives versionFix 123 and versionBuild 45, so the number is "123", and a versionName
			// of "1.2" gives the string "1.2.45".
			int versionCode = pi.versionCode;
			int versionFix = versionCode / 100;
			int versionBuild = versionCode - versionFix * 100;
			String versionString =
				Integer.toString(versionFix);
			String versionStringFull =
				pi.versionName + "." + Integer.toString(versionBuild);

			m_Config.setProperty("app.version.number", versionString);
			m_Config.setProperty("app.version.string", versionStringFull);
		}
		catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, both version keys are simply absent from the config.
			e.printStackTrace();
		}

		// Create a surface to handle input events and draw app.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		m_View = new SurfaceView(this);
		// Touches on the surface go to onTouch, and holder callbacks go to the surface methods
		// below.
		m_View.setOnTouchListener(this);

		SurfaceHolder holder = m_View.getHolder();
		holder.addCallback(this);
		// Requests a 24-bit RGB surface without alpha.
		holder.setFormat(PixelFormat.RGB_888);

		m_Layout = new RelativeLayout(this);
		m_Layout.addView(m_View);

		setContentView(m_Layout);

		// Initialise services
		m_MusicDevice = new DwarfMusicDevice(this);
		m_Vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		m_GooglePlayGames = new DwarfGooglePlayGames(this);

		// Load library
		File libFile = new File(
			aInfo.applicationInfo.nativeLibraryDir, System.mapLibraryName(libName));
		if (libFile.exists()) {
			System.load(libFile.getPath());
		}
		else {
			System.loadLibrary(libName);
		}

		// Create native application
		createNativeApp(pSavedInstanceState);
		// Runs after the handle is set, so native code can rely on the app already existing.
		nativeOnActivityCreated(this, pSavedInstanceState);
	}

	@Override
	protected void onDestroy() {
		logVerbose("onDestroy");

		// The handle is zeroed after native teardown, so any callback arriving later skips native
		// calls.
		if (m_NativeApp != 0) {
			onDestroyNative(m_NativeApp);
			nativeOnActivityDestroyed(this);
			m_NativeApp = 0;
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press is forwarded; auto-repeats are ignored. BACK is consumed so the
		// default handling does not finish the activity, while other keys still reach super.
		if ((m_NativeApp != 0) && (event.getRepeatCount() == 0)) {
			onKeyEventNative(m_NativeApp, MotionEvent.ACTION_DOWN, keyCode);
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((m_NativeApp != 0) && (event.getRepeatCount() == 0)) {
			// Releases are forwarded as presses are, and BACK is consumed.
			onKeyEventNative(m_NativeApp, MotionEvent.ACTION_UP, keyCode);

			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		logVerbose("onPause");

		super.onPause();

		// The controller singleton is paused together with the activity and resumed in onResume.
		Controller controller = Controller.getInstance(this);
		if (controller != null) {
			controller.onPause();
		}

		if (m_NativeApp != 0) {
			onPauseNative(m_NativeApp);
			// super.onPause runs before the native pause, and the same order is used for the other
			// lifecycle calls.
			nativeOnActivityPaused(this);
		}
	}

	@Override
	protected void onRestart() {
		logVerbose("onRestart");

		super.onRestart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle pSavedInstanceState) {
		logVerbose("onRestoreInstanceState");

		super.onRestoreInstanceState(pSavedInstanceState);
	}

	@Override
	protected void onResume() {
		logVerbose("onResume");

		super.onResume();

		Controller controller = Controller.getInstance(this);
		if (controller != null) {
			controller.onResume();
		}

		if (m_NativeApp != 0) {
			onResumeNative(m_NativeApp);
			nativeOnActivityResumed(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle pSavedInstanceState) {
		logVerbose("onSaveInstanceState");

		super.onSaveInstanceState(pSavedInstanceState);

		// Native code puts its state under KEY_NATIVE_SAVED_STATE, which createNativeApp reads back.
		if (m_NativeApp != 0) {
			nativeOnActivitySaveInstanceState(this, pSavedInstanceState);
		}
	}

	@Override
	protected void onStart() {
		logVerbose("onStart");

		super.onStart();

		// The games object is notified whether or not a native app exists.
		m_GooglePlayGames.onActivityStart();

		if (m_NativeApp != 0) {
			onStartNative(m_NativeApp);
			nativeOnActivityStarted(this);
		}
	}

	@Override
	protected void onStop() {
		logVerbose("onStop");

		super.onStop();

		m_GooglePlayGames.onActivityStop();

		if (m_NativeApp != 0) {
			onStopNative(m_NativeApp);
			nativeOnActivityStopped(this);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (m_NativeApp != 0) {
			// The low byte is the action type, and for pointer events the higher bits carry the
			// pointer index.
			int action = event.getAction();
			int count = event.getPointerCount();
			switch (action & MotionEvent.ACTION_MASK) {
				// Cancel already pressed buttons when first touch detected.
				case MotionEvent.ACTION_DOWN:
					// A first finger means no other touch is active, so any slot still held is
					// released. The case then deliberately falls through to the shared down
					// handling.
					cancelAllDown();
				case MotionEvent.ACTION_POINTER_DOWN: {
					int index;
					if (count == 1) {
						index = 0;
					}
					else {
						// With several pointers, the index of the pointer that changed is taken
						// from the action bits. With one pointer it is always 0.
						index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					}

					// If the table is full, the press is dropped, and its later moves and release
					// are ignored because findPointerID returns -1.
					int id = addPointerID(event.getPointerId(index));
					if (id != -1) {
						onTouchEventNative(m_NativeApp, MotionEvent.ACTION_DOWN, id, (int)event.getX(index), (int)event.getY(index));
					}
					break;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP: {
					int index;
					if (count == 1) {
						index = 0;
					}
					else {
						index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					}

					int id = findPointerID(event.getPointerId(index));
					if (id != -1) {
						onTouchEventNative(m_NativeApp, MotionEvent.ACTION_UP, id, (int) event.getX(index), (int) event.getY(index));
						// The slot is freed only after the release is sent, so native code gets
						// the same slot index for down and up.
						removePointerID(event.getPointerId(index));
					}
					break;
				}
				case MotionEvent.ACTION_CANCEL:
					// Cancel releases every held slot with coordinates 0,0, as cancelAllDown does.
					cancelAllDown();
					break;
				case MotionEvent.ACTION_MOVE:
					// Moves report every pointer in the event, and each one with a slot is
					// forwarded with its current position.
					for (int i = 0; i < count; i++) {
						int id = findPointerID(event.getPointerId(i));
						if (id != -1) {
							onTouchEventNative(m_NativeApp, MotionEvent.ACTION_MOVE, id, (int) event.getX(i), (int) event.getY(i));
						}
					}
					break;
			}
		}

		// Returning true keeps the view receiving the rest of every gesture, even before the
		// native app exists.
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean bFocused) {
		logVerbose("onWindowFocusChanged: " + bFocused);

		super.onWindowFocusChanged(bFocused);

		if (m_NativeApp != 0) {
			onWindowFocusChangedNative(m_NativeApp, bFocused);
		}
	}

	/**
	 * Opens the URI with ACTION_VIEW. Failures, such as no activity handling it, are silently
	 * ignored.
	 */
	public void openPurchase(String uri) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			startActivity(intent);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Same as openPurchase: an ACTION_VIEW intent whose exceptions are swallowed.
	 */
	public void openWebpage(String uri) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			startActivity(intent);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Can be called off the UI thread. The isFinishing check stops a second finish when it is
	 * called repeatedly.
	 */
	public void postFinish() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					finish();
				}
			}
		});
	}

	public void showBannerAd(boolean bShow) {
	}

	public void showInterstitialAd() {
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		logVerbose("surfaceChanged: " + format + " w: " + width + " h: " + height);

		if (m_NativeApp != 0) {
			// Passes the new Surface with its format and size, so native code can resize or rebind
			// its output.
			onSurfaceChangedNative(m_NativeApp, surfaceHolder.getSurface(), format, width, height);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		logVerbose("surfaceCreated");

		if (m_NativeApp != 0) {
			// The surface may be created before or after the native app. A surface created while
			// the handle is 0 is not reported.
			onSurfaceCreatedNative(m_NativeApp, surfaceHolder.getSurface());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		logVerbose("surfaceDestroyed");

		if (m_NativeApp != 0) {
			// After this returns, the Surface given to native code can no longer be drawn to.
			onSurfaceDestroyedNative(m_NativeApp);
		}
	}

	@SuppressWarnings("deprecation")
	public void vibrate(int milliseconds) {
		try {
			// Any exception, including the one raised when no vibrator service was obtained in
			// onCreate, is ignored.
			m_Vibrator.vibrate(milliseconds);
		}
		catch (Exception e) {
		}
	}
}
