/*
 * Encrypts and decrypts byte data with a 16-round block cipher over 8-byte blocks. Before
 * enciphering, each block is XORed with the previous cipher block, and each output block is XORed
 * with the previous block's pre-enciphered value. encryptWords frames the data as a header byte
 * holding the pad count, 0 to 7 random pad bytes, two random prefix bytes, the data and seven zero
 * bytes, so the total is a multiple of 8. encipherBlock appends its output to the static buffer
 * and decipherBlock writes into the static state array. The loops read these after each call, and
 * every call shares them.
 */
package com.renneria.kenjoycnc.tea;

import com.renneria.kenjoycnc.tea.io.ByteArray;

import java.security.SecureRandom;
import java.util.Arrays;

public class TeaEncrypt {

    /**
     * Number of random bytes placed after the padding and skipped again on decryption.
     */
    private static int prefixLength = 2;
    /**
     * Number of zero bytes appended after the data; decryption skips them.
     */
    private static int suffixLength = 7;
    private static long delta = 0x9E3779B9L;
    /**
     * Used by both block functions; decipherBlock starts its sum at delta<<4, which is delta times
     * 16, so it relies on this staying 16.
     */
    private static int rounds = 16;
    /**
     * Collects output bytes as ints 0..255; encipherBlock appends to it and both public paths
     * clear it at the start, so its contents belong to the most recent call.
     */
    private static Array<Integer> buffer = new Array<>();
    /**
     * Holds the last deciphered block; decryptWords XORs the next cipher block into it, so it
     * carries the chaining value across blocks.
     */
    private static int[] state = new int[8];//长度为8的数组
    private static final SecureRandom RANDOM = new SecureRandom();



    /**
     * Returns a value from 50 to 127 inclusive, since nextInt(78) yields 0 to 77.
     */
    public static long randomPadByte() {
        return 50L + RANDOM.nextInt(78);
    }

    /**
     * Swaps the byte order of the low 32 bits and drops anything above, e.g. 0x11223344 becomes
     * 0x44332211.
     */
    public static long reverseBytes(long i) {
        return ((i & 0xFF000000L) >>> 24) |
                ((i & 0x00FF0000L) >>>  8) |
                ((i & 0x0000FF00L) <<  8) |
                ((i & 0x000000FFL) << 24);
    }



    /** 加密 */
    public static ByteArray encrypt(byte[] data, int[] key) {
        // Widens each byte to 0..255 first; isOutput is false, so random prefix bytes are written.
        return encryptWords(toIntArray(data), key, false);
    }

    /** 解密 */
    public static ByteArray decrypt(byte[] data, int[] key) {
        return decryptWords(toIntArray(data), key);
    }

