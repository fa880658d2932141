package com.dorsanor.app;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class FileUtils {
	/**
	 * Reads the whole file into memory, e.g. a JPEG before it is handed to the native resizer.
	 */
	public static byte[] readFileToByteArray(File file) throws IOException {
		// Sized from the length at call time; readFully throws EOFException if the file then holds
		// fewer bytes.
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		return data;
	}
}
