/*
 * Registers a JCA provider named AndroidKeyStore whose KeyStore and AES KeyGenerator keep keys in
 * the KEYS map; keys here are ordinary software AES keys, unlike the phone's store, where keys
 * never leave secure hardware.
 */
package com.mirazo.host;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Stand-in for the phone's AndroidKeyStore, which Robolectric lacks: a software JCA provider of
 * that name (KeyStore and AES KeyGenerator, keys held in memory), enough for androidx.security's
 * MasterKey and the EncryptedSharedPreferences behind PreferenceHelper's secure preferences
 * (the WebDAV password). HostApplication registers it.
 */
public final class AndroidKeyStoreStandIn extends Provider {
    static final Map<String, Key> KEYS = Collections.synchronizedMap(new HashMap<>());

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", 1.0, "software AndroidKeyStore for tests");
        put("KeyStore.AndroidKeyStore", StoreSpi.class.getName());
        put("KeyGenerator.AES", AesGenSpi.class.getName());
    }

    /**
     * The JVM's providers outlive a Robolectric sandbox, and each sandbox loads its own Android
     * classes: a provider that another sandbox installed is replaced with this sandbox's.
     */
    public static void install() {
        Provider installed = Security.getProvider("AndroidKeyStore");
        if (installed == null || installed.getClass() != AndroidKeyStoreStandIn.class) {
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    public static final class StoreSpi extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Always gives the current time, unlike AndroidKeyStore, which reports when the entry was
         * made.
         */
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        /**
         * Load and store do nothing, so keys live only in KEYS for the life of the process, unlike
         * AndroidKeyStore, which keeps them across restarts.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class AesGenSpi extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        /**
         * Without a KeyGenParameterSpec, generating a key fails with an IllegalStateException;
         * AndroidKeyStore instead refuses this init outright.
         */
        @Override protected void engineInit(SecureRandom random) { }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
        @Override protected void engineInit(int keysize, SecureRandom random) { }

        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                SecretKey key = generator.generateKey();
                KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
