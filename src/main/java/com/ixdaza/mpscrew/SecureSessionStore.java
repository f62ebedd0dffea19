/*
 * Keeps one login session as JSON in private SharedPreferences, encrypted with AES-GCM under a key
 * held in the Android Keystore. save() encrypts the JSON and stores the ciphertext and IV as
 * Base64 strings; load() reverses that, and clear() wipes both. Every public method is
 * synchronized, so save, load and clear don't interleave on one instance, and hasSession() builds
 * on load().
 */
package com.ixdaza.mpscrew;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class SecureSessionStore {
    private static final String KEY_ALIAS = "mps_cloud_session_key_v1";
    private static final String PREFS = "mps_cloud_session_v1";
    private static final String VALUE = "session";
    private static final String IV = "iv";
    private final SharedPreferences preferences;

    public SecureSessionStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }


    public synchronized void save(JSONObject session) throws Exception {
        // A session with no non-empty refresh_token is not stored; any saved session is erased
        // instead.
        if (session == null || session.optString("refresh_token", "").isEmpty()) { clear(); return; }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed here, so the cipher makes a fresh random one for each save. getIV()
        // below reads it so it can be stored beside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(session.toString().getBytes(StandardCharsets.UTF_8));
        // Both strings go into one edit, and commit() writes them synchronously, so the value and
        // its IV are saved together before save returns.
        preferences.edit()
            .putString(VALUE, Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .putString(IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .commit();
    }

    public synchronized JSONObject load() {
        String encrypted = preferences.getString(VALUE, "");
        String encodedIv = preferences.getString(IV, "");
        if (encrypted == null || encrypted.isEmpty() || encodedIv == null || encodedIv.isEmpty()) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the GCM tag length in bits; it must match the length used when encrypting, or
            // doFinal fails.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                Base64.decode(encodedIv, Base64.NO_WRAP)));
            byte[] plaintext = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
            return new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // Any failure, such as a missing key, a bad IV or a failed tag check, wipes the stored
            // data, so later calls return null at once instead of failing again.
            clear();
            return null;
        }
    }

    public synchronized void clear() { preferences.edit().clear().commit(); }

    public synchronized boolean hasSession() {
        JSONObject session = load();
        return session != null && !session.optString("refresh_token", "").isEmpty();
    }

    private SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // getKey returns null when the alias is absent, so the first call falls through and
        // creates the key, and later calls reuse it.
        Key existing = keyStore.getKey(KEY_ALIAS, null);
        if (existing instanceof SecretKey) return (SecretKey) existing;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(false)
            .build());
        return generator.generateKey();
    }
}
