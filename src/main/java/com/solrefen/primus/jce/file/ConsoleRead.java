package com.solrefen.primus.jce.file;

import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/**
 * Reads secret input from the system console without echo.
 */
public class ConsoleRead {
	
	// when set, a missing console is tolerated and input is read from System.in with echo
	private static final boolean ignoreconsole = PrimusJceConfiguration.getBooleanProperty("ConsoleRead.ignoreconsole", false);
	
	// shared reader for standard input, so read-ahead data is kept between successive reads
	private static BufferedReader stdinReader;
	
	private static synchronized BufferedReader stdinReader() {
		if (stdinReader == null) {
			stdinReader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		}
		return stdinReader;
	}
	
	/**
	 * Returns null only when ignoreconsole is set. Otherwise a missing console throws.
	 */
	private static Console allocateConsole() {
		Console console = System.console();
		if (console == null) {
			if (!ignoreconsole) {
				throw new IllegalStateException("no console available for interactive entry!");
			} else {
				System.out.println();
				System.out.println("couldn't allocate console; proceeding in unsecure echo mode");
				System.out.println();
			}
		}
		return console;
	}
	
	/*
	 * Read from console without prompt.
	 */
	public static char[] read() {
		return read(null);
	}
	
	/*
	 * Read from console using passed prompt.
	 */
	public static char[] read(String prompt) {
		return read(allocateConsole(), prompt);
	}
	

	private static char[] read(Console console, String prompt) {
		// Print prompt, only if not null, not empty
		if (prompt != null && prompt.length() != 0) {
			PrintWriter writer;
			if (console == null) {
				// Create a print writer to write to standard output
				writer = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8));
			} else {
				writer = console.writer();
			}
			if (writer != null) {
				writer.print(prompt);
				writer.flush();
			}
		}

		if (console == null) {
			try {
				// Reads one line with echo on. End of stream gives null.
				String line = stdinReader().readLine();
				return line == null ? null : line.toCharArray();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		} else {
			// readPassword turns echo off while reading and gives null at end of stream.
			return console.readPassword();
		}
	}
	
	/**
	 * Run the given runnable in an environment where the console is not echoing.
	 */
	public static void runInNoEchoMode(Runnable runnable) {
		if (runnable == null) {
			return;
		}

		Console console = allocateConsole();
		try {
			// Console's declared echo(boolean) is invoked with a null receiver, so it must be
			// static. If it is missing, IllegalStateException is thrown. Without a console, the
			// runnable runs with echo unchanged.
			final Method echo = console == null ? null : console.getClass().getDeclaredMethod("echo", Boolean.TYPE);
			if (echo != null) {
				echo.setAccessible(true);
				echo.invoke(null, Boolean.FALSE);
			}
			try {
				runnable.run();
			} finally {
				// Echo is restored even when the runnable throws.
				if (echo != null) {
					echo.invoke(null, Boolean.TRUE);
				}				
			}
		} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}
}
