/*
 * Hashes a string's bytes with SHA-1 or MD5, returning either hex text built by
 * StringUtils.toHexString or the raw digest bytes.
 */
package cn.lanroren.base.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
	public static String sha1Hex(String str){
		String ret="";
		try{
			// "SHA" is the standard Java algorithm name for SHA-1.
			MessageDigest digester= MessageDigest.getInstance("SHA");
			// getBytes uses the platform default charset, so non-ASCII text may hash differently
			// across devices, and a null str throws NullPointerException.
			digester.update(str.getBytes());
			byte[]  hash= digester.digest();
			ret= StringUtils.toHexString(hash);
		}
		catch( NoSuchAlgorithmException e )
		{
		}
		// Stays empty if the algorithm is unavailable.
		return ret;
	}
	
	public static String md5Hex(String str){
		String ret="";
		try{
			MessageDigest digester= MessageDigest.getInstance("MD5");
			digester.update(str.getBytes());
			byte[]  hash= digester.digest();
			ret= StringUtils.toHexString(hash);
		}
		catch( NoSuchAlgorithmException e )
		{
		}
		return ret;
	}
	
	public static byte[] md5Bytes(String str){
		byte[] ret=null;
		try{
			MessageDigest digester= MessageDigest.getInstance("MD5");
			digester.update(str.getBytes());
			ret= digester.digest();
		}
		catch( NoSuchAlgorithmException e )
		{
		}
		// Stays null if MD5 is unavailable.
		return ret;
	}
}
