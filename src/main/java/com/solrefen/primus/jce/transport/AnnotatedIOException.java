/*
 * Wraps an IOException together with the channel it happened on. The message names the channel and
 * every non-null exception passed in. The shorter constructors delegate with nulls.
 */
package com.solrefen.primus.jce.transport;

import java.io.IOException;
import java.nio.channels.Channel;

/**
 * Annotated {@link IOException}
 */
public class AnnotatedIOException extends IOException {
	
	/**
	 * Transient, so after deserialization getChannel returns null.
	 */
	private final transient Channel chan;

	private static final long serialVersionUID = 7602830325118581234L;
	
	/**
	 * 
	 * @param chan Channel from which the IOException occurred
	 * @param ioCause IO Exception cause
	 * @param optionalAdditionalMoreInterestingCause Additional Exception that is interesting thrown
	 */
	public AnnotatedIOException(Channel chan, IOException ioCause, Throwable optionalAdditionalMoreInterestingCause) {
		this(chan,ioCause,optionalAdditionalMoreInterestingCause, null);
	}	

	public AnnotatedIOException(Channel chan, IOException ioCause, Throwable optionalAdditionalMoreInterestingCause, Throwable oneMore) {
		// Cause precedence is the additional cause, then oneMore, then ioCause. Example: (ch, ioe,
		// null, x) gives cause x and the message "i/o exception on ch: ioe: x".
		super(msgfor(chan, ioCause, optionalAdditionalMoreInterestingCause, oneMore), optionalAdditionalMoreInterestingCause != null ? optionalAdditionalMoreInterestingCause : oneMore != null ? oneMore : ioCause);
		this.chan=chan;
	}	
	
	private static String msgfor(Channel chan, Throwable... exceptions) {
		StringBuilder sb = new StringBuilder();
		sb.append("i/o exception on ").append(chan);
		for (Throwable e : exceptions)
			if (e != null)
				sb.append(": ").append(e);
		return sb.toString();
	}
	public AnnotatedIOException(Channel chan, IOException ioCause) {
		this(chan,ioCause,null);
	}

	public Channel getChannel() {
		return chan;
	}
}
