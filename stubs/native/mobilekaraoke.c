/*
 * Stand-in for libmobilekaraoke, the native audio engine behind NativeAudioManager (OpenSL ES:
 * microphone, echo, headphones). A device engine is not rebuilt here: this keeps the state that the
 * Java side drives (engine, player, recorder, volume, echo, saving path, duration, current time,
 * recording or paused) and moves no sound. While recording, its place in the voice file moves on
 * with the clock from the last "/current_time:" it was sent; on STOP_RECORD it writes the voice
 * file at the saving path: a WAV, 16-bit mono at the engine's sample rate, as long as the furthest
 * place recorded, silent because there is no microphone. It sends no messages.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static struct {
    int engine, rate, frames;
    int player, recorder, playing;
    int volume, echo;
    char path[4096];
    long duration;
    int recording, paused;
    long place, furthest; /* milliseconds in the voice file */
    long since;           /* clock when place was last set */
} s;

static long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000L + t.tv_nsec / 1000000L;
}

/* Brings place up to now while recording runs, and keeps the furthest place reached. */
static void advance(void) {
    long now = now_ms();
    if (s.recording && !s.paused) {
        s.place += now - s.since;
        if (s.place > s.furthest) {
            s.furthest = s.place;
        }
    }
    s.since = now;
}

static void put32(FILE *f, unsigned int v) {
    unsigned char b[4] = { v & 0xff, (v >> 8) & 0xff, (v >> 16) & 0xff, (v >> 24) & 0xff };
    fwrite(b, 1, 4, f);
}

static void put16(FILE *f, unsigned int v) {
    unsigned char b[2] = { v & 0xff, (v >> 8) & 0xff };
    fwrite(b, 1, 2, f);
}

static void write_voice(void) {
    unsigned int samples = (unsigned int) (s.furthest * (long) s.rate / 1000L);
    char zeros[4096] = { 0 };
    FILE *f;
    if (s.path[0] == 0 || s.rate <= 0 || (f = fopen(s.path, "wb")) == NULL) {
        return;
    }
    fwrite("RIFF", 1, 4, f);
    put32(f, 36 + samples * 2);
    fwrite("WAVEfmt ", 1, 8, f);
    put32(f, 16);
    put16(f, 1);             /* PCM */
    put16(f, 1);             /* mono */
    put32(f, (unsigned int) s.rate);
    put32(f, (unsigned int) s.rate * 2);
    put16(f, 2);             /* block align */
    put16(f, 16);            /* bits per sample */
    fwrite("data", 1, 4, f);
    put32(f, samples * 2);
    for (unsigned long left = samples * 2UL; left > 0;) {
        size_t n = left < sizeof zeros ? left : sizeof zeros;
        fwrite(zeros, 1, n, f);
        left -= n;
    }
    fclose(f);
}

static void command(const char *c) {
    if (strncmp(c, "/volume:", 8) == 0) {
        s.volume = atoi(c + 8);
    } else if (strcmp(c, "/enableecho:") == 0) {
        s.echo = 1;
    } else if (strcmp(c, "/disableecho:") == 0) {
        s.echo = 0;
    } else if (strncmp(c, "/saving_path:", 13) == 0) {
        snprintf(s.path, sizeof s.path, "%s", c + 13);
    } else if (strncmp(c, "/duration:", 10) == 0) {
        s.duration = atol(c + 10);
    } else if (strncmp(c, "/current_time:", 14) == 0) {
        advance();
        s.place = atol(c + 14);
    } else if (strcmp(c, "START_RECORD") == 0) {
        s.recording = 1;
        s.paused = 0;
        s.place = s.furthest = 0;
        s.since = now_ms();
    } else if (strcmp(c, "PAUSE_RECORD") == 0) {
        advance();
        s.paused = 1;
    } else if (strcmp(c, "RESUME_RECORD") == 0) {
        advance();
        s.paused = 0;
    } else if (strcmp(c, "STOP_RECORD") == 0 && s.recording) {
        advance();
        s.recording = 0;
        write_voice();
    }
}

JNIEXPORT void JNICALL
Java_welrezo_app_mobilekaraoke_features_NativeAudioManager_sendCommand(JNIEnv *env, jobject self, jstring text) {
    const char *c = (*env)->GetStringUTFChars(env, text, NULL);
    (void) self;
    if (c != NULL) {
        command(c);
        (*env)->ReleaseStringUTFChars(env, text, c);
    }
}

JNIEXPORT void JNICALL
Java_welrezo_app_mobilekaraoke_features_NativeAudioManager_createSLEngine(JNIEnv *env, jclass cls, jint rate, jint frames) {
    (void) env; (void) cls;
    s.engine = 1;
    s.rate = rate;
    s.frames = frames;
}

JNIEXPORT void JNICALL
Java_welrezo_app_mobilekaraoke_features_NativeAudioManager_deleteSLEngine(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    s.engine = s.player = s.recorder = s.playing = 0;
}

JNIEXPORT jboolean JNICALL
Java_welrezo_app_mobilekaraoke_features_NativeAudioManager_createSLBufferQueueAudioPlayer(JNIEnv *env, jclass cls, jint sdk) {
    (void) env; (void) cls; (void) sdk;
    s.player = s.engine;
    return s.player ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_welrezo_app_mobilekaraoke_features_NativeAudioManager_createAudioRecorder(JNIEnv *env, jclass cls, jint sdk) {
    (void) env; (void) cls; (void) sdk;
    s.recorder = s.engine;
    return s.recorder ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_welrezo_app_mobilekaraoke_features_NativeAudioManager_startPlay(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    s.playing = s.player && s.recorder;
}

JNIEXPORT void JNICALL
Java_welrezo_app_mobilekaraoke_features_NativeAudioManager_stopPlay(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    s.playing = 0;
}

JNIEXPORT void JNICALL
Java_welrezo_app_mobilekaraoke_features_NativeAudioManager_deleteAudioRecorder(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    s.recorder = s.playing = 0;
}

JNIEXPORT void JNICALL
Java_welrezo_app_mobilekaraoke_features_NativeAudioManager_deleteSLBufferQueueAudioPlayer(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    s.player = s.playing = 0;
}

/* For the tests, which cannot see inside the engine otherwise: its state as one line. */
JNIEXPORT jstring JNICALL
Java_welrezo_app_mobilekaraoke_NativeEngineProbe_state(JNIEnv *env, jclass cls) {
    char line[4300];
    (void) cls;
    snprintf(line, sizeof line,
             "engine=%d rate=%d frames=%d player=%d recorder=%d playing=%d volume=%d echo=%d"
             " recording=%d paused=%d duration=%ld path=%s",
             s.engine, s.rate, s.frames, s.player, s.recorder, s.playing, s.volume, s.echo,
             s.recording, s.paused, s.duration, s.path);
    return (*env)->NewStringUTF(env, line);
}
