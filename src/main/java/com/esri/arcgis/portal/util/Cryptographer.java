/*
 * Pairs a lazily loaded file key with a fresh random IV per call: encrypt prepends the IV and
 * decrypt splits it off again. Every instance loads its key from the same file, so one instance
 * can decrypt what another encrypted.
 */
package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *  Encrypts and decrypts text with AES-GCM. The key is kept in portal.key in the
 *  portal's SSL directory and is created the first time it is needed.
 *  Encrypted text is the Base64 form of the 12-byte IV followed by the cipher text.
 */
public class Cryptographer {
    private static final String KEY_FILE = "portal.key";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Loaded on first use by getKey and kept for the life of this instance.
     */
    private SecretKey key;

    public Cryptographer() {
    }

    public String encrypt(String text) throws UnsupportedEncodingException {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV each call means the same text encrypts to a different result every time.
        RANDOM.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
            // The result holds 12 IV bytes, the text bytes and a 16-byte tag, so a 5-byte text
            // gives 33 bytes, 44 Base64 characters.
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String decrypt(String text) {
        byte[] data = Base64.getDecoder().decode(text);
        if (data.length < IV_LENGTH) {
            throw new IllegalArgumentException("not an encrypted text");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV; the rest is cipher text with the tag, which GCM
            // checks, so a wrong key or altered text fails in doFinal and is rethrown as
            // IllegalArgumentException.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("cannot decrypt text", e);
        }
    }

    private SecretKey getKey() {
        // The class-wide lock lets only one thread at a time create or read the key file.
        synchronized (Cryptographer.class) {
            if (key == null) {
                key = new SecretKeySpec(readOrCreateKey(), "AES");
            }
            return key;
        }
    }

    private static byte[] readOrCreateKey() {
        if (PathFinder.getPortalHomeDir() == null) {
            throw new IllegalStateException("the portal home is not set");
        }
        File file = new File(PathFinder.getSSLDir(), KEY_FILE);
        try {
            // A missing file gets a new 256-bit key; the bytes are then read back, so new and
            // existing keys come back the same way.
            if (!file.exists()) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), generator.generateKey().getEncoded());
            }
            return Files.readAllBytes(file.toPath());
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("cannot read or create " + file, e);
        }
    }
}
