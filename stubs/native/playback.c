/*
 * Stand-in for the player's playback core, behind the stack's PlaybackControlEngine. There is no
 * decoder: a playback request sets what a player sets when it plays, PSR 4 (title) and, for a
 * playlist, PSR 6 (playlist) and PSR 7 (play item, 0 when none is named).
 */
#include <jni.h>

#include "core.h"

#define PSR_TITLE 4
#define PSR_PLAYLIST 6
#define PSR_PLAYITEM 7

JNIEXPORT void JNICALL
Java_com_draratro_bdjstack_javax_media_controls_PlaybackControlEngine_playTitle(JNIEnv *env, jclass cls,
                                                                                 jint title, jint playlist,
                                                                                 jint item)
{
    bdj_set_psr(PSR_TITLE, title);
    if (playlist >= 0) {
        bdj_set_psr(PSR_PLAYLIST, playlist);
        bdj_set_psr(PSR_PLAYITEM, item >= 0 ? item : 0);
    }
}
