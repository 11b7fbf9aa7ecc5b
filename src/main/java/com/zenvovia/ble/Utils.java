/*
 * Static byte helpers for the Bluetooth protocol: hex text for logs, little-endian unsigned reads,
 * an MD5 digest, reading a whole file, and pulling the manufacturer data out of an advertisement
 * scan record.
 */
package com.zenvovia.ble;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * 蓝牙协议用的字节工具.协议里的多字节数值都是小端(低字节在前).
 */
public class Utils {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * 大写十六进制,无分隔符,如 {0x71,0x81,0x0E} 得 "71810E";null得"null"
	 */
	public static String toHexString(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The shift-and-mask keeps negative bytes in the 0 to 15 index range, so 0x81 gives
			// '8' then '1'.
			chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
			chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
		}
		return new String(chars);
	}

	/**
	 * 从offset读2字节小端无符号数,如 {0xEB,0x00} 得 235
	 */
	public static int unsignedShortToInt(byte[] bytes, int offset) {
		// Masking with 0xFF undoes sign extension; {0x34,0x12} gives 0x1234.
		return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8);
	}

	/**
	 * 从offset读4字节小端无符号数
	 */
	public static long unsignedIntToLong(byte[] bytes, int offset) {
		// Returned as long because a 4-byte value can exceed Integer.MAX_VALUE; BleSyncOperator
		// clamps it before use.
		return (bytes[offset] & 0xFFL) | ((bytes[offset + 1] & 0xFFL) << 8) | ((bytes[offset + 2] & 0xFFL) << 16)
				| ((bytes[offset + 3] & 0xFFL) << 24);
	}

	/**
	 * 计算MD5
	 *
	 * @param full true返回完整的16字节摘要;false返回中间8字节(第4~11字节,即16位MD5)
	 */
	public static byte[] md5(byte[] data, boolean full) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			// The copyOfRange end is exclusive, so 4 to 12 yields eight bytes.
			return full ? digest : Arrays.copyOfRange(digest, 4, 12);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so the checked exception is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	public static byte[] readFileAsByteArray(String filename) throws IOException {
		InputStream in = new FileInputStream(filename);
		// The finally block closes the stream even when a read throws.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * 解析广播包的AD结构(长度,类型,数据),返回第一个厂商自定义数据(类型0xFF)的全部数据字节
	 * (不去掉开头的2字节厂商ID;车辆广播的厂商数据就是VIN的ASCII字节).没有时返回null.
	 */
	public static byte[] getManufacturerDataFromScanRecord(byte[] scanRecord) {
		if (scanRecord == null) {
			return null;
		}
		int index = 0;
		while (index < scanRecord.length) {
			// Each AD structure is a length byte counting the type byte plus the data, then the
			// type, then the data.
			int length = scanRecord[index] & 0xFF;
			if (length == 0) {
				break; // 其余为填充的0
			}
			// index + length is the last byte of this structure, so it must lie inside the array.
			if (index + length >= scanRecord.length) {
				break; // 长度越界,数据不完整
			}
			int type = scanRecord[index + 1] & 0xFF;
			if (type == 0xFF) {
				// With length 5 at index 0, this copies bytes 2 to 5: the data after the type
				// byte.
				return Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length);
			}
			// Skips the length byte plus the length bytes it counts.
			index += length + 1;
		}
		return null;
	}
}
