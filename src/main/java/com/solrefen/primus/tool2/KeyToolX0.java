package com.solrefen.primus.tool2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Example Implementation of the KeyTool shell command.
 */
public class KeyToolX0 {
	/**
	 * Static methods are hidden, not overridden, so a subclass redeclares this factory and the
	 * static entry points to have them run on its own instance.
	 */
	static KeyToolX0 instance() { return new KeyToolX0(); }
	KeyToolX0() { }
	
	public static void main(String ... args) throws Exception {
		// Every static call gets a fresh instance, so option values parsed into fields never carry
		// over to the next call.
		instance().imain(args);
	}
	
	void imain(String ... args) throws Exception {
		// This ends the JVM with keytool's status; callers that must keep running use invoke or
		// invokeThrow instead.
		System.exit(iinvoke(System.out, args));
	}
	
	<T>T checkNotNull(final T[] a, final int i, final String what) { return checkNotNull((a != null && i >= 0 && i < a.length ? a[i] : null), what); }
	<T>T checkNotNull(final T a, final String what) {
		// The label is checked as well, so a null label fails the same way, as "what null".
		if(a == null) throw new IllegalArgumentException(checkNotNull(what, "what") + " null");
		return a;
	}
	
	int checkStatus(final int status) throws Exception {
		if (status != 0) {
			// The message uses the simple class name, so a subclass reports under its own name.
			throw new Exception(keytoolx + " returned status " + status);
		}
		return status;
	}
	
	/**
	 * Invoke keytool using the given command line arguments, throwing an exception on a non zero exit status.
	 * 
	 * @param args as a command line
	 * @return the exit status.
	 * @throws Exception on first problem.
	 */
	public static int invokeThrow(final String ... args) throws Exception { return instance().iinvokeThrow(args); }
	/**
	 * With a null stream, an empty command line prints nothing but still returns 1, which
	 * checkStatus turns into an exception.
	 */
	int iinvokeThrow(final String ... args) throws Exception { return checkStatus(iinvoke((PrintStream)null, args)); }
	
	/**
	 * Invoke keytool using the given command line arguments.
	 * 
	 * @param args as a command line
	 * @return the exit status.
	 * @throws Exception on first problem.
	 */
	public static int invoke(final String ... args) throws Exception { return instance().iinvoke(args); }
	int iinvoke(final String ... args) throws Exception { return iinvoke((PrintStream)null, args); }
	
	/**
	 * Invoke keytool using the given command line arguments, throwing an exception on a non zero exit status.
	 * 
	 * @param out if non null, the usage message is printed to this stream when no arguments are given.
	 * @param args as a command line
	 * @return the exit status.
	 * @throws Exception on first problem.
	 */
	public static int invokeThrow(final PrintStream out, final String ... args) throws Exception { return instance().iinvokeThrow(out, args); }
	int iinvokeThrow(final PrintStream out, final String ... args) throws Exception { return checkStatus(iinvoke(out, args)); }
	
