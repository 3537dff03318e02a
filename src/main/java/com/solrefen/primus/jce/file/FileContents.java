/*
 * Reads and writes whole files as bytes or UTF-8 text and compares two files, leaving stream
 * opening and copying to FileStreams. Each method closes its streams through try-with-resources,
 * even when an exception is thrown.
 */
package com.solrefen.primus.jce.file;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public class FileContents {
	
	public static byte[] getContents(String filename) throws FileNotFoundException, IOException {
		try (FileInputStream in = FileStreams.inputStream(filename)) {
			return FileStreams.transferStream(in);
		}		
	}
	
	public static String getContentsAsString(String filename) throws FileNotFoundException, IOException {
		return new String(getContents(filename), StandardCharsets.UTF_8);
	}
	
	public static void putContents(String filename, byte[] input) throws FileNotFoundException, IOException {
		try (BufferedOutputStream out = FileStreams.bufferedOutputStream(filename)) {
			// The array is wrapped as an input stream by the inner transferStream and copied into
			// the buffered file stream by the outer one.
			FileStreams.transferStream(FileStreams.transferStream(input), out);
		}
	}

	public static void putContents(String filename, String input) throws FileNotFoundException, IOException {
		try (PrintStream out = FileStreams.bufferedPrintStream(filename)) {
			out.print(input);
			// PrintStream swallows write errors, so checkError is how a failure is surfaced here.
			if (out.checkError())
				throw new IOException("error writing '" + filename + "'");
		}
	}

	public static boolean equals(String filename1, String filename2) throws FileNotFoundException, IOException {
		try (FileInputStream in1 = FileStreams.inputStream(filename1); FileInputStream in2 = FileStreams.inputStream(filename2)){
			return FileStreams.equals(in1, in2);
		}
	}
	
	/**
	 * Works like equals, but FileStreams.equals2 may also throw ComparisonException.
	 */
	public static boolean equals2(String filename1, String filename2) throws FileStreams.ComparisonException, FileNotFoundException, IOException {
		try (FileInputStream in1 = FileStreams.inputStream(filename1); FileInputStream in2 = FileStreams.inputStream(filename2)){
			return FileStreams.equals2(in1, in2);
		}
	}
}
