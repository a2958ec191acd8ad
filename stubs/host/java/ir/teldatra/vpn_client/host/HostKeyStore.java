// Stand-in for the device's AndroidKeyStore provider, which the JVM host lacks. The start and the
// tests install it with HostKeyStore.install(), as the device would have it registered.
package ir.teldatra.vpn_client.host;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * In-memory "AndroidKeyStore": KeyStore type "AndroidKeyStore" and KeyGenerator "AES" taking a
 * KeyGenParameterSpec. Keys are plain AES keys shared by every store instance in this JVM.
 */
public final class HostKeyStore extends Provider {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "AndroidKeyStore";

    /**
     * Held in memory only and shared by every Store in the JVM, so keys vanish when the JVM exits,
     * unlike the device, which keeps them across restarts.
     */
    private static final Map<String, Entry> KEYS = new ConcurrentHashMap<>();

    private static final class Entry {
        final SecretKey key;
        final Date created = new Date();

        Entry(SecretKey key) {
            this.key = key;
        }
    }

    private HostKeyStore() {
        super(NAME, "1.0", "Host stand-in for AndroidKeyStore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new AesGenerator();
            }
        });
    }

    /** Registers the provider once; later calls (or an already registered one) are no-ops. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new HostKeyStore());
        }
    }

    /** KeyStore "AndroidKeyStore": load(null) only, secret-key entries only. */
    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry e = KEYS.get(alias);
            return e == null ? null : e.key;
        }

        /**
         * No certificates are kept, so this gives null for every alias; the device store also
         * holds asymmetric key pairs with their certificate chains.
         */
        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry e = KEYS.get(alias);
            return e == null ? null : new Date(e.created.getTime());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            if (!(key instanceof SecretKey)) {
                throw new UnsupportedOperationException("only secret keys");
            }
            KEYS.put(alias, new Entry((SecretKey) key));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("encoded keys not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("certificates not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            Entry e = KEYS.get(alias);
            return e == null ? null : new KeyStore.SecretKeyEntry(e.key);
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Like the device: only load(null) is meaningful.
            if (stream != null) {
                throw new IllegalArgumentException("AndroidKeyStore loads from no stream");
            }
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
            if (param != null) {
                throw new IllegalArgumentException("AndroidKeyStore takes no load parameter");
            }
        }
    }

    /** KeyGenerator "AES": init(KeyGenParameterSpec) picks alias and size; the key is stored. */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private static final String SPEC = "android.security.keystore.KeyGenParameterSpec";

        private String alias;
        private int keyBits;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            // Matched by name and read reflectively, so a spec from another class loader (the
            // Robolectric sandbox) is accepted too.
            if (params == null || !SPEC.equals(params.getClass().getName())) {
                throw new InvalidAlgorithmParameterException("expected " + SPEC + ", got "
                        + (params == null ? "null" : params.getClass().getName()));
            }
            String a;
            int bits;
            try {
                // Only the alias and key size are read; purposes, block modes, paddings and
                // authentication settings in the spec are ignored, whereas the device binds them
                // to the key and rejects other uses.
                Method getAlias = params.getClass().getMethod("getKeystoreAlias");
                Method getSize = params.getClass().getMethod("getKeySize");
                a = (String) getAlias.invoke(params);
                bits = (Integer) getSize.invoke(params);
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException("unreadable " + SPEC, e);
            }
            if (a == null || a.isEmpty()) {
                throw new InvalidAlgorithmParameterException("empty keystore alias");
            }
            // -1 means unset; AES on the device then defaults to 128 bits.
            if (bits == -1) {
                bits = 128;
            }
            if (bits != 128 && bits != 192 && bits != 256) {
                throw new InvalidAlgorithmParameterException("unsupported AES key size " + bits);
            }
            this.alias = a;
            this.keyBits = bits;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) {
                throw new IllegalStateException("not initialized");
            }
            byte[] raw = new byte[keyBits / 8];
            random.nextBytes(raw);
            // The key is a plain SecretKeySpec whose getEncoded() gives the raw bytes, unlike the
            // device, where a keystore key's material stays inside and getEncoded() returns null.
            SecretKey key = new SecretKeySpec(raw, "AES");
            // Replaces an existing key under the alias, as the device does.
            KEYS.put(alias, new Entry(key));
            return key;
        }
    }
}