    /**
     * Reverses encryptWords: the first block is deciphered to read the pad count, each later block
     * is XORed into state and deciphered, and every plaintext byte is state XOR the previous
     * cipher block. Data is read in 8-byte steps, and key needs at least 13 entries so that
     * packBytes yields the words key[0..3].
     */
    public static ByteArray decryptWords(int[] data, int[] key) {
        int[] cryprBlock = new int[8];
        int padLen, inLen, i, pos, cryprPos, plainPos;
        int[] block = null;
        inLen = data.length;
        buffer.clear();

        decipherBlock(data, key);
        // The low three bits of the header byte carry the pad count that encryptWords wrote.
        padLen = state[0] & 0x07;

        // Subtracts header, padding, prefix and suffix to leave the plaintext length; e.g. 16
        // bytes with pad 0 give 16-1-0-2-7 = 6.
        inLen = inLen - 1 - padLen - prefixLength - suffixLength;

        for (i = 0; i < 8; i++) {
            cryprBlock[i] = 0;
        }
        cryprPos = 8;
        // Starts after the header and its padLen pad bytes within the first block.
        plainPos = padLen + 1;
        block = data;
        pos = 1;
        // Skips the prefix bytes; when plainPos reaches 8 the next block is deciphered without
        // advancing pos.
        while (pos <= prefixLength) {
            if (plainPos < 8) {
                plainPos += 1;
                pos += 1;
            } else if (plainPos == 8) {
                // Keeps the previous cipher block; the first time, block is the whole data array,
                // but only its first eight entries are read as the chaining value.
                cryprBlock = Arrays.copyOf(block, block.length);

                block = new int[8];//改变指向
                for (int k = 0; k < 8; k++) {
                    block[k] = data[cryprPos + k];
                }
                for (int k = 0; k < 8; k++) {
                    // XORing the next cipher block into state removes the mask encryptWords
                    // applied from the previous pre-enciphered block, so decipherBlock recovers
                    // this block's chained value.
                    state[k] ^= data[cryprPos + k];
                }
                decipherBlock(state, key);
                cryprPos += 8;
                plainPos = 0;
            }
        }

        while (inLen > 0) {
            if (plainPos < 8) {

                // XOR with the previous cipher block undoes the chaining applied before
                // enciphering, giving the plaintext byte.
                buffer.addAll(state[plainPos] ^ cryprBlock[plainPos]);

                plainPos += 1;
                inLen -= 1;

            } else if (plainPos == 8) {
                cryprBlock = Arrays.copyOf(block, block.length);

                block = new int[8];//改变指向
                for (int k = 0; k < 8; k++) {
                    block[k] = data[cryprPos + k];
                }
                for (int k = 0; k < 8; k++) {
                    state[k] ^= data[cryprPos + k];
                }
                decipherBlock(state, key);
                cryprPos += 8;
                plainPos = 0;
            }
        }

        pos = 1;
        // Consumes the seven suffix bytes, deciphering a further block if needed; their values are
        // not read.
        while (pos <= suffixLength) {
            if (plainPos < 8) {
                plainPos += 1;
                pos += 1;
            } else if (plainPos == 8) {
                block = new int[8];//改变指向
                for (int k = 0; k < 8; k++) {
                    block[k] = data[cryprPos + k];
                }
                for (int k = 0; k < 8; k++) {
                    state[k] ^= data[cryprPos + k];
                }
                decipherBlock(state, key);
                cryprPos += 8;
                plainPos = 0;
            }
        }

        ByteArray result = new ByteArray();
        for (i = 0; i < buffer.size(); i++) {
            result.writeByte((byte) (buffer.get(i).intValue()));
        }
        result.flip();

        return result;
    }