	/**
	 * Invoke keytool using the given command line arguments.
	 * 
	 * @param out if non null, the usage message is printed to this stream when no arguments are given.
	 * @param args as a command line
	 * @return the exit status.
	 * @throws Exception on first problem.
	 */
	public static int invoke(final PrintStream out, final String ... args) throws Exception { return instance().iinvoke(out, args); }
	int iinvoke(final PrintStream out, final String ... args) throws Exception {
		// With no arguments, keytool is never started and status 1 is returned.
		if(args == null || args.length == 0) {
			if(out != null) out.println(keytoolx
							+ " [-keytool <java keytool command name> (default " + keytool + ")] -host <hsm/proxy host/ip> [-port <hsm/proxy tcp port> (default " + port + ")] -user <hsm user/partition> [-password <hsm user/partition password> (else entered later)] [-proxyuser <proxy user> (default none / no proxy)] [-proxypassword <proxy user password> (default none)] [-logging (default false)] [-keystore <keystore name> (default unique temporary file)]"
					);
			return 1;
		} else {
			
			/* Command line arguments for keytool when configured by us. */
			final LinkedList<String> cmd = new LinkedList<String>();
			
			/* Command line arguments for keytool when invoked plain, including host, user and passwords. */
			final LinkedList<String> cmdplain = new LinkedList<String>();
			
			/// Process the arguments, collecting those for keytool in cmd and those for a plain invocation in cmdplain.
			/// An explicit index i allows an option to take the following argument as its value.
			for(int i = 0; i < args.length; i++) {
				// Each argument first goes to cmdplain; options meant only for us take it back out
				// with removeLast, and options with a value append that value.
				String arg = checkNotNull(args, i, "argument");
				cmdplain.add(arg);
				
				/* Options with a value, used by us and kept only for a plain invocation. */
				if(arg.equals("-keytool")) {
					// A trailing option without a value reads past the end of args, which
					// checkNotNull reports as "... null" instead of an index exception.
					arg = checkNotNull(args, ++i, "keytool argument");
					keytool = arg;
					cmdplain.removeLast();
					
				} else if(arg.equals("-host")) {
					arg = checkNotNull(args, ++i, "host argument");
					host = arg;
					cmdplain.add(arg);
					
				} else if(arg.equals("-port")) {
					arg = checkNotNull(args, ++i, "port argument");
					port = arg;
					cmdplain.add(arg);
					
				} else if(arg.equals("-user")) {
					arg = checkNotNull(args, ++i, "user argument");
					user = arg;
					cmdplain.add(arg);
					
				} else if(arg.equals("-password")) {
					arg = checkNotNull(args, ++i, "password argument");
					password = arg;
					cmdplain.add(arg);
					
				} else if(arg.equals("-proxyuser")) {
					arg = checkNotNull(args, ++i, "proxyuser argument");
					proxyuser = arg;
					cmdplain.add(arg);
					
				} else if(arg.equals("-proxypassword")) {
					arg = checkNotNull(args, ++i, "proxypassword argument");
					proxypassword = arg;
					cmdplain.add(arg);
					
				/* Options without a value, used only by us. */
				} else if(arg.equals("-logging")) {
					logging = true;
					cmdplain.removeLast();
					
				} else if(arg.equals("-invokedirect")) {
					invokedirect = true;
					cmdplain.removeLast();
					
				} else if(arg.equals("-invokeplain")) {
					invokeplain = true;
					cmdplain.removeLast();
					
				} else if(arg.equals("-useuserhomedirectoryfortemporaryfiles")) {
					useuserhomedirectoryfortemporaryfiles = true;
					cmdplain.removeLast();
					
				/* Options with a value, used by us to configure keytool. */
				} else if(arg.equals("-keystore")) {
					// These keytool options are kept out of cmd because they are appended later
					// from the fields, so a given value replaces the default instead of being
					// passed twice.
					arg = checkNotNull(args, ++i, "keystore argument");
					keystore = arg;
					cmdplain.add(arg);
					
				} else if(arg.equals("-storetype")) {
					arg = checkNotNull(args, ++i, "storetype argument");
					storetype = arg;
					cmdplain.add(arg);
					
				} else if(arg.equals("-providername")) {
					arg = checkNotNull(args, ++i, "providername argument");
					providername = arg;
					cmdplain.add(arg);
					
				} else if(arg.equals("-providerclass")) {
					arg = checkNotNull(args, ++i, "providerclass argument");
					providerclass = arg;
					cmdplain.add(arg);
					
				} else if(arg.equals("-providerpath")) {
					arg = checkNotNull(args, ++i, "providerpath argument");
					providerpath = arg;
					cmdplain.add(arg);
					
				/* Everything else is passed on to keytool. */
				} else {
					// Unrecognised arguments also stay in cmdplain from above, so both lists carry
					// them.
					cmd.add(arg);
				}
			}
			// The program name goes first only after parsing; invokeDirect later drops element 0
			// and passes the rest as the arguments.
			cmdplain.addFirst(keytool);
			cmd.addFirst(keytool);
			
			/// If requested will simply invoke while deliberately not configuring keytool.  This of course reveals the host, ports, user and password.
			if(invokeplain) {
				// The plain path passes no environment and creates no keystore file, so there is
				// nothing to delete.
				if(invokedirect) return invokeDirect(cmdplain, null);
				return invoke(cmdplain, null);
			}
			
			/// Determine all appropriate settings.
			final String pathseparator = File.pathSeparator;
			final String ourclasspath = System.getProperty("java.class.path");
			if(ourclasspath != null && ourclasspath.length() != 0) {
						// Our own path is appended after any given value, e.g. "primusX.jar" with
						// class path "a.jar" on Unix gives "primusX.jar:a.jar".
						providerpath = (providerpath == null ? ourclasspath : providerpath + pathseparator + ourclasspath);
			}
			final String ourmodulepath = System.getProperty("jdk.module.path");
			if(ourmodulepath != null && ourmodulepath.length() != 0) {
						providerpath = (providerpath == null ? ourmodulepath : providerpath + pathseparator + ourmodulepath);
			}
			
			/// Create temporary keystore file as required.
			keystore = createTemporaryFile(keystore);
			
			/// Create/update keystore with our configuration settings.
			doKeystore();
			
			/* The keystore file is removed afterwards. */
			try {
				
				// Names use '_' so they can be environment variables; invokeDirect turns them into
				// property names, e.g. com_solrefen_primus_jce_logging becomes
				// com.solrefen.primus.jce.logging. The finally below deletes the keystore file
				// even when it was named with -keystore.
				final Map<String,String> env = new HashMap<String,String>();
				
				// A null keystore means the provider is configured in this JVM, so keytool gets
				// the fixed NONE store and no provider class or path.
				if(keystore == null) {
					cmd.add("-keystore"); cmd.add("NONE");
					cmd.add("-storepass"); cmd.add("NONENONE");
					cmd.add("-storetype"); cmd.add(storetype);
					cmd.add("-providername"); cmd.add(providername);
					
				} else {
					cmd.add("-keystore"); cmd.add(keystore);
					// Without -password, no -storepass is passed and the password is entered
					// later.
					if(password != null) {
						if(invokedirect) {
							cmd.add("-storepass"); cmd.add(password);
						} else {
							/* A spawned keytool reads the password from its environment instead of its command line. */
							cmd.add("-storepass:env"); cmd.add("KEYTOOLX_STOREPASS");
							env.put("KEYTOOLX_STOREPASS", password);
						}
					}
					cmd.add("-storetype"); cmd.add(storetype);
					cmd.add("-providername"); cmd.add(providername);
					cmd.add("-providerclass"); cmd.add(providerclass);
					cmd.add("-providerpath"); cmd.add(providerpath);
					
					/* We also set our environment for a JVM that is launched from keytool or invoked directly. */
					env.put("com_solrefen_primus_jce_pushProviderToFrontInitially", String.valueOf(true));
					env.put("com_solrefen_primus_jce_forceProviderAtFrontInitially", String.valueOf(true));
					env.put("com_solrefen_primus_jce_preferThreadLocalConfigDefault", String.valueOf(false));
				}
				
				if(logging) {
					/* We also set our logging on environment for a JVM that is launched from keytool or invoked directly. */
					env.put("com_solrefen_primus_jce_logging", String.valueOf(true));
				}
				
				/* Ask the provider to skip Primus certificates. */
				env.put("com_solrefen_primus_jce_skipPrimusCerts", String.valueOf(true));
				
				if(invokedirect) return invokeDirect(cmd, env);
				return invoke(cmd, env);
				
			} finally {
				/* Finish by cleaning up. */
				if(keystore != null) new File(keystore).delete();
			}
		}
	}
	
