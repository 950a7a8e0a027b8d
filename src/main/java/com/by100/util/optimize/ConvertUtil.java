/*
 * Static helpers that convert between hex text and byte arrays, with no shared state. The
 * hex-to-byte methods read the input two characters at a time. hexStr2Bytes, hexStringToByte and
 * hexStr2Str drop a trailing odd character, while hex2byte returns null for odd input. The
 * byte-to-hex methods write two digits per byte and pad values below 16 with a leading zero.
 */
package com.by100.util.optimize;

public class ConvertUtil {

	/**
	 * 将16进制字符串转成字节
	 * 
	 */
	public static byte[] hexStr2Bytes(String src) {
		int nLen = src.length();
		byte[] byteArrayResult = new byte[nLen / 2];
		StringBuffer tmpStrBuf = new StringBuffer("");

		System.out.println(nLen / 2);
		for (int i = 0; i < nLen / 2; ++i) {
			tmpStrBuf.setLength(0);
			// Builds "0x" plus one digit pair for Integer.decode; byteValue keeps the low 8 bits,
			// so "ff" gives 255 and then -1.
			tmpStrBuf.append("0x").append(src.substring(i * 2, i * 2 + 1))
					.append(src.substring(i * 2 + 1, i * 2 + 2));
			byteArrayResult[i] = Integer.decode(tmpStrBuf.toString())
					.byteValue();
		}
		return byteArrayResult;
	}

	/**
	 * 将16进制字符串转成字节
	 * 
	 */
	public static byte[] hexStringToByte(String hex) {
		int len = (hex.length() / 2);
		byte[] result = new byte[len];
		char[] achar = hex.toCharArray();
		for (int i = 0; i < len; i++) {
			int pos = i * 2;
			// The first digit becomes the high nibble: for "1F", 1 << 4 = 16, and 16 | 15 = 31.
			result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
		}
		return result;
	}

	private static int toByte(char c) {
		byte b = (byte) "0123456789ABCDEF".indexOf(c);
		return b;
	}

	/**
	 * uidlen is not read. Output is uppercase, e.g. {0x0A, (byte) 0xFF} gives "0AFF".
	 */
	public final static String bytesToHexString(byte[] bArray, int uidlen) {
		StringBuffer sb = new StringBuffer(bArray.length);
		String sTemp;
		for (int i = 0; i < bArray.length; i++) {
			sTemp = Integer.toHexString(0xFF & bArray[i]);
			if (sTemp.length() < 2)
				sb.append(0);
			sb.append(sTemp.toUpperCase());
		}
		return sb.toString();
	}

	/**
	 * Converts only the first length bytes, in lowercase, e.g. {0x0A} with length 1 gives "0a".
	 */
	public static String toHexString1(byte[] b, int length) {
		String res = "";
		for (int n = 0; n < length; n++) {
			res = res + toHexString1(b[n]);
		}
		return res;
	}

	public static String toHexString1(byte b) {
		String s = Integer.toHexString(b & 0xFF);
		if (s.length() == 1) {
			return "0" + s;
		} else {
			return s;
		}
	}
	
	public static String hexStr2Str(String hexStr) {
		String str = "0123456789ABCDEF";
		char[] hexs = hexStr.toCharArray();
		byte[] bytes = new byte[hexStr.length() / 2];
		int n;
		for (int i = 0; i < bytes.length; i++) {
			// Each digit is looked up in the uppercase table, so "4142" gives 65 and 66, which the
			// default charset turns into "AB".
			n = str.indexOf(hexs[2 * i]) * 16;
			n += str.indexOf(hexs[2 * i + 1]);
			bytes[i] = (byte) (n & 0xff);
		}
		return new String(bytes);
	}

	public static byte[] hex2byte(String hex) {
		if (hex == null) {
			return null;
		}
		String hex1 = hex.trim();
		int len = hex1.length();
		// The input is trimmed first, so " 0A " gives {10}. Null, empty or odd-length input
		// returns null.
		if (len == 0 || len % 2 == 1) {
			return null;
		}
		byte[] b = new byte[len / 2];
		try {
			for (int i = 0; i < hex1.length(); i += 2) {
				b[i / 2] = (byte) Integer.decode(
						"0X" + hex1.substring(i, i + 2)).intValue();
			}
			return b;
		} catch (Exception e) {
			return null;
		}
	}
}
