/* Replacement for the OOM plugin's native library APMSignalOOM, its maker's, which can't be had:
 * nativeGetOOMScore returns this process's real OOM score from /proc/self/oom_score. */
#include <jni.h>
#include <stdio.h>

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
