/*
 * Stand-in for the Tencent XG push SDK's CacheManager: holds this device's push token, 40 random
 * hex digits made on first use and kept for the life of the process.
 */
package com.tencent.android.tpush.service.cache;

import android.content.Context;

import java.security.SecureRandom;

public class CacheManager {
    private static String token;

    public static synchronized String getRegisterInfo(Context context) {
        if (token == null) {
            byte[] bytes = new byte[20];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b));
            }
            token = hex.toString();
        }
        return token;
    }
}
