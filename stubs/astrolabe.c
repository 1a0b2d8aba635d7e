/* Stand-in for the Astrolabe SDK's native core (libastrolabe), its maker's, which can't be had:
 * it stands in for the APM service, takes each call of astrolabeNativeWrapper and prints what it
 * is given. */
#include "jni_print.h"

static void print_call(JNIEnv *env, const char *call, jstring arg1, jstring arg2)
{
    char line[8192];
    const char *text1 = arg1 ? (*env)->GetStringUTFChars(env, arg1, NULL) : NULL;
    const char *text2 = arg2 ? (*env)->GetStringUTFChars(env, arg2, NULL) : NULL;
    snprintf(line, sizeof(line), "[astrolabe native stand-in] %s%s%s%s%s", call,
             text1 ? " " : "", text1 ? text1 : "", text2 ? " " : "", text2 ? text2 : "");
    if (text1) (*env)->ReleaseStringUTFChars(env, arg1, text1);
    if (text2) (*env)->ReleaseStringUTFChars(env, arg2, text2);
    jni_print(env, line);
}

JNIEXPORT void JNICALL
Java_com_landaren_astrolabe_utils_native_1_astrolabeNativeWrapper_nativeInit(JNIEnv *env, jobject thiz, jstring config)
{
    print_call(env, "init", config, NULL);
}

JNIEXPORT void JNICALL
Java_com_landaren_astrolabe_utils_native_1_astrolabeNativeWrapper_nativeSetConfig(JNIEnv *env, jobject thiz, jstring config)
{
    print_call(env, "setConfig", config, NULL);
}

JNIEXPORT void JNICALL
Java_com_landaren_astrolabe_utils_native_1_astrolabeNativeWrapper_nativeStartPlugin(JNIEnv *env, jobject thiz)
{
    print_call(env, "startPlugin", NULL, NULL);
}

JNIEXPORT void JNICALL
Java_com_landaren_astrolabe_utils_native_1_astrolabeNativeWrapper_nativeInstallReplayPlugin(JNIEnv *env, jobject thiz)
{
    print_call(env, "installReplayPlugin", NULL, NULL);
}

JNIEXPORT jint JNICALL
Java_com_landaren_astrolabe_utils_native_1_astrolabeNativeWrapper_nativeReport(JNIEnv *env, jobject thiz, jstring eventName, jstring params)
{
    print_call(env, "report", eventName, params);
    return 0;
}
