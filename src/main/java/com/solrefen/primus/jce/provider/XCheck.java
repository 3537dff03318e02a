/*
 * Reports whether a class's jar file name contains an x in either case, after dropping everything
 * up to the last slash or backslash.
 */
package com.solrefen.primus.jce.provider;

/**
 * Checks whether the name of the jar file containing a class contains an 'x'.
 */
@Deprecated
public class XCheck {

	public static boolean checkJarFile(String jarFile) {
		if (null == jarFile) return false;
		int i = jarFile.lastIndexOf("/");
		if (-1 != i) {
			jarFile = jarFile.substring(i + 1);
		}
		i = jarFile.lastIndexOf("\\");
		if (-1 != i) {
			jarFile = jarFile.substring(i + 1);
		}
		return jarFile.contains("x") || jarFile.contains("X");
	}
	
	public static boolean checkJarFileFor(final Class<?> clazz) {
		final String jarFile = getJarFileFor(clazz);
		return XCheck.checkJarFile(jarFile);
	}

	public static boolean checkJarFileForThis() {
		return XCheck.checkJarFileFor(XCheck.class);
	}

	public static String getJarFileFor(final Class<?> clazz) {
		try {
			return JarLocator.locateJarFileFor(clazz);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static void main(String... args) {
		System.out.println(String.valueOf(checkJarFileForThis()));
	}
}
