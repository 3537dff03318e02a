package com.solrefen.primus.tool2;

import com.solrefen.primus.jce.logger.Log;

/**
 * The loggers of this package, collected within one class.
 */
class Loggers {
	/**
	 * Each logger is keyed by its own private nested class, which keeps the three loggers
	 * distinct.
	 */
	public static final Log keytool_LOG = Log.get(keytoolLog.class); private static class keytoolLog { }
	
	public static final Log jarsigner_LOG = Log.get(jarsignerLog.class); private static class jarsignerLog { }
	
	public static final Log providerlist_LOG = Log.get(providerlistLog.class); private static class providerlistLog { }
}
