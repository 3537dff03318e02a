/*
 * Per-class loggers that add a default level tag, let a JavaLogger decide whether to continue, and
 * then write a formatted line to a per-instance stream or to one shared stream. The static
 * initializer picks the shared stream once from configuration: an appending file when file logging
 * is on and a file is named, otherwise a syslog adapter when syslog is on, otherwise standard
 * error. That stream is wrapped in a time-stamping print stream only when logging is enabled. get
 * caches one instance per class, and setOutputStream redirects a single instance.
 */
package com.solrefen.primus.jce.logger;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.file.FileStreams;
import com.solrefen.primus.jce.monitoring.PrintStreamFactory;
import com.solrefen.primus.jce.monitoring.SyslogAdapter;
import com.solrefen.primus.jce.monitoring.TimeOutputStream;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration3;
import com.solrefen.primus.jce.stats.ClassName;
import com.solrefen.primus.jce.tcp.TcpChannel;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Log {
	/**
	 * When false, the shared stream stays null, so only instances given their own stream through
	 * setOutputStream print anything.
	 */
	public static final boolean logging = PrimusJceConfiguration3.getBooleanProperty("logging", false);
	private static final boolean loggingThreadName = PrimusJceConfiguration
			.getBooleanProperty("loggingThreadName", true);
	private static final boolean loggingLoggerClassName = PrimusJceConfiguration
			.getBooleanProperty("loggingLoggerClassName", true);

	private static final boolean filelogging = PrimusJceConfiguration.getBooleanProperty("filelogging", false);
	private static final String filelogFile = PrimusJceConfiguration.getStringProperty("filelogFile", null);
	private static final boolean bufferLoggingOutputStreams = PrimusJceConfiguration
			.getBooleanProperty("bufferLoggingOutputStreams", true);
	private static final boolean syslogging = PrimusJceConfiguration.getBooleanProperty("syslogging", false);
	private static final String syslogHost = PrimusJceConfiguration.getStringProperty("syslogHost", null);
	/**
	 * -1 stays in effect when no service name is configured or the service lookup fails.
	 */
	private static final int syslogPort = PrimusJceConfiguration.getIntegerProperty("syslogPort", -1);
	private static final String syslogService = PrimusJceConfiguration.getStringProperty("syslogService", null);
	private static final int resolvedSyslogPort;
	private static final String maximalSyslogLevelToLog;
	/**
	 * Level filtering in the private log method runs only when this ordinal is non-negative.
	 */
	private static final int maximalSyslogLevelToLogOrdinal;
	private static final boolean considerMaximalSyslogLevelToLog;

	private static final String loggingDefaultLevelDefault = "debug";
	private static final String loggingDefaultLevel;
	/**
	 * Bracketed default level: "debug" becomes "[debug]" and "[warn]" is kept as is. It is null
	 * when the property is null or the literal string "null".
	 */
	private static final String loggingDefaultLevelFormated;

	private static FileOutputStream appendingFileOutputStream(String outFile) {
		try {
			return FileStreams.appendingOutputStream(outFile);
		} catch (FileNotFoundException e) {
			throw new PrimusProviderException(e);
		}
	}

	/**
	 * A null stream is returned unchanged rather than wrapped.
	 */
	private static OutputStream configurablyBufferOutputStream(OutputStream out) {
		return (bufferLoggingOutputStreams && out != null) ? new BufferedOutputStream(out) : out;
	}

	private static final OutputStream baseOut;

	private final static PrintStream out;
	static {
		// a configured syslog service name overrides the configured port, if it resolves
		int port = syslogPort;
		if (syslogService != null) {
			// Both kinds of lookup failure are swallowed, which leaves the configured port in
			// place.
			try {
				port = TcpChannel.resolveTcpPortByServices(syslogService);
			} catch (IOException e) {
			} catch (RuntimeException e) {
			}
		}
		resolvedSyslogPort = port;
		maximalSyslogLevelToLog = PrimusJceConfiguration.getStringProperty("maximalSyslogLevelToLog", null);
		maximalSyslogLevelToLogOrdinal = SyslogAdapter.priorityNameOrdinal(maximalSyslogLevelToLog);
		considerMaximalSyslogLevelToLog = PrimusJceConfiguration.getBooleanProperty("considerMaximalSyslogLevelToLog",
				true);
		// Interned, so equal level strings share one instance.
		loggingDefaultLevel = intern(PrimusJceConfiguration.getStringProperty("loggingDefaultLevel",
				loggingDefaultLevelDefault));
		loggingDefaultLevelFormated = intern(((loggingDefaultLevel != null) && !loggingDefaultLevel.equals("null"))
				? (loggingDefaultLevel.startsWith("[") ? loggingDefaultLevel : "[" + loggingDefaultLevel + "]")
				: null);
		// File logging takes precedence over syslog, so with both enabled and a file named, syslog
		// is never opened.
		baseOut = (filelogging && filelogFile != null) ? appendingFileOutputStream(filelogFile)
				: (syslogging ? SyslogAdapter.getSyslogAdapter(syslogHost, resolvedSyslogPort)
						: System.err);

		out = logging ? TimeOutputStream.getTimePrintStream(configurablyBufferOutputStream(baseOut)) : null;
	}

	private static final ConcurrentMap<Class<?>, Log> logs = new ConcurrentHashMap<Class<?>, Log>();

	/**
	 * Loops until the map holds an entry. A Log built by a thread that loses the putIfAbsent race
	 * is discarded, so every caller gets the same instance for a class.
	 */
	public static Log get(Class<?> clazz) {
		Log l;
		while ((l = logs.get(clazz)) == null) {
			logs.putIfAbsent(clazz, new Log(clazz));
		}
		return l;
	}

	private final ClassName clazzName;

	private final JavaLogger javaLogger;

	/**
	 * Volatile, so a stream set by one thread is seen by log calls on other threads.
	 */
	private volatile PrintStream localOut = null;

	private static String intern(String in) {
		return (in == null) ? in : in.intern();
	}

	protected Log(Class<?> clazz) {
		super();
		final ClassName clazzName = new ClassName(clazz);
		this.clazzName = clazzName;
		this.javaLogger = new JavaLogger(clazzName.getLongName());
	}

	/**
	 * Passing null falls back to the shared stream. A time print stream is used as is, a time
	 * output stream only gets a print stream around it (after optional buffering), and any other
	 * stream is wrapped in a new time print stream.
	 */
	public Log setOutputStream(OutputStream outputStream) {
		final PrintStream localOut;
		if (outputStream == null) {
			localOut = null;
		} else if (TimeOutputStream.isTimePrintStream(outputStream)) {
			assert outputStream instanceof PrintStream;
			localOut = (PrintStream) outputStream;
		} else if (TimeOutputStream.isTimeOutputStream(outputStream)) {
			localOut = PrintStreamFactory.printStreamFor(configurablyBufferOutputStream(outputStream));
		} else {
			localOut = TimeOutputStream.getTimePrintStream(configurablyBufferOutputStream(outputStream));
		}
		this.localOut = localOut;
		return this;
	}

	/**
	 * Unless the first argument is a non-empty string starting with '[', the formatted default
	 * level is prepended. For example, log("opened", 3) becomes ("[debug]", "opened", 3), and an
	 * empty argument list becomes just the level. A null array is passed on without a prefix.
	 */
	public void log(Object... args) {
		if (Levels.info != null) {
			if (args != null) {
				Object nextArg0Candidate = (args.length == 0) ? null : args[0];
				String nextArg0CandidateS;
				if ((!(nextArg0Candidate instanceof String))
						|| ((nextArg0CandidateS = (String) nextArg0Candidate).length() == 0)
						|| (nextArg0CandidateS.charAt(0) != '[')) {
					Object[] newargs = new Object[args.length + 1];
					newargs[0] = loggingDefaultLevelFormated;
					System.arraycopy(args, 0, newargs, 1, args.length);
					args = newargs;
				}
			}
		}

		assert javaLogger != null;
		// A false result from the JavaLogger ends the call before any stream is written.
		if (!javaLogger.log(args)) {
			return;
		}

		final PrintStream localOut = this.localOut;
		// The instance's own stream wins; the shared stream is used only when logging is enabled.
		log((localOut != null) ? localOut : (logging ? out : null), args);
	}

	private void log(PrintStream out, Object... args) {
		if (out != null) {
			// Text up to and including the first ']' is ranked, so "[debug] retry" is ranked as
			// "[debug]". The line is dropped only if that name has a known ordinal higher than the
			// configured maximum; unrecognized names pass.
			if (considerMaximalSyslogLevelToLog) {
				if ((maximalSyslogLevelToLogOrdinal >= 0) && (args != null) && (args.length >= 1)) {
					Object args0 = args[0];
					if ((args0 != null) && (args0 instanceof String)) {
						String args0s = (String) args0;
						if ((args0s.length() > 0) && (args0s.charAt(0) == '[')) {
							int i = args0s.indexOf(']');
							if (i != -1) {
								String p = args0s.substring(0, i + 1);
								int o = SyslogAdapter.priorityNameOrdinal(p);
								if ((o >= 0) && (o > maximalSyslogLevelToLogOrdinal)) {
									return;
								}
							}
						}
					}
				}
			}
			final String line = evaluateLogLine(args);
			// Locking the stream keeps lines from threads that share it from interleaving, and
			// flushing each line pushes buffered output out immediately.
			synchronized (out) {
				out.println(line);
				out.flush();
			}
		}
	}

	@Override
	public String toString() {
		return clazzName.getShortName() + " log";
	}

	/**
	 * Builds "[thread] ShortName - formatted args", omitting each prefix part whose flag is off.
	 * The " -" separator appears only if some prefix part was written. The space after it is
	 * skipped only when the formatted arguments are an empty string; null is appended as "null".
	 */
	private String evaluateLogLine(Object... args) {
		final StringBuilder sb = new StringBuilder();
		int n = 0;
		if (loggingThreadName) {
			if (n > 0) {
				sb.append(" ");
			}
			sb.append("[").append(Thread.currentThread().getName()).append("]");
			n++;
		}
		if (loggingLoggerClassName) {
			if (n > 0) {
				sb.append(" ");
			}
			sb.append(clazzName.getShortName());
			n++;
		}
		if (n > 0) {
			sb.append(" ");
			sb.append("-");
			n++;
		}
		final String annotations = AnnotationsFormatter.format(args);
		if ((n > 0) && ((annotations == null) || (annotations.length() > 0))) {
			sb.append(" ");
		}
		sb.append(annotations);
		return sb.toString();
	}
}
