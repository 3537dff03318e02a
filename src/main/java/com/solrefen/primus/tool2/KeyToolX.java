/*
 * Locates the kt keytool code and runs it with per-call system properties. Constructing an
 * instance probes for com.solrefen.primus.kt.Primus, first on the current class path and then in a
 * kt.jar beside this class's jar, keeping any loader it had to create. Each entry point sets the
 * process-wide logging and skipPrimusCerts properties and publishes the keytool class name as a
 * resettable property. It prepends -invokedirect when kt code is present, runs KeyToolXX or
 * KeyToolX0, and resets the property in a finally block. Most entry points serialize on bigLock.
 */
package com.solrefen.primus.tool2;

import com.solrefen.primus.jce.PrimusProvider;
import com.solrefen.primus.jce.logger.AddSuppressed;
import com.solrefen.primus.jce.provider.JarLocator;

import java.io.File;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Security;

// beware: some arguments are silently processed before they are forwarded (example -logging)
public class KeyToolX {
	
	static final String propertyPrefix="com.solrefen.primus.tool2.";
	static final String primusKtClass="com.solrefen.primus.kt.Primus";
	static final String primusKtClassJar="kt.jar";
	
	/**
	 * Both flags default to true; Boolean.parseBoolean turns them off for any value other than a
	 * case-insensitive "true".
	 */
	final boolean shouldUseKtCode=java.lang.Boolean.parseBoolean(System.getProperty(propertyPrefix+"shouldUseKtCode", java.lang.String.valueOf(true)));
	final boolean shouldLoadKtCode=java.lang.Boolean.parseBoolean(System.getProperty(propertyPrefix+"shouldLoadKtCode", java.lang.String.valueOf(true)));
	
	static final boolean bigLockDefault=true;
	/**
	 * When true, every caller shares bigLock_, so locked invocations run one at a time; when
	 * false, bigLock() returns a new object each time and synchronized excludes nothing.
	 */
	static final boolean bigLock=java.lang.Boolean.parseBoolean(System.getProperty(propertyPrefix+"bigLock", java.lang.String.valueOf(true)));
	private static final Object bigLock_=new Object();
	static final Object bigLock() { return bigLock ? bigLock_ : new Object(); }
	
	/**
	 * Declared before hasKtCode so its null initializer runs first; hasKtCode() may assign the
	 * kt.jar loader here during construction, and a later initializer would overwrite it.
	 */
	ClassLoader cl=null;
	
	final boolean hasKtCode=hasKtCode();
	
	boolean hasKtCode() {
		// prefer kt code, if available and not explicitly forbidden in system properties
		if(!shouldUseKtCode) {
			Loggers.keytool_LOG.log("should not use kt code");
			return false;
		}
		try { // here we check only one class
			Loggers.keytool_LOG.log("probing", primusKtClass);
			Class.forName(primusKtClass);
			Loggers.keytool_LOG.log(primusKtClass, "available");
			return true;
		}
		catch(ClassNotFoundException cnfe) {
			Loggers.keytool_LOG.log(primusKtClass, "~>", "exception", cnfe);
			if(!shouldLoadKtCode) {
				Loggers.keytool_LOG.log("should not load kt code");
				return false;
			}
			// check whether the class is available in kt.jar, in the folder where we are loaded from
			String className=null;
			String jarDir;
			try {
				Class<?> clazz=getClass();
				className=clazz.getName();
				Loggers.keytool_LOG.log("locating our jar, for class",className);
				jarDir=JarLocator.locateJarDirectoryFor(clazz);
				Loggers.keytool_LOG.log("jar directory for",className,"~>",jarDir);
			}
			catch(IllegalArgumentException badArg) {
				Loggers.keytool_LOG.log("jar directory for",className,"~>","exception",badArg);
				jarDir=null;
			}
			if(jarDir==null)
				// no jar directory, so we give up
				return false;
			// For a jar directory /opt/tools this gives file:/opt/tools/kt.jar where the separator
			// is a slash.
			String jarFile="file:"+jarDir+File.separator+primusKtClassJar;

			// load kt.jar through its own class loader
			URLClassLoader loader=null;
			try {
				Loggers.keytool_LOG.log("instantiating class loader for",jarFile);
				// The parent is this class's loader, so kt classes can still resolve classes
				// visible to this code.
				loader=new URLClassLoader(new URL[]{ new URL(jarFile) }, getClass().getClassLoader());
				Loggers.keytool_LOG.log("probing",primusKtClass,"again");
				loader.loadClass(primusKtClass);
				Loggers.keytool_LOG.log(primusKtClass,"now","available");
				// Kept only on success; instance() later passes it to KeyToolXX.
				cl=loader;
				return true;
			}
			catch(ClassNotFoundException | MalformedURLException | RuntimeException e) {
				Loggers.keytool_LOG.log(jarFile,"~>","exception",e);
				// On failure the new loader is closed, and a close error is logged rather than
				// thrown so the result stays false.
				if(loader!=null)
					try { loader.close(); } catch(java.io.IOException ioe) { Loggers.keytool_LOG.log(jarFile,"~>","exception",ioe); }
				return false;
			}
		}
	}
	
