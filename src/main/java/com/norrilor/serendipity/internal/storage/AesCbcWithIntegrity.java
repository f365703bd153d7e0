package com.norrilor.serendipity.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Pair;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The keys of the SDK's encrypted stores: an AES key and an HMAC integrity key, made at random
 * once per installation and kept in the app's private storage. Their string form is the database
 * passphrase.
 */
public class AesCbcWithIntegrity {

    private static final String KEYS = "norrilor_keys";

    /**
     * Returns the passphrase and the AES key it carries, creating both on first use.
     */
    public static synchronized Pair<String, SecretKey> c(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(KEYS, Context.MODE_PRIVATE);
        String keys = preferences.getString(KEYS, null);
        if (keys == null) {
            keys = encode(generateKey("AES", 128)) + ":" + encode(generateKey("HmacSHA256", 256));
            preferences.edit().putString(KEYS, keys).commit();
        }
        byte[] confidentialityKey = Base64.decode(keys.substring(0, keys.indexOf(':')), Base64.NO_WRAP);
        return new Pair<>(keys, new SecretKeySpec(confidentialityKey, "AES"));
    }

    private static byte[] generateKey(String algorithm, int bits) {
        try {
            KeyGenerator generator = KeyGenerator.getInstance(algorithm);
            generator.init(bits, new SecureRandom());
            return generator.generateKey().getEncoded();
        } catch (NoSuchAlgorithmException e) {
            byte[] key = new byte[bits / 8];
            new SecureRandom().nextBytes(key);
            return key;
        }
    }

    private static String encode(byte[] key) {
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }
}
