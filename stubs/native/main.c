/*
 * Stand-in for the game's native library, libmain.so: the engine's native side, which this project
 * does not hold. It implements every native method that the Java code declares and appends one line
 * for each call, its name and its arguments, to native.log in the app.internal_files.dir folder that
 * onCreateNative is given, so that a run shows what native code received.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static char g_Dir[4096];
static jint g_LastApp;

static void logCall(const char *format, ...)
{
	char path[4200];
	FILE *file;
	va_list args;

	if (g_Dir[0] == '\0') {
		return;
	}
	snprintf(path, sizeof(path), "%s/native.log", g_Dir);
	file = fopen(path, "a");
	if (file == NULL) {
		return;
	}
	va_start(args, format);
	vfprintf(file, format, args);
	va_end(args);
	fputc('\n', file);
	fclose(file);
}

/* Returns 0, the failure handle, when the config names no files folder. */
JNIEXPORT jint JNICALL Java_com_syvolor_dwarf_DwarfActivity_onCreateNative(
	JNIEnv *env, jobject thiz, jobject assets, jobject config, jbyteArray savedState)
{
	jmethodID getProperty = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, config),
		"getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring dir = (jstring)(*env)->CallObjectMethod(env, config, getProperty,
		(*env)->NewStringUTF(env, "app.internal_files.dir"));
	char saved[256] = "-";
	const char *chars;

	if (dir == NULL) {
		return 0;
	}
	chars = (*env)->GetStringUTFChars(env, dir, NULL);
	snprintf(g_Dir, sizeof(g_Dir), "%s", chars);
	(*env)->ReleaseStringUTFChars(env, dir, chars);

	if (savedState != NULL) {
		jsize length = (*env)->GetArrayLength(env, savedState);
		if (length > (jsize)sizeof(saved) - 1) {
			length = sizeof(saved) - 1;
		}
		(*env)->GetByteArrayRegion(env, savedState, 0, length, (jbyte *)saved);
		saved[length] = '\0';
	}

	g_LastApp++;
	logCall("onCreateNative %d %s", g_LastApp, saved);
	return g_LastApp;
}

#define APP_CALL(name) \
	JNIEXPORT void JNICALL Java_com_syvolor_dwarf_DwarfActivity_##name(JNIEnv *env, jobject thiz, jint app) \
	{ logCall(#name " %d", app); }

APP_CALL(onDestroyNative)
APP_CALL(onPauseNative)
APP_CALL(onResumeNative)
APP_CALL(onStartNative)
APP_CALL(onStopNative)
APP_CALL(onSurfaceDestroyedNative)

JNIEXPORT void JNICALL Java_com_syvolor_dwarf_DwarfActivity_onKeyEventNative(
	JNIEnv *env, jobject thiz, jint app, jint action, jint keyCode)
{
	logCall("onKeyEventNative %d %d %d", app, action, keyCode);
}

JNIEXPORT void JNICALL Java_com_syvolor_dwarf_DwarfActivity_onSurfaceChangedNative(
	JNIEnv *env, jobject thiz, jint app, jobject surface, jint format, jint width, jint height)
{
	logCall("onSurfaceChangedNative %d %d %d %d", app, format, width, height);
}

JNIEXPORT void JNICALL Java_com_syvolor_dwarf_DwarfActivity_onSurfaceCreatedNative(
	JNIEnv *env, jobject thiz, jint app, jobject surface)
{
	logCall("onSurfaceCreatedNative %d", app);
}

JNIEXPORT void JNICALL Java_com_syvolor_dwarf_DwarfActivity_onTouchEventNative(
	JNIEnv *env, jobject thiz, jint app, jint action, jint id, jint x, jint y)
{
	logCall("onTouchEventNative %d %d %d %d %d", app, action, id, x, y);
}

JNIEXPORT void JNICALL Java_com_syvolor_dwarf_DwarfActivity_onWindowFocusChangedNative(
	JNIEnv *env, jobject thiz, jint app, jboolean focused)
{
	logCall("onWindowFocusChangedNative %d %d", app, focused);
}

#define ACTIVITY_CALL(name) \
	JNIEXPORT void JNICALL Java_com_syvolor_dwarf_DwarfActivity_##name(JNIEnv *env, jclass clazz, jobject activity) \
	{ logCall(#name); }

ACTIVITY_CALL(nativeOnActivityDestroyed)
ACTIVITY_CALL(nativeOnActivityPaused)
ACTIVITY_CALL(nativeOnActivityResumed)
ACTIVITY_CALL(nativeOnActivityStarted)
ACTIVITY_CALL(nativeOnActivityStopped)

JNIEXPORT void JNICALL Java_com_syvolor_dwarf_DwarfActivity_nativeOnActivityCreated(
	JNIEnv *env, jclass clazz, jobject activity, jobject savedInstanceState)
{
	logCall("nativeOnActivityCreated");
}

/* Saves "state-of-N", N being the last app created, under the key that onCreate reads back. */
JNIEXPORT void JNICALL Java_com_syvolor_dwarf_DwarfActivity_nativeOnActivitySaveInstanceState(
	JNIEnv *env, jclass clazz, jobject activity, jobject outState)
{
	char state[32];
	jsize length = snprintf(state, sizeof(state), "state-of-%d", g_LastApp);
	jbyteArray bytes = (*env)->NewByteArray(env, length);
	jmethodID putByteArray = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, outState),
		"putByteArray", "(Ljava/lang/String;[B)V");

	(*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *)state);
	(*env)->CallVoidMethod(env, outState, putByteArray,
		(*env)->NewStringUTF(env, "android:native_state"), bytes);
	logCall("nativeOnActivitySaveInstanceState %s", state);
}

JNIEXPORT void JNICALL Java_com_syvolor_dwarf_gameservice_DwarfGooglePlayGames_onGameServiceEvent(
	JNIEnv *env, jobject thiz, jint app, jint eventType, jint result)
{
	logCall("onGameServiceEvent %d %d %d", app, eventType, result);
}

JNIEXPORT void JNICALL Java_com_syvolor_dwarf_ui_DwarfInputDialogBuilder_onInputDialogResultNative(
	JNIEnv *env, jobject thiz, jint app, jstring text)
{
	const char *chars;

	if (text == NULL) {
		logCall("onInputDialogResultNative %d cancel", app);
		return;
	}
	chars = (*env)->GetStringUTFChars(env, text, NULL);
	logCall("onInputDialogResultNative %d text %s", app, chars);
	(*env)->ReleaseStringUTFChars(env, text, chars);
}
