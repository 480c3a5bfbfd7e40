package com.elmera.colorimeter;

class DeviceRecord {
	public final byte[] version;
	public final String label;

	public final byte calibrationType;
	public final byte mode;
	public final byte cameraMode;

	DeviceRecord(byte[] version, String label, byte calibrationType, byte mode, byte cameraMode) {
		this.version = version;
		this.label = label;
		this.calibrationType = calibrationType;
		this.mode = mode;
		this.cameraMode = cameraMode;
	}

	/**
	 * Layout: 5 version bytes, then a 16-byte label ended early by a zero byte, then three code
	 * bytes at 21..23. Each label byte becomes one char.
	 */
	public static DeviceRecord fromBytes(byte[] buf, int base) {
		byte[] versionBytes = new byte[5];
		int src = base;
		int idx;
		for (idx = 0; idx < 5; ++idx) {
			versionBytes[idx] = buf[src++];
		}
		String labelStr = new String();
		for (idx = 16; idx > 0 && buf[src] != 0; --idx) {
			labelStr += (char) buf[src++];
		}
		src = base + 5 + 16;
		return new DeviceRecord(versionBytes, labelStr, buf[src++], buf[src++], buf[src++]);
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
			result[pos++] = version[idx];
			++idx;
		}
		for (idx = 0; idx < 16 && idx < label.length(); ++idx) {
			result[pos++] = (byte) label.charAt(idx);
		}
		result[21] = calibrationType;
		result[22] = mode;
		result[23] = cameraMode;
		return result;
	}

	/**
	 * Compares signed bytes, so 0x80..0xFF sort below 0x00. Equal versions return false.
	 */
	public boolean isVersionBelow(byte[] otherVersion) {
		int i;
		for (i = 0; i < 5; ++i) {
			int diff = version[i] - otherVersion[i];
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
