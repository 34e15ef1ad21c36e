/* AdConstants' native ad ids. The real ids are not part of this source: each returns an empty string. */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_tellezo_djname_mixer_AdConstants_strADFULL(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_tellezo_djname_mixer_AdConstants_strADBANNER(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_tellezo_djname_mixer_AdConstants_strPUBLISHERID(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "");
}
