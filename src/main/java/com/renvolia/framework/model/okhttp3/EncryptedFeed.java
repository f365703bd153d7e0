/*
 * Decrypts an AES-encrypted feed body and passes the plain bytes on for parsing. parseData reads
 * the whole stream into memory, decrypts it with AES/CBC/PKCS5Padding using the stored key and IV,
 * and hands the result to parseDecryptedData, a hook that here only logs.
 */
package com.renvolia.framework.model.okhttp3;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedFeed extends Feed {

    private final static String TAG = "EncryptedFeed";

    // Encryption key (placeholder); the first byte is skipped when used
    private static byte[] keyBytes = new byte[33];

    // Initialization vector (placeholder); the first byte is skipped when used
    private static byte[] ivBytes = new byte[17];

    // Decrypt data
    @Override
    public void parseData(InputStream inputStream) {

        // A failed decryption returns null, so building the stream throws. The catch then skips
        // parsing, and the input is still closed below.
        try {
            ByteArrayInputStream decryptedData = new ByteArrayInputStream(decrypt(streamToByteArray(inputStream), keyBytes, ivBytes));
            parseDecryptedData(decryptedData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            inputStream.close();
        } catch (IOException e) {
        }
    }

    public void parseDecryptedData(InputStream inputStream) {
        Log.d(TAG, "parseDecryptedData()");
    }

    private byte[] decrypt(byte[] raw, byte[] enc, byte[] ivData) {
        byte[] key = enc;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Dropping the first byte leaves 32 key bytes, an AES-256 key, and 16 IV bytes, the
            // AES block size.
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOfRange(key, 1, key.length), "AES");
            IvParameterSpec iv_spec = new IvParameterSpec(Arrays.copyOfRange(ivData, 1, ivData.length));
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv_spec);
            return cipher.doFinal(raw);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes the stream itself.
     */
    private byte[] streamToByteArray(InputStream inputStream) throws IOException {
        int len;
        int size = 1024;
        byte[] bs = new byte[size];
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        while ((len = inputStream.read(bs)) != -1) {
            byteArrayOutputStream.write(bs, 0, len);
        }
        inputStream.close();
        byteArrayOutputStream.flush();
        byteArrayOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex digits, high nibble first; for example, 0xAF gives
     * v=175, 175>>>4=10 -> A and 175&0x0F=15 -> F.
     */
    public String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
