/*
 * Stand-in for the game's native engine (libnfsshift). It implements the native methods that the
 * Java side declares and nothing more: runNative keeps the engine thread alive, yielding to Java
 * until shutdownNative; with no configuration of its own, s3eConfigGet answers the default it is
 * given and the other s3eConfig queries answer S3E_RESULT_ERROR, so the Java defaults apply;
 * every call that carries input prints one line with its name and arguments to stderr, so a run
 * shows what reached the engine; the sound fill is a quiet square wave.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdatomic.h>
#include <stdio.h>

#define S3E_RESULT_ERROR 1

static pthread_mutex_t g_loader = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t g_refs = PTHREAD_MUTEX_INITIALIZER;
static atomic_int g_shutdown;
static jobject g_view;      /* global ref: the AirplayView the engine draws to */
static jintArray g_pixels;  /* global ref: its software frame buffer */
static unsigned g_phase;

static void say(const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    vfprintf(stderr, fmt, ap);
    va_end(ap);
    fputc('\n', stderr);
    fflush(stderr);
}

/* Prints a Java string argument as a line "name "text"". */
static void sayString(JNIEnv *env, const char *name, jstring s)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    say("%s \"%s\"", name, c ? c : "(null)");
    if (c)
        (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Swaps a kept global reference for a new one (or none). */
static void keep(JNIEnv *env, jobject *slot, jobject obj)
{
    if (*slot)
        (*env)->DeleteGlobalRef(env, *slot);
    *slot = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
}

static jint intField(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"));
}

/* com.cp.app.MainActivity */

JNIEXPORT void JNICALL Java_com_cp_app_MainActivity_NativeKeyDown(JNIEnv *env, jobject thiz, jint key)
{
    say("NativeKeyDown %d", key);
}

JNIEXPORT void JNICALL Java_com_cp_app_MainActivity_NativeKeyUp(JNIEnv *env, jobject thiz, jint key)
{
    say("NativeKeyUp %d", key);
}

JNIEXPORT void JNICALL Java_com_cp_app_MainActivity_onConfigChanged(JNIEnv *env, jobject thiz)
{
    say("onConfigChanged deviceConfig=%d", intField(env, thiz, "deviceConfig"));
}

JNIEXPORT void JNICALL Java_com_cp_app_MainActivity_onTrackpadEvent(JNIEnv *env, jobject thiz)
{
    say("onTrackpadEvent pointer=%d action=%d x=%d y=%d", intField(env, thiz, "pointerid"),
        intField(env, thiz, "paction"), intField(env, thiz, "px"), intField(env, thiz, "py"));
}

/* com.cytelor.airplay.AirplayAPI: the stand-in has no configuration file. */

JNIEXPORT jint JNICALL Java_com_cytelor_airplay_AirplayAPI_s3eConfigGet(JNIEnv *env, jclass cls, jstring name, jint res)
{
    return res;
}

JNIEXPORT jint JNICALL Java_com_cytelor_airplay_AirplayAPI_s3eConfigGetInt(JNIEnv *env, jclass cls, jstring group,
                                                                          jstring key, jintArray value)
{
    return S3E_RESULT_ERROR;
}

JNIEXPORT jint JNICALL Java_com_cytelor_airplay_AirplayAPI_s3eConfigGetString(JNIEnv *env, jclass cls, jstring group,
                                                                             jstring key, jobjectArray value)
{
    return S3E_RESULT_ERROR;
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayAPI_s3eDebugTraceLine(JNIEnv *env, jclass cls, jstring line)
{
    sayString(env, "s3eDebugTraceLine", line);
}

/* com.cytelor.airplay.AirplayThread */

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_initNative(JNIEnv *env, jobject thiz)
{
    atomic_store(&g_shutdown, 0);
}

/*
 * The engine's main loop, on the AirplayThread. It holds the loader lock while it runs (the Java
 * side lets go of it around long waits) and yields to Java each pass: deviceYield carries out a
 * pending pause, and onDoneResume then releases the onResume call waiting for it.
 */
JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_runNative(JNIEnv *env, jobject thiz, jstring cardRoot,
                                                                       jstring packageName)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID yield = (*env)->GetMethodID(env, cls, "deviceYield", "(I)V");
    jmethodID doneResume = (*env)->GetMethodID(env, cls, "onDoneResume", "()V");

    sayString(env, "runNative", cardRoot);
    pthread_mutex_lock(&g_loader);
    while (!atomic_load(&g_shutdown))
    {
        (*env)->CallVoidMethod(env, thiz, yield, 20);
        if ((*env)->ExceptionCheck(env))
            break;
        (*env)->CallVoidMethod(env, thiz, doneResume);
        if ((*env)->ExceptionCheck(env))
            break;
    }
    pthread_mutex_unlock(&g_loader);

    pthread_mutex_lock(&g_refs);
    keep(env, &g_view, NULL);
    keep(env, &g_pixels, NULL);
    pthread_mutex_unlock(&g_refs);
    say("runNative returns");
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_shutdownNative(JNIEnv *env, jobject thiz)
{
    say("shutdownNative");
    atomic_store(&g_shutdown, 1);
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_onPauseNative(JNIEnv *env, jobject thiz)
{
    say("onPauseNative");
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_loaderLock(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&g_loader);
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_loaderUnlock(JNIEnv *env, jobject thiz)
{
    pthread_mutex_unlock(&g_loader);
}

/* The stand-in runs no app threads of its own, so there is nothing to hold while the buffer changes. */
JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_suspendAppThreads(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_resumeAppThreads(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_setViewNative(JNIEnv *env, jobject thiz, jobject view)
{
    pthread_mutex_lock(&g_refs);
    keep(env, &g_view, view);
    pthread_mutex_unlock(&g_refs);
}

JNIEXPORT jboolean JNICALL Java_com_cytelor_airplay_AirplayThread_onKeyEventNative(JNIEnv *env, jobject thiz, jint key,
                                                                                  jint unicode, jint action)
{
    say("onKeyEventNative key=%d unicode=%d action=%d", key, unicode, action);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_onMotionEvent(JNIEnv *env, jobject thiz, jint id,
                                                                           jint phase, jint x, jint y)
{
    say("onMotionEvent id=%d phase=%d x=%d y=%d", id, phase, x, y);
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_onAccelNative(JNIEnv *env, jobject thiz, jfloat x,
                                                                           jfloat y, jfloat z)
{
    say("onAccelNative %g %g %g", x, y, z);
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_onCompassNative(JNIEnv *env, jobject thiz, jint stream,
                                                                             jfloat x, jfloat y, jfloat z)
{
    say("onCompassNative stream=%d %g %g %g", stream, x, y, z);
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_locationUpdate(JNIEnv *env, jobject thiz, jlong time,
                                                                            jdouble lat, jdouble lon, jdouble alt,
                                                                            jfloat accuracy)
{
    say("locationUpdate time=%lld lat=%g long=%g alt=%g accuracy=%g", (long long) time, lat, lon, alt, accuracy);
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_chargerStateChanged(JNIEnv *env, jobject thiz,
                                                                                 jboolean connected)
{
    say("chargerStateChanged %d", connected);
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_audioStoppedNotify(JNIEnv *env, jobject thiz,
                                                                                jboolean nested)
{
    say("audioStoppedNotify %d", nested);
}

/* com.cytelor.airplay.AirplayView */

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayView_setPixelsNative(JNIEnv *env, jobject thiz, jint width,
                                                                           jint height, jintArray pixels)
{
    pthread_mutex_lock(&g_refs);
    keep(env, &g_pixels, pixels);
    pthread_mutex_unlock(&g_refs);
    say("setPixelsNative %dx%d", width, height);
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayView_setInputText(JNIEnv *env, jobject thiz, jstring text)
{
    sayString(env, "setInputText", text);
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayView_videoStoppedNotify(JNIEnv *env, jobject thiz,
                                                                              jboolean fromS3eThread)
{
    say("videoStoppedNotify %d", fromS3eThread);
}

/* com.cytelor.airplay.AirplaySMSReceiver */

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplaySMSReceiver_onReceiveCallback(JNIEnv *env, jclass cls,
                                                                                    jstring address, jstring body,
                                                                                    jlong timestamp)
{
    const char *a = address ? (*env)->GetStringUTFChars(env, address, NULL) : NULL;
    const char *b = body ? (*env)->GetStringUTFChars(env, body, NULL) : NULL;
    say("onReceiveCallback from=%s body=\"%s\" time=%lld", a ? a : "(null)", b ? b : "", (long long) timestamp);
    if (a)
        (*env)->ReleaseStringUTFChars(env, address, a);
    if (b)
        (*env)->ReleaseStringUTFChars(env, body, b);
}

/* com.cytelor.airplay.SoundPlayer: the mixer's output, 16-bit little-endian samples. */

JNIEXPORT void JNICALL Java_com_cytelor_airplay_SoundPlayer_fillBuffer(JNIEnv *env, jobject thiz, jbyteArray buffer)
{
    jsize n = (*env)->GetArrayLength(env, buffer);
    jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
    for (jsize i = 0; i + 1 < n; i += 2)
    {
        short s = ((g_phase++ / 25) & 1) ? 2000 : -2000;
        b[i] = (jbyte) (s & 0xff);
        b[i + 1] = (jbyte) ((s >> 8) & 0xff);
    }
    (*env)->ReleaseByteArrayElements(env, buffer, b, 0);
}

/* com.cytelor.airplay.SoundRecord: the stand-in has no use for recorded samples. */

JNIEXPORT void JNICALL Java_com_cytelor_airplay_SoundRecord_onRecordData(JNIEnv *env, jobject thiz, jshortArray samples,
                                                                        jint count)
{
}
