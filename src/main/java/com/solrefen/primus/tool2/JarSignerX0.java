/*
 * Runs a jarsigner class inside the same JVM against an HSM-bound keystore configuration.
 * invokeImpl parses the options it owns into fields and forwards every other argument. It then
 * calls the doSetup hook, appends fixed keystore options and builds a property map, which
 * invokeDirect sets as system properties for the call and restores afterwards. The target class
 * and method are found by reflection. The Throw variants pass the result through checkStatus, so a
 * nonzero status becomes an exception.
 */
package com.solrefen.primus.tool2;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JarSignerX0 {

	static JarSignerX0 instance() {
		return new JarSignerX0();
	}
	
	JarSignerX0() {}

	public static void main(String... args) throws Exception {
		instance().runMain(args);
	}

	void runMain(String... args) throws Exception {
		// The process exits with the status from invokeImpl, which is 1 when no arguments are
		// given and otherwise 0 unless an exception propagates.
		System.exit(invokeImpl(System.out, args));
	}

	<T> T checkNotNull(T[] tt, int i, String what) {
		// An index past the end yields null, so a trailing option such as {"-host"} fails with
		// "host argument null" rather than ArrayIndexOutOfBoundsException.
		return checkNotNull((tt==null || i<0 || i>=tt.length) ? null : tt[i], what);
	}
	<T> T checkNotNull(T t, String what) {
		if(t==null)
			throw new IllegalArgumentException(checkNotNull(what, "what")+" null");
		else
			return t;
	}

	int checkStatus(int status) throws Exception {
		// simpleName is the runtime class, so a call with no arguments through JarSignerXX reports
		// "JarSignerXX returned status 1".
		if(status!=0)
			throw new Exception(simpleName+" returned status "+status);
		else
			return status;
	}

	// external entry points

	public static int invokeThrow(String... args) throws Exception {
		return instance().invokeThrowImpl(args);
	}
	int invokeThrowImpl(String... args) throws Exception {
		return checkStatus(invokeImpl((PrintStream)null, args));
	}

	public static int invoke(String... args) throws Exception {
		return instance().invokeImpl(args);
	}
	int invokeImpl(String... args) throws Exception {
		return invokeImpl((PrintStream)null, args);
	}

	public static int invokeThrow(PrintStream out, String... args) throws Exception {
		return instance().invokeThrowImpl(out, args);
	}
	int invokeThrowImpl(PrintStream out, String... args) throws Exception {
		return checkStatus(invokeImpl(out, args));
	}

	public static int invoke(PrintStream out, String... args) throws Exception {
		return instance().invokeImpl(out, args);
	}

	final String simpleName=getClass().getSimpleName();

	/**
	 * Defaults before parsing; every static entry point creates a fresh instance, so values never
	 * carry over between those calls.
	 */
	String host=null, port="2300", user=null, password=null, proxyuser=null, proxypassword=null;
	boolean logging=false;

	int invokeImpl(PrintStream out, String... args) throws Exception {

		if(args==null || args.length==0) {
			if(out!=null)
				out.println(simpleName+" -host <hsm/proxy host/ip> [-port <hsm/proxy tcp port> (default "+port+")] -user <hsm user/partition> [-password <hsm user/partition password> (else entered later)] [-proxyuser <proxy user> (default none / no proxy)] [-proxypassword <proxy user password> (default none)] [-logging (default false)]");
			// Only a null or empty argument list returns nonzero here; the usage text is printed
			// only when a stream was given.
			return 1;
		}

		LinkedList<String> cmd=new LinkedList<String>();
		LinkedList<String> cmdplain=new LinkedList<String>();
		// Owned options and their values are consumed and never reach cmd; for
		// {"-host","h","-logging","a.jar","k"} cmd becomes {"a.jar","k"}, host is "h" and logging
		// is true.
		arguments:
		for(int i=0; i<args.length; i++) {
			String arg;
			cmdplain.add(arg=checkNotNull(args, i, "argument"));

			if(arg.equals("-host")) {
				cmdplain.add(host=checkNotNull(args, ++i, "host argument"));
				continue arguments;
			}
			if(arg.equals("-port")) {
				cmdplain.add(port=checkNotNull(args, ++i, "port argument"));
				continue arguments;
			}
			if(arg.equals("-user")) {
				cmdplain.add(user=checkNotNull(args, ++i, "user argument"));
				continue arguments;
			}
			if(arg.equals("-password")) {
				cmdplain.add(password=checkNotNull(args, ++i, "password argument"));
				continue arguments;
			}
			if(arg.equals("-proxyuser")) {
				cmdplain.add(proxyuser=checkNotNull(args, ++i, "proxyuser argument"));
				continue arguments;
			}
			if(arg.equals("-proxypassword")) {
				cmdplain.add(proxypassword=checkNotNull(args, ++i, "proxypassword argument"));
				continue arguments;
			}
			if(arg.equals("-logging")) {
				logging=true;
				cmdplain.removeLast(); // hide from jarsigner
				continue arguments;
			}
			cmd.add(arg);
		}

		// Runs after parsing so an overriding doSetup sees the host, port and credential fields.
		doSetup();

		Map<String, String> env=new HashMap<String, String>();

		cmd.add("-keystore");
		cmd.add("NONE");
		cmd.add("-storepass");
		cmd.add("NONENONE");
		cmd.add("-keypass");
		cmd.add("password");
		cmd.add("-storetype");
		cmd.add("Primus");
		cmd.add("-providerName");
		cmd.add("SolrefenPrimusXSeries");

		if(logging)
			env.put("com_solrefen_primus_jce_logging", String.valueOf(true));
		env.put("com_solrefen_primus_jce_skipPrimusCerts", String.valueOf(true));

		return invokeDirect(cmd, env);
	}

	void doSetup() throws Exception {
		// no-op
	}

	int invoke(List<String> cmd, Map<String,String> env) throws Exception {
		ProcessBuilder pb=new ProcessBuilder(cmd);
		if(env!=null)
			pb.environment().putAll(env);
		return pb.inheritIO().start().waitFor();
	}
	
	int invokeDirect(List<String> cmd, Map<String,String> env) throws Exception {
		// remember system properties
		Map<String,String> oldSystemSetPropertyEntries=new HashMap<String,String>();
		if(env!=null)
			for(Map.Entry<String,String> e : env.entrySet()) {
				// For example, "com_solrefen_primus_jce_logging" becomes
				// "com.solrefen.primus.jce.logging". The previous value, or null if unset, is
				// kept for the restore.
				String key=e.getKey().replace('_', '.');
				String oldValue=systemSetProperty(key, e.getValue());
				oldSystemSetPropertyEntries.put(key, oldValue);
			}
		try {
			String[] cmdstr=cmd.subList(0, cmd.size()).toArray(new String[0]);
			String jarsignerClassName="com.solrefen.primus.js.Main";
			String jarsignerMethodName="main";
			// Captured before the reflective call and reset in a finally so the reset runs even
			// when the call throws.
			ProviderList pl=ProviderList.get();
			try {
				return invokeDirect(jarsignerClassName,jarsignerMethodName,cmdstr);
			}
			finally {
				pl.reset();
			}
		}
		finally {
			// restore memorized properties
			for(Map.Entry<String,String> e : oldSystemSetPropertyEntries.entrySet())
				systemSetProperty(e.getKey(), e.getValue());
		}
	}

	Class<?> findClass(String className) throws ClassNotFoundException {
		return Class.forName(className);
	}

	int invokeDirect(String jarsignerClassName, String jarsignerMethodName, String[] cmdstr) throws Exception {
		final Class<?> clazz=findClass(checkNotNull(jarsignerClassName, "jarsigner class name"));
		Method method=checkNotNull(
				clazz.getDeclaredMethod(checkNotNull(jarsignerMethodName, "jarsigner method name"), checkNotNull(cmdstr, "command string").getClass()),
				"method" );
		// Lets the reflective call reach a main method that is not public.
		method.setAccessible(true);
		// The array is wrapped in Object[] so invoke passes it as the single String[] parameter
		// instead of spreading it as varargs; exceptions thrown by main arrive wrapped in
		// InvocationTargetException.
		method.invoke(null,
				new Object[] { cmdstr } );
		// Status is always 0 on return; failures show only as exceptions.
		return 0;
	}

	String systemSetProperty(String key, String value) {
		// System.setProperty rejects a null value, so null clears the property instead; either
		// call returns the previous value, which invokeDirect stores for the restore.
		return value==null ? System.clearProperty(key) : System.setProperty(key, value);
	}

}
