// Stand-in for the host's secret encryption: AES-GCM with a key derived from the password_secret setting.
package org.graylog2.security.encryption;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@Singleton
public class EncryptedValueService {
    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    @Inject
    public EncryptedValueService(@Named("password_secret") String passwordSecret) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(passwordSecret.getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public EncryptedValue encrypt(String plainValue) {
        final byte[] salt = new byte[12];
        random.nextBytes(salt);
        final byte[] cipherText = run(Cipher.ENCRYPT_MODE, salt, plainValue.getBytes(StandardCharsets.UTF_8));
        return new EncryptedValue(HexFormat.of().formatHex(cipherText), HexFormat.of().formatHex(salt), false, false);
    }

    public String decrypt(EncryptedValue encryptedValue) {
        if (encryptedValue.value() == null || encryptedValue.value().isEmpty()) {
            return null;
        }
        final byte[] plain = run(Cipher.DECRYPT_MODE, HexFormat.of().parseHex(encryptedValue.salt()),
                HexFormat.of().parseHex(encryptedValue.value()));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private byte[] run(int mode, byte[] salt, byte[] input) {
        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, key, new GCMParameterSpec(128, salt));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Couldn't " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " value", e);
        }
    }
}
