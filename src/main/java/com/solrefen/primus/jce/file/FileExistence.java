/*
 * Small file helpers: null-safe existence, size and delete, plus findUp, which searches a bare
 * file name in the current directory and then in each parent directory.
 */
package com.solrefen.primus.jce.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileExistence {

	/**
	 * A missing or null name gives 0; an IOException while reading the size is rethrown as
	 * IllegalArgumentException.
	 */
	public static long size(String filename) {
		try {
			return exists(filename) ? Files.size(Paths.get(filename)) : 0;
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	public static boolean exists(String filename) {
		return filename == null ? false : new File(filename).exists();
	}
	
	/*
	 * find in current or parent directories; null if not found.
	 */
	public static String findUp(String file) {
		// Any IOException or RuntimeException from the search, such as unsupported unix
		// attributes, becomes null.
		try {
			return findUp0(file);
		}
		catch (IOException | RuntimeException e) {
			return null;
		}
	}

	private static String findUp0(String file) throws IOException {
		if (file == null) {
			return null;
		}
		
		if (exists(file)) {
			return file;
		}
		
		// A name containing '/' is only checked where it points.
		if (file.contains("/")) {
			return null;  // already tested for existence before;
		}
		
		// Example: for "a.conf" the loop tries "../a.conf", then "../../a.conf", and so on.
		String what = "../";
		String upwhat = null;
		
		// The loop ends once a level and the one below it have the same inode and device, which
		// happens when ".." of the root is the root itself.
		while (true) {
			String up = what + file;

			if (exists(up)) {
				return up;
			} else if (upwhat != null) {
				// terminate if dir is root dir
				if (Files.getAttribute(Paths.get(what), "unix:ino").equals(Files.getAttribute(Paths.get(upwhat), "unix:ino"))
				 && Files.getAttribute(Paths.get(what), "unix:dev").equals(Files.getAttribute(Paths.get(upwhat), "unix:dev"))	) {
					return null;
				}
			}
			
			upwhat = what;
			what = "../" + what;
		}	
	}

	/**
	 * The boolean result of File.delete is ignored, so a failed delete goes unreported.
	 */
	public static void delete(String filename) {
		if (filename != null) {
			new File(filename).delete();
		}
	}
	
	/**
	 * Runtime exceptions from the check or the delete are swallowed.
	 */
	public static void deleteIgnore(String filename) {
		try {
			if (exists(filename)) {
				delete(filename);
			}
		}
		catch (RuntimeException e) {
			// ignore
		}
	}
}
