/*
 * Encrypts and decrypts whole files with AES in CBC mode with PKCS7 padding, streaming through a
 * 10 MiB buffer so a file is never held in memory at once. Both methods build their cipher from
 * the same two static byte arrays, so a file written by encryptFile can be read back only with an
 * identical key and IV, as decryptFile uses. Encryption happens on the read side through a
 * CipherInputStream, decryption on the write side through a CipherOutputStream. Each call logs its
 * elapsed milliseconds, which appear only in test mode.
 */
package com.huawei.cv80.printer_huawei.abroad.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesHelper {
    /**
     * IV and key shared by both directions; changing either makes files produced before the change
     * unreadable.
     */
    private static final byte[] iv = "0123456789012345".getBytes();
    private static final byte[] key = "AES_KEY_PLACEHOLDER_32_BYTES_LEN".getBytes();

    public static void encryptFile(String inPut, String outPut) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES_256");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        byte[] buffer = new byte[10 * 1024 * 1024];
        InputStream in = new FileInputStream(inPut);
        OutputStream out;
        // If the output cannot be opened, the already-open input is closed before the exception
        // propagates, so no handle leaks.
        try {
            out = new FileOutputStream(outPut);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        CipherInputStream cin = new CipherInputStream(in, cipher);
        long startTime = System.currentTimeMillis();
        int written;
        try {
            // Each read yields ciphertext made from plaintext pulled from in; -1 comes only after
            // the cipher has emitted its final padded block.
            while ((written = cin.read(buffer)) != -1) {
                out.write(buffer, 0, written);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            in.close();
            cin.close();
            out.close();
        }
        AppLogger.logError("AESHelper","AES 256 encrypt multi: "+(System.currentTimeMillis()-startTime));
    }

    public static void decryptFile(String inPut, String outPut) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES_256");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        File outFile = new File(outPut);
        if (!outFile.exists()) {
            outFile.createNewFile();
        }
        InputStream in = new FileInputStream(inPut);
        OutputStream out;
        try {
            out = new FileOutputStream(outFile);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        // Closing cout finishes the cipher and writes the last block, so the output is complete
        // only once the finally block has run.
        CipherOutputStream cout = new CipherOutputStream(out, cipher);
        int read;
        long startTime = System.currentTimeMillis();
        byte[] buffer = new byte[10 * 1024 * 1024];
        try {
            while ((read = in.read(buffer)) != -1) {
                cout.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            in.close();
            cout.close();
            out.close();
        }
        AppLogger.logError("AESHelper","AES 256 decrypt multi: "+(System.currentTimeMillis()-startTime));
    }
}
