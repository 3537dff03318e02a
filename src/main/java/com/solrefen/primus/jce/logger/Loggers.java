/*
 * Holds one shared Log per logging area, each keyed by its own private empty marker class. Because
 * get caches by class, each area gets a distinct, stable instance and name.
 */
package com.solrefen.primus.jce.logger;

public class Loggers {
	/**
	 * Marker classes have no members; only their Class identity and name matter, as keys for
	 * Log.get.
	 */
	private static class ProviderLog {
	}

	private static class CommunicationLog {
	}

	private static class MagicsLog {
	}

	private static class AsynchronousCommunicationLog {
	}

	private static class FlowControlLog {
	}

	private static class FlushLog {
	}

	private static class PingLog {
	}

	private static class CommandsLog {
	}

	private static class ApiLog {
	}

	private static class ServiceLog {
	}

	private static class LineEncryptionLog {
	}

	private static class RolloverLog {
	}

	private static class SanityLog {
	}

	private static class CleanupLog {
	}

	private static class EphemeralLog {
	}

	private static class ConfigLog {
	}

	private static class RandomLog {
	}

	private static class WarningsLog {
	}

	/**
	 * These constants are fetched once, when Loggers is initialized. A stream set with
	 * setOutputStream on one of them affects every caller that uses that constant, since Log.get
	 * returns the same object for the same marker.
	 */
	public static final Log PROVD_LOG = Log.get(ProviderLog.class);
	public static final Log COMM_LOG = Log.get(CommunicationLog.class);
	public static final Log MAGICS_LOG = Log.get(MagicsLog.class);
	public static final Log ASYNC_LOG = Log.get(AsynchronousCommunicationLog.class);
	public static final Log FLOWC_LOG = Log.get(FlowControlLog.class);
	public static final Log FLUSH_LOG = Log.get(FlushLog.class);
	public static final Log PING_LOG = Log.get(PingLog.class);
	public static final Log COMND_LOG = Log.get(CommandsLog.class);
	public static final Log API_LOG = Log.get(ApiLog.class);
	public static final Log SERV_LOG = Log.get(ServiceLog.class);
	public static final Log ENCR_LOG = Log.get(LineEncryptionLog.class);
	public static final Log ROLLV_LOG = Log.get(RolloverLog.class);
	public static final Log SNTY_LOG = Log.get(SanityLog.class);
	public static final Log CLNUP_LOG = Log.get(CleanupLog.class);
	public static final Log EPH_LOG = Log.get(EphemeralLog.class);
	public static final Log CNFG_LOG = Log.get(ConfigLog.class);
	public static final Log RND_LOG = Log.get(RandomLog.class);
	public static final Log WARN_LOG = Log.get(WarningsLog.class);
}
