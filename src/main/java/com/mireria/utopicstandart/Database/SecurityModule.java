/*
 * Saves strings to app-private files encrypted with AES in CBC mode. The key is a 256-bit AES key
 * kept as raw bytes in a private file named "myappkey". storedata and getdata each get the key
 * through CreateOrRetrieveSecretKey, which creates and writes a key on first use, then encrypt to
 * or decrypt from "<Filename>.ser". Each encrypted file holds a random 16-byte IV followed by the
 * padded ciphertext. All file access goes through Globals.APP_CONTEXT, so that must be set before
 * any call.
 */
package com.mireria.utopicstandart.Database;

import android.content.Context;

import com.mireria.utopicstandart.Utility.Globals;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.engines.AESFastEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.util.Arrays;

public class SecurityModule {

    /**
     * Returns false only when no key could be obtained. ".ser" is appended here, so getdata must
     * be passed the same base name.
     */
    public static Boolean storedata(String data, String Filename)
    {
        SecretKey myappkey = CreateOrRetrieveSecretKey();
        if (myappkey == null)
            return false;
        else {
            WriteData(encrypt(data.getBytes(), myappkey.getEncoded()),Filename + ".ser");
            return true;
        }
    }

    /**
     * A missing file makes ReadData return null; decrypt then throws inside its own try and
     * returns null, so this returns "". A wrong key or damaged data returns "" the same way. Bytes
     * are decoded with the platform default charset, the same one storedata used for getBytes.
     */
    public static String getdata(String Filename)
    {
        SecretKey myappkey = CreateOrRetrieveSecretKey();
        if (myappkey == null)
            return "";
        else {
            byte[] data = new byte[0];
            try {
                data = ReadData(Filename + ".ser");
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
            data = decrypt(data, myappkey.getEncoded());
            if (data == null)
                return "";
            return new String(data);
        }
    }

    /**
     * A new random IV on each call makes the same plaintext encrypt differently each time. The
     * output is the IV followed by the ciphertext; e.g. 20 plaintext bytes are padded to 32,
     * giving 48 bytes, and 16 bytes get a full extra pad block, also giving 48.
     */
    private static byte[] encrypt(byte[] plainText, byte[] key) {

        try {
            PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(
                    new CBCBlockCipher(new AESFastEngine()));

            SecureRandom r = new SecureRandom();
            byte[] ivBytes = new byte[16];
            r.nextBytes(ivBytes);
            CipherParameters ivAndKey = new ParametersWithIV(new KeyParameter(key), ivBytes);

            aes.init(true, ivAndKey);

            // getOutputSize is an upper bound; bytesProcessedSoFar counts what processBytes and
            // doFinal really wrote, so only those bytes are copied after the IV.
            byte[] outBuf = new byte[aes.getOutputSize(plainText.length)];
            int bytesProcessedSoFar = 0;

            bytesProcessedSoFar += aes.processBytes(plainText, 0, plainText.length, outBuf, bytesProcessedSoFar);

            bytesProcessedSoFar += aes.doFinal(outBuf, bytesProcessedSoFar);

            byte[] out = new byte[ivBytes.length + bytesProcessedSoFar];
            System.arraycopy(ivBytes, 0, out, 0, ivBytes.length);
            System.arraycopy(outBuf, 0, out, ivBytes.length, bytesProcessedSoFar);

            return out;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }


    /**
     * Reverses encrypt by taking the first 16 bytes as the IV and the rest as ciphertext. Any
     * exception, such as input shorter than 16 bytes or bad padding, returns null.
     */
    private static byte[] decrypt(byte[] cipherText, byte[] key) {

        try {
            PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(
                    new CBCBlockCipher(new AESFastEngine()));

            byte[] ivBytes = new byte[16];
            System.arraycopy(cipherText, 0, ivBytes, 0, 16);
            byte[] realCipherText = new byte[cipherText.length - 16];
            System.arraycopy(cipherText, 16, realCipherText, 0, cipherText.length - 16);

            CipherParameters ivAndKey = new ParametersWithIV(new KeyParameter(key), ivBytes);

            aes.init(false, ivAndKey);

            // doFinal strips the padding, so fewer bytes than the buffer size are written; e.g. 32
            // ciphertext bytes holding 20 plaintext bytes leave a 32-byte buffer that copyOf trims
            // to 20.
            byte[] outBuf = new byte[aes.getOutputSize(realCipherText.length)];
            int bytesProcessedSoFar = 0;
            bytesProcessedSoFar += aes.processBytes(realCipherText, 0, realCipherText.length, outBuf, bytesProcessedSoFar);
            bytesProcessedSoFar += aes.doFinal(outBuf, bytesProcessedSoFar);

            return Arrays.copyOf(outBuf, bytesProcessedSoFar);  //PlainText

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Stored key bytes are wrapped as an AES key of whatever length the file holds. Returns null
     * only when the AES key generator is unavailable.
     */
    private static SecretKey CreateOrRetrieveSecretKey()
    {
        try {
            SecretKey generatedKey;
            byte[] myappkeybytes = ReadKey();
            if (myappkeybytes == null || myappkeybytes.length == 0)
            {
                // Runs for no key file, an empty one and a read error. The new key replaces any
                // stored one, and .ser files written under the old key then read back as "".
                generatedKey = GenerateKey();
                WriteKey(generatedKey.getEncoded());
            }
            else
            {
                generatedKey = new SecretKeySpec(myappkeybytes, 0, myappkeybytes.length, "AES");
            }

            return generatedKey;
        }  catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

    }

    private static SecretKey GenerateKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(256);
        return keyGenerator.generateKey();
    }

    /**
     * MODE_PRIVATE replaces any existing file of that name. Errors are only printed, and the
     * caller is not told.
     */
    private static void WriteData(byte[] data, String filename)
    {
        try {
            FileOutputStream oos = Globals.APP_CONTEXT.openFileOutput(filename, Context.MODE_PRIVATE);
            oos.write(data);
            oos.flush();
            oos.close();
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void WriteKey(byte[] databytes)
    {
        WriteData(databytes, "myappkey");
    }

    /**
     * Returns null only when the file does not exist; other I/O errors go to the caller. The file
     * is read in chunks of up to 5096 bytes into a growing stream, so files of any length come
     * back whole. Only len bytes of each read are copied, so the zero fill has no effect on the
     * result.
     */
    private static byte[] ReadData(String filename) throws IOException {
        byte[] data = new byte[5096];
        Arrays.fill(data, (byte) 0);
        try
        {
            FileInputStream ois = Globals.APP_CONTEXT.openFileInput(filename);
            ByteArrayOutputStream retval = new ByteArrayOutputStream();
            int len;
            while ((len = ois.read(data)) != -1)
                retval.write(data, 0, len);
            ois.close();
            return retval.toByteArray();
        }
        catch (FileNotFoundException e)
        {
            return null;
        }
    }

    /**
     * The key file has no ".ser" suffix, so a name passed to storedata never maps onto it.
     */
    private static byte[] ReadKey()
    {
        try {
            return ReadData("myappkey");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
