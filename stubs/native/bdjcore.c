/*
 * Stand-in for the player's native core: the C side of the BD-J stack's native methods that
 * belong to the core itself (Init's six, the file-descriptor proxy pairing of the jar streams,
 * the PSR store behind org.bluray.system.RegisterAccess and the player main). The core's
 * rendering and device work is not rebuilt: starting the core only marks it started.
 */
#define _XOPEN_SOURCE 700
#include <jni.h>
#include <ftw.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#include "core.h"

#define PSR_COUNT 128

static int psr[PSR_COUNT];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
/* the stdout and stderr saved while stdio is disabled, -1 while enabled */
static int saved_out = -1;
static int saved_err = -1;

int bdj_get_psr(int n)
{
    int v = 0;
    if (n >= 0 && n < PSR_COUNT) {
        pthread_mutex_lock(&lock);
        v = psr[n];
        pthread_mutex_unlock(&lock);
    }
    return v;
}

void bdj_set_psr(int n, int value)
{
    if (n >= 0 && n < PSR_COUNT) {
        pthread_mutex_lock(&lock);
        psr[n] = value;
        pthread_mutex_unlock(&lock);
    }
}

/* ---- FileDescriptor -> BDJFileDescriptorProxy pairs, as the VM's file redirection keeps them.
 * The descriptor is held weakly, so a pair whose descriptor was collected is freed for reuse. */

struct proxy_pair {
    jweak fd;
    jobject proxy;
};

static struct proxy_pair *pairs = NULL;
static int pair_count = 0;

static void set_proxy(JNIEnv *env, jobject fd, jobject px)
{
    int i, slot = -1;
    pthread_mutex_lock(&lock);
    for (i = 0; i < pair_count; i++) {
        if (pairs[i].fd == NULL || (*env)->IsSameObject(env, pairs[i].fd, NULL)) {
            if (pairs[i].fd != NULL) {
                (*env)->DeleteWeakGlobalRef(env, pairs[i].fd);
                (*env)->DeleteGlobalRef(env, pairs[i].proxy);
                pairs[i].fd = NULL;
            }
            if (slot < 0)
                slot = i;
        } else if ((*env)->IsSameObject(env, pairs[i].fd, fd)) {
            (*env)->DeleteWeakGlobalRef(env, pairs[i].fd);
            (*env)->DeleteGlobalRef(env, pairs[i].proxy);
            pairs[i].fd = NULL;
            slot = i;
        }
    }
    if (px != NULL) {
        if (slot < 0) {
            struct proxy_pair *grown = realloc(pairs, (pair_count + 16) * sizeof(*pairs));
            if (grown != NULL) {
                memset(grown + pair_count, 0, 16 * sizeof(*pairs));
                pairs = grown;
                slot = pair_count;
                pair_count += 16;
            }
        }
        if (slot >= 0) {
            pairs[slot].fd = (*env)->NewWeakGlobalRef(env, fd);
            pairs[slot].proxy = (*env)->NewGlobalRef(env, px);
        }
    }
    pthread_mutex_unlock(&lock);
}

