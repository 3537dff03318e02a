package com.solrefen.primus.jce.serialization;

/**
 * The header fields that requests and responses have in common.
 */
public interface ProtocolCommon {

	int getProtocolVersion();

	int getHsmTransactionId();

	int getCommandId();

	int getHsmGeneration();

	int getNetworkTransactionNumber();

	/**
	 * @return the number of payload bytes following the header.
	 */
	int getDataLength();

}
