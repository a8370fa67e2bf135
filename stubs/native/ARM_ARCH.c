/* Stand-in for FFmpegAndroid's Android-only CPU probe libARM_ARCH: it answers an ARMv7 CPU
   without NEON, so that the library picks its armeabi-v7a/ffmpeg asset (itself a stand-in). */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_github_hiteshsondhi88_libffmpeg_ArmArchHelper_cpuArchFromJNI(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "armv7");
}
