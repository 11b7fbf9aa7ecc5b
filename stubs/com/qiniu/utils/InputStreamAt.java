// Stand-in for the Qiniu 6.x Android SDK (not served): upload data from a file or a byte array.
package com.qiniu.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class InputStreamAt {

	private final File file;
	private final byte[] data;

	public InputStreamAt(File file) {
		this.file = file;
		this.data = null;
	}

	public InputStreamAt(byte[] data) {
		this.file = null;
		this.data = data;
	}

	public long length() {
		return data != null ? data.length : file.length();
	}

	/** Reads up to length bytes from offset; fewer at the end. */
	public byte[] read(long offset, int length) throws IOException {
		if (data != null) {
			int n = (int) Math.max(0, Math.min(length, data.length - offset));
			byte[] out = new byte[n];
			System.arraycopy(data, (int) offset, out, 0, n);
			return out;
		}
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			int n = (int) Math.max(0, Math.min(length, raf.length() - offset));
			byte[] out = new byte[n];
			raf.seek(offset);
			raf.readFully(out);
			return out;
		} finally {
			raf.close();
		}
	}

	/** The file's name, or null for byte data. */
	public String getFilename() {
		return file != null ? file.getName() : null;
	}
}
