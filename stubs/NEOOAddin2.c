/*
 * Stand-in for the native add-in library NEOOAddin2 that NEOOAddinNative loads; the add-in itself
 * can't be had. Each call writes one line with what it was handed, appended to the file that the
 * environment variable NEOOADDIN2_LOG names, else to stderr.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void writeLine(const char *format, ...) {
    const char *path = getenv("NEOOADDIN2_LOG");
    FILE *file = path != NULL ? fopen(path, "a") : NULL;
    FILE *out = file != NULL ? file : stderr;
    va_list args;

    va_start(args, format);
    vfprintf(out, format, args);
    va_end(args);
    fputc('\n', out);
    if (file != NULL) {
        fclose(file);
    }
}

JNIEXPORT void JNICALL Java_com_allanix_NEOOAddinNative_OnInitialize(JNIEnv *env, jobject self) {
    writeLine("OnInitialize");
}

JNIEXPORT void JNICALL Java_com_allanix_NEOOAddinNative_OnButtonClick(JNIEnv *env, jobject self,
        jobject xDocument, jstring EventProc, jstring Param) {
    const char *proc = (*env)->GetStringUTFChars(env, EventProc, NULL);
    const char *param = (*env)->GetStringUTFChars(env, Param, NULL);

    writeLine("OnButtonClick %s \"%s\" %s", proc, param, xDocument != NULL ? "document" : "no document");
    (*env)->ReleaseStringUTFChars(env, Param, param);
    (*env)->ReleaseStringUTFChars(env, EventProc, proc);
}

JNIEXPORT void JNICALL Java_com_allanix_NEOOAddinNative_OnEvent(JNIEnv *env, jobject self,
        jstring Event, jobject Sender) {
    const char *event = (*env)->GetStringUTFChars(env, Event, NULL);

    writeLine("OnEvent %s", event);
    (*env)->ReleaseStringUTFChars(env, Event, event);
}

/* Consumes no key, so typing goes on in the office. */
JNIEXPORT jboolean JNICALL Java_com_allanix_NEOOAddinNative_OnKeyEvent(JNIEnv *env, jobject self,
        jboolean pressed, jchar KeyChar, jshort KeyCode, jshort Modifiers) {
    writeLine("OnKeyEvent %s %u %d %d", pressed ? "pressed" : "released", (unsigned) KeyChar, KeyCode, Modifiers);
    return JNI_FALSE;
}
