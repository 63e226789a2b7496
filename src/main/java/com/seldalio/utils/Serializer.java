package com.seldalio.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns a Serializable object graph into hex text for the TEXT columns of the database, and
 * back. Each byte of the Java serialization stream becomes two lowercase hex digits.
 */
public class Serializer
{
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * <p>Serializes the object to a hex string.</p>
	 * @param o Object to serialize; it and everything it refers to must be Serializable.
	 * @return Hex string, or null when the object could not be serialized.
	 */
	public static String serialize(Object o)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(o);
			oos.close();

			byte[] bytes = bos.toByteArray();
			char[] hex = new char[bytes.length * 2];
			for (int i = 0; i < bytes.length; i++)
			{
				// Masking after the shift drops the sign bits of a negative byte. For example,
				// byte -1 (0xff) gives 'f' then 'f'.
				hex[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
				hex[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0f];
			}
			return new String(hex);
		}
		catch (IOException e)
		{
			// Failure comes back as null, so callers must check before storing the result.
			LOG.e("Booker", "Serializer serialize: " + e.getMessage());
			return null;
		}
	}

	/**
	 * <p>Rebuilds the object from a hex string made by serialize.</p>
	 * @param s Hex string.
	 * @return The deserialized object.
	 * @throws IOException if the text is not a valid serialization stream.
	 * @throws ClassNotFoundException if a class in the stream is unknown.
	 */
	public static Object deserialize(String s) throws IOException, ClassNotFoundException
	{
		// There are two characters per byte; an odd trailing character is ignored.
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			// parseInt accepts either case. A non-hex pair throws NumberFormatException, not the
			// declared IOException.
			bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}

		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try
		{
			return ois.readObject();
		}
		finally
		{
			ois.close();
		}
	}
}
