/*
 * Encrypts and decrypts text with AES-GCM: each encryption draws a fresh random IV, so the same
 * text and key give a different output each time, and decryption takes the IV back from the front
 * of the decoded bytes.
 */
package com.calvodex.appmanager.rum.server.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 in GCM mode. The AES key is the SHA-256 of the instance key, and the random IV is kept
 * in front of the cipher text, all as Base64 text. Both methods give "" on failure.
 */
public class AES256Util
{
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	public static String encrypt(String plainText, String key)
	{
		try
		{
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKeySpec(key), new GCMParameterSpec(TAG_BITS, iv));
			byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			// The layout is the IV, then the cipher text with the 16-byte tag that doFinal
			// appends; a 5-byte UTF-8 text gives 12 + 5 + 16 = 33 bytes, or 44 Base64 characters.
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array());
		}
		catch(Exception e)
		{
			RUMLog.log("STDERR", " AES256Util :: encrypt() :: Encryption failed :: " + LogConstants.getStackTrace(e));
			return "";
		}
	}

	public static String decrypt(String cipherText, String key)
	{
		try
		{
			byte[] data = Base64.getDecoder().decode(cipherText);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKeySpec(key), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			// A wrong key or altered data fails the tag check here, so the caller gets "" rather
			// than garbled text.
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		}
		catch(Exception e)
		{
			RUMLog.log("STDERR", " AES256Util :: decrypt() :: Decryption failed :: " + LogConstants.getStackTrace(e));
			return "";
		}
	}

	private static SecretKeySpec getKeySpec(String key) throws Exception
	{
		// Any key string hashes to 32 bytes, the AES-256 key size.
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
	}
}
