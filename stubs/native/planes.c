/*
 * Stand-in for the player's display planes: the device side of the HAVi graphics and background
 * devices (plane size and stereo mode), the background colour and still image, and the graphics
 * repaint. Nothing is drawn: the planes keep their state, and host.Planes reads it back so a run
 * can show it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "core.h"

struct plane {
    int width, height, stereo;
};

/* 0 graphics, 1 background; both start as the default 1920x1080 2D configuration */
static struct plane planes[2] = {{1920, 1080, 0}, {1920, 1080, 0}};
static int color[3];
static jint *image = NULL;
static int image_width, image_height;
static int repaints;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT void JNICALL
Java_com_draratro_bdjstack_org_havi_ui_ConfigurationManager_setPlane(JNIEnv *env, jclass cls, jint plane, jint width, jint height, jint stereo)
{
    pthread_mutex_lock(&lock);
    planes[plane].width = width;
    planes[plane].height = height;
    planes[plane].stereo = stereo;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_draratro_bdjstack_javax_media_controls_VideoSystem_setBackgroundDeviceColor(JNIEnv *env, jobject self, jint r, jint g, jint b)
{
    pthread_mutex_lock(&lock);
    color[0] = r;
    color[1] = g;
    color[2] = b;
    pthread_mutex_unlock(&lock);
}

/* The background plane keeps a copy of the image's ARGB pixels. */
JNIEXPORT void JNICALL
Java_org_havi_ui_HStillImageBackgroundConfiguration_setImage(JNIEnv *env, jclass cls, jintArray pixels, jint width, jint height)
{
    jsize n = (*env)->GetArrayLength(env, pixels);
    jint *copy = malloc(n * sizeof(jint));
    if (copy == NULL)
        return;
    (*env)->GetIntArrayRegion(env, pixels, 0, n, copy);
    pthread_mutex_lock(&lock);
    free(image);
    image = copy;
    image_width = width;
    image_height = height;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_draratro_gemstack_org_havi_ui_SceneManager_repaint(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    repaints++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL
Java_host_Planes_getState(JNIEnv *env, jclass cls)
{
    char state[200];
    pthread_mutex_lock(&lock);
    snprintf(state, sizeof(state), "graphics %dx%d stereo %d, background %dx%d stereo %d color %d,%d,%d image %dx%d, repaints %d",
             planes[0].width, planes[0].height, planes[0].stereo, planes[1].width, planes[1].height, planes[1].stereo,
             color[0], color[1], color[2], image_width, image_height, repaints);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, state);
}
