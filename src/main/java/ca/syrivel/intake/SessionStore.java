/*
 * Keeps one session, made of an API base, a token and an app version, in the private preferences
 * file dgv_intake_session, with only the token encrypted by AES/GCM under an Android Keystore key
 * created on first use. saveSession encrypts the token and writes all three values; loadSession
 * reads them back and decrypts, turning any missing value or failure into null; hasSession is
 * loadSession with the result discarded, and clearSession wipes the file. Save and load share the
 * key alias, the transformation and the "IV:ciphertext" format, so changing any of them makes
 * stored tokens unreadable.
 */
package ca.syrivel.intake;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class SessionStore {
    public static final SessionStore INSTANCE = new SessionStore();

    private SessionStore() {

    }

    /**
     * Reuses the key under the alias, or creates a 256-bit AES/GCM key for encryption and
     * decryption. If that key is replaced, existing tokens stop decrypting.
     */
    private SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        // The Android Keystore must be loaded with a null parameter before any entry lookup.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        KeyStore.SecretKeyEntry secretEntry = null;
        ks.load(null);
        KeyStore.Entry entry = ks.getEntry("ca.syrivel.dgvault.intake.v1", null);
        // An entry of another type under the alias counts as absent.
        if (entry instanceof KeyStore.SecretKeyEntry) {
            secretEntry = (KeyStore.SecretKeyEntry) entry;
        }
        if (secretEntry != null) {
            return secretEntry.getSecretKey();
        }
        KeyGenerator keygen = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Encrypt and decrypt purposes, GCM mode and NoPadding must match the AES/GCM/NoPadding
        // transformation used in save and load, or Cipher.init rejects the key. Randomized
        // encryption stays at its default, so the keystore refuses a caller-chosen IV when
        // encrypting.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder("ca.syrivel.dgvault.intake.v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(new String[]{"GCM"}).setEncryptionPaddings(new String[]{"NoPadding"}).setKeySize(256).build();
        keygen.init(spec);
        return keygen.generateKey();
    }

    /**
     * Removes token, apiBase and appVersion together; the keystore key stays, and the next
     * saveSession reuses it.
     */
    public final void clearSession(Context ctx) {
        ctx.getSharedPreferences("dgv_intake_session", Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Returns null when the token or apiBase is missing, when the token is blank, or on
     * any decode or decrypt failure.
     */
    public final SessionStore.Session loadSession(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("dgv_intake_session", Context.MODE_PRIVATE);
        String encoded = prefs.getString("token", null);
        if (encoded == null) {
            return null;
        }
        String apiBase = prefs.getString("apiBase", null);
        if (apiBase == null) {
            return null;
        }
        try {
            // stored as "<Base64 IV>:<Base64 ciphertext>"
            List<String> parts = StringsKt.split(encoded, new String[]{":"}, false, 2);
            String iv = parts.get(0);
            String cipherText = parts.get(1);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match the tag produced at encryption. NO_WRAP is the
            // Base64 form used when writing.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            // doFinal checks the GCM tag, so altered data or a regenerated key throws
            // AEADBadTagException instead of returning wrong text.
            byte[] plain = cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
            String token = new String(plain, Charsets.UTF_8);

            if (StringsKt.isBlank(token)) {
                return null;
            }
            // appVersion is optional and falls back to "", so a session still loads without it.
            String ver = prefs.getString("appVersion", "");
            return new SessionStore.Session(apiBase, token, ver != null ? ver : "");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Encrypts only the token; apiBase and appVersion are stored as plain strings. Unlike
     * loadSession, any failure is thrown to the caller before anything is written. Each call gets
     * a new IV, so saving the same token twice stores different strings.
     */
    public final void saveSession(Context ctx, SessionStore.Session session) throws
            IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the keystore picks a fresh one, which getIV reads back for storage.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());

        // The charset UTF-8 must match the one used for decoding in loadSession.
        byte[] tokenBytes = session.getToken().getBytes(Charsets.UTF_8);
        // The result is the ciphertext with the 16-byte tag appended: a 20-byte token gives 36
        // bytes, which NO_WRAP Base64 turns into 48 characters.
        byte[] encrypted = cipher.doFinal(tokenBytes);

        String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
        ctx.getSharedPreferences("dgv_intake_session", Context.MODE_PRIVATE).edit().putString("token", stored).putString("apiBase", session.getApiBase()).putString("appVersion", session.getAppVersion()).apply();
    }

    /**
     * Runs a full decrypt, so a token that no longer decrypts counts as no session.
     */
    public final boolean hasSession(Context ctx) {
        return loadSession(ctx) != null;
    }

    /**
     * Immutable session value; hashCode needs non-null fields, which loadSession ensures by
     * rejecting a missing token or apiBase and defaulting appVersion to "".
     */
    public static final class Session {
        private final String apiBase;
        private final String token;
        private final String appVersion;

        public Session(String apiBase, String token, String appVersion) {
            this.apiBase = apiBase;
            this.token = token;
            this.appVersion = appVersion;
        }

        public final String getApiBase() {
            return this.apiBase;
        }

        public final String getAppVersion() {
            return this.appVersion;
        }

        public final String getToken() {
            return this.token;
        }

        @Override
        public boolean equals(Object other) {
            return this == other || other instanceof SessionStore.Session && Intrinsics.areEqual(this.apiBase, ((SessionStore.Session)other).apiBase) && Intrinsics.areEqual(this.token, ((SessionStore.Session)other).token) && Intrinsics.areEqual(this.appVersion, ((SessionStore.Session)other).appVersion);
        }

        @Override
        public int hashCode() {
            return (this.apiBase.hashCode() * 31 + this.token.hashCode()) * 31 + this.appVersion.hashCode();
        }

        @Override
        public String toString() {
            return "Session(apiBase=" + this.apiBase + ", token=" + this.token + ", appVersion=" + this.appVersion + ')';
        }
    }
}
