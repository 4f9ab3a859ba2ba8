/*
 * Token variant that takes its body from an input stream rather than from the byte array alone.
 * readToken drains the stream and hands the bytes to the base class's toTokenData. The stream must
 * be supplied at construction and is read once, to its end.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5InputToken extends Krb5Token
{
	private InputStream input;

	
	protected Krb5InputToken(int tokenType, byte[] b, InputStream in,
			MessageProp mProp, int mechChecksumType, boolean confChecksum,
			EncryptionKey subkey)
			throws GSSException
	{
		super(tokenType, b, mProp, mechChecksumType, confChecksum, subkey);
		// The base constructor has already run by the time a null stream is rejected with FAILURE.
		if(in != null)
			input = in;
		else
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0]);
	}

	/**
	  * Reads the bytes of the input stream up to its end and builds the token
	  * data from them.
	  */
	@Override
	TokenData readToken() throws GSSException
	{
		// Only token type 2 is read from a stream; any other type fails, with the type included in
		// the message.
		if (tokenType != 2)
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[2], new Integer[] { Integer.valueOf(tokenType) });
			
		byte[] micData = null;
		try
		{
			micData = input.readAllBytes();
		}
		catch(IOException e)
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1]);

		}
		
		return toTokenData(micData);
	}

	
	static private String strings[] = {
		decodeString("".toCharArray()),
		decodeString("".toCharArray()),
		decodeString("".toCharArray()),
		};	

	/**
	 * Reverses the XOR encoding
	 */
	private static String decodeString(char[] ac)
	{
		for (int k = 0; k < ac.length; k++)
		{
			ac[k] ^= ((k % 5) == 0) ? 103 : ((k % 5) == 1) ? 94 : ((k % 5) == 2) ? 35
					: ((k % 5) == 3) ? 111 : 109;
		}
		return new String(ac).intern();
	}
	
}