    /**
     * @param data 需要加密的内容，每个元素为一个字节值
     * @param key  每个元素为一个字节值
     * @param isOutput 为true时在首块第1~3位写入固定字节，且不再填充前置随机字节
     * @return 以byte作为单位的数组
     */
    public static ByteArray encryptWords(int[] data, int[] key, boolean isOutput) {
        // Each block is XORed with cryprBlock, enciphered, and its output masked with prePlain,
        // the previous block's value just before enciphering.
        int[] plainBlock = new int[8];
        int[] cryprBlock = new int[8];
        // 上一块异或后、加密前的明文
        int[] prePlain = new int[8];

        int inLen, plainPos, pos;

        int outLen = 0;

        inLen = data.length;
        int filled  = 0;
        plainPos = 0;
        // Chooses filled so header, padding, prefix, data and suffix fill whole blocks; e.g. 6
        // data bytes give (6+10)%8 = 0, so no padding and 16 bytes out, while 3 bytes give 13%8 =
        // 5, so 3 pad bytes and again 16 bytes out.
        filled = (inLen + 1 + 2 + 7) % 8;
        if (filled != 0) {
            filled = 8 - filled;
        }
        //填充长度
        plainBlock[plainPos++] = 0x20 | filled;

        //随机产生长度为filled的
        while ((filled--) > 0) {
            plainBlock[plainPos++] = (int) (randomPadByte());
        }

        if (isOutput) {
            plainBlock[1] = 190;
            plainBlock[2] = 132;
            plainBlock[3] = 225;
            plainPos = 4;
        }

        // The first block is chained against zeros, and prePlain also starts zeroed, so the first
        // output is unmasked.
        for (int i = 0; i < 8; i++) {
            cryprBlock[i] = 0;
        }
        outLen = 0;
        buffer.clear();

        pos = 1;
        // Header, up to seven pad bytes and this prefix span at most ten bytes, so this phase
        // enciphers at most one block, always the first, which is why buffer index k here equals
        // outLen + k.
        while (pos <= prefixLength) {
            //前置校验
            if (plainPos < 8) {
                if (!isOutput) {
                    plainBlock[plainPos++] = (int) randomPadByte();
                }

                pos++;
            }
            if (plainPos == 8) {
                for (int k = 0; k < 8; k++) {
                    plainBlock[k] ^= cryprBlock[k];
                }
                encipherBlock(plainBlock, key);

                for (int k = 0; k < 8; k++) {
                    // encipherBlock has just appended this block's eight output bytes, so they
                    // exist to be masked in place.
                    buffer.set(k, buffer.get(k) ^ prePlain[k]);
                }

                for (int k = 0; k < 8; k++) {
                    // encipherBlock works on its own packed copy, so plainBlock still holds the
                    // chained, pre-enciphered value saved here.
                    prePlain[k] = plainBlock[k];
                }

                cryprBlock = new int[8];
                for (int k = 0; k < 8; k++) {
                    // The masked output becomes the chaining value for the next block.
                    cryprBlock[k] = buffer.get(outLen + k);
                }

                outLen += 8;
                plainPos = 0;
            }
        }

        pos = 0;
        // Copies data bytes in order, emitting a block each time eight bytes are gathered.
        while (inLen > 0) {
            if (plainPos < 8) {
                plainBlock[plainPos++] = data[pos];
                pos++;
                inLen--;
            }
            if (plainPos == 8) {
                for (int k = 0; k < 8; k++) {
                    plainBlock[k] ^= cryprBlock[k];
                }

                encipherBlock(plainBlock, key);

                for (int k = 0; k < 8; k++) {
                    buffer.set(outLen + k, (buffer.get(outLen + k) ^ prePlain[k]));
                }

                for (int k = 0; k < 8; k++) {
                    prePlain[k] = plainBlock[k];
                }

                cryprBlock = new int[8];
                for (int k = 0; k < 8; k++) {
                    cryprBlock[k] = buffer.get(outLen + k);
                }

                outLen += 8;
                plainPos = 0;

            }
        }

        pos = 1;
        // Seven zero bytes plus the chosen padding end exactly on a block boundary, so the final
        // block is emitted inside this loop.
        while (pos <= suffixLength) {
            if (plainPos < 8) {
                plainBlock[plainPos++] = 0;
                pos++;
            }
            if (plainPos == 8) {
                for (int k = 0; k < 8; k++) {
                    plainBlock[k] ^= cryprBlock[k];
                }

                encipherBlock(plainBlock, key);
                for (int k = 0; k < 8; k++) {
                    buffer.set(outLen + k, buffer.get(outLen + k) ^ prePlain[k]);
                }
                for (int k = 0; k < 8; k++) {
                    prePlain[k] = plainBlock[k];
                }
                cryprBlock = new int[8];
                for (int k = 0; k < 8; k++) {
                    cryprBlock[k] = buffer.get(outLen + k);
                }
                outLen += 8;
                plainPos = 0;
            }
        }
        ByteArray result = new ByteArray();
        for (int i = 0; i < buffer.size(); i++) {
            result.writeByte((byte) (buffer.get(i).intValue()));
        }

        result.setPosition(0);

        return result;
    }

