/* Stand-in for the native recorder libandroid-codec behind com.android.codec.FFmpegRecoder.
   The frames it is given are JPEG images: it pipes them to this host's ffmpeg, which copies them
   into an AVI file at the given frame rate. */
#define _GNU_SOURCE
#include <fcntl.h>
#include <jni.h>
#include <spawn.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>
#include <stdio.h>

extern char **environ;

static pid_t recorder = -1;
static int frames = -1; /* ffmpeg's standard input */
static char path[4096];

JNIEXPORT jboolean JNICALL
Java_com_android_codec_FFmpegRecoder_initRecoder(JNIEnv *env, jclass cls, jstring filePath, jint frameRate) {
    const char *p = (*env)->GetStringUTFChars(env, filePath, NULL);
    snprintf(path, sizeof path, "%s", p);
    (*env)->ReleaseStringUTFChars(env, filePath, p);
    char rate[16];
    snprintf(rate, sizeof rate, "%d", frameRate);
    char *argv[] = {"ffmpeg", "-v", "error", "-y", "-framerate", rate, "-i", "-",
                    "-c", "copy", "-r", rate, path, NULL};
    int fds[2];
    if (recorder > 0 || frameRate <= 0 || pipe2(fds, O_CLOEXEC) != 0) return JNI_FALSE;
    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_adddup2(&actions, fds[0], 0);
    int failed = posix_spawnp(&recorder, "ffmpeg", &actions, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&actions);
    close(fds[0]);
    if (failed) {
        recorder = -1;
        close(fds[1]);
        return JNI_FALSE;
    }
    unlink(path);
    frames = fds[1];
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_android_codec_FFmpegRecoder_recordData(JNIEnv *env, jclass cls, jbyteArray videoData, jint videoLength) {
    jsize size = (*env)->GetArrayLength(env, videoData);
    if (frames < 0) return;
    if (videoLength < size) size = videoLength;
    jbyte *bytes = (*env)->GetByteArrayElements(env, videoData, NULL);
    for (jsize done = 0, n; done < size; done += n)
        if ((n = write(frames, bytes + done, size - done)) <= 0) break;
    (*env)->ReleaseByteArrayElements(env, videoData, bytes, JNI_ABORT);
}

/* True only when ffmpeg finished cleanly and the file holds something. */
JNIEXPORT jboolean JNICALL
Java_com_android_codec_FFmpegRecoder_closeRecoder(JNIEnv *env, jclass cls) {
    int status = -1;
    struct stat written;
    if (recorder < 0) return JNI_FALSE;
    close(frames);
    waitpid(recorder, &status, 0);
    frames = recorder = -1;
    return status == 0 && stat(path, &written) == 0 && written.st_size > 0;
}
