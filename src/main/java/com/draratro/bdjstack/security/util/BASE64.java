package com.draratro.bdjstack.security.util;

/**
 * Base64 (RFC 4648, with padding) of digests and signatures.
 */
public class BASE64 {
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