    public static int[] toIntArray(byte[] data) {
        ByteArray bytes = new ByteArray(data);
        // Reads one unsigned value per byte until available() is zero, e.g. byte -1 becomes 255.
        int[] result = new int[bytes.limit()];
        int index=0;
        while(bytes.available()>0){
            result[index]= bytes.readUnsignedByte();
            index++;
        }
        return result;
    }


    //组数
    private static int[] packBytes(int[] data, boolean includeLength) {

        int i;
        int n = data.length;
        // Three extra zeros let a trailing partial group of fewer than four entries be read
        // without going past the end.
        int[] padded = Arrays.copyOf(data, n + 3);

        int[] result = new int[n];
        for (i = 0; i < n; i += 4) {
            // Packs four entries into one int with the first in the high byte, e.g. 1,2,3,4
            // becomes 0x01020304.
            result[i >> 2] = padded[i + 3] | padded[i + 2] << 8 | padded[i + 1] << 16 | padded[i] << 24;
        }

        // Trims to ceil(n/4) words, so 8 block bytes give two ints and 16 key bytes give four.
        result = Arrays.copyOf(result, i >> 2);
        if (includeLength) {
            result[result.length] = n;
        }

        return result;
    }

    /**
     * Enciphers the first two packed words of data with key[0..3] over 16 rounds and appends the
     * eight result bytes to the shared buffer; the caller's arrays stay unchanged because data and
     * key are rebound to packed copies.
     */
    private static void encipherBlock(int[] data, int[] key) {

        for (int i = 0; i < data.length; i++) {
        }
        data = packBytes(data, false);
        key = packBytes(key, false);

        int x = data.length - 1;
        int a = data[0];
        int b = data[x];
        int sum = 0;
        for (int i = 0; i < rounds; i++) {
            sum+= delta;
            // Since + binds tighter than ^, this is ((b<<4)+key[0]) ^ (b+sum) ^ ((b>>>5)+key[1]);
            // sum += delta casts back to int, so sum wraps modulo 2^32.
            a += (b << 4) + key[0] ^ b + sum ^ (b >>> 5) + key[1];
            b += (a << 4) + key[2] ^ a + sum ^ (a >>> 5) + key[3];
        }
        ByteArray buffer = new ByteArray();
        // Writes b then a, each byte-reversed, and the loop below appends the eight read bytes in
        // reverse order.
        buffer.writeInt((int) (reverseBytes(b)));
        buffer.writeInt((int) (reverseBytes(a)));
        buffer.setPosition(0);
        int[] result = new int[8];
        for (int i = 0; i < 8; i++) {
            result[i] = buffer.readUnsignedByte();
        }

        for(int i=0;i<8;i++){
            TeaEncrypt.buffer.addAll(result[7-i]);
        }
    }

    /**
     * Inverts encipherBlock on the first two packed words of data and stores the eight bytes in
     * state, in the same order encipherBlock appends them.
     */
    private static void decipherBlock(int[] data, int[] key) {

        for (int i = 0; i < data.length; i++) {
        }
        data = packBytes(data, false);
        key = packBytes(key, false);
        int a;
        int b;
        a = data[0];
        b = data[1];

        // Starts from delta times 16, whose low 32 bits equal the sum the enciphering loop reaches
        // after 16 rounds, and steps back one delta per round, undoing b before a.
        long sum =  delta<<4;

        for (int i = 0; i < rounds; i++) {
            b -= (a << 4) + key[2] ^ a + sum ^ (a >>> 5) + key[3];
            a -= (b << 4) + key[0] ^ b + sum ^ (b >>> 5) + key[1];
            sum-= delta;
        }

        ByteArray buffer = new ByteArray();
        buffer.writeInt((int) (reverseBytes(b)));
        buffer.writeInt((int) (reverseBytes(a)));
        buffer.setPosition(0);

        int[] result = new int[8];
        for (int i = 0; i < 8; i++) {
            result[i] = buffer.readUnsignedByte();
        }
        for(int i=0;i<8;i++){
            state[i] = result[7-i];
        }
    }

}
