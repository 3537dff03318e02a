/*
 * Runs keytool with the Primus provider set up through its Java API instead of through a keystore
 * file of settings. iinvoke strips the extra -flags and -curve options and then hands the rest to
 * the parent's parsing. Because createTemporaryFile yields null, the parent takes its "-keystore
 * NONE" branch, and the doKeystore override installs the provider, sets credentials, logs in and
 * applies key flags. On a direct run, flags and curve are copied into a static "context" map of
 * the keytool class, and findClass can fall back to extra class loaders.
 */
package com.solrefen.primus.tool2;

import com.solrefen.primus.jce.PrimusConfiguration;
import com.solrefen.primus.jce.PrimusKeyAttributes;
import com.solrefen.primus.jce.PrimusLogin;
import com.solrefen.primus.jce.PrimusProvider;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.Security;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public class KeyToolXX extends KeyToolX0 {
	static KeyToolXX instance() { return new KeyToolXX(); }
	KeyToolXX() { }
	
	public static void main(String ... args) throws Exception {
		instance().imain(args);
	}
	
	public static int invokeThrow(final String ... args) throws Exception { return instance().iinvokeThrow(args); }
	public static int invoke(final String ... args) throws Exception { return instance().iinvoke(args); }
	public static int invokeThrow(final PrintStream out, final String ... args) throws Exception { return instance().iinvokeThrow(out, args); }
	public static int invoke(final PrintStream out, final String ... args) throws Exception { return instance().iinvoke(out, args); }
	
	/**
	 * Empty by default, in which case findClass behaves like the parent's; loaders are tried in
	 * the order they were added.
	 */
	private final List<ClassLoader> additionalClassLoaders = new LinkedList<ClassLoader>();
	void addAdditionalClassLoader(ClassLoader cl) { additionalClassLoaders.add(cl); }
	
	@Override
	Class<?> findClass(final String name) throws ClassNotFoundException {
		try {
			final Class<?> c = super.findClass(name);
			Loggers.keytool_LOG.log("find class", name, "at", "direct");
			return c;
		}
		catch(ClassNotFoundException e) {
			Loggers.keytool_LOG.log("find class", name, "direct", "~>", "exception", e);
			ClassNotFoundException f = e;
			for(ClassLoader cl : additionalClassLoaders) {
				try {
					Class<?> c = cl.loadClass(name);
					Loggers.keytool_LOG.log("find class", name, "at", "additional class loader");
					return c;
				}
				catch(ClassNotFoundException e2) {
					Loggers.keytool_LOG.log("find class", name, "~>", "exception", e2);
					// Each failed loader is attached to the first exception, so the one finally
					// thrown records every lookup that was tried.
					f.addSuppressed(e2);
				}
			}
			throw f;
		}
	}
	
	/* Additional parameters, not known by keytool, so we keep them separately. */
	String flags = null;
	String curve = null;
	@Override
	int iinvoke(PrintStream out, String ... args) throws Exception {
		List<String> l = new LinkedList<String>();
		// A null args array counts as empty, so args2 is empty and the parent prints usage and
		// returns 1.
		for(int i = 0; i < (args == null ? 0 : args.length); i++) {
			String arg = checkNotNull(args, i, "argument");
			
			/* New parameters. */
			if(arg.equals("-flags")) {
				arg = checkNotNull(args, ++i, "flags argument");
				flags = arg;
				
			} else if(arg.equals("-curve") || arg.equals("-curvename") || arg.equals("-groupname")) {
				arg = checkNotNull(args, ++i, "curve argument");
				curve = arg;
				
			} else {
				l.add(arg);
			}
		}
		String[] args2 = l.toArray(new String[0]);
		// The provider list is captured before the parent run, in which doKeystore may add the
		// provider, and it is reset in finally whatever the outcome.
		final ProviderList pl = ProviderList.get();
		try {
			return super.iinvoke(out, args2);
		} finally {
			pl.reset();
		}
	}
	
	@Override
	String createTemporaryFile(final String presetfile) throws Exception { return null; }
	
	@Override
	void doKeystore() throws Exception {
		// Runs where the parent writes its settings file, after all arguments are parsed and
		// before keytool starts.
		install();
		login(host, port, user, password, proxyuser, proxypassword);
		flags();
	}
	
	void install() {
		// Adds the provider only when none with that name is registered, so repeated runs do not
		// add it twice.
		if(Security.getProvider(PrimusProvider.getProviderName()) == null) {
			Security.addProvider(new PrimusProvider());
		}
	}
	
	void login(final String host, final String port, final String user, final String password, final String proxyuser, final String proxypassword) {
		if(false
				|| proxyuser != null || proxypassword != null
				) {
			PrimusConfiguration.setProxyCredentials(proxyuser, (proxypassword == null ? null : proxypassword.toCharArray()));
		}
		// The port is always set with the host, and defaults to the parent's "2300".
		if(host != null) {
			PrimusConfiguration.setHsmHost(host, port, user);
		}
		if(user != null) {
			PrimusLogin.login(user, (password == null ? null : password.toCharArray()));
		}
	}
	
	void flags() {
		/* If flags were given, apply them as key flags, always including copyable. */
		if(flags != null) {
			String flags2 = flags;
			if(flags2 == null) {
				flags2 = "copyable";
			} else if(!flags2.contains("copyable")) {
				flags2 += ",copyable";
			}
			StringTokenizer t = new StringTokenizer(flags2, ",");
			while(t.hasMoreTokens()) {
				String flag = t.nextToken();
				setSingleKeyFlag(flag, null);
			}
		}
	}
	
	void setSingleKeyFlag(final String flag, final String value) {
		String fn = flag;
		boolean invert = false;
		// A "non" or "not" prefix is stripped and inverts the value, so "nonx" sets flag "x" to
		// false.
		if(fn != null && (fn.startsWith("non") || fn.startsWith("not"))) {
			invert = true;
			fn = fn.substring(3);
		}
		int ff = 0;
		boolean isAccessFlag = false;
		boolean isCapabilityFlag = false;
		Iterator<Integer> i;
		// Every access flag and every capability flag name is compared, and ff keeps the number of
		// the last match.
		i = PrimusKeyAttributes.getAccessFlags();
		while(i.hasNext()) {
			int f = i.next();
			String n = PrimusKeyAttributes.getAccessFlagName(f);
			if(n.equals(fn)) {
				ff = f;
				isAccessFlag = true;
			}
		}
		i = PrimusKeyAttributes.getCapabilityFlags();
		while(i.hasNext()) {
			int f = i.next();
			String n = PrimusKeyAttributes.getCapabilityFlagName(f);
			if(n.equals(fn)) {
				ff = f;
				isCapabilityFlag = true;
			}
		}
		if(!isAccessFlag && !isCapabilityFlag) {
			throw new IllegalArgumentException("unknown flag: " + fn);
		}
		Boolean v;
		// With no value the flag becomes true. The text "null" gives a null Boolean that inversion
		// leaves alone. Any other text not equal to "true" (ignoring case) gives false.
		if(value == null) {
			v = true;
		} else if(value.equals(String.valueOf((String) null))) {
			v = null;
		} else {
			v = Boolean.valueOf(value);
		}
		if(invert && v != null) v = !v;
		if(isAccessFlag) PrimusKeyAttributes.setKeyAccessFlag(ff, v);
		else if(isCapabilityFlag) PrimusKeyAttributes.setKeyCapabilityFlag(ff, v);
	}
	
	@Override
	int invokeDirect(final String keytoolClassName, String keytoolMethodName, final String[] cmdstr) throws Exception {
		try {
			// If the class has no such field or it is not a map, the exception is ignored and
			// keytool runs without flags or curve.
			final Field f = findClass(keytoolClassName).getDeclaredField("context");
			f.setAccessible(true);
			@SuppressWarnings("unchecked") final ConcurrentHashMap<String,String> context = (ConcurrentHashMap<String,String>)f.get(null);
			put(context, "flags", flags);
			put(context, "curve", curve);
		}
		catch(ClassCastException|ClassNotFoundException|NoSuchFieldException|NullPointerException e) {
			//Ignore, can't set "flags" or "curve" into context.
		}
		Loggers.keytool_LOG.log("invoke direct", keytoolClassName, keytoolMethodName);
		try {
			final int status = super.invokeDirect(keytoolClassName, keytoolMethodName, cmdstr);
			Loggers.keytool_LOG.log("invoke direct", "~>", "status", status);
			return status;
		} catch(Exception e) {
			// Reflection wraps keytool's own exception, so its cause is checked; text containing
			// "NO BIG ERROR" yields status 1 instead of an exception.
			final Throwable f = (e instanceof InvocationTargetException ? e.getCause() : null);
			Loggers.keytool_LOG.log("invoke direct", "~>", "exception", e, f);
			if(String.valueOf(f == null ? e : f).contains("NO BIG ERROR")) return 1;
			throw e;
		}
	}
	
	private static void put(final Map<String,String> context, final String key, final String value) {
		if(context == null) return;
		if(key == null) return;
		// A null value removes the key, so a value from an earlier run does not linger in the
		// shared map.
		if(value == null) context.remove(key);
		else context.put(key, value);
	}
}