	SystemProperty.ResettableEntry keytoolClassNameProperty() {
		// Without kt code no property is set and null is returned, which resetProperty ignores.
		if(hasKtCode) {
			final String ktcnp="com.solrefen.primus.tool2.keytoolClassName";
			final String ktcn=primusKtClass;
			Loggers.keytool_LOG.log("set resettable system property",ktcnp,ktcn);
			return SystemProperty.setResettableProperty(ktcnp, ktcn);
		}
		else return null;
	}
	static void resetProperty(SystemProperty.ResettableEntry p) {
		if(p!=null) {
			Loggers.keytool_LOG.log("reset system property",p);
			p.reset();
		}
	}
	
	static void initialProperties(String[] args) {
		boolean logging=false;
		// Any -logging argument enables provider logging, and skipPrimusCerts is always set to
		// true; neither is reset here, so both stay set in the process after the call.
		if(args!=null)
			for(String arg : args)
				if(arg!=null && arg.equals("-logging"))
					logging=true;
		if(logging)
			System.setProperty("com.solrefen.primus.jce.logging", java.lang.String.valueOf(true));
		System.setProperty("com.solrefen.primus.jce.skipPrimusCerts", java.lang.String.valueOf(true));
	}

	String[] argumentHook(String[] args) {
		// with kt code available, prepend -invokedirect
		if(args==null || !hasKtCode)
			return args;
		// For {"-list"} this yields {"-invokedirect","-list"}; null args or missing kt code return
		// the array unchanged.
		String[] head=new String[]{"-invokedirect"};
		String[] args2=new String[head.length+args.length];
		System.arraycopy(head, 0, args2, 0, head.length);
		System.arraycopy(args, 0, args2, head.length, args.length);
		return args2;
	}
	
	static KeyToolX newInstance() {
		return new KeyToolX();
	}
	
	private KeyToolX() {}

	KeyToolX0 instance() {
		KeyToolX0 kt=hasKtCode ? KeyToolXX.instance() : KeyToolX0.instance();
		// The kt.jar loader exists only when the class was not on the class path, and it is handed
		// over only to KeyToolXX.
		if(cl!=null && kt instanceof KeyToolXX)
			((KeyToolXX)kt).addAdditionalClassLoader(cl);
		return kt;
	}
	
	// external entry points
	
	public static void main(String... args) throws Exception {
		synchronized(bigLock()) {
			initialProperties(args);
			KeyToolX instance=newInstance();
			// Set before running and reset in finally, whether the call returns or throws.
			SystemProperty.ResettableEntry p=instance.keytoolClassNameProperty();
			try {
				instance.instance().imain(instance.argumentHook(args));
			}
			catch(Throwable e) {
				// The hint is attached to the original throwable, which is then rethrown
				// unchanged.
				addAppropriateModuleAccessHint(e);
				throw e;
			}
			finally {
				resetProperty(p);
			}
		}
	}
	
