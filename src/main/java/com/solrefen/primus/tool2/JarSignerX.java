/*
 * Entry points for signing jars through the HSM-backed jarsigner path. Each static method sets the
 * process-wide properties from the arguments and builds a JarSignerX, whose embedded KeyToolX
 * probes once for the kt code. It then hands the unchanged arguments to a fresh JarSignerXX, or
 * throws IllegalStateException when that code was not found.
 */
package com.solrefen.primus.tool2;

import java.io.PrintStream;

public class JarSignerX {
	
	/**
	 * Constructing KeyToolX runs its class probe, so kt code availability is fixed when this
	 * object is created.
	 */
	final KeyToolX keyToolX=KeyToolX.newInstance();
	
	boolean hasJsCode() {
		assert keyToolX!=null;
		return keyToolX.hasKtCode;
	}
	
	static void initialProperties(String[] args) {
		KeyToolX.initialProperties(args);
	}
	
	/**
	 * Unlike KeyToolX.argumentHook, nothing is prepended here; the arguments pass through as
	 * given.
	 */
	String[] argumentHook(String[] args) {
		return args;
	}
	
	static JarSignerX newInstance() {
		return new JarSignerX();
	}
	
	private JarSignerX() {}

	JarSignerX0 instance() {
		if(hasJsCode())
			return JarSignerXX.instance();
		else throw new IllegalStateException("adapted jarsigner code not available");
	}
	
	// external entry points
	
	public static void main(String... args) throws Exception {
		initialProperties(args);
		JarSignerX instance=newInstance();
		instance.instance().runMain(instance.argumentHook(args));
	}
	public static void runInvocation(String... args) throws Exception {
		// no int status is returned here
		// instead the invocation throws if it ends with any status other than zero
		initialProperties(args);
		JarSignerX instance=newInstance();
		// Checked before instance(), which repeats the same test, so both paths fail with
		// IllegalStateException but with different messages.
		if(instance.hasJsCode())
			instance.instance().invokeThrowImpl(instance.argumentHook(args));
		else throw new IllegalStateException("kt.jar not available");
	}
	
	public static int invokeThrow(String... args) throws Exception {
		initialProperties(args);
		JarSignerX instance=newInstance();
		return instance.instance().invokeThrowImpl(instance.argumentHook(args));
	}
	public static int invoke(String... args) throws Exception {
		initialProperties(args);
		JarSignerX instance=newInstance();
		return instance.instance().invokeImpl(instance.argumentHook(args));
	}
	public static int invokeThrow(PrintStream out, String... args) throws Exception {
		initialProperties(args);
		JarSignerX instance=newInstance();
		return instance.instance().invokeThrowImpl(out, instance.argumentHook(args));
	}
	public static int invoke(PrintStream out, String... args) throws Exception {
		initialProperties(args);
		JarSignerX instance=newInstance();
		return instance.instance().invokeImpl(out, instance.argumentHook(args));
	}
	
	
}
