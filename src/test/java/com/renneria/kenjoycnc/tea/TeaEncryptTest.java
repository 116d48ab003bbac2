/*
 * Round-trips random data of lengths 0 through 20 through TeaEncrypt with a fixed 16-entry key. It
 * checks the ciphertext size rule, that the output does not begin with the plaintext unchanged,
 * and that decryption restores the data. It then checks how ByteArray copy and clone treat the
 * read position.
 */
package com.renneria.kenjoycnc.tea;

import com.renneria.kenjoycnc.tea.io.ByteArray;

import org.junit.Test;

import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Lengths on both sides of the 8-byte blocks encrypt and decrypt back with a key.
 */
public class TeaEncryptTest {

    @Test
    public void encryptsAndDecryptsBack() {
        // The fixed seed gives every run the same key and data. Each key entry lies in 0..255.
        Random random = new Random(8);
        int[] key = new int[16];
        for (int i = 0; i < key.length; i++) {
            key[i] = random.nextInt(256);
        }
        for (int length = 0; length <= 20; length++) {
            byte[] data = new byte[length];
            random.nextBytes(data);
            byte[] encrypted = TeaEncrypt.encrypt(data, key).remainingBytes();
            // 1 pad-length byte, pads, 2 prefix bytes, the data and 7 zeros fill whole blocks
            assertEquals(0, encrypted.length % 8);
            // Worked examples of the size rule: length 0 gives 17 / 8 * 8 = 16, length 6 gives 23
            // / 8 * 8 = 16, and length 7 gives 24.
            assertEquals((length + 10 + 7) / 8 * 8, encrypted.length);
            if (length > 0) {
                // This check is skipped for empty data, where two empty arrays would always be
                // equal.
                assertFalse(Arrays.equals(data, Arrays.copyOfRange(encrypted, 0, length)));
            }
            assertArrayEquals("length " + length, data, TeaEncrypt.decrypt(encrypted, key).remainingBytes());
        }
        // a copy after a read holds the bytes not read yet
        ByteArray decrypted = TeaEncrypt.decrypt(TeaEncrypt.encrypt(new byte[]{-1, 2, -3}, key).remainingBytes(), key);
        // The byte -1 reads back as 255, and the read moves the position past it.
        assertEquals(255, decrypted.readUnsignedByte());
        assertArrayEquals(new byte[]{2, -3}, decrypted.copy().remainingBytes());
        // a clone after a read leaves the bytes not read yet in the original too
        ByteArray bytes = new ByteArray(new byte[]{1, 2, 3});
        bytes.readUnsignedByte();
        assertArrayEquals(new byte[]{2, 3}, ((ByteArray) bytes.clone()).remainingBytes());
        assertArrayEquals(new byte[]{2, 3}, bytes.remainingBytes());
    }
}