	/**
	 * The simple name of the runtime class names messages and temporary files, so a subclass uses
	 * its own name.
	 */
	final String keytoolx = this.getClass().getSimpleName();
	String keytool = "keytool";
	String host = null;
	String port = "2300";
	String user = null;
	String password = null;
	String proxyuser = null;
	String proxypassword = null;
	String keystore = null;
	String normalStoretype = "Primus";
	String storetype = normalStoretype;
	String providername = "SolrefenPrimusXSeries";
	String providerclass = "com.solrefen.primus.jce.PrimusProvider";
	String providerpath = "primusX.jar";
	boolean logging = false;
	boolean invokedirect = false;
	boolean invokeplain = false;
	boolean useuserhomedirectoryfortemporaryfiles = false;
	
	/**
	 * Returns the path of a new, empty file; a preset name is used as given and any file already
	 * there is deleted first.
	 */
	String createTemporaryFile(final String presetfile) throws Exception {
		
		/* Determine file name to be used for the temporary in a platform independent way. */
		String file;
		if(presetfile == null) {
			final String fileseparator = File.separator;
			final String temporaryfileprefix = keytoolx + ".";
			final String temporaryfilesuffix = ".tmp.keystore";
			// The random UUID keeps concurrent runs apart; without user.home the current directory
			// is used.
			if(useuserhomedirectoryfortemporaryfiles) {
				/* Put the file into the user home directory. */
				file = System.getProperty("user.home", ".") + fileseparator + temporaryfileprefix + UUID.randomUUID().toString() + temporaryfilesuffix;
				
			} else {
				// createTempFile already creates the file; it is deleted below and created again
				// with owner-only permissions.
				file = File.createTempFile(temporaryfileprefix, temporaryfilesuffix).getPath();
			}
		} else {
			file = presetfile;
		}

		/* Prepare the file by removing, if any, older versions. */
		File ffile = new File(file);
		// The result of delete is not checked; if the file survives, createFile below throws
		// FileAlreadyExistsException.
		if(ffile.exists()) {
			ffile.delete();
		}
		
		/* Then create the file readable and writable by the owner only, where supported. */
		Path fpath = Paths.get(ffile.getPath());
		// On file systems without POSIX attributes, createFile throws
		// UnsupportedOperationException, and the file is then created with default permissions.
		try {
			final Set<PosixFilePermission> permissions = new HashSet<PosixFilePermission>();
			permissions.add(PosixFilePermission.OWNER_READ);
			permissions.add(PosixFilePermission.OWNER_WRITE);
			
			FileAttribute<?> ownerOnlyPermissions = PosixFilePermissions.asFileAttribute(permissions);

			// createFile fails if the path exists, so a file created by someone else after the
			// delete is never reused.
			Files.createFile(fpath, ownerOnlyPermissions);
		}
		catch(UnsupportedOperationException e) {
			/* File system without POSIX permissions. */
			Files.createFile(fpath);
		}
		
		return file;
	}
	
