package auth;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.device.Preferences;

/**
 * Encrypts the refresh token kept as the account's password, bound to the account's name, with an AES key the
 * app makes once and keeps in its preferences.
 */
public class TokenCipher {
    private static final String KEY_PREF = "token_key";
    private static final int IV_SIZE = 12;

    public String encrypt(String accountName, String plainText) throws Exception {
        byte[] iv = new byte[IV_SIZE];
        new SecureRandom().nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, accountName, iv).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[IV_SIZE + sealed.length];
        System.arraycopy(iv, 0, out, 0, IV_SIZE);
        System.arraycopy(sealed, 0, out, IV_SIZE, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public String decrypt(String accountName, String cipherText) throws Exception {
        byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, accountName, Arrays.copyOf(in, IV_SIZE));
        return new String(cipher.doFinal(in, IV_SIZE, in.length - IV_SIZE), StandardCharsets.UTF_8);
    }

    private Cipher cipher(int mode, String accountName, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key(), new GCMParameterSpec(128, iv));
        cipher.updateAAD(accountName.getBytes(StandardCharsets.UTF_8));
        return cipher;
    }

    private static synchronized SecretKey key() throws Exception {
        String stored = Preferences.getString(KEY_PREF);
        if (stored == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            Preferences.putString(KEY_PREF, stored);
        }
        return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }
}
