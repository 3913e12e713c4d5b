package com.velrario.mcsl;

import java.util.regex.Pattern;

/**
 * 
 * Class to check and format player data
 */
public class DataFormatUtils {
	
	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
	
	/**
	 * Check email address format
	 * 
	 * @param email email address
	 * @return true if is something@domain.tld otherwise false
	 */
	public static boolean validate(String email) {
		return EMAIL.matcher(email).matches();
	}
	
	/**
	 * Convert bytes to hexadecimal text
	 * 
	 * @param bytes bytes to convert
	 * @return two hexadecimal digits for each byte
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
