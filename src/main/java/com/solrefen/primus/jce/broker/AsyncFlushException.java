/*
 * Exception for failed asynchronous broker flushes whose message can carry the time the exception
 * was created. The "AsyncFlushException.printTime" property is read once at class load and
 * defaults to false. Only when it is true does getMessage append the creation time in parentheses.
 */
package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AsyncFlushException extends AsyncBrokerException {
    private static final long serialVersionUID = 6855738491991318736L;

    private static final boolean printTime = 
            PrimusJceConfiguration.getBooleanProperty("AsyncFlushException.printTime",false);
    private static final String dateFormatString = "yyyy-MM-dd'T'HH:mm:ssXXX";
    private static final Locale dateFormatLocale = Locale.US;

    /**
     * Taken at construction, so the printed time is when the exception was made, not when
     * getMessage is later called.
     */
    private final long time = System.currentTimeMillis();
    
    public AsyncFlushException() {
        super();
    }

    public AsyncFlushException(String message) {
        super(message);
    }

    public AsyncFlushException(String message, Throwable cause) {
        super(message, cause);
    }

    public AsyncFlushException(Throwable cause) {
        super(cause);
    }
    
    @Override
    public String getMessage() {
        String msg = super.getMessage();
        if (!printTime)
            return msg;
        // A fresh SimpleDateFormat per call, because that class is not thread-safe. The pattern
        // gives a local date-time with its UTC offset. A null message yields just "(time)";
        // otherwise the result is the message, a space, then "(time)".
        String txt = "(" + 
                new SimpleDateFormat(dateFormatString,dateFormatLocale).format(new Date(time)) + 
                ")";
        if (msg == null)
            return txt;
        return msg + " " + txt;
    }
}
