/*
 * Specializes JarSignerX0 for the Primus provider. doSetup registers the provider and applies
 * host, proxy and login settings taken from the parsed options. The whole invocation, setup
 * included, runs between a ProviderList get and reset. The reflective jarsigner call is logged
 * with its status or its exception.
 */
package com.solrefen.primus.tool2;

import com.solrefen.primus.jce.PrimusConfiguration;
import com.solrefen.primus.jce.PrimusLogin;
import com.solrefen.primus.jce.PrimusProvider;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.security.Security;

public class JarSignerXX extends JarSignerX0 {

	static JarSignerXX instance() {
		return new JarSignerXX();
	}
	
	JarSignerXX() {}

	public static void main(String... args) throws Exception {
		instance().runMain(args);
	}

	// external entry points

	public static int invokeThrow(String... args) throws Exception {
		return instance().invokeThrowImpl(args);
	}
	public static int invoke(String... args) throws Exception {
		return instance().invokeImpl(args);
	}

	public static int invokeThrow(PrintStream out, String... args) throws Exception {
		return instance().invokeThrowImpl(out, args);
	}
	public static int invoke(PrintStream out, String... args) throws Exception {
		return instance().invokeImpl(out, args);
	}

	@Override
	int invokeImpl(PrintStream out, String... args) throws Exception {
		// Wrapping super.invokeImpl places doSetup and the jarsigner call inside this get and
		// reset.
		ProviderList pl=ProviderList.get();
		try {
			return super.invokeImpl(out, args);
		}
		finally {
			pl.reset();
		}
	}

	@Override
	void doSetup() throws Exception {
		install();
		login(host, port, user, password, proxyuser, proxypassword);
	}

	void install() {
		// Checked by name so repeated invocations in one JVM do not add the provider twice.
		if(Security.getProvider(PrimusProvider.getProviderName())==null)
			Security.addProvider(new PrimusProvider());
	}

	void login(String host, String port, String user, String password, String proxyuser, String proxypassword) {
		// Proxy credentials are set if either part was given; the host only when one was given,
		// passing port, which defaults to "2300"; login only with a user, and a missing password
		// is passed as null.
		if(proxyuser!=null || proxypassword!=null)
			PrimusConfiguration.setProxyCredentials(proxyuser, proxypassword==null ? null : proxypassword.toCharArray());
		if(host!=null)PrimusConfiguration.setHsmHost(host, port, user);
		if(user!=null)PrimusLogin.login(user, password==null ? null : password.toCharArray());
	}

	@Override
	int invokeDirect(String jarsignerClassName, String jarsignerMethodName, String[] cmdstr) throws Exception {
		Loggers.jarsigner_LOG.log("invoke direct", jarsignerClassName, jarsignerMethodName);
		try {
			int status=super.invokeDirect(jarsignerClassName, jarsignerMethodName, cmdstr);
			Loggers.jarsigner_LOG.log("invoke direct", "~>", "status", status);
			return status;
		}
		catch(Exception e) {
			// For a reflective failure the cause thrown by main is logged too; the original
			// exception is rethrown unchanged.
			Loggers.jarsigner_LOG.log("invoke direct", "~>", "exception", e, (e instanceof InvocationTargetException) ? e.getCause() : null);
			throw e;
		}
	}

}
