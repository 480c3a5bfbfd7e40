package com.elmera.colorimeter;

class DeviceRecord {
	public final byte[] serial;
	public final String label;

	public final byte code1;
	public final byte code2;
	public final byte code3;

	DeviceRecord(byte[] a, String b, byte c, byte d, byte e) {
		serial = a;
		label = b;
		code1 = c;
		code2 = d;
		code3 = e;
	}

	/**
	 * Layout: 5 serial bytes, then a 16-byte label ended early by a zero byte, then three code
	 * bytes at 21..23. Each label byte becomes one char.
	 */
	public static DeviceRecord fromBytes(byte[] buf, int base) {
		byte[] serialBytes = new byte[5];
		int src = base;
		int idx;
		for (idx = 0; idx < 5; ++idx) {
			serialBytes[idx] = buf[src++];
		}
		String labelStr = new String();
		for (idx = 16; idx > 0 && buf[src] != 0; --idx) {
			labelStr += (char) buf[src++];
		}
		src = base + 5 + 16;
		return new DeviceRecord(serialBytes, labelStr, buf[src++], buf[src++], buf[src++]);
	}

	/**
	 * Unwritten bytes of the 64 stay zero. The label is cut to 16 chars, and each char keeps only
	 * its low byte.
	 */
	public byte[] toBytes() {
		byte[] result = new byte[64];
		int pos = 0;
		int idx = 0;
		while (idx < 5) {
			result[pos++] = serial[idx];
			++idx;
		}
		for (idx = 0; idx < 16 && idx < label.length(); ++idx) {
			result[pos++] = (byte) label.charAt(idx);
		}
		result[21] = code1;
		result[22] = code2;
		result[23] = code3;
		return result;
	}

	/**
	 * Compares signed bytes, so 0x80..0xFF sort below 0x00. Equal serials return false.
	 */
	public boolean isSerialBelow(byte[] otherSerial) {
		int i;
		for (i = 0; i < 5; ++i) {
			int diff = serial[i] - otherSerial[i];
			if (diff < 0) {
				return true;
			}
			if (diff > 0) {
				return false;
			}
		}
		return false;
	}
}
