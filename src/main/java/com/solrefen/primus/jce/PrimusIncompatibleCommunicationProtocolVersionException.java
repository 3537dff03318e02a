package com.solrefen.primus.jce;

/**
 * The HSM answered with a communication protocol version this provider does not speak.
 */
public class PrimusIncompatibleCommunicationProtocolVersionException extends PrimusCommunicationException {
    private static final long serialVersionUID = -6970247629516389411L;

    public PrimusIncompatibleCommunicationProtocolVersionException(final Throwable cause) {
        super(cause);
    }
}
