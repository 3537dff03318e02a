/*
 * A PrimusAuthorizationException subtype whose four constructors pass their arguments to the
 * matching superclass constructors, so callers can catch it apart from other authorization
 * failures.
 */
package com.solrefen.primus.jce;

public class PrimusAuthorizationPreValidException extends PrimusAuthorizationException
{

    private static final long serialVersionUID = 4025737118674619312L;

    public PrimusAuthorizationPreValidException()
    {
        super();
    }

    public PrimusAuthorizationPreValidException(String message)
    {
        super(message);
    }

    public PrimusAuthorizationPreValidException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public PrimusAuthorizationPreValidException(Throwable cause)
    {
        super(cause);
    }

}
