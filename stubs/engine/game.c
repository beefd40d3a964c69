/*
 * Stand-in for the game's native engine (libgame). It is not the engine: it implements every
 * native method the Java shell declares, logs each call and its arguments through
 * android.util.Log under the tag "GameEngine" (appDraw, once a frame, is only counted), and
 * runs GameThread.runGame as a frame loop of handleEvents() and render() at about 60 frames a
 * second until CAndroidApplication.stop() has been called.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <sys/utsname.h>

#define TAG "GameEngine"

static volatile int g_stop;
static volatile long g_frames;

static void logf_(JNIEnv *env, const char *fmt, ...)
{
	char buf[1024];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf, sizeof buf, fmt, ap);
	va_end(ap);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	if (log == NULL) {
		(*env)->ExceptionClear(env);
		fprintf(stderr, "%s: %s\n", TAG, buf);
		return;
	}
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, TAG);
	jstring msg = (*env)->NewStringUTF(env, buf);
	(*env)->CallStaticIntMethod(env, log, i, tag, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string into buf ("null" for null). */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
	if (s == NULL) {
		snprintf(buf, size, "null");
		return buf;
	}
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return buf;
}

/* Any object's toString(). */
static const char *text(JNIEnv *env, jobject o, char *buf, size_t size)
{
	if (o == NULL)
		return str(env, NULL, buf, size);
	jclass cls = (*env)->FindClass(env, "java/lang/Object");
	jmethodID ts = (*env)->GetMethodID(env, cls, "toString", "()Ljava/lang/String;");
	jstring s = (jstring)(*env)->CallObjectMethod(env, o, ts);
	str(env, s, buf, size);
	(*env)->DeleteLocalRef(env, s);
	return buf;
}

/* "[a,b,...]" of the first count ints. */
static const char *ints(JNIEnv *env, jintArray a, jint count, char *buf, size_t size)
{
	jint n = (*env)->GetArrayLength(env, a);
	if (count < n)
		n = count;
	jint *v = (*env)->GetIntArrayElements(env, a, NULL);
	size_t len = (size_t)snprintf(buf, size, "[");
	for (jint k = 0; k < n && len < size; ++k)
		len += (size_t)snprintf(buf + len, size - len, k ? ",%d" : "%d", v[k]);
	if (len < size)
		snprintf(buf + len, size - len, "]");
	(*env)->ReleaseIntArrayElements(env, a, v, JNI_ABORT);
	return buf;
}

#define APP(name) Java_com_telvinix_sf_CAndroidApplication_##name

JNIEXPORT void JNICALL Java_com_telvinix_sf_GameThread_runGame(JNIEnv *env, jobject thread)
{
	g_stop = 0;
	g_frames = 0;
	jclass cls = (*env)->GetObjectClass(env, thread);
	jmethodID handleEvents = (*env)->GetMethodID(env, cls, "handleEvents", "()V");
	jmethodID render = (*env)->GetMethodID(env, cls, "render", "()V");
	jmethodID screenSize = (*env)->GetMethodID(env, cls, "getScreenSize", "()[I");
	jintArray size = (jintArray)(*env)->CallObjectMethod(env, thread, screenSize);
	jint wh[2];
	(*env)->GetIntArrayRegion(env, size, 0, 2, wh);
	logf_(env, "runGame %dx%d", wh[0], wh[1]);
	struct timespec frame = { 0, 16000000L };
	while (!g_stop) {
		(*env)->CallVoidMethod(env, thread, handleEvents);
		if ((*env)->ExceptionCheck(env))
			return;
		if (g_stop)
			break;
		(*env)->CallVoidMethod(env, thread, render);
		if ((*env)->ExceptionCheck(env))
			return;
		nanosleep(&frame, NULL);
	}
	logf_(env, "runGame returned after %ld frames", g_frames);
}

JNIEXPORT void JNICALL APP(onRenderRectChanged)(JNIEnv *env, jclass c, jint w, jint h)
{
	logf_(env, "onRenderRectChanged %dx%d", w, h);
}

JNIEXPORT void JNICALL APP(pause)(JNIEnv *env, jclass c) { logf_(env, "pause"); }
JNIEXPORT void JNICALL APP(resume)(JNIEnv *env, jclass c) { logf_(env, "resume"); }

JNIEXPORT void JNICALL APP(stop)(JNIEnv *env, jclass c)
{
	g_stop = 1;
	logf_(env, "stop");
}

JNIEXPORT void JNICALL APP(appDraw)(JNIEnv *env, jclass c) { g_frames++; }

JNIEXPORT void JNICALL APP(onBackButton)(JNIEnv *env, jclass c) { logf_(env, "onBackButton"); }
JNIEXPORT void JNICALL APP(onMenuButton)(JNIEnv *env, jclass c) { logf_(env, "onMenuButton"); }
JNIEXPORT void JNICALL APP(onSearchButton)(JNIEnv *env, jclass c) { logf_(env, "onSearchButton"); }

