package com.solrefen.primus.tool2;

import java.lang.reflect.Method;

public class PrimusPasswordBlindingAes {

	// @formatter:off

	/**
	 * Calls "com.solrefen.primus.tool2.PrimusPasswordBlinding" with the
	 * argument -aes put in front of the given arguments.
	 * 
	 * @param args
	 * @throws Exception
	 */
	// @formatter:on
	public static void main(String[] args) throws Exception {

		{
			// prepend "-aes" to the arguments
			String[] argsx = new String[args.length + 1];
			// With no further arguments this yields exactly {"-aes"}, which shows the usage under
			// the Aes name.
			argsx[0] = "-aes";
			System.arraycopy(args, 0, argsx, 1, args.length);
			args = argsx;
		}

		// Exceptions thrown by the target main arrive wrapped in InvocationTargetException.
		Class<?> forName = Class.forName("com.solrefen.primus.tool2.PrimusPasswordBlinding");
		Method declaredMethod = forName.getDeclaredMethod("main", args.getClass());
		declaredMethod.invoke(null, new Object[] { args });
	}
}
