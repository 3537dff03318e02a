/*
 * A SpiException that records a request dump when it is created. Each of the eight constructors
 * forwards its arguments to SpiException and then reads RequestDump.lastRequestDump, and
 * getMessage appends the dump, if one was found, to the inherited message.
 */
package com.solrefen.primus.jce.spi0;

import com.solrefen.primus.jce.broker.RequestDump;

public class NotAllowedException extends SpiException {
    private static final long serialVersionUID = -8451779333380350394L;
    /**
     * The dump is read once in the constructor, so the message shows the dump that was current
     * when the exception was created, not when getMessage is later called.
     */
    private final String requestDump;

    public NotAllowedException(int status) {
        super(status);
        // Every constructor repeats this same read after its super call; a new constructor needs
        // it too, or the field stays null and getMessage leaves the message unchanged.
        this.requestDump = RequestDump.lastRequestDump.get();
    }

    public NotAllowedException(String message, int status) {
        super(message, status);
        this.requestDump = RequestDump.lastRequestDump.get();
    }

    public NotAllowedException(String message, Throwable cause, int status) {
        super(message, cause, status);
        this.requestDump = RequestDump.lastRequestDump.get();
    }

    public NotAllowedException(Throwable cause, int status) {
        super(cause, status);
        this.requestDump = RequestDump.lastRequestDump.get();
    }

    public NotAllowedException(int status, Object... annotations) {
        super(status, annotations);
        this.requestDump = RequestDump.lastRequestDump.get();
    }

    public NotAllowedException(String message, int status, Object... annotations) {
        super(message, status, annotations);
        this.requestDump = RequestDump.lastRequestDump.get();
    }

    public NotAllowedException(String message, Throwable cause, int status, Object... annotations) {
        super(message, cause, status, annotations);
        this.requestDump = RequestDump.lastRequestDump.get();
    }

    public NotAllowedException(Throwable cause, int status, Object... annotations) {
        super(cause, status, annotations);
        this.requestDump = RequestDump.lastRequestDump.get();
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        // With no dump, the inherited message is returned as is, null included. With a dump, a
        // null inherited message becomes "null; for " followed by the dump.
        if(requestDump != null){
            message += "; for " + requestDump;
        }
        return message;
    }

}
