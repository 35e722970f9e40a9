/*
 * Stand-in for the device's key store: the "AndroidKeyStore" security provider, which Robolectric
 * does not have. Keys live in memory under their alias and cannot be exported (getEncoded() is
 * null); the cipher does real AES-GCM, with a random IV, by handing on to the JDK's own provider.
 */
package com.branenor.workspace.stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.ShortBufferException;

public final class AndroidKeyStoreStandIn extends Provider {

    private static final String NAME = "AndroidKeyStore";
    /**
     * Keys are kept in a static in-memory map shared by every test in the JVM and lost when it
     * exits, unlike the device key store, which persists them.
     */
    private static final Map<String, StoredKey> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Stand-in for the device's key store");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
        put("Cipher.AES/GCM/NoPadding", GcmCipher.class.getName());
        put("SecretKeyFactory.AES", Factory.class.getName());
    }

    /** Adds the provider, as the device has it; a copy from another class loader is replaced. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) instanceof AndroidKeyStoreStandIn) return;
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /** A key held by the store: its material stays inside, so getEncoded() is null. */
    static final class StoredKey implements SecretKey {
        final KeyGenParameterSpec spec;
        final SecretKey material;

        StoredKey(KeyGenParameterSpec spec, SecretKey material) {
            this.spec = spec;
            this.material = material;
        }

        @Override public String getAlgorithm() { return KeyProperties.KEY_ALGORITHM_AES; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec))
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
        }

        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                // The key is made by the JDK in software, where a device may generate it inside
                // secure hardware.
                KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
                aes.init(spec.getKeySize());
                StoredKey key = new StoredKey(spec, aes.generateKey());
                KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** AES-GCM on the stored key's material, done by the JDK's own cipher. */
    public static final class GcmCipher extends CipherSpi {
        private final Cipher delegate;

        public GcmCipher() throws Exception {
            delegate = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
        }

        private static SecretKey material(Key key) throws InvalidKeyException {
            // Only checks that the key came from this store. The purposes, block modes and
            // paddings in its spec are not enforced, unlike the device key store, which refuses a
            // key used outside them.
            if (!(key instanceof StoredKey)) throw new InvalidKeyException("Not a key of this store");
            return ((StoredKey) key).material;
        }

        @Override protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
            delegate.init(mode, material(key), random);
        }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            // An IV the caller gives for encryption is passed through here. The device key store
            // refuses one for keys that require randomized encryption, which is the default.
            delegate.init(mode, material(key), params, random);
        }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            delegate.init(mode, material(key), params, random);
        }
        @Override protected void engineUpdateAAD(byte[] src, int offset, int len) { delegate.updateAAD(src, offset, len); }
        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) { return delegate.update(input, offset, len); }
        @Override protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws ShortBufferException {
            return delegate.update(input, offset, len, output, outOffset);
        }
        @Override protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws IllegalBlockSizeException, BadPaddingException {
            return delegate.doFinal(input, offset, len);
        }
        @Override protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return delegate.doFinal(input, offset, len, output, outOffset);
        }
        @Override protected byte[] engineGetIV() { return delegate.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return delegate.getParameters(); }
        @Override protected int engineGetBlockSize() { return delegate.getBlockSize(); }
        @Override protected int engineGetOutputSize(int inputLen) { return delegate.getOutputSize(inputLen); }
        @Override protected void engineSetMode(String mode) { throw new UnsupportedOperationException(); }
        @Override protected void engineSetPadding(String padding) { throw new UnsupportedOperationException(); }
    }

    /** Gives a stored key's KeyInfo: generated in software, not inside secure hardware. */
    public static final class Factory extends SecretKeyFactorySpi {
        @Override
        protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws java.security.spec.InvalidKeySpecException {
            if (!(key instanceof StoredKey) || !KeyInfo.class.equals(keySpec))
                throw new java.security.spec.InvalidKeySpecException("KeyInfo of a stored key only");
            KeyGenParameterSpec spec = ((StoredKey) key).spec;
            // Always reports a software key outside secure hardware with no user-authentication or
            // validity limits, whatever a device would report.
            return new KeyInfo(spec.getKeystoreAlias(), false, KeyProperties.ORIGIN_GENERATED,
                    spec.getKeySize(), null, null, null, spec.getPurposes(),
                    spec.getEncryptionPaddings(), spec.getSignaturePaddings(),
                    spec.isDigestsSpecified() ? spec.getDigests() : new String[0],
                    spec.getBlockModes(), false, 0, 0, false, false, false, false, false, false,
                    KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT);
        }

        @Override protected SecretKey engineGenerateSecret(KeySpec keySpec) { throw new UnsupportedOperationException(); }
        @Override protected SecretKey engineTranslateKey(SecretKey key) { throw new UnsupportedOperationException(); }
    }
}
