/*
 * Encrypts a single pairing record (a certificateSHA256 value plus a 32-byte Base64 credential)
 * with an AES-256-GCM key held in the Android Keystore, and stores it as a JSON envelope in one
 * AtomicFile. The static entry points each build an instance for the same alias and file and then
 * save, read or clear. They are synchronized on the class, so these operations never interleave
 * within a process. A save validates, encrypts, writes and then reads back both the raw bytes and
 * the decrypted record to confirm them. A read never creates a key, and the debug-only diagnostic
 * runs the same paths under a per-run suffix.
 */
package com.branenor.workspace.transport;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stores one pinned pairing credential, encrypted with an Android Keystore key. */
public final class AbuPairingVault {
    /**
     * Keystore alias of the key; its bytes also serve as the GCM associated data.
     */
    private final String alias;
    private final AtomicFile file;
    /**
     * Associated data ties each ciphertext to this alias, so an envelope copied into another
     * namespace's file fails authentication on read.
     */
    private final byte[] aad;

    /**
     * An empty suffix selects the real record; the diagnostic passes ".test." plus a run id, which
     * changes both the alias and the file name together.
     */
    private AbuPairingVault(Context context, String suffix) {
        alias = context.getPackageName() + ".pairing.v1" + suffix;
        // The no-backup directory is left out of automatic backups, so the file is never restored
        // onto a device that lacks its Keystore key.
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "abu-pairing-v1" + suffix + ".bin"));
        aad = alias.getBytes(StandardCharsets.UTF_8);
    }

    private KeyStore store() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, with a null parameter, before aliases can be
        // queried.
        ks.load(null);
        return ks;
    }

    /**
     * Only save passes true. Reads pass false, so a missing key fails with KEY_UNAVAILABLE instead
     * of silently generating a new key that could never decrypt the existing file.
     */
    private SecretKey key(boolean create) throws Exception {
        KeyStore ks = store();
        if (ks.containsAlias(alias)) return (SecretKey) ks.getKey(alias, null);
        if (!create) throw new GeneralFailure("KEY_UNAVAILABLE");
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true).build());
        return gen.generateKey();
    }

    /**
     * Null input is rejected. A 32-byte value always encodes to 44 Base64 characters (11 groups of
     * 4, the last padded).
     */
    private static void validate(String pin, String credentialText) throws Exception {
        if (pin == null || !pin.matches("") || credentialText == null
                || credentialText.length() != 44) throw new GeneralFailure("INVALID_PAIRING_RECORD");
        byte[] decoded = Base64.decode(credentialText, Base64.NO_WRAP);
        // The re-encode comparison rejects non-canonical text that still decodes to 32 bytes, so a
        // stored credential has exactly one spelling.
        if (decoded.length != 32 || !Base64.encodeToString(decoded, Base64.NO_WRAP).equals(credentialText))
            throw new GeneralFailure("INVALID_PAIRING_RECORD");
    }

    /**
     * Reads the whole file through AtomicFile. A missing file surfaces as FileNotFoundException,
     * which read() interprets.
     */
    private byte[] bytes() throws Exception {
        try (FileInputStream input = file.openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // The size is checked before each chunk is appended, so the buffer never grows
                // past 4096 bytes.
                if (output.size() + count > 4096) throw new GeneralFailure("RECORD_TOO_LARGE");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    private void write(byte[] contents) throws Exception {
        // AtomicFile writes to a side file. On any exception failWrite discards it and the
        // previous contents stay in place.
        FileOutputStream output = file.startWrite();
        try {
            output.write(contents);
            file.finishWrite(output);
        } catch (Exception error) {
            file.failWrite(output);
            throw error;
        }
        // Reading back after finishWrite confirms that the bytes now on disk match exactly what
        // was written.
        if (!Arrays.equals(contents, bytes())) throw new GeneralFailure("SAVE_NOT_VERIFIED");
    }

    private void save(String pin, String credentialText) throws Exception {
        validate(pin, credentialText);
        JSONObject record = new JSONObject().put("version", 1)
                .put("certificateSHA256", pin).put("credential", credentialText);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first save generates the key; later saves reuse it.
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        // The associated data must be supplied before doFinal, and read() must supply identical
        // bytes or decryption fails.
        cipher.updateAAD(aad);
        byte[] ciphertext = cipher.doFinal(record.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject envelope = new JSONObject().put("version", 1)
                .put("", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .put("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP));
        write(envelope.toString().getBytes(StandardCharsets.UTF_8));
        // A second check after the byte check: the record is decrypted again and compared with the
        // one just serialized, proving the stored envelope is decryptable with the current key.
        if (!record.toString().equals(read())) throw new GeneralFailure("SAVE_NOT_VERIFIED");
    }

    /**
     * Returns null only when no record exists. Otherwise it returns the serialized record or
     * throws.
     */
    private String read() throws Exception {
        byte[] data;
        try {
            data = bytes();
        } catch (FileNotFoundException error) {
            // A base file that exists but cannot be opened is an error, not an absent record, so
            // the exception is rethrown.
            if (file.getBaseFile().exists()) throw error;
            return null;
        }
        JSONObject envelope = new JSONObject(new String(data, StandardCharsets.UTF_8));
        if (envelope.getInt("version") != 1) throw new GeneralFailure("INVALID_ENVELOPE");
        byte[] iv = Base64.decode(envelope.getString(""), Base64.NO_WRAP);
        byte[] ciphertext = Base64.decode(envelope.getString("ciphertext"), Base64.NO_WRAP);
        // A 12-byte IV is what the Keystore produces for GCM, and 16 bytes is the minimum because
        // the 128-bit tag is appended to the ciphertext.
        if (iv.length != 12 || ciphertext.length < 16 || ciphertext.length > 2048)
            throw new GeneralFailure("INVALID_ENVELOPE");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // With a wrong key or altered bytes, doFinal throws AEADBadTagException; a missing key
        // throws GeneralFailure from key(false).
        cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad);
        JSONObject record = new JSONObject(new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8));
        if (record.getInt("version") != 1) throw new GeneralFailure("INVALID_PAIRING_RECORD");
        // The decrypted content is validated again, so callers receive only a record that would
        // also pass save.
        validate(record.getString("certificateSHA256"), record.getString("credential"));
        return record.toString();
    }

    /**
     * The key is removed before the file. If the file deletion then fails, the ciphertext left
     * behind can no longer be decrypted.
     */
    private void clear() throws Exception {
        KeyStore ks = store();
        ks.deleteEntry(alias);
        if (ks.containsAlias(alias)) throw new GeneralFailure("KEY_DELETE_FAILED");
        file.delete();
        if (file.getBaseFile().exists()) throw new GeneralFailure("RECORD_DELETE_FAILED");
    }

    public static synchronized void savePairing(Context context, String pin,
            String credentialText) throws Exception {
        new AbuPairingVault(context, "").save(pin, credentialText);
    }

    public static synchronized String readPairing(Context context) throws Exception {
        return new AbuPairingVault(context, "").read();
    }

    public static synchronized void clearPairing(Context context) throws Exception {
        new AbuPairingVault(context, "").clear();
    }

    /**
     * Records a passed check by name. On failure the name becomes the exception message, but the
     * catch in runDiagnostic reports only the exception's class name.
     */
    private static void check(JSONArray checks, String name, boolean passed) throws Exception {
        if (!passed) throw new GeneralFailure(name);
        checks.put(name);
    }

    /** Debug-only self-test. The result never includes key or credential material. */
    public static synchronized String runDiagnostic(Context context, String phase, String runId)
            throws Exception {
        // Thrown before the try block, so non-debuggable builds get an exception instead of a
        // failed result.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
            throw new SecurityException("DEBUG_ONLY");
        // fromString throws on malformed input and accepts some loose forms, such as uppercase
        // hex. Comparing with the re-serialized text admits only the canonical lowercase form,
        // which then goes into the alias and file name.
        if (!UUID.fromString(runId).toString().equals(runId)) throw new GeneralFailure("INVALID_RUN");
        // The per-run namespace keeps the diagnostic away from the real pairing's key and file.
        AbuPairingVault v = new AbuPairingVault(context, ".test." + runId);
        JSONArray checks = new JSONArray();
        JSONObject result = new JSONObject().put("phase", phase).put("runId", runId)
                .put("pid", android.os.Process.myPid())
                .put("androidAPI", Build.VERSION.SDK_INT).put("checks", checks)
                .put("remoteInputEnabled", false);
        // A synthetic credential of the right length, so it passes validate without real secret
        // material.
        byte[] rawCredential = new byte[32];
        Arrays.fill(rawCredential, (byte) 0x25);
        String credential = Base64.encodeToString(rawCredential, Base64.NO_WRAP);
        String pin = "";
        try {
            if ("write".equals(phase)) {
                // The write phase runs first in one process. Resume is meant to run later in a new
                // process against the same run id, and cleanup removes leftovers.
                check(checks, "fresh_diagnostic_namespace", v.read() == null);
                v.save(pin, credential);
                String first = v.read();
                byte[] storedFirst = v.bytes();
                check(checks, "encrypted_record_readback", new JSONObject(first)
                        .getString("credential").equals(credential));
                check(checks, "plaintext_not_in_file",
                        !new String(storedFirst, StandardCharsets.UTF_8).contains(credential));
                v.save(pin, credential);
                byte[] storedSecond = v.bytes();
                // Saving the same record twice must yield different bytes, because each encryption
                // gets a fresh Keystore IV.
                check(checks, "randomized_ciphertext", !Arrays.equals(storedFirst, storedSecond));
                SecretKey key = v.key(false);
                // Keystore-held keys expose no encoded form.
                check(checks, "key_not_exportable", key.getEncoded() == null);
                SecretKeyFactory factory = SecretKeyFactory.getInstance(key.getAlgorithm(),
                        "AndroidKeyStore");
                KeyInfo info = (KeyInfo) factory.getKeySpec(key, KeyInfo.class);
                result.put("securityLevel", info.getSecurityLevel());
                result.put("insideSecurityHardware", info.isInsideSecureHardware());
                // Confirms the record's parent directory is the app's no-backup directory.
                check(checks, "record_in_private_no_backup_directory",
                        v.file.getBaseFile().getParentFile().equals(context.getNoBackupFilesDir()));
            } else if ("resume".equals(phase)) {
                check(checks, "record_restored_in_new_process", new JSONObject(v.read())
                        .getString("credential").equals(credential));
                check(checks, "fingerprint_restored", new JSONObject(v.read())
                        .getString("certificateSHA256").equals(pin));
                // Refilling the same array produces a different valid credential, used to prove
                // that an overwrite replaces the record.
                Arrays.fill(rawCredential, (byte) 0x59);
                String replacement = Base64.encodeToString(rawCredential, Base64.NO_WRAP);
                v.save(pin, replacement);
                check(checks, "replacement_readback", new JSONObject(v.read())
                        .getString("credential").equals(replacement));
                byte[] authentic = v.bytes();
                JSONObject tampered = new JSONObject(new String(authentic, StandardCharsets.UTF_8));
                byte[] ciphertext = Base64.decode(tampered.getString("ciphertext"), Base64.NO_WRAP);
                // The last ciphertext byte lies inside the appended GCM tag, so flipping one bit
                // must make authentication fail.
                ciphertext[ciphertext.length - 1] ^= 1;
                tampered.put("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP));
                // write bypasses save, so the tampered envelope reaches disk without encryption or
                // verification.
                v.write(tampered.toString().getBytes(StandardCharsets.UTF_8));
                boolean rejected = false;
                try { v.read(); } catch (AEADBadTagException expected) { rejected = true; }
                check(checks, "tamper_rejected", rejected);
                v.write(authentic);
                // Restores the authentic envelope and then deletes only the key, to prove that
                // read fails without recreating it.
                v.store().deleteEntry(v.alias);
                rejected = false;
                try { v.read(); } catch (GeneralFailure expected) { rejected = true; }
                check(checks, "missing_key_does_not_regenerate_on_read",
                        rejected && !v.store().containsAlias(v.alias));
                v.clear();
                check(checks, "clear_removes_record_and_key",
                        v.read() == null && !v.store().containsAlias(v.alias));
                // The key was deleted by clear, so this save generates a new one. The authentic
                // envelope from the old key must then fail authentication.
                v.save(pin, replacement);
                byte[] oldCiphertext = v.bytes();
                v.write(authentic);
                rejected = false;
                try { v.read(); } catch (AEADBadTagException expected) {
                    rejected = true;
                }
                check(checks, "old_ciphertext_rejected_after_key_rotation", rejected);
                // Writes back the envelope produced under the new key before the final clear.
                v.write(oldCiphertext);
                v.clear();
                check(checks, "diagnostic_cleanup_complete",
                        v.read() == null && !v.store().containsAlias(v.alias));
            } else if ("cleanup".equals(phase)) {
                v.clear();
                check(checks, "diagnostic_cleanup_complete",
                        v.read() == null && !v.store().containsAlias(v.alias));
            } else throw new GeneralFailure("UNKNOWN_PHASE");
            return result.put("status", "passed").toString();
        } catch (Exception error) {
            try { v.clear(); result.put("cleanupComplete", true); }
            catch (Exception cleanupError) { result.put("cleanupComplete", false); }
            return result.put("status", "failed")
                    .put("failure", error.getClass().getSimpleName()).toString();
        }
    }

    /**
     * Carries a short code string as its message.
     */
    private static final class GeneralFailure extends Exception {
        GeneralFailure(String code) { super(code); }
    }
}