	public static void runInvocation(String... args) throws Exception {
		// no int status is returned here
		// instead the invocation throws if it ends with any status other than zero
		SystemProperty.ResettableEntry skipCertsEntry=SystemProperty.setResettableProperty("com.solrefen.primus.jce.skipPrimusCerts", "true");
		SystemProperty.ResettableEntry keytoolClassEntry=SystemProperty.setResettableProperty("com.solrefen.primus.tool2.keytoolClassName", primusKtClass);
		initialProperties(args);
		KeyToolX instance=newInstance();
		// Calls the probing method again instead of reading the hasKtCode field.
		if(!instance.hasKtCode()) {
			resetProperty(keytoolClassEntry);
			resetProperty(skipCertsEntry);
			throw new IllegalStateException("kt.jar not available");
		}
		// Registers the provider at most once per JVM, keyed by its name.
		if(Security.getProvider(PrimusProvider.getProviderName())==null)
			Security.addProvider(new PrimusProvider());
		SystemProperty.ResettableEntry p=instance.keytoolClassNameProperty();
		try {
			instance.instance().iinvokeThrow(instance.argumentHook(args));
		}
		catch(Throwable e) {
			addAppropriateModuleAccessHint(e);
			throw e;
		}
		finally {
			resetProperty(p);
			resetProperty(keytoolClassEntry);
			resetProperty(skipCertsEntry);
		}
	}
	
	public static int invokeThrow(String... args) throws Exception {
		synchronized(bigLock()) {
			initialProperties(args);
			KeyToolX instance=newInstance();
			SystemProperty.ResettableEntry p=instance.keytoolClassNameProperty();
			try {
				return instance.instance().iinvokeThrow(instance.argumentHook(args));
			}
			catch(Throwable e) {
				addAppropriateModuleAccessHint(e);
				throw e;
			}
			finally {
				resetProperty(p);
			}
		}
	}
	public static int invoke(String... args) throws Exception {
		synchronized(bigLock()) {
			initialProperties(args);
			KeyToolX instance=newInstance();
			SystemProperty.ResettableEntry p=instance.keytoolClassNameProperty();
			try {
				return instance.instance().iinvoke(instance.argumentHook(args));
			}
			catch(Throwable e) {
				addAppropriateModuleAccessHint(e);
				throw e;
			}
			finally {
				resetProperty(p);
			}
		}
	}
	
	public static int invokeThrow(PrintStream out, String... args) throws Exception {
		synchronized(bigLock()) {
			initialProperties(args);
			KeyToolX instance=newInstance();
			SystemProperty.ResettableEntry p=instance.keytoolClassNameProperty();
			try {
				return instance.instance().iinvokeThrow(out,instance.argumentHook(args));
			}
			catch(Throwable e) {
				addAppropriateModuleAccessHint(e);
				throw e;
			}
			finally {
				resetProperty(p);
			}
		}
	}
	public static int invoke(PrintStream out, String... args) throws Exception {
		synchronized(bigLock()) {
			initialProperties(args);
			KeyToolX instance=newInstance();
			SystemProperty.ResettableEntry p=instance.keytoolClassNameProperty();
			try {
				return instance.instance().iinvoke(out,instance.argumentHook(args));
			}
			catch(Throwable e) {
				addAppropriateModuleAccessHint(e);
				throw e;
			}
			finally {
				resetProperty(p);
			}
		}
	}

	static void addAppropriateModuleAccessHint(Throwable t) {
		// next is read before any hint is added, so the walk follows the chain as it stood; the
		// hint is itself an IllegalAccessException and would match again if visited.
		for(Throwable next, cur=t; cur!=null; cur=next) {
			next=cur.getCause();
			if(cur instanceof IllegalAccessError || cur instanceof IllegalAccessException) {
				// access errors in the cause chain get a hint on the needed module options
				addModuleAccessHint(cur);
			}
		}
	}
	static void addModuleAccessHint(Throwable t) {
		AddSuppressed.addCausingOrSuppressed(t,
			new IllegalAccessException("hint: you might want to use java invocation options --add-opens=java.base/sun.security.pkcs=ALL-UNNAMED --add-opens=java.base/sun.security.pkcs10=ALL-UNNAMED --add-opens=java.base/sun.security.provider=ALL-UNNAMED --add-opens=java.base/sun.security.provider.certpath=ALL-UNNAMED --add-opens=java.base/sun.security.util=ALL-UNNAMED --add-opens=java.base/sun.security.x509=ALL-UNNAMED")
		);
	}
	
}
