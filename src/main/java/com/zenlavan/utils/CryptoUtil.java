package com.zenlavan.utils;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA helpers using PKCS#1 v1.5 padding. Public keys are X.509 SubjectPublicKeyInfo bytes and
 * private keys are PKCS#8 bytes. Each call rebuilds the key and the cipher.
 */
public class CryptoUtil {
    public static final String RSA = "RSA";
    public static final String ECB_PKCS1_PADDING = "RSA/ECB/PKCS1Padding";
    public static final String INITIAL_KEY_WORD = "akey";


    /**
     * Method that generate a public AND private key
     */
    public static KeyPair generateRSAKeyPair (int keyLength){
        // Returns null only when no RSA provider exists. An unsupported keyLength throws from
        // initialize instead, and that exception is not caught.
        try {
            KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(RSA);
            keyPairGen.initialize(keyLength);

            KeyPair keyPair = keyPairGen.genKeyPair();
            return  keyPair;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Public key encryption
     */
    public static byte[] encryptByPublicKey(byte[] data, byte[] key) throws Exception{

        //Convert key to X509 format, the supported key format for RSA
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(key);

        //retrieve RSA key
        KeyFactory keyFactory = KeyFactory.getInstance(RSA);
        PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);

        //encrypt by public key
        Cipher cipher = Cipher.getInstance(ECB_PKCS1_PADDING);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        // Input is limited to the modulus size minus 11 bytes, e.g. 245 bytes for a 2048-bit key.
        // Output is always the modulus size.
        return cipher.doFinal(data);
    }
    /**
     * Private key used for encryption
     */
    public static byte[] encryptByPrivateKey(byte[] data, byte[] key) throws Exception{

        //Get the private key after deserialization
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(key);
        KeyFactory keyFactory = KeyFactory.getInstance(RSA);
        PrivateKey privateKey = keyFactory.generatePrivate(pkcs8KeySpec);

        //private key encryption
        Cipher cipher = Cipher.getInstance(ECB_PKCS1_PADDING);
        // Pairs with decryptByPublicKey, so data encrypted here is recovered with the matching
        // public key.
        cipher.init(Cipher.ENCRYPT_MODE, privateKey);

        return cipher.doFinal(data);
    }
    /**
     * Decryption by public key
     */
    public static byte[] decryptByPublicKey(byte[] encrypted,byte[] key) throws Exception{

        //Supported key format for resurrecting RSA key X509
        X509EncodedKeySpec x509keySpec = new X509EncodedKeySpec(key);

        KeyFactory keyFactory = KeyFactory.getInstance(RSA);
        PublicKey publicKey = keyFactory.generatePublic(x509keySpec);

        Cipher cipher = Cipher.getInstance(ECB_PKCS1_PADDING);
        cipher.init(Cipher.DECRYPT_MODE, publicKey);

        return cipher.doFinal(encrypted);
    }
    /**
     * Decryption by private key
     */
    public static byte[] decryptByPrivateKey(byte[] encrypted,byte[] key) throws Exception{
        //Decode private key
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(key);
        KeyFactory kf = KeyFactory.getInstance(RSA);
        PrivateKey privateKey = kf.generatePrivate(pkcs8KeySpec);

        //Private key decryption
        Cipher cipher = Cipher.getInstance(ECB_PKCS1_PADDING);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        // Input must be exactly the modulus size, 256 bytes for a 2048-bit key, and must come from
        // the matching public key.
        return cipher.doFinal(encrypted);
    }
}
