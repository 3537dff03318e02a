/*
 * Builds and parses ephemeral key labels and computes how old such a label is. A label has the
 * form "ephemeral-", then RandomLabel.generateLabel(16), then "-time-", then the current time in
 * milliseconds as lowercase hex. Parsing also accepts a trailing "/..." part after the hex time.
 * main prints this analysis for each command-line argument.
 */
package com.solrefen.primus.jce.object;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Ephemeral {

	private static final String PREFIX_DELIMITER = "-";

	private static final String EPHEMERAL_KEY_LABEL_PREFIX = "ephemeral" + PREFIX_DELIMITER;
	private static final String TIME_MARK_PREFIX = "time" + PREFIX_DELIMITER;
	private static final String TIME_MARK_SUFFIX_PREFIX = PREFIX_DELIMITER + TIME_MARK_PREFIX;

	public static boolean isEphemeralKeyLabel(final String label) {
		return (label != null) && label.startsWith(EPHEMERAL_KEY_LABEL_PREFIX);
	}

	public static boolean isEphemeralKeyLabelWithTimeMark(final String label) {
		return isEphemeralKeyLabel(label) && label.contains(TIME_MARK_SUFFIX_PREFIX);
	}

	public static long getEphemeralKeyTimeMarkAgeMillis(final String ephemeralKeyLabel) {
		return age(getEphemeralKeyTimeMark(ephemeralKeyLabel));
	}

	private static long age(final long time) {
		// Negative if the mark lies ahead of the current clock.
		return System.currentTimeMillis() - time;
	}

	public static long getEphemeralKeyTimeMark(final String ephemeralKeyLabel) {
		if (isEphemeralKeyLabelWithTimeMark(ephemeralKeyLabel)) {
			// Takes everything after the first "-time-" and cuts it at the first "/". For example,
			// a suffix "-time-3e8/x" leaves "3e8", which parses to 1000 ms. A non-hex remainder
			// throws NumberFormatException.
			String timeStamp = ephemeralKeyLabel.substring(ephemeralKeyLabel.indexOf(TIME_MARK_SUFFIX_PREFIX) + TIME_MARK_SUFFIX_PREFIX.length());
			if (timeStamp.contains("/")) {
				timeStamp = timeStamp.substring(0, timeStamp.indexOf("/"));
			}
			return Long.parseLong(timeStamp, 16);
		} else {
			throw new IllegalArgumentException(ephemeralKeyLabel + " is not time marked");
		}
	}

	public static String generateEphemeralKeyLabel() {
		final String ephemeralKeyLabel = EPHEMERAL_KEY_LABEL_PREFIX + RandomLabel.generateLabel(16) + PREFIX_DELIMITER + generateTimeMark();
		assert isEphemeralKeyLabel(ephemeralKeyLabel);
		return ephemeralKeyLabel;
	}

	private static String generateTimeMark() {
		return TIME_MARK_PREFIX + Long.toHexString(System.currentTimeMillis());
	}

	public static void main(final String... args) throws Exception {
		final PrintStream out = System.out;
		for (final String arg : args) {
			out.print(arg + ": ");
			if (isEphemeralKeyLabel(arg)) {
				out.print("ephemeral key label: ");
				if (isEphemeralKeyLabelWithTimeMark(arg)) {
					out.print("with time mark: ");
					try {
						final long time = getEphemeralKeyTimeMark(arg);
						final long age = age(time);
						// Converts milliseconds to days, so 86,400,000 ms prints as 1.0 days. The
						// date is then formatted in the default time zone with its offset.
						out.print("age: " + age + " ms: " + ((age/1000.0/60/60/24)) + " days");
						out.print(": from: " + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date(time)));
					} catch (final RuntimeException e) {
						out.print("exception: " + e);
						// With several arguments the error is only printed and the loop continues;
						// with a single argument it is also rethrown.
						if (args.length == 1) {
							out.println();
							throw e;
						}
					}
				} else {
					out.print("no time mark");
				}
			} else {
				out.print("no ephemeral key label");
			}
			out.println();
		}
	}

}
