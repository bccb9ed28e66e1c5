/*
 * Encrypts or decrypts a byte stream in place with AES in 128-bit cipher feedback mode, building
 * the feedback from single-block AES encryptions. Each instance keeps its own register and
 * key-stream position, so one object must serve exactly one direction of one stream and see its
 * bytes in order. key derives the 16-byte key from a password.
 */
package com.vm.shadowsocks.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Shadowsocks' aes-128-cfb for one direction: CFB128 over ECB, as the JVM's CFB holds back bytes. */
class AesCfbCipher {
    private final Cipher m_Aes = Cipher.getInstance("AES/ECB/NoPadding");
    private final byte[] m_Register;
    private final byte[] m_KeyStream = new byte[16];
    private final boolean m_Decrypt;
    private int m_Position;

    AesCfbCipher(byte[] key, byte[] iv, boolean decrypt) throws GeneralSecurityException {
        // Decryption also uses ENCRYPT_MODE, because CFB only ever encrypts the register.
        m_Aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        m_Register = iv.clone();
        m_Decrypt = decrypt;
    }

    void update(byte[] buffer, int offset, int length) throws GeneralSecurityException {
        for (int i = offset; i < offset + length; i++) {
            // Every 16 bytes the register, which by then holds the last 16 ciphertext bytes, is
            // encrypted into a fresh key-stream block; the first block comes from the IV.
            if (m_Position == 0)
                m_Aes.doFinal(m_Register, 0, 16, m_KeyStream);
            byte out = (byte) (buffer[i] ^ m_KeyStream[m_Position]);
            // In both directions the register takes the ciphertext byte: the input when
            // decrypting, the output when encrypting.
            m_Register[m_Position] = m_Decrypt ? buffer[i] : out;
            buffer[i] = out;
            // Wraps after 15, e.g. (15 + 1) & 15 = 0, which makes the next byte start a new block.
            m_Position = (m_Position + 1) & 15;
        }
    }

    /** OpenSSL's EVP_BytesToKey with MD5 and no salt, for a 16-byte key: MD5 of the password. */
    static byte[] key(String password) throws GeneralSecurityException {
        return MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
    }
}
