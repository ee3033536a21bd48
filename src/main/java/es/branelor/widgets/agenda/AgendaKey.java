/*
 * Encrypts and decrypts one string with an AES-GCM key held in the Android keystore under a single
 * alias. seal generates the key and returns the IV and the ciphertext as two NO_WRAP Base64 parts
 * joined by a dot. open splits that text, loads the key by alias and decrypts with a 128-bit tag,
 * and remove deletes the entry. The key requires an unlocked device, so using it while the device
 * is locked throws.
 */
package es.branelor.widgets.agenda;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

public final class AgendaKey {
  private static final String STORE = "AndroidKeyStore";
  private static final String ALIAS = "es.branelor.agenda.v1";

  private static KeyStore keys() throws Exception {
    KeyStore store = KeyStore.getInstance(STORE);
    store.load(null);
    return store;
  }

  /**
   * Each call generates a new key under ALIAS before encrypting, so a wrapped value can be opened
   * only while the stored key is the one made by the seal that produced it.
   */
  public static String seal(String plain) throws Exception {
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
    generator.init(
        new KeyGenParameterSpec.Builder(
                ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUnlockedDeviceRequired(true)
            .build());
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, generator.generateKey());
    byte[] ciphertext = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
    return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
        + "."
        + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
  }

  public static String open(String wrapped) throws Exception {
    // Standard Base64 never contains a dot, so parts[0] is the IV and parts[1] is the ciphertext.
    // A string with no dot throws on parts[1], and altered ciphertext fails the tag check in
    // doFinal.
    String[] parts = wrapped.split("[.]");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(
        Cipher.DECRYPT_MODE,
        keys().getKey(ALIAS, null),
        new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
    return new String(
        cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
  }

  public static void remove() throws Exception {
    keys().deleteEntry(ALIAS);
  }
}
