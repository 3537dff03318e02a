package com.solrefen.primus.tool2;

import com.solrefen.primus.jce.PrimusConfiguration;
import com.solrefen.primus.jce.PrimusLogin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class PrimusPasswordBlinding {

	// @formatter:off

	/**
	 * Resolves the <file:...> and <hsm:...> arguments and passes all arguments
	 * on to "com.solrefen.primus.jce.PrimusBlinding".
	 * 
	 * A <file:...> argument is replaced by the contents of the file without
	 * newlines. A <hsm:...> argument is replaced by the user secret fetched
	 * from the HSM after a login.
	 * 
	 * Without arguments, or with the single argument -aes, only the usage is
	 * printed and PrimusBlinding is called without arguments.
	 * 
	 * @param args
	 * @throws Exception
	 */
	// @formatter:on
	public static void main(String[] args) throws Exception {

		String usagename = PrimusPasswordBlinding.class.getName();

		boolean dousage = false;

		// no arguments, or only "-aes" without any further options
		if (args == null || args.length == 0) {
			dousage = true;
		} else if (args.length == 1 && args[0].equals("-aes")) {
			// called through
			// "com.solrefen.primus.tool2.PrimusPasswordBlindingAes"
			usagename = usagename + "Aes";
			dousage = true;
		}

		if (dousage) {
			System.err.println("usage: java " + usagename
					+ " [PrimusBlinding options] [file:<passwordfile>...] [hsm:<host>:<port>:<user>:<passwordOrPasswordfile>...]");
			// All given arguments are dropped, so no file is read and no login happens.
			args=new String[0];
		}

		String fileprefix = "file:";
		String hsmprefix = "hsm:";

		// Arguments are replaced in place, in order, so an hsm: argument logs in only when it is
		// reached.
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null) {
				continue;// nothing
			} else if (args[i].startsWith("file:")) {
				args[i] = cutNewlines(new String(getContentsFromFile(args[i].substring(fileprefix.length())),
						StandardCharsets.UTF_8));
			} else if (args[i].startsWith(hsmprefix)) {
				args[i] = fetchUserSecret(args[i].substring(hsmprefix.length()));
			}
		}

		Class<?> forName = Class.forName("com.solrefen.primus.jce.PrimusBlinding");
		Method declaredMethod = forName.getDeclaredMethod("main", args.getClass());
		declaredMethod.invoke(null, new Object[] { args });
	}

	private static byte[] getContentsFromFile(String fileName) throws FileNotFoundException, IOException {
		try (FileInputStream in = new FileInputStream(fileName)) {
			return transferStream(in);
		}
	}

	private static byte[] transferStream(InputStream input) throws IOException {
		if (input == null)
			return new byte[0];
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		transferStream(input, output);
		return output.toByteArray();
	}

	private static long transferStream(InputStream input, OutputStream output) throws IOException {
		if (input == null || output == null)
			return 0;
		byte[] buffer = new byte[4096];
		long total = 0;
		int read;
		// Stops at end of stream (-1). A zero-length read cannot occur with this non-empty buffer.
		while ((read = input.read(buffer)) > 0) {
			output.write(buffer, 0, read);
			total += read;
		}
		return total;
	}

	/**
	 * Removes every '\n' and '\r' anywhere in the string, not only trailing ones. For example,
	 * "ab\r\ncd\n" becomes "abcd".
	 */
	private static String cutNewlines(String s) {

		while (s != null) {
			int i = s.indexOf('\n');
			int j = s.indexOf('\r');
			if (i != -1) {
				s = s.substring(0, i) + s.substring(i + 1);
				continue;
			} else if (j != -1) {
				s = s.substring(0, j) + s.substring(j + 1);
				continue;
			}
			break;
		}

		return s;
	}

	/**
	 * Fields are split on ':' with empty fields skipped, so "h::u:p" gives only three tokens and
	 * fails. A password containing ':' cannot be given inline.
	 */
	private static String fetchUserSecret(String hostPortUserPassword) throws IOException {
		String host;
		String port;
		String user;
		String passwordOrPasswordFile;
		try {
			StringTokenizer t = new StringTokenizer(hostPortUserPassword, ":");
			host = t.nextToken();
			port = t.nextToken();
			user = t.nextToken();
			passwordOrPasswordFile = t.nextToken();
			if (t.hasMoreTokens()) {
				throw new NoSuchElementException("too many elements");
			}
		} catch (NoSuchElementException e) {
			throw new IllegalArgumentException("expected host:port:user:passwordOrPasswordfile", e);
		}
		// fetch password from file
		String password = passwordOrPasswordFile;
		// If no file with this name exists, the token itself is the password. Any other read error
		// propagates.
		try {
			password = cutNewlines(
					new String(getContentsFromFile(passwordOrPasswordFile), StandardCharsets.UTF_8));
		} catch (FileNotFoundException e) {
			// stays passwordOrPasswordFile
		}
		// The host must be configured before the login that fetches the user secret.
		PrimusConfiguration.setHsmHost(host, port, user);

		PrimusLogin.login(user, password.toCharArray());
		return String.valueOf(PrimusLogin.getUserSecretChars());
	}
}
