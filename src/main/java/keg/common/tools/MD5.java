/*
 * Hashes the CP1252 bytes of a string with MD5 and returns the 32-character lowercase hex digest,
 * or null if the algorithm or the charset is unavailable.
 */
package keg.common.tools;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 *
 * A class for create MD5 hex strings.
 */
public class MD5 {
	
	private static String hex (byte[] r){
		StringBuffer hex = new StringBuffer ();
		// OR-ing with 0x100 forces three hex digits, so substring(1,3) keeps a leading zero: byte
		// 0x0a becomes "10a", then "0a".
		for (int loop = 0; loop < r.length; loop++)
			hex.append (Integer.toHexString (r[loop] & 0xff | 0x100).toLowerCase ().substring (1, 3));
		return hex.toString ();
	}
	public static String md5(char[] pass){
		return md5(String.valueOf(pass));
	}
	
	public static String md5 (String pass)
	{
		try {
			MessageDigest md5 = MessageDigest.getInstance ("MD5");
			byte[] r = md5.digest (pass.getBytes ("CP1252"));
			return hex (r);
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}
	
}
