/* Stand-in for the camera maker's video decoder libSonixLive behind com.VelreRel.VideoActivity.
   It hands the work to this host's ffprobe and ffmpeg. Units: seekTime and currentTime count
   milliseconds, duration seconds. Frames: RGBA, getWidth x getHeigth x 4 bytes each; stepFrame
   decodes one and hands it to VideoActivity.onReceiveVideoData, or returns -1 when none is left. */
#define _GNU_SOURCE
#include <fcntl.h>
#include <jni.h>
#include <signal.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

static char path[4096];
static int width, height;
static double rate, length;
static FILE *decoder; /* ffmpeg's standard output */
static pid_t decoderPid;
static long startMs, stepped;
static jbyte *pixels; /* one frame, sized by decodeinit */
static jmethodID onReceiveVideoData; /* looked up by decodeinit */

/* Starts argv with its standard output on the returned stream. */
static FILE *run(char *const argv[], pid_t *pid) {
    int fds[2];
    if (pipe2(fds, O_CLOEXEC) != 0) return NULL;
    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_adddup2(&actions, fds[1], 1);
    int failed = posix_spawnp(pid, argv[0], &actions, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&actions);
    close(fds[1]);
    if (failed) {
        close(fds[0]);
        return NULL;
    }
    return fdopen(fds[0], "r");
}

static void closeDecoder(void) {
    if (decoder == NULL) return;
    fclose(decoder);
    kill(decoderPid, SIGTERM);
    waitpid(decoderPid, NULL, 0);
    decoder = NULL;
}

static void openAt(long ms) {
    char at[32];
    snprintf(at, sizeof at, "%.3f", ms / 1000.0);
    char *argv[] = {"ffmpeg", "-nostdin", "-v", "error", "-ss", at, "-i", path, "-f", "rawvideo", "-pix_fmt", "rgba", "-", NULL};
    closeDecoder();
    decoder = run(argv, &decoderPid);
    startMs = ms;
    stepped = 0;
}

JNIEXPORT jint JNICALL
Java_com_VelreRel_VideoActivity_decodeinit(JNIEnv *env, jclass cls, jstring filePath) {
    const char *p = (*env)->GetStringUTFChars(env, filePath, NULL);
    snprintf(path, sizeof path, "%s", p);
    (*env)->ReleaseStringUTFChars(env, filePath, p);
    char *argv[] = {"ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                    "stream=width,height,r_frame_rate:format=duration", "-of", "csv=p=0", path, NULL};
    pid_t pid;
    int num = 0, den = 0, found = 0;
    FILE *probe = run(argv, &pid);
    if (probe == NULL) return -1;
    found = fscanf(probe, "%d,%d,%d/%d %lf", &width, &height, &num, &den, &length);
    fclose(probe);
    waitpid(pid, NULL, 0);
    if (found != 5 || width <= 0 || height <= 0 || num <= 0 || den <= 0) return -1;
    rate = (double) num / den;
    pixels = realloc(pixels, (size_t) width * height * 4);
    onReceiveVideoData = (*env)->GetStaticMethodID(env, cls, "onReceiveVideoData", "([B)V");
    openAt(0);
    return decoder == NULL ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_VelreRel_VideoActivity_getWidth(JNIEnv *env, jclass cls) { return width; }

JNIEXPORT jint JNICALL Java_com_VelreRel_VideoActivity_getHeigth(JNIEnv *env, jclass cls) { return height; }

JNIEXPORT jint JNICALL
Java_com_VelreRel_VideoActivity_stepFrame(JNIEnv *env, jclass cls) {
    size_t size = (size_t) width * height * 4;
    if (decoder == NULL) return -1;
    size_t got = fread(pixels, 1, size, decoder);
    if (got == size) {
        jbyteArray frame = (*env)->NewByteArray(env, (jsize) size);
        (*env)->SetByteArrayRegion(env, frame, 0, (jsize) size, pixels);
        stepped++;
        (*env)->CallStaticVoidMethod(env, cls, onReceiveVideoData, frame);
        (*env)->DeleteLocalRef(env, frame);
    }
    return got == size ? 0 : -1;
}

JNIEXPORT void JNICALL
Java_com_VelreRel_VideoActivity_seekTime(JNIEnv *env, jclass cls, jint t) {
    if (decoder != NULL) openAt(t);
}

JNIEXPORT jint JNICALL
Java_com_VelreRel_VideoActivity_decodeClose(JNIEnv *env, jclass cls) {
    closeDecoder();
    return 0;
}

JNIEXPORT jdouble JNICALL Java_com_VelreRel_VideoActivity_duration(JNIEnv *env, jclass cls) { return length; }

/* The time of the next frame: where the last open or seek started, plus the frames stepped. */
JNIEXPORT jint JNICALL
Java_com_VelreRel_VideoActivity_currentTime(JNIEnv *env, jclass cls) {
    return (jint) (startMs + stepped * 1000 / rate);
}
