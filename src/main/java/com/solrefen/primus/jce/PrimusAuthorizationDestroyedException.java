package com.solrefen.primus.jce;

/**
 * The authorization was used after it had been destroyed.
 */
public class PrimusAuthorizationDestroyedException extends PrimusAuthorizationException {
    private static final long serialVersionUID = -400368348844822580L;

    public PrimusAuthorizationDestroyedException() {
        super();
    }
}
