package com.draratro.bdjstack.core.xlets;

/**
 * Added unsigned to SignedXlet's signed jar.
 */
public class Intruder {
}