	/**
	 * Write our configuration settings into the keystore file.
	 */
	void doKeystore() throws Exception {
		final String keystore = this.keystore;
		// Only a null path from createTemporaryFile skips writing.
		if(keystore == null) return;
		
		final String lineseparator = System.lineSeparator();
		final ByteArrayOutputStream keystoreconfig = new ByteArrayOutputStream();
		// The stream is closed, and so flushed into the buffer, before the buffer is read below.
		try (
			@SuppressWarnings("resource") PrintStream keystoreconfigstream = new PrintStream(keystoreconfig, false, StandardCharsets.UTF_8.name())
		) {
			// A null value leaves out the whole line, e.g. host "h" gives
			// "com.solrefen.primus.jce.credentials.host=h" while a missing proxy user gives no
			// line; the password is never written here.
			optionallyAppend(keystoreconfigstream, "com.solrefen.primus.jce.credentials.host=", host, lineseparator);
			optionallyAppend(keystoreconfigstream, "com.solrefen.primus.jce.credentials.port=", port, lineseparator);
			optionallyAppend(keystoreconfigstream, "com.solrefen.primus.jce.credentials.user=", user, lineseparator);
			optionallyAppend(keystoreconfigstream, "com.solrefen.primus.jce.storeLoadedConfig=true", lineseparator);
			optionallyAppend(keystoreconfigstream, "com.solrefen.primus.jce.primusProxyUser=", proxyuser, lineseparator);
			optionallyAppend(keystoreconfigstream, "com.solrefen.primus.jce.primusProxyPassword=", proxypassword, lineseparator);
		}
		final File keystorefile = new File(keystore);
		// Opening truncates the empty file created earlier and writes the whole configuration at
		// once.
		try(FileOutputStream keystoreout = new FileOutputStream(keystorefile)) {
			keystoreout.write(keystoreconfig.toByteArray());
		}
	}
	
	/**
	 * A null stream or null array writes nothing; the stream is returned for chaining.
	 */
	private static PrintStream optionallyAppend(final PrintStream printStream, final String ... whats) {
		if(printStream != null && whats != null) {
			for(String what : whats) { // Append nothing if any part is null.
				if(what == null) return printStream;
			}
			for(String what : whats) {
				// The first pass proved every part non null, so null here means the array was
				// changed meanwhile.
				if(what == null) throw new ConcurrentModificationException();
				printStream.append(what);
			}
		}
		return printStream;
	}
			
