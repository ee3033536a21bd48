/*
 * Stand-in for the phone's Android keystore, which the JVM lacks: an in-memory "AndroidKeyStore"
 * provider whose AES key generator keeps each key under the alias of its KeyGenParameterSpec, and
 * whose keystore finds and deletes them by alias. AgendaKey seals the Home Assistant token with
 * such a key in Control and Solo lectura. Call install() before the app links.
 */
package es.branelor.widgets.stub;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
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

public final class AndroidKeyStoreStub extends Provider {
  static final Map<String, SecretKey> KEYS = new HashMap<>();

  private AndroidKeyStoreStub() {
    super("AndroidKeyStore", "1", "test keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  public static void install() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStub());
  }

  public static final class Generator extends KeyGeneratorSpi {
    private String alias;

    @Override protected void engineInit(SecureRandom random) {}
    @Override protected void engineInit(int size, SecureRandom random) {}
    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
      // Only the alias is taken from the spec; its key size, purposes and block modes are ignored,
      // whereas the Android keystore applies them to the key it makes.
      alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
    }
    @Override protected SecretKey engineGenerateKey() {
      try {
        // The key is an ordinary SunJCE key held in this process, so getEncoded gives its bytes; a
        // key made by the Android keystore gives no encoded bytes.
        SecretKey key = KeyGenerator.getInstance("AES", "SunJCE").generateKey();
        KEYS.put(alias, key);
        return key;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    /**
     * Importing a key throws here, whereas the Android keystore accepts imported keys.
     */
    @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetCertificateEntry(String a, Certificate c) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineStore(OutputStream stream, char[] password) {}
  }
}
