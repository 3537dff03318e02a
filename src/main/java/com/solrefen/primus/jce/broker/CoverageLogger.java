/*
 * Logs every request passing down the chain together with the call stack that issued it; responses
 * pass through untouched. Output goes to the command logger when logging is on. Otherwise it goes
 * to the file named by the AsyncBroker setting, and failing that to standard output.
 */
package com.solrefen.primus.jce.broker;

import com.solrefen.primus.jce.async.AsyncBroker;
import com.solrefen.primus.jce.file.FileStreams;
import com.solrefen.primus.jce.logger.ExceptionInformationExtractor;
import com.solrefen.primus.jce.logger.Levels;
import com.solrefen.primus.jce.logger.Log;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.serialization.Request;

import java.io.FileNotFoundException;
import java.io.PrintStream;

class CoverageLogger extends BrokerStack {
    /**
     * Read from AsyncBroker once, when this class loads.
     */
    private static final boolean logCommandCallStack = AsyncBroker.logCommandCallStack;
    private static final String logCommandCallStackOutput = AsyncBroker.logCommandCallStackOutput;
    
    /**
     * Shared by all instances; opened on the first write to the file and kept open after that.
     */
    private static PrintStream logCommandCallStackOutputStream = null;

    CoverageLogger(BrokerStack next) {
        super(next);
    }

    @Override
    public Request serviceSimple(Request request) {
        logLocation(request);
        return request;
    }
    
    protected void logLocation(Request request) {
        if (logCommandCallStack) {
            // The exception is never thrown; it only captures the current stack trace for the
            // message.
            Exception e = new LogLocationStackTraceException();
            String msg = request + " @ " + 
                    new ExceptionInformationExtractor(e);
            if (Log.logging) {
                Loggers.COMND_LOG.log(Levels.notice,msg);
            } else if (logCommandCallStackOutput != null) {
                // Locks on the class because the stream is static and shared by all instances.
                // This also keeps the lazy open, the write and the flush of one line together.
                synchronized(this.getClass()) {
                    if (logCommandCallStackOutputStream == null)
                        try {
                            logCommandCallStackOutputStream =
                                FileStreams.bufferedAppendingPrintStream(logCommandCallStackOutput);
                        } catch (FileNotFoundException f) {
                            // A file that cannot be opened becomes an AssertionError, which
                            // propagates out of the request hook to the caller.
                            throw new AssertionError(f);
                        }
                    logCommandCallStackOutputStream.println(msg);
                    // Flushed after each line, so entries reach the file without waiting for the
                    // buffer to fill.
                    logCommandCallStackOutputStream.flush();
                }
            } else
                System.out.println(msg);
        }
    }
    
    protected static class LogLocationStackTraceException extends Exception {
        private static final long serialVersionUID = -2129106836918751459L;

        public LogLocationStackTraceException() {
            super();
        }
    }
}
