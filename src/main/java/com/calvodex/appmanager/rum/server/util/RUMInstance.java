/*
 * Holds one Base64 key string made from 32 random bytes and stores or loads the whole object with
 * Java serialization; read and write pass I/O and class errors to the caller.
 */
package com.calvodex.appmanager.rum.server.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * This installation's own encryption key, made on the first start and kept in conf/ruminstance.ser.
 */
public class RUMInstance implements Serializable
{
	/**
	 * Fixed, so a stored file keeps loading after compatible changes to this class.
	 */
	private static final long serialVersionUID = 1L;

	private final String encryptionKey;

	private RUMInstance(String encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}

	public static RUMInstance getNewInstance()
	{
		// 32 bytes encode to a 44-character Base64 string.
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		return new RUMInstance(Base64.getEncoder().encodeToString(key));
	}

	public static void write(String path, RUMInstance instance) throws Exception
	{
		try(ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path)))
		{
			out.writeObject(instance);
		}
	}

	public static RUMInstance read(String path) throws Exception
	{
		try(ObjectInputStream in = new ObjectInputStream(new FileInputStream(path)))
		{
			// A file holding an object of another type fails here with ClassCastException.
			return (RUMInstance) in.readObject();
		}
	}

	public String getEncryptionKey()
	{
		return encryptionKey;
	}
}