static jobject get_proxy(JNIEnv *env, jobject fd)
{
    int i;
    jobject px = NULL;
    pthread_mutex_lock(&lock);
    for (i = 0; i < pair_count; i++) {
        if (pairs[i].fd != NULL && (*env)->IsSameObject(env, pairs[i].fd, fd)) {
            px = (*env)->NewLocalRef(env, pairs[i].proxy);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return px;
}

JNIEXPORT void JNICALL
Java_com_draratro_gemstack_io_factories_jar_JarEntryInputStream_setProxy(JNIEnv *env, jobject self, jobject fd, jobject px)
{
    set_proxy(env, fd, px);
}

JNIEXPORT jobject JNICALL
Java_com_draratro_gemstack_io_factories_jar_JarEntryInputStream_getProxy(JNIEnv *env, jobject self, jobject fd)
{
    return get_proxy(env, fd);
}

JNIEXPORT void JNICALL
Java_com_draratro_gemstack_io_factories_jar_JarRandomAccessFile_setProxy(JNIEnv *env, jobject self, jobject fd, jobject px)
{
    set_proxy(env, fd, px);
}

JNIEXPORT jobject JNICALL
Java_com_draratro_gemstack_io_factories_jar_JarRandomAccessFile_getProxy(JNIEnv *env, jobject self, jobject fd)
{
    return get_proxy(env, fd);
}

/* ---- PSRs for Java: the stack reads them, the player main sets them */

JNIEXPORT jint JNICALL
Java_org_bluray_system_RegisterAccess_readPSR(JNIEnv *env, jclass cls, jint num)
{
    return bdj_get_psr(num);
}

JNIEXPORT void JNICALL
Java_host_PlayerMain_setPSR(JNIEnv *env, jclass cls, jint num, jint value)
{
    bdj_set_psr(num, value);
}

/* ---- com.draratro.bdjstack.init.Init */

/* The stand-in keeps no JNI caches: nothing to prepare. */
JNIEXPORT void JNICALL
Java_com_draratro_bdjstack_init_Init_initJni(JNIEnv *env, jclass cls)
{
}

/* The player's decoders and default window are not rebuilt: nothing to start. */
JNIEXPORT void JNICALL
Java_com_draratro_bdjstack_init_Init_startCore(JNIEnv *env, jclass cls, jboolean drawDefaultWindow)
{
}

/* Disabling sends stdout and stderr to /dev/null; enabling gives back the ones saved. */
JNIEXPORT void JNICALL
Java_com_draratro_bdjstack_init_Init_enableStdio(JNIEnv *env, jclass cls, jboolean enable)
{
    pthread_mutex_lock(&lock);
    fflush(stdout);
    fflush(stderr);
    if (enable && saved_out >= 0) {
        dup2(saved_out, 1);
        dup2(saved_err, 2);
        close(saved_out);
        close(saved_err);
        saved_out = saved_err = -1;
    } else if (!enable && saved_out < 0) {
        int null = open("/dev/null", O_WRONLY);
        if (null >= 0) {
            saved_out = dup(1);
            saved_err = dup(2);
            dup2(null, 1);
            dup2(null, 2);
            close(null);
        }
    }
    pthread_mutex_unlock(&lock);
}

/* Listens on the loopback port and sends stdout and stderr to the first client that connects. */
JNIEXPORT void JNICALL
Java_com_draratro_bdjstack_init_Init_initLogSocket(JNIEnv *env, jclass cls, jint listenPort)
{
    struct sockaddr_in addr;
    int one = 1, client;
    int s = socket(AF_INET, SOCK_STREAM, 0);
    if (s < 0) {
        perror("initLogSocket");
        return;
    }
    setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short)listenPort);
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (bind(s, (struct sockaddr *)&addr, sizeof(addr)) < 0 || listen(s, 1) < 0) {
        perror("initLogSocket");
        close(s);
        return;
    }
    client = accept(s, NULL, NULL);
    close(s);
    if (client < 0) {
        perror("initLogSocket");
        return;
    }
    fflush(stdout);
    fflush(stderr);
    dup2(client, 1);
    dup2(client, 2);
    close(client);
}

static int remove_entry(const char *path, const struct stat *st, int flag, struct FTW *ftw)
{
    /* level 0 is the directory being emptied, which stays */
    if (ftw->level > 0 && remove(path) != 0)
        perror(path);
    return 0;
}

/* Empties the directory, recursively, and keeps it. */
JNIEXPORT void JNICALL
Java_com_draratro_bdjstack_init_Init_removeFiles(JNIEnv *env, jclass cls, jstring dirPath)
{
    const char *path = (*env)->GetStringUTFChars(env, dirPath, NULL);
    if (path == NULL)
        return;
    nftw(path, remove_entry, 16, FTW_DEPTH | FTW_PHYS);
    (*env)->ReleaseStringUTFChars(env, dirPath, path);
}

/* Run by the shutdown hook: output is flushed and the descriptor pairs are released. */
JNIEXPORT void JNICALL
Java_com_draratro_bdjstack_init_Init_cleanup(JNIEnv *env, jclass cls)
{
    int i;
    fflush(stdout);
    fflush(stderr);
    pthread_mutex_lock(&lock);
    for (i = 0; i < pair_count; i++) {
        if (pairs[i].fd != NULL) {
            (*env)->DeleteWeakGlobalRef(env, pairs[i].fd);
            (*env)->DeleteGlobalRef(env, pairs[i].proxy);
        }
    }
    free(pairs);
    pairs = NULL;
    pair_count = 0;
    pthread_mutex_unlock(&lock);
}
