package com.garbeno.analytics.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/** Hashing and random-value helpers */
public class EncryptionUtils {

    private static final SecureRandom m_random = new SecureRandom();

    private static final char[] m_pwdChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    private EncryptionUtils() {
    }

    public static void addToMessageDigest(MessageDigest md, int n) {
        md.update(new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n });
    }

    public static void addToMessageDigest(MessageDigest md, long l) {
        addToMessageDigest(md, (int) (l >>> 32));
        addToMessageDigest(md, (int) l);
    }

    public static void addToMessageDigest(MessageDigest md, boolean b) {
        md.update((byte) (b ? 1 : 0));
    }

    /** Adds the string's length and bytes, so that null, "" and adjacent strings stay apart */
    public static void addToMessageDigest(MessageDigest md, Charset charset, String str) {
        if (str == null) {
            addToMessageDigest(md, -1);
            return;
        }
        byte[] bytes = str.getBytes(charset);
        addToMessageDigest(md, bytes.length);
        md.update(bytes);
    }

    /** Random letters and digits, usable in a MIME boundary and a content id */
    public static char[] generateRandomPWD() {
        char[] ret = new char[24];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = m_pwdChars[m_random.nextInt(m_pwdChars.length)];
        }
        return ret;
    }

    /** A hash value usable as a HashMap key and a sorted set element */
    public static class SecureHashkey implements Comparable<SecureHashkey> {

        private final byte[] m_hash;

        public SecureHashkey(byte[] hash) {
            m_hash = hash.clone();
        }

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof SecureHashkey) && MessageDigest.isEqual(m_hash, ((SecureHashkey) obj).m_hash);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(m_hash);
        }

        public int compareTo(SecureHashkey other) {
            return Arrays.compareUnsigned(m_hash, other.m_hash);
        }

    }

}
