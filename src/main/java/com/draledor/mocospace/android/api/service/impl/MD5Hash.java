/*
 * Builds the four signing parameters attached to requests. addMD5Hash shifts the local clock by
 * the server-time delta, then hashes the timestamp, user id and API level joined by colons. The
 * timestamp is read once, so the value sent and the value hashed always match.
 */
package com.draledor.mocospace.android.api.service.impl;

import com.draledor.mocospace.android.entities.Pair;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The signing parameters every request carries: the time corrected by the server-time delta, the
 * user id, the API level, and an MD5 over the three.
 */
public class MD5Hash {

    public static final String TIMESTAMP = "ts";
    public static final String USER_ID = "hashUserId";
    public static final String API_LEVEL = "apiLevel";
    public static final String HASH = "hash";

    private MD5Hash() {
    }

    @SuppressWarnings("unchecked")
    public static Pair<String, Object>[] addMD5Hash(long serverTimeDelta, int userId, String apiLevel) {
        long timestamp = System.currentTimeMillis() + serverTimeDelta;
        return new Pair[] { new Pair<String, Object>(TIMESTAMP, timestamp),
                new Pair<String, Object>(USER_ID, userId), new Pair<String, Object>(API_LEVEL, apiLevel),
                new Pair<String, Object>(HASH, md5(timestamp + ":" + userId + ":" + apiLevel)) };
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // BigInteger with signum 1 reads the digest as a positive number, and %032x keeps
            // leading zeros, so the result is always 32 lowercase hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
