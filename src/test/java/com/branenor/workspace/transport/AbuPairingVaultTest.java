package com.branenor.workspace.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Base64;

import com.branenor.workspace.stubs.AndroidKeyStoreStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.AEADBadTagException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AbuPairingVaultTest {

    private Application context;
    private String credential;

    @Before
    public void setUp() {
        // The vault needs the AndroidKeyStore provider, which Robolectric lacks; install leaves an
        // existing copy in place.
        AndroidKeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
        byte[] raw = new byte[32];
        // A fixed 32-byte credential encodes to 44 Base64 characters; the refusal test drops the
        // first four of them, which leaves 40 characters that decode to 29 bytes.
        Arrays.fill(raw, (byte) 0x3c);
        credential = Base64.encodeToString(raw, Base64.NO_WRAP);
    }

    private File record() {
        // The record lives in the no-backup directory under a fixed name, which the tamper test
        // reads and rewrites directly.
        return new File(context.getNoBackupFilesDir(), "abu-pairing-v1.bin");
    }

    @Test
    public void savedPairingReadsBackAndIsEncryptedOnDisk() throws Exception {
        AbuPairingVault.savePairing(context, "", credential);

        JSONObject read = new JSONObject(AbuPairingVault.readPairing(context));
        assertEquals(credential, read.getString("credential"));
        // The raw file is read as text, and the Base64 credential must not occur in it, which
        // shows the stored form is encrypted.
        assertFalse(new String(Files.readAllBytes(record().toPath()), StandardCharsets.UTF_8)
                .contains(credential));
    }

    @Test
    public void clearRemovesRecordAndKey() throws Exception {
        AbuPairingVault.savePairing(context, "", credential);
        AbuPairingVault.clearPairing(context);

        assertNull(AbuPairingVault.readPairing(context));
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Clearing also deletes the key stored under the package name plus ".pairing.v1".
        assertFalse(store.containsAlias(context.getPackageName() + ".pairing.v1"));
    }

    @Test
    public void diagnosticPhasesPassInDebugBuild() throws Exception {
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        String runId = UUID.randomUUID().toString();

        // The three phases run in this order with one shared run id, and each must report passed.
        for (String phase : new String[] {"write", "resume", "cleanup"}) {
            JSONObject result = new JSONObject(AbuPairingVault.runDiagnostic(context, phase, runId));
            assertEquals(result.toString(), "passed", result.getString("status"));
        }
    }

    @Test
    public void invalidRecordsTamperingAndBadDiagnosticCallsAreRefused() throws Exception {
        Exception shortCredential = assertThrows(Exception.class,
                () -> AbuPairingVault.savePairing(context, "", credential.substring(4)));
        assertEquals("INVALID_PAIRING_RECORD", shortCredential.getMessage());

        AbuPairingVault.savePairing(context, "", credential);
        JSONObject envelope = new JSONObject(
                new String(Files.readAllBytes(record().toPath()), StandardCharsets.UTF_8));
        byte[] ciphertext = Base64.decode(envelope.getString("ciphertext"), Base64.NO_WRAP);
        // Flipping one bit of the ciphertext must make the GCM tag check fail on read rather than
        // return altered data.
        ciphertext[0] ^= 1;
        envelope.put("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP));
        Files.write(record().toPath(), envelope.toString().getBytes(StandardCharsets.UTF_8));
        assertThrows(AEADBadTagException.class, () -> AbuPairingVault.readPairing(context));

        context.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // Without the debuggable flag, runDiagnostic refuses with DEBUG_ONLY.
        SecurityException notDebug = assertThrows(SecurityException.class,
                () -> AbuPairingVault.runDiagnostic(context, "write", UUID.randomUUID().toString()));
        assertEquals("DEBUG_ONLY", notDebug.getMessage());

        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertThrows(IllegalArgumentException.class,
                () -> AbuPairingVault.runDiagnostic(context, "write", "not-a-uuid"));
        JSONObject unknown = new JSONObject(
                AbuPairingVault.runDiagnostic(context, "rewind", UUID.randomUUID().toString()));
        assertEquals("failed", unknown.getString("status"));
    }
}