static void touch(JNIEnv *env, const char *name, jint count, jintArray x, jintArray y, jint time)
{
	char bx[256], by[256];
	logf_(env, "%s count=%d x=%s y=%s time=%d", name, count,
			ints(env, x, count, bx, sizeof bx), ints(env, y, count, by, sizeof by), time);
}

JNIEXPORT void JNICALL APP(onTouchBegin)(JNIEnv *env, jclass c, jint n, jintArray x, jintArray y, jint t)
{
	touch(env, "onTouchBegin", n, x, y, t);
}

JNIEXPORT void JNICALL APP(onTouchMove)(JNIEnv *env, jclass c, jint n, jintArray x, jintArray y, jint t)
{
	touch(env, "onTouchMove", n, x, y, t);
}

JNIEXPORT void JNICALL APP(onTouchEnd)(JNIEnv *env, jclass c, jint n, jintArray x, jintArray y, jint t)
{
	touch(env, "onTouchEnd", n, x, y, t);
}

JNIEXPORT void JNICALL APP(onPinch)(JNIEnv *env, jclass c, jint x, jint y, jfloat scale, jfloat velocity, jint phase)
{
	logf_(env, "onPinch x=%d y=%d scale=%.2f velocity=%.2f phase=%d", x, y, scale, velocity, phase);
}

JNIEXPORT void JNICALL APP(onTap)(JNIEnv *env, jclass c, jfloat x, jfloat y)
{
	logf_(env, "onTap x=%.0f y=%.0f", x, y);
}

JNIEXPORT void JNICALL APP(onDoubleTap)(JNIEnv *env, jclass c, jfloat x, jfloat y)
{
	logf_(env, "onDoubleTap x=%.0f y=%.0f", x, y);
}

JNIEXPORT jboolean JNICALL APP(isDebugAssembly)(JNIEnv *env, jclass c) { return JNI_FALSE; }

JNIEXPORT jstring JNICALL APP(getArchName)(JNIEnv *env, jclass c)
{
	struct utsname u;
	uname(&u);
	return (*env)->NewStringUTF(env, u.machine);
}

JNIEXPORT void JNICALL Java_com_telvinix_appodeal_AppodealWrapper_showRewardedVideoResult(JNIEnv *env, jclass c, jstring source, jint result)
{
	char b[256];
	logf_(env, "showRewardedVideoResult source=%s result=%d", str(env, source, b, sizeof b), result);
}

JNIEXPORT void JNICALL Java_com_telvinix_facebook_FacebookWrapper_onFacebookFailSharing(JNIEnv *env, jclass c, jint error, jint request, jstring id)
{
	char b[256];
	logf_(env, "onFacebookFailSharing error=%d request=%d id=%s", error, request, str(env, id, b, sizeof b));
}

JNIEXPORT void JNICALL Java_com_telvinix_facebook_FacebookWrapper_onFacebookSuccessSharing(JNIEnv *env, jclass c, jint request, jstring id)
{
	char b[256];
	logf_(env, "onFacebookSuccessSharing request=%d id=%s", request, str(env, id, b, sizeof b));
}

JNIEXPORT void JNICALL Java_com_telvinix_offers_manager_OffersManager_OnOfferInstalled(JNIEnv *env, jclass c, jstring item, jdouble value)
{
	char b[256];
	logf_(env, "OnOfferInstalled item=%s value=%.1f", str(env, item, b, sizeof b), value);
}

JNIEXPORT void JNICALL Java_com_telvinix_purchase_manager_AndroidPurchase_nativeGoToShop(JNIEnv *env, jclass c)
{
	logf_(env, "goToShop");
}

JNIEXPORT void JNICALL Java_com_telvinix_purchase_manager_PurchaseManager_ResponseProductInfo(JNIEnv *env, jclass c, jstring sku, jobject params)
{
	char b[256], p[768];
	logf_(env, "ResponseProductInfo sku=%s params=%s", str(env, sku, b, sizeof b), text(env, params, p, sizeof p));
}

JNIEXPORT void JNICALL Java_com_telvinix_purchase_manager_PurchaseManager_OnSuccessfull(JNIEnv *env, jclass c, jstring sku)
{
	char b[256];
	logf_(env, "OnSuccessfull sku=%s", str(env, sku, b, sizeof b));
}

JNIEXPORT void JNICALL Java_com_telvinix_purchase_manager_PurchaseManager_OnAlreadyPurchased(JNIEnv *env, jclass c, jstring sku)
{
	char b[256];
	logf_(env, "OnAlreadyPurchased sku=%s", str(env, sku, b, sizeof b));
}

JNIEXPORT void JNICALL Java_com_telvinix_purchase_manager_PurchaseManager_OnFail(JNIEnv *env, jclass c, jstring sku, jint error)
{
	char b[256];
	logf_(env, "OnFail sku=%s error=%d", str(env, sku, b, sizeof b), error);
}

JNIEXPORT void JNICALL Java_com_telvinix_purchase_manager_PurchaseManager_OnCustomBillingResponse(JNIEnv *env, jclass c, jobject params)
{
	char p[768];
	logf_(env, "OnCustomBillingResponse params=%s", text(env, params, p, sizeof p));
}
