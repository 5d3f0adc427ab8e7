package util

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts the passwords kept in the info schema's config table with AES-GCM. The key is derived
 * from the SYMMETRIC_KEY setting (system property or environment variable), so a password saved
 * before a restart decrypts after it as long as the setting stays the same. The text form is
 * Base64 of the 12-byte IV followed by the cipher text.
 */
class SymmetricKey {
    private static final String TRANSFORMATION = 'AES/GCM/NoPadding'

    private static SecretKeySpec key() {
        String secret = System.getProperty('SYMMETRIC_KEY', System.getenv('SYMMETRIC_KEY'))
        if (!secret) {
            throw new IllegalStateException('The SYMMETRIC_KEY setting is not set.')
        }
        new SecretKeySpec(MessageDigest.getInstance('SHA-256').digest(secret.getBytes('UTF-8')), 'AES')
    }

    String encryptedText(String text) {
        byte[] iv = new byte[12]
        new SecureRandom().nextBytes(iv)
        Cipher cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv))
        byte[] encrypted = cipher.doFinal(text.getBytes('UTF-8'))
        ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array().encodeBase64().toString()
    }

    String decryptedText(String encrypted) {
        byte[] bytes = encrypted.decodeBase64()
        Cipher cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, bytes, 0, 12))
        new String(cipher.doFinal(bytes, 12, bytes.length - 12), 'UTF-8')
    }
}
