/*
 * Stand-in for the player's native core (the host firmware the BD-J stack runs on): this header
 * is what the core's C parts share. The core keeps the player status registers (PSRs 0-127);
 * the other parts (playback, planes) read and set them through these two functions.
 */
#ifndef BDJ_CORE_H
#define BDJ_CORE_H

/* The value of PSR n; 0 for a number outside 0-127. */
int bdj_get_psr(int n);

/* Sets PSR n; a number outside 0-127 is ignored. */
void bdj_set_psr(int n, int value);

#endif