	/**
	 * Invoke an operating system program with optional environment and wait for it to finish.  All input and output is inherited.
	 * @param cmd is the command to run, containing the program name and command line arguments.
	 * @param env is the environment entries to add, if any.
	 * @return the exit status of the operating system program.
	 * @throws Exception on start problems.
	 */
	int invoke(final List<String> cmd, final Map<String,String> env) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd);
		
		/* Put given entries into existing environment. */
		if(env != null) {
			// Entries are merged into the inherited environment, replacing variables of the same
			// name.
			pb.environment().putAll(env);
		}
		
		// Inherited I/O lets keytool prompt on our console; this blocks until it exits.
		return pb.inheritIO().start().waitFor();
	}
	
	/**
	 * Invoke the keytool main method directly inside the JVM with optional environment as system properties.
	 * @param cmd is the command to run, containing the program name and command line arguments.
	 * @param env is the environment, if any, set as system properties with '_' replaced by '.' and restored afterwards.
	 * @return the exit status.
	 * @throws Exception on invocation problems.
	 */
	int invokeDirect(final List<String> cmd, final Map<String,String> env) throws Exception {
		/* Set system properties as appropriate. */
		final Map<String,String> oldSystemSetPropertyEntries = new HashMap<String,String>();
		if(env != null) {
			for(Map.Entry<String,String> entry : env.entrySet()) {
				// This turns the environment names into property names, e.g.
				// com_solrefen_primus_jce_logging into com.solrefen.primus.jce.logging.
				String key = entry.getKey().replace('_', '.');
				String oldValue = systemSetProperty(key, entry.getValue());
				// A property that was absent is stored as null, so the restore below clears it
				// instead of setting it.
				oldSystemSetPropertyEntries.put(key, oldValue);
			}
		}
		
		try {
			/* Instead of spawning a new JVM, the main method is invoked with the arguments after the program name. */
			final String[] cmdstr = cmd.subList(1, cmd.size()).toArray(new String[0]);
			
			// The properties com.solrefen.primus.tool2.keytoolClassName and keytoolMethodName
			// below can replace these defaults.
			String keytoolClassName = "sun.security.tools.keytool." + "Main";
			String keytoolMethodName = "main";
			final String propertyPrefix = "com.solrefen.primus.tool2.";
			
			/* Check system properties to see if we have a deviating configuration. */
			final String keytoolprogram = "keytool";
			final String keytoolClassNameX = keytoolprogram + "ClassName";
			final String keytoolClassNameSearch = propertyPrefix + keytoolClassNameX;
			final String keytoolMethodNameX = keytoolprogram + "MethodName";
			final String keytoolMethodNameSearch = propertyPrefix + keytoolMethodNameX;
			
			/* Replace if we have configured these properties. */
			String keytoolClassNameFound;
			keytoolClassNameFound = System.getProperty(keytoolClassNameSearch); if(keytoolClassNameFound != null) keytoolClassName = keytoolClassNameFound;
			String keytoolMethodNameFound;
			keytoolMethodNameFound = System.getProperty(keytoolMethodNameSearch); if(keytoolMethodNameFound != null) keytoolMethodName = keytoolMethodNameFound;
			
			/* Remember the current provider list. */
			ProviderList pl = ProviderList.get();
			try {
				/* Invoke the main method; on an access problem add a hint as cause or else as suppressed exception. */
				return invokeDirect(keytoolClassName, keytoolMethodName, cmdstr);
			} catch(IllegalAccessException e) {
				IllegalAccessException hint = new IllegalAccessException("hint: you might want to use a java option --add-opens=<module>/<javapackage>=ALL-UNNAMED");
				try {
					// initCause throws IllegalStateException when a cause is already set, hence
					// the fallback to addSuppressed.
					e.initCause(hint); //May fail
				}
				catch(RuntimeException f) {
					try {
						e.addSuppressed(hint); //May fail
					}
					catch(NoClassDefFoundError | NoSuchMethodError | RuntimeException g) {
						//Ignore, went as far as we can.
					}
				}
				// The original exception is always rethrown, with or without the hint attached.
				throw e;
			} finally {
				/* Restore the provider list. */
				pl.reset();
			}
		} finally {
			/* Restore system properties. */
			for(Map.Entry<String,String> entry : oldSystemSetPropertyEntries.entrySet()) {
				systemSetProperty(entry.getKey(), entry.getValue());
			}
		}
	}
	
	/**
	 * Convert the given name to a Class instance, throwing ClassNotFoundException as required.
	 * @param name non null to be resolved.
	 * @return Class instance at runtime.
	 * @throws ClassNotFoundException as required.
	 */
	Class<?> findClass(final String name) throws ClassNotFoundException {
		// Resolves through this class's loader; a subclass may add more loaders.
		return Class.forName(name);
	}
	
	int invokeDirect(final String keytoolClassName, final String keytoolMethodName, final String[] cmdstr) throws Exception {
		final Class<?> cla = findClass(checkNotNull(keytoolClassName, "keytool class name"));
		// The method is looked up by the parameter type String[], i.e. main(String[]);
		// getDeclaredMethod throws if it is absent.
		final Method met = checkNotNull(cla.getDeclaredMethod(checkNotNull(keytoolMethodName, "keytool method name"), checkNotNull(cmdstr, "command string").getClass()), "method");
		/* Do without permission access check. */
		met.setAccessible(true);
		
		/* A normal return of the static method counts as success. */
		met.invoke(null, new Object[] { cmdstr });
		return 0;
	}
	
	/* Sets the system property, or clears it for a null value, returning the previous value. */
	String systemSetProperty(final String key, final String setValue) {
		// System.setProperty rejects a null value, so null means clearing.
		if(setValue == null) return System.clearProperty(key);
		return System.setProperty(key, setValue);
	}
}
