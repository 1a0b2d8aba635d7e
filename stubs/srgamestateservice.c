/* Stand-in for the game engine's native library srgamestateservice, which can't be had here:
 * it takes the one call the Java side makes, NativeInitJavaEnv, keeps the JavaVM that the engine
 * would call back through, and prints that it was called. */
#include "jni_print.h"

static JavaVM *javaVm = NULL;

JNIEXPORT void JNICALL
Java_com_landaRen_SRGameStateService_SRGameInterface_NativeInitJavaEnv(JNIEnv *env, jclass clazz)
{
    (*env)->GetJavaVM(env, &javaVm);
    jni_print(env, "[srgamestateservice stand-in] NativeInitJavaEnv: Java environment kept");
}
