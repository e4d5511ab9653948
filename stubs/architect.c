/*
 * Stand-in for the native AR engine and renderer (libarchitect), which are not rebuilt here.
 * It implements every native method of ServiceManager, SensorService, Gameplay, PVRShell and
 * ArchitectView: each prints one line to stderr naming the call and its arguments. It draws
 * nothing; the culling distance set is the one returned, and IsDefinedNative answers true for
 * "BUILD_OGLES2" alone.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static float gameplayCullingDistance = 0.0f;
static float shellCullingDistance = 0.0f;

static void say(const char *format, ...) {
	va_list args;
	va_start(args, format);
	fputs("[engine] ", stderr);
	vfprintf(stderr, format, args);
	fputc('\n', stderr);
	fflush(stderr);
	va_end(args);
}

/* Copies a Java string into buffer, "null" for null. */
static const char *text(JNIEnv *env, jstring string, char *buffer, size_t size) {
	if (string == NULL) {
		return "null";
	}
	const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
	snprintf(buffer, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, string, chars);
	return buffer;
}

/* ServiceManager */

JNIEXPORT void JNICALL Java_com_evvivo_architect_ServiceManager_orientationChanged(JNIEnv *env, jclass type, jint orientation) {
	say("ServiceManager.orientationChanged(%d)", orientation);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_ServiceManager_platformServiceStarted(JNIEnv *env, jclass type, jstring name) {
	char n[256];
	say("ServiceManager.platformServiceStarted(%s)", text(env, name, n, sizeof n));
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_ServiceManager_platformServiceFailed(JNIEnv *env, jclass type, jstring name, jstring error) {
	char n[256], e[256];
	say("ServiceManager.platformServiceFailed(%s, %s)", text(env, name, n, sizeof n), text(env, error, e, sizeof e));
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_ServiceManager_setOrientationMatrix(JNIEnv *env, jobject self, jfloatArray matrix) {
	char line[1024] = "";
	jsize length = (*env)->GetArrayLength(env, matrix);
	jfloat *values = (*env)->GetFloatArrayElements(env, matrix, NULL);
	for (jsize i = 0; i < length; i++) {
		size_t used = strlen(line);
		snprintf(line + used, sizeof line - used, i ? ", %.3f" : "%.3f", values[i]);
	}
	(*env)->ReleaseFloatArrayElements(env, matrix, values, JNI_ABORT);
	say("ServiceManager.setOrientationMatrix([%s])", line);
}

/* SensorService */

JNIEXPORT void JNICALL Java_com_evvivo_architect_SensorService_setLocation(JNIEnv *env, jobject self, jdouble latitude, jdouble longitude, jdouble altitude, jstring provider, jfloat accuracy, jlong timeStamp) {
	char p[256];
	say("SensorService.setLocation(%f, %f, %f, %s, %f, %lld)", latitude, longitude, altitude, text(env, provider, p, sizeof p), accuracy, (long long) timeStamp);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_SensorService_setLocationAltitudeUnknown(JNIEnv *env, jobject self, jdouble latitude, jdouble longitude, jstring provider, jfloat accuracy, jlong timeStamp) {
	char p[256];
	say("SensorService.setLocationAltitudeUnknown(%f, %f, %s, %f, %lld)", latitude, longitude, text(env, provider, p, sizeof p), accuracy, (long long) timeStamp);
}

/* ArchitectView: the render listener */

JNIEXPORT void JNICALL Java_com_evvivo_architect_ArchitectView_nativeOnSurfaceCreated(JNIEnv *env, jobject self) {
	say("ArchitectView.nativeOnSurfaceCreated()");
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_ArchitectView_nativeOnSurfaceChanged(JNIEnv *env, jobject self) {
	say("ArchitectView.nativeOnSurfaceChanged()");
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_ArchitectView_nativeOnDrawFrame(JNIEnv *env, jobject self) {
	say("ArchitectView.nativeOnDrawFrame()");
}

/* Gameplay */

JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_onDrawFrame(JNIEnv *env, jobject self) {
	say("Gameplay.onDrawFrame()");
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_setResourcePath(JNIEnv *env, jobject self, jstring path) {
	char p[1024];
	say("Gameplay.setResourcePath(%s)", text(env, path, p, sizeof p));
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_onSurfaceCreated(JNIEnv *env, jobject self) {
	say("Gameplay.onSurfaceCreated()");
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_setFieldOfView(JNIEnv *env, jobject self, jfloat fieldOfView) {
	say("Gameplay.setFieldOfView(%f)", fieldOfView);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_onSurfaceChanged(JNIEnv *env, jobject self, jint width, jint height) {
	say("Gameplay.onSurfaceChanged(%d, %d)", width, height);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_onResume(JNIEnv *env, jobject self) {
	say("Gameplay.onResume()");
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_onPause(JNIEnv *env, jobject self) {
	say("Gameplay.onPause()");
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_onDestroy(JNIEnv *env, jobject self) {
	say("Gameplay.onDestroy()");
}

JNIEXPORT jfloat JNICALL Java_com_evvivo_architect_Gameplay_getCullingDistance(JNIEnv *env, jobject self) {
	say("Gameplay.getCullingDistance() = %f", gameplayCullingDistance);
	return gameplayCullingDistance;
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_orientationChanged(JNIEnv *env, jobject self, jint orientation) {
	say("Gameplay.orientationChanged(%d)", orientation);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_setCullingDistance(JNIEnv *env, jobject self, jfloat distance) {
	say("Gameplay.setCullingDistance(%f)", distance);
	gameplayCullingDistance = distance;
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_Gameplay_setFarClippingPlane(JNIEnv *env, jobject self, jfloat distance) {
	say("Gameplay.setFarClippingPlane(%f)", distance);
}

/* PVRShell */

JNIEXPORT void JNICALL Java_com_evvivo_architect_PVRShell_initialise(JNIEnv *env, jobject self) {
	say("PVRShell.initialise()");
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_PVRShell_destroy(JNIEnv *env, jobject self) {
	say("PVRShell.destroy()");
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_PVRShell_InitViewNative(JNIEnv *env, jobject self) {
	say("PVRShell.InitViewNative()");
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_PVRShell_ReleaseViewNative(JNIEnv *env, jobject self) {
	say("PVRShell.ReleaseViewNative()");
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_PVRShell_RenderSceneNative(JNIEnv *env, jobject self) {
	say("PVRShell.RenderSceneNative()");
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_PVRShell_SurfaceChangedNative(JNIEnv *env, jobject self, jint width, jint height) {
	say("PVRShell.SurfaceChangedNative(%d, %d)", width, height);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_PVRShell_SetIntNative(JNIEnv *env, jobject self, jint key, jint value) {
	say("PVRShell.SetIntNative(%d, %d)", key, value);
}

JNIEXPORT jboolean JNICALL Java_com_evvivo_architect_PVRShell_IsDefinedNative(JNIEnv *env, jobject self, jstring name) {
	char n[256];
	const char *defined = text(env, name, n, sizeof n);
	jboolean result = strcmp(defined, "BUILD_OGLES2") == 0 ? JNI_TRUE : JNI_FALSE;
	say("PVRShell.IsDefinedNative(%s) = %s", defined, result ? "true" : "false");
	return result;
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_PVRShell_OrientationChangedNative(JNIEnv *env, jobject self, jint orientation) {
	say("PVRShell.OrientationChangedNative(%d)", orientation);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_PVRShell_setFieldOfViewNative(JNIEnv *env, jobject self, jfloat fieldOfView) {
	say("PVRShell.setFieldOfViewNative(%f)", fieldOfView);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_PVRShell_setDistanceBasedScalingParams(JNIEnv *env, jobject self, jfloat nearClippingPlane, jfloat centerDepth, jfloat farClippingPlane) {
	say("PVRShell.setDistanceBasedScalingParams(%f, %f, %f)", nearClippingPlane, centerDepth, farClippingPlane);
}

JNIEXPORT jfloat JNICALL Java_com_evvivo_architect_PVRShell_getCullingDistance(JNIEnv *env, jobject self) {
	say("PVRShell.getCullingDistance() = %f", shellCullingDistance);
	return shellCullingDistance;
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_PVRShell_setCullingDistance(JNIEnv *env, jobject self, jfloat distance) {
	say("PVRShell.setCullingDistance(%f)", distance);
	shellCullingDistance = distance;
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_PVRShell_setFarClippingPlane(JNIEnv *env, jobject self, jfloat distance) {
	say("PVRShell.setFarClippingPlane(%f)", distance);
}
