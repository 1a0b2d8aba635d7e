/* Replacement for the OOM plugin's native library APMSignalOOM, its maker's, which can't be had:
 * nativeGetOOMScore returns this process's real OOM score from /proc/self/oom_score.
 * nativeOOMSignalInit is a plain stand-in: native crash signals belong to the JVM that hosts this
 * code, so it only prints the marker's file name and answers 0. */
#include "jni_print.h"

JNIEXPORT jint JNICALL
Java_com_landaren_astrolabe_oom_1plugin_core_OOMSignalHandler_nativeOOMSignalInit(JNIEnv *env, jobject thiz, jstring absoluteFileName)
{
    char line[4096];
    const char *name = (*env)->GetStringUTFChars(env, absoluteFileName, NULL);
    snprintf(line, sizeof(line), "[APMSignalOOM native stand-in] signalInit %s", name);
    (*env)->ReleaseStringUTFChars(env, absoluteFileName, name);
    jni_print(env, line);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_landaren_astrolabe_oom_1plugin_core_OOMSignalHandler_nativeGetOOMScore(JNIEnv *env, jobject thiz)
{
    int score = 0;
    FILE *file = fopen("/proc/self/oom_score", "r");
    if (file == NULL) {
        return 0;
    }
    if (fscanf(file, "%d", &score) != 1) {
        score = 0;
    }
    fclose(file);
    return score;
}
