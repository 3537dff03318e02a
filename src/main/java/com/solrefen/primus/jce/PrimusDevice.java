package com.solrefen.primus.jce;

import com.solrefen.primus.jce.auth.Credentials;
import com.solrefen.primus.jce.broker.RequestBroker;
import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.encoding.BigIntegerEncoding;
import com.solrefen.primus.jce.encoding.DSAHelper;
import com.solrefen.primus.jce.encoding.Equality;
import com.solrefen.primus.jce.encoding.HsmLogLineParsing;
import com.solrefen.primus.jce.encoding.StringEncoding;
import com.solrefen.primus.jce.logger.Levels;
import com.solrefen.primus.jce.logger.Loggers;
import com.solrefen.primus.jce.naming.Algorithm;
import com.solrefen.primus.jce.object.PlainNamedKeyReference;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.KeyReferenceSerialization;
import com.solrefen.primus.jce.serialization.Payload;
import com.solrefen.primus.jce.serialization.PayloadPart;
import com.solrefen.primus.jce.serialization.PayloadTypes;
import com.solrefen.primus.jce.serialization.Request;
import com.solrefen.primus.jce.serialization.Response;
import com.solrefen.primus.jce.serialization.Util;
import com.solrefen.primus.jce.session.HsmTransactionNumber;
import com.solrefen.primus.jce.spi0.JceCommands;
import com.solrefen.primus.jce.spi0.SpiException;
import com.solrefen.primus.jce.spi0.SpiHelper;
import com.solrefen.primus.jce.spi2.DeterministicSignature;
import com.solrefen.primus.jce.spi2.LogFetch;
import com.solrefen.primus.jce.spi2.StatusFetch;
import com.solrefen.primus.jce.spi2.StatusFetch2;
import com.solrefen.primus.jce.transport.SharedTransport;
import com.solrefen.primus.jce.transport.Transport;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class PrimusDevice {
	/**
	 * Read once at class initialisation and fixed for the life of the JVM; the default is false.
	 * It controls whether readTimestamp also considers the first log line.
	 */
	private static final boolean checkFirstLogLineForLatestTimestamp = PrimusJceConfiguration.getBooleanProperty("checkFirstLogLineForLatestTimestamp", false);
	
	/**
	 * Return name of JCE-attached HSM.
	 * 
	 * @param hsmHost
	 *            IP or host name of HSM to contact
	 * @param hsmPort
	 *            port of HSM to contact
	 * @return device name
	 */
	public static String getDeviceName(String hsmHost, int hsmPort) throws PrimusProviderException {
		// The int port is turned into a string so that every overload passes through
		// completeDefaultPorts; a null user means anonymous.
		return getDeviceName(hsmHost, String.valueOf(hsmPort), (String) null);
	}

	/**
	 * Return name of JCE-attached HSM.
	 * 
	 * @param hsmHost
	 *            IP or host name of HSM to contact
	 * @param hsmPort
	 *            port of HSM to contact
	 * @param hsmUser
	 *            name of key/identity to log in with; null for anonymous
	 * @return device name
	 * @see #getDeviceName(String, int, String, char[])
	 */
	public static String getDeviceName(String hsmHost, int hsmPort, String hsmUser) throws PrimusProviderException {
		return getDeviceName(hsmHost, String.valueOf(hsmPort), hsmUser);
	}

	/**
	 * Return name of JCE-attached HSM.
	 * 
	 * @param hsmHost
	 *            IP or host name of HSM to contact
	 * @param hsmPort
	 *            port of HSM to contact
	 * @param hsmUser
	 *            name of key/identity to log in with; null for anonymous
	 * @return device name
	 * @see #getDeviceName(String, int, String)
	 */
	public static String getDeviceName(String hsmHost, String hsmPort, String hsmUser) throws PrimusProviderException {
		// completeDefaultPorts is applied to the port string before the transport configuration is
		// built.
		return getDeviceName(TransportConfiguration.dispatchConfigurationOf(hsmHost, PrimusConfiguration.completeDefaultPorts(hsmPort), hsmUser));
	}
	
	/**
	 * Return name of JCE-attached HSM.
	 * 
	 * <p>This is a convenience method using the current transport
	 * configuration, i.e. without the need to provide login credentials.
	 * 
	 * @return device name
	 */
	public static String getDeviceName() throws PrimusProviderException {
		// Uses whatever transport configuration is current and passes no credentials.
		return getDeviceName(TransportConfiguration.getCurrentTransportConfiguration());
	}
	
	/**
	 * Return name of JCE-attached HSM.
	 * 
	 * @return device name
	 */
	private static String getDeviceName(TransportConfiguration transportConfiguration) throws PrimusProviderException {
		return new StatusFetch(SharedTransport.getSharedTransport(transportConfiguration)).fetchDeviceName();
	}

	/**
	 * Return name of JCE-attached HSM.
	 * 
	 * <p>Logs in transiently with the given credentials.
	 * 
	 * @param hsmHost
	 *            IP or host name of HSM to contact
	 * @param hsmPort
	 *            port of HSM to contact
	 * @param user
	 *            name of key/identity to log in with; null for anonymous
	 * @param password
	 *            password of CA key/persona
	 * @return device name
	 * @see #getDeviceName(String, int, String)
	 * @see #getDeviceName(String, int)
	 */
	public static String getDeviceName(String hsmHost, int hsmPort, String user, char[] password) throws PrimusProviderException {
		return getDeviceName(hsmHost, String.valueOf(hsmPort), user, password);
	}
	
	/**
	 * Return name of JCE-attached HSM.
	 * 
	 * <p>Logs in transiently with the given credentials.
	 * 
	 * @param hsmHost
	 *            IP or host name of HSM to contact
	 * @param hsmPort
	 *            port of HSM to contact
	 * @param user
	 *            name of key/identity to log in with; null for anonymous
	 * @param password
	 *            password of CA key/persona
	 * @return device name
	 * @see #getDeviceName(String, int, String)
	 * @see #getDeviceName(String, int)
	 */
	public static String getDeviceName(String hsmHost, String hsmPort, String user, char[] password) throws PrimusProviderException {
		// The credentials are destroyed in the finally block, whether login or the fetch succeeds
		// or throws.
		Credentials credentials = new Credentials(user, password);
		try {
		// The result comes back as Object, and the cast relies on the callback returning a String.
		return (String)PrimusLogin.transientTransportLogin(TransportConfiguration.dispatchConfigurationOf(hsmHost, PrimusConfiguration.completeDefaultPorts(hsmPort), user, true), credentials, false, new PrimusLogin.TransientTransportLoginExecutable() {
			@Override
			public Object execute(TransportConfiguration transportConfiguration, Transport transport, Credentials credentials) {
				// Uses a synchronous broker over the transport handed in by the transient login,
				// not the shared transport.
				return new StatusFetch(RequestBroker.getSyncBroker(transport)).fetchDeviceName();
			}
		});
		} finally {
			credentials.destroy();
		}
	}
	
	/**
	 * Return device software version of JCE-attached HSM.
	 * 
	 * @param hsmHost
	 *            IP or host name of HSM to contact
	 * @param hsmPort
	 *            port of HSM to contact
	 * @return software version
	 */
	public static String getVersionInfo(String hsmHost, int hsmPort) throws PrimusProviderException {
		return getVersionInfo(hsmHost, String.valueOf(hsmPort), (String) null);
	}
	
	/**
	 * Return device software version of JCE-attached HSM.
	 * 
	 * @param hsmHost
	 *            IP or host name of HSM to contact
	 * @param hsmPort
	 *            port of HSM to contact
	 * @param hsmUser
	 *            name of key/identity to log in with; null for anonymous
	 * @return software version
	 * @see #getVersionInfo(String, int, String, char[])
	 */
	public static String getVersionInfo(String hsmHost, int hsmPort, String hsmUser) throws PrimusProviderException {
		return getVersionInfo(hsmHost, String.valueOf(hsmPort), hsmUser);
	}

	/**
	 * Return device software version of JCE-attached HSM.
	 * 
	 * @param hsmHost
	 *            IP or host name of HSM to contact
	 * @param hsmPort
	 *            port of HSM to contact
	 * @param hsmUser
	 *            name of key/identity to log in with; null for anonymous
	 * @return software version
	 * @see #getVersionInfo(String, int, String)
	 */
	public static String getVersionInfo(String hsmHost, String hsmPort, String hsmUser) throws PrimusProviderException {
		return getVersionInfo(TransportConfiguration.dispatchConfigurationOf(hsmHost, PrimusConfiguration.completeDefaultPorts(hsmPort), hsmUser));
	}
	
	/**
	 * Return device software version of JCE-attached HSM.
	 * 
	 * <p>This is a convenience method using the current transport
	 * configuration, i.e. without the need to provide login credentials.
	 * 
	 * @return software versions
	 */
	public static String getVersionInfo() throws PrimusProviderException {
		return getVersionInfo(TransportConfiguration.getCurrentTransportConfiguration());
	}
	
	/**
	 * Return device software version of JCE-attached HSM.
	 * 
	 * @return software versions
	 */
	private static String getVersionInfo(TransportConfiguration transportConfiguration) throws PrimusProviderException {
		return new StatusFetch(SharedTransport.getSharedTransport(transportConfiguration)).fetchVersionInfo();
	}
	
	/**
	 * Return device software version of JCE-attached HSM.
	 * 
	 * <p>Logs in transiently with the given credentials.
	 * 
	 * @param hsmHost
	 *            IP or host name of HSM to contact
	 * @param hsmPort
	 *            port of HSM to contact
	 * @param user
	 *            name of key/identity to log in with; null for anonymous
	 * @param password
	 *            password of CA key/persona
	 * @return software versions
	 * @see #getVersionInfo(String, int, String)
	 * @see #getVersionInfo(String, int)
	 */
	public static String getVersionInfo(String hsmHost, int hsmPort, String user, char[] password) throws PrimusProviderException {
		return getVersionInfo(hsmHost, String.valueOf(hsmPort), user, password);
	}
	
	/**
	 * Return device software version of JCE-attached HSM.
	 * 
	 * <p>Logs in transiently with the given credentials.
	 * 
	 * @param hsmHost
	 *            IP or host name of HSM to contact
	 * @param hsmPort
	 *            port of HSM to contact
	 * @param user
	 *            name of key/identity to log in with; null for anonymous
	 * @param password
	 *            password of CA key/persona
	 * @return software versions
	 * @see #getVersionInfo(String, int, String)
	 * @see #getVersionInfo(String, int)
	 */
	public static String getVersionInfo(String hsmHost, String hsmPort, String user, char[] password) throws PrimusProviderException {
		Credentials credentials = new Credentials(user, password);
		try {
		return (String)PrimusLogin.transientTransportLogin(TransportConfiguration.dispatchConfigurationOf(hsmHost, PrimusConfiguration.completeDefaultPorts(hsmPort), user, true), credentials, false, new PrimusLogin.TransientTransportLoginExecutable() {
			@Override
			public Object execute(TransportConfiguration transportConfiguration, Transport transport, Credentials credentials) {
				return new StatusFetch(RequestBroker.getSyncBroker(transport)).fetchVersionInfo();
			}
		});
		} finally {
			credentials.destroy();
		}
	}
	
	/**
	 * An immutable pair of name and version. It is created only inside this class and is handed
	 * out as PrimusDeviceInfo.
	 */
	private static class DeviceInfo implements PrimusDeviceInfo {
		
		private final String deviceName;
		private final String getVersionInfo;
		
		public DeviceInfo(String deviceName, String getVersionInfo) {
			this.deviceName = deviceName;
			this.getVersionInfo = getVersionInfo;
		}
		
		@Override
		public String getDeviceName() {
			return deviceName;
		}
		
		@Override
		public String getVersionInfo() {
			return getVersionInfo;
		}

		@Override
		public boolean equals(Object that) {
			if (that == this) {
				return true;
			}
			if (that == null) {
				return false;
			}
			// Compares exact runtime classes, so an instance of any other PrimusDeviceInfo
			// implementation is never equal, even if it has the same name and version.
			if (that.getClass() != this.getClass()) {
				return false;
			}
			return Equality.equals(this.getDeviceName(), ((DeviceInfo)that).getDeviceName()) &&
					Equality.equals(this.getVersionInfo(), ((DeviceInfo)that).getVersionInfo());
		}
		
		@Override
		public int hashCode() {
			// Combines the same two fields that equals compares, so equal instances hash equally.
			final int prime = 31;
			int result = 1;
			result = prime * result + Equality.hashCode(this.getDeviceName());
			result = prime * result + Equality.hashCode(this.getVersionInfo());
			return result;
		}

		@Override
		public String toString() {
			// Produces, for example, "HSM a, Version b" for name "a" and version "b".
			return "HSM " + getDeviceName() + ", Version " + getVersionInfo();
		}
	};
	
	/**
	 * Return name and software version of JCE-attached HSM.
	 * 
	 * @param hsmHost
	 *            IP or host name of HSM to contact
	 * @param hsmPort
	 *            port of HSM to contact
	 * @return device info
	 */
	public static PrimusDeviceInfo getDeviceInfo(String hsmHost, int hsmPort) throws PrimusProviderException {
		return getDeviceInfo(hsmHost, String.valueOf(hsmPort), (String) null);
	}
	
	/**
	 * Return name and software version of JCE-attached HSM.
	 * 
	 * @param hsmHost
	 *            IP or host name of HSM to contact
	 * @param hsmPort
	 *            port of HSM to contact
	 * @param hsmUser
	 *            name of key/identity to log in with; null for anonymous
	 * @return device info
	 * @see #getDeviceInfo(String, int, String, char[])
	 */
	public static PrimusDeviceInfo getDeviceInfo(String hsmHost, int hsmPort, String hsmUser) throws PrimusProviderException {
		return getDeviceInfo(hsmHost, String.valueOf(hsmPort), hsmUser);
	}

	/**
	 * Return name and software version of JCE-attached HSM.
	 * 
	 * @param hsmHost
	 *            IP or host name of HSM to contact
	 * @param hsmPort
	 *            port of HSM to contact
	 * @param hsmUser
	 *            name of key/identity to log in with; null for anonymous
	 * @return device info
	 * @see #getDeviceInfo(String, int, String)
	 */
	public static PrimusDeviceInfo getDeviceInfo(String hsmHost, String hsmPort, String hsmUser) throws PrimusProviderException {
		return getDeviceInfo(TransportConfiguration.dispatchConfigurationOf(hsmHost, PrimusConfiguration.completeDefaultPorts(hsmPort), hsmUser));
	}

	/**
	 * Return name and software version of JCE-attached HSM.
	 * 
	 * <p>This is a convenience method using the current transport
	 * configuration, i.e. without the need to provide login credentials.
	 * 
	 * @return device info
	 */
	public static PrimusDeviceInfo getDeviceInfo() throws PrimusProviderException {
		return getDeviceInfo(TransportConfiguration.getCurrentTransportConfiguration());
	}

	/**
	 * Return name and software version of JCE-attached HSM.
	 * 
	 * @return device info
	 */
	private static PrimusDeviceInfo getDeviceInfo(TransportConfiguration transportConfiguration) throws PrimusProviderException {
		// Name and version are fetched as two separate requests through one StatusFetch: the name
		// first, then the version.
		StatusFetch statusFetch = new StatusFetch(SharedTransport.getSharedTransport(transportConfiguration));
		return new DeviceInfo(statusFetch.fetchDeviceName(), statusFetch.fetchVersionInfo());
	}

	/**
	 * Return name and software version of JCE-attached HSM.
	 * 
	 * <p>Logs in transiently with the given credentials.
	 * 
	 * @param hsmHost
	 *            IP or host name of HSM to contact
	 * @param hsmPort
	 *            port of HSM to contact
	 * @param user
	 *            name of key/identity to log in with; null for anonymous
	 * @param password
	 *            password of CA key/persona
	 * @return device info
	 * @see #getDeviceInfo(String, int, String)
	 * @see #getDeviceInfo(String, int)
	 */
	public static PrimusDeviceInfo getDeviceInfo(String hsmHost, int hsmPort, String user, char[] password) throws PrimusProviderException {
		return getDeviceInfo(hsmHost, String.valueOf(hsmPort), user, password);
	}

	/**
	 * Return name and software version of JCE-attached HSM.
	 * 
	 * <p>Logs in transiently with the given credentials.
	 * 
	 * @param hsmHost
	 *            IP or host name of HSM to contact
	 * @param hsmPort
	 *            port of HSM to contact
	 * @param user
	 *            name of key/identity to log in with; null for anonymous
	 * @param password
	 *            password of CA key/persona
	 * @return device info
	 * @see #getDeviceInfo(String, int, String)
	 * @see #getDeviceInfo(String, int)
	 */
	public static PrimusDeviceInfo getDeviceInfo(String hsmHost, String hsmPort, String user, char[] password) throws PrimusProviderException {
		Credentials credentials = new Credentials(user, password);
		try {
		return (PrimusDeviceInfo)PrimusLogin.transientTransportLogin(TransportConfiguration.dispatchConfigurationOf(hsmHost, PrimusConfiguration.completeDefaultPorts(hsmPort), user, true), credentials, false, new PrimusLogin.TransientTransportLoginExecutable() {
			@Override
			public Object execute(TransportConfiguration transportConfiguration, Transport transport, Credentials credentials) {
				// Both fetches go over the transient login's transport, and both complete before
				// the credentials are destroyed at 445.
				StatusFetch statusFetch = new StatusFetch(RequestBroker.getSyncBroker(transport));
				return new DeviceInfo(statusFetch.fetchDeviceName(), statusFetch.fetchVersionInfo());
			}
		});
		} finally {
			credentials.destroy();
		}
	}
	
	/**
	 * Return information about the logged in user of JCE-attached HSM.
	 * 
	 * @return user info map
	 */
	public static LinkedHashMap<String, String> getUserInfo() throws PrimusProviderException {
		return new StatusFetch().fetchUserInfo();
	}

	/**
	 * Return user flags of the logged in user of JCE-attached HSM.
	 * 
	 * @return user flags
	 */
	public static LinkedHashSet<String> getUserFlags() throws PrimusProviderException {
		return new StatusFetch().fetchUserFlags();
	}
	
	// getHsmTimestamp

	/**
	 * Returns a timestamp from the HSM clock.
	 */
	public static byte[] getHsmTimestamp() throws PrimusProviderException {
		// The whole chain ends with eka null, alias null (so the default signature key),
		// SHA256withECDSA and OPERATION_SIGN.
		return getHsmTimestamp((byte[])null);
	}
	
	/**
	 * Returns a timestamp from the HSM clock.
	 */
	public static byte[] getHsmTimestamp(String hsmHost, int hsmPort, String hsmUser, char[] hsmPassword) throws PrimusProviderException {
		return getHsmTimestamp(hsmHost, String.valueOf(hsmPort), hsmUser, hsmPassword);
	}

	/**
	 * Returns a timestamp from the HSM clock.
	 */
	public static byte[] getHsmTimestamp(String hsmHost, String hsmPort, String hsmUser, char[] hsmPassword) throws PrimusProviderException {
		return getHsmTimestamp(hsmHost, hsmPort, hsmUser, hsmPassword, (byte[])null);
	}
	
	/**
	 * Returns a timestamp from the HSM clock.
	 * 
	 * @param eka enables variant signing based on this eka
	 */
	public static byte[] getHsmTimestamp(byte[] eka) throws PrimusProviderException {
		return getHsmTimestamp(eka, (String)null);
	}

	/**
	 * Returns a timestamp from the HSM clock.
	 * 
	 * @param eka enables variant signing based on this eka
	 */
	public static byte[] getHsmTimestamp(String hsmHost, int hsmPort, String hsmUser, char[] hsmPassword, byte[] eka) throws PrimusProviderException {
		return getHsmTimestamp(hsmHost, String.valueOf(hsmPort), hsmUser, hsmPassword, eka);
	}

	/**
	 * Returns a timestamp from the HSM clock.
	 * 
	 * @param eka enables variant signing based on this eka
	 */
	public static byte[] getHsmTimestamp(String hsmHost, String hsmPort, String hsmUser, char[] hsmPassword, byte[] eka) throws PrimusProviderException {
		return getHsmTimestamp(hsmHost, hsmPort, hsmUser, hsmPassword, eka, (String)null);
	}

	/**
	 * Returns a timestamp from the HSM clock, signed with SHA256withECDSA.
	 * 
	 * @param eka enables variant signing based on this eka
	 * @param alias signing key with to ensure integrity of response;
	 *            null=default-signature-key
	 */
	public static byte[] getHsmTimestamp(byte[] eka, String alias) throws PrimusProviderException {
		// The default signature algorithm is SHA256withECDSA.
		return getHsmTimestamp(eka, alias, "SHA256withECDSA");
	}


	/**
	 * Returns a timestamp from the HSM clock.
	 * 
	 * @param eka enables variant signing based on this eka
	 * @param alias signing key with to ensure integrity of response;
	 *            null=default-signature-key
	 * @param signAlgorithm name of signing algorithm
	 */	
	public static byte[] getHsmTimestamp(byte[] eka, String alias, String signAlgorithm) throws PrimusProviderException {
		return getHsmTimestamp(eka, alias, (char[])null, signAlgorithm);
	}

	/**
	 * Returns a timestamp from the HSM clock.
	 * 
	 * @param eka enables variant signing based on this eka
	 * @param alias signing key with to ensure integrity of response;
	 *            null=default-signature-key
	 * @param signAlgorithm name of signing algorithm
	 */	
	public static byte[] getHsmTimestamp(byte[] eka, String alias, char[] aliasPassword, String signAlgorithm) throws PrimusProviderException {
		// Without an explicit operation, an eka is sent as the sign payload type.
		return getHsmTimestamp(PrimusApprovalToken.OPERATION_SIGN, eka, alias, aliasPassword, signAlgorithm);
	}

	/**
	 * Returns a timestamp from the HSM clock.
	 * 
	 * @param operation secured operation for which the timestamp is retrieved
	 * @param eka enables variant signing based on this eka
	 * @param alias signing key with to ensure integrity of response;
	 *            null=default-signature-key
	 * @param signAlgorithm name of signing algorithm
	 */	
	public static byte[] getHsmTimestamp(int operation, byte[] eka, String alias, char[] aliasPassword, String signAlgorithm) throws PrimusProviderException {
		// A null alias falls back to the configured signature key. If that is also null, the call
		// fails, because no request is ever sent without a signing key.
		if (alias == null) {
			alias = PrimusSignature.getSignatureKey();
		}
		if (alias == null) {
			throw new UnsupportedOperationException("no integrity key specified; signature-less getter not supported");
		}
		// A one-element array serves as an output parameter: the lookup returns the algorithm
		// constant and reports through element 0 whether the algorithm is deterministic.
		boolean[] deterministicResult = new boolean[1];
		int alg = DeterministicSignature.findSignatureAlgorithmsConstantThrowIae(signAlgorithm, deterministicResult);
		boolean deterministic = deterministicResult[0];

		Payload payload = new Payload();
		payload.add(new PayloadPart(
				PayloadTypes.CRYPTOMETHOD_INT32, alg));
		// The hash-algorithm part is added only for deterministic algorithms. Non-deterministic
		// requests carry only the method constant.
		if (deterministic) {
			payload.add(new PayloadPart(PayloadTypes.KEYALGORITHMTYPE_INT32, DeterministicSignature.signatureAlgorithmToHashAlgorithm(alg)));
		}
		KeyReferenceSerialization.serialize(new PlainNamedKeyReference(alias, aliasPassword), payload);
		// A null eka adds no eka part, and then operation has no effect. Any operation other than
		// OPERATION_MODIFY uses the sign payload type.
		if (eka != null) {
			int payloadType = PayloadTypes.EKA_SIGN_PAYLOAD;
			if (operation == PrimusApprovalToken.OPERATION_MODIFY) {
				payloadType = PayloadTypes.EKA_MODIFY_PAYLOAD;
			}
			payload.add(new PayloadPart(payloadType, eka));
		}
		// Always goes to the shared transport with a fresh session object; no host, port or user
		// arguments reach this request.
		Request req = new Request(SpiHelper.newsessionObject().intValue(), JceCommands.CREATE_EKA_TIME_STAMP, payload);
		Response r = RequestBroker.getBroker(SharedTransport.getSharedTransport()).getResponseForRequest(req);
		try {
			SpiHelper.checkStatus(r);
		} catch (SpiException e) {
			DeterministicSignature.checkDeterministicSignaturesUnavailable(e, deterministic);
			throw e;
		}
		// The returned timestamp is whatever the response carries for EKA_TIME_STAMP and may be
		// null. The signature is never returned here; it is only stored through
		// PrimusSignature.setSignature.
		byte[] d = r.getPayload().findData(PayloadTypes.EKA_TIME_STAMP);
		byte[] s = r.getPayload().findData(PayloadTypes.SIGNATUREDATA_BYTES);
		// When the response has no signature data, setSignature is not called, so any previously
		// stored signature is left as it was.
		if (s != null) {
			// For algorithms equivalent to "DSA", the signature bytes pass through
			// DSAHelper.derifyRS before being stored. Other algorithms are stored exactly as
			// received.
			if (Algorithm.containsEquivalent(signAlgorithm, "DSA")) {
				s = DSAHelper.derifyRS(s);
			}
			PrimusSignature.setSignature(new PrimusSignature(s, signAlgorithm));
		}
		return d;
	}

	
	/**
	 * Returns a timestamp from the HSM clock.
	 * 
	 * TODO: untested
	 * 
	 * @param eka enables variant signing based on this eka
	 */
	public static byte[] getHsmTimestamp(String hsmHost, int hsmPort, String hsmUser, char[] hsmPassword, byte[] eka, String alias) throws PrimusProviderException {
		return getHsmTimestamp(hsmHost, String.valueOf(hsmPort), hsmUser, hsmPassword, eka, alias);
	}

	/**
	 * Returns a timestamp from the HSM clock.
	 * 
	 * TODO: untested
	 * 
	 * @param eka enables variant signing based on this eka
	 */
	public static byte[] getHsmTimestamp(String hsmHost, String hsmPort, String hsmUser, char[] hsmPassword, byte[] eka, String alias) throws PrimusProviderException {
		throw new UnsupportedOperationException("not yet implemented/tested");
	}
	

	// getHsmLog
	
	/**
	 * Returns the HSM log.
	 * 
	 * @return logs from HSM
	 */
	public static String getHsmLog() throws PrimusProviderException {
		// The cast picks the long[] overload, so this call means no timestamp output and no start
		// position.
		return getHsmLog((long[]) null);
	}
	
	/**
	 * Returns the HSM log, attested with the given key.
	 * 
	 * @param signature attestation signature
	 */
	public static String getHsmLog(byte[][] signature, String logEntryKey, char[] logEntryKeyPassword, String signAlgorithm) throws PrimusProviderException {
		return getHsmLog((long[]) null, (long[]) null, signature, logEntryKey, logEntryKeyPassword, signAlgorithm);
	}
	
	/**
	 * Returns the HSM log starting at <code>from</code>, attested with the
	 * given key.
	 * 
	 * @param signature attestation signature
	 */
	public static String getHsmLog(long from, byte[][] signature, String logEntryKey, char[] logEntryKeyPassword, String signAlgorithm) throws PrimusProviderException {
		// Wrapping from in a one-element array marks the start position as given; null means start
		// from the beginning.
		return getHsmLog(new long[] { from }, (long[]) null, signature, logEntryKey, logEntryKeyPassword, signAlgorithm);
	}
	
	/**
	 * Returns the HSM log starting at <code>from</code>, attested with the
	 * given key.
	 * 
	 * @param signature attestation signature
	 * @param timestamp output with the timestamp of the log
	 */
	public static String getHsmLog(long from, long[] timestamp, byte[][] signature, String logEntryKey, char[] logEntryKeyPassword, String signAlgorithm) throws PrimusProviderException {
		return getHsmLog(new long[] { from }, timestamp, signature, logEntryKey, logEntryKeyPassword, signAlgorithm);
	}

	/**
	 * Returns the HSM log, attested with the given key.
	 * 
	 * @param signature attestation signature
	 * @param timestamp output with the timestamp of the log
	 */	
	public static String getHsmLog(long[] timestamp, byte[][] signature, String logEntryKey, char[] logEntryKeyPassword, String signAlgorithm) throws PrimusProviderException {
		return getHsmLog((long[])null, timestamp, signature, logEntryKey, logEntryKeyPassword, signAlgorithm);
	}
	
	/**
	 * Returns the HSM log.
	 * 
	 * @param timestamp output with the timestamp of the log
	 */	
	public static String getHsmLog(long[] timestamp) throws PrimusProviderException {
		return getHsmLog((long[]) null, timestamp);
	}
	
	/**
	 * Writes only element 0, and only when the array is non-null and has at least one element; a
	 * null or empty array is ignored without error. The timestamp comes from the last log line.
	 * When no timestamp can be parsed, element 0 is set to 0 and a notice is logged, so callers
	 * cannot tell an empty log from an unparsable one by the value alone.
	 */
	private static void readTimestamp(long[] timestamp, String log) {
		if (timestamp != null && timestamp.length >= 1) {
			Long t = HsmLogLineParsing.parseTimestamp(HsmLogLineParsing.lastLine(log));
			// With the flag on, a first-line timestamp replaces the last-line one only if both
			// parse and the first is larger. For example, first 1500 and last 1200 give 1500. If
			// the last line has no timestamp, the first line is never used and the result is 0.
			if (checkFirstLogLineForLatestTimestamp) {
				Long u = HsmLogLineParsing.parseTimestamp(HsmLogLineParsing.firstLine(log));
				if (u != null && t != null && u > t) {
					t = u;
				}
			}
			if (t == null) {
				Loggers.WARN_LOG.log(Levels.notice, "log timestamp reading: no timestamp found");
				timestamp[0] = 0;
			} else {
				timestamp[0] = t;
			}
		}
	}
	
	/**
	 * Removes HSM-side log messages.
	 */
	@Deprecated
	public static void clearHsmLog() throws PrimusProviderException {
		clearHsmLog((long[]) null);
	}

	/**
	 * Removes HSM-side log messages.
	 * 
	 * @param timestamp output parameter with timestamp fetched
	 */	
	@Deprecated
	public static void clearHsmLog(long[] timestamp) throws PrimusProviderException {
		// The clear runs first; the log is then read again only to fill the timestamp. That
		// re-read is an unsigned full-log fetch, and it is skipped when there is no output array.
		new LogFetch().clearLog();
		if (timestamp != null && timestamp.length >= 1) {
			// re-read the log to obtain the current timestamp
			getHsmLog(timestamp);
		}
	}

	/**
	 * Returns syslog messages known to the HSM.
	 */	
	@Deprecated
	public static String getHsmSyslog() throws PrimusProviderException {
		return getHsmSyslog((long[]) null);
	}

	/**
	 * Returns syslog messages known to the HSM.
	 * 
	 * @param timestamp output parameter with timestamp fetched
	 */	
	@Deprecated
	public static String getHsmSyslog(long[] timestamp) throws PrimusProviderException {
		String log = new LogFetch().fetchSyslog();
		readTimestamp(timestamp, log);
		return log;
	}
	
	/**
	 * Removes HSM-side syslog messages. See {@link #getHsmSyslog(long[])}.
	 */
	@Deprecated
	public static void clearHsmSyslog() throws PrimusProviderException {
		clearHsmSyslog((long[]) null);
	}

	/**
	 * Removes HSM-side syslog messages. See {@link #getHsmSyslog(long[])}.
	 * 
	 * @param timestamp output parameter with timestamp fetched
	 */
	@Deprecated
	public static void clearHsmSyslog(long[] timestamp) throws PrimusProviderException {
		// Same order as clearHsmLog: clear first, then re-read the syslog only when a timestamp
		// output array is present.
		new LogFetch().clearSyslog();
		if (timestamp != null && timestamp.length >= 1) {
			// re-read the syslog to obtain the current timestamp
			getHsmSyslog(timestamp);
		}
	}
	
	/**
	 * Returns the HSM log starting at <code>from</code>.
	 */
	public static String getHsmLog(long from) throws PrimusProviderException {
		return getHsmLog(from, (long[]) null);
	}

	/**
	 * Returns the HSM log starting at <code>from</code>.
	 * 
	 * @param timestamp output parameter with timestamp fetched
	 */
	public static String getHsmLog(long from, long[] timestamp) throws PrimusProviderException {
		return getHsmLog(new long[] { from }, timestamp);
	}

	/**
	 * Unsigned path: all attestation arguments are null, so the branch at 795 always takes the
	 * unsigned fetch.
	 */
	private static String getHsmLog(long[] from, long[] timestamp) throws PrimusProviderException {
		return getHsmLog(from, timestamp, (byte[][])null, (String)null, (char[])null, (String)null);
	}

	private static String getHsmLog(long[] from, long[] timestamp, byte[][] signature, String logEntryKey, char[] logEntryKeyPassword, String signAlgorithm) throws PrimusProviderException {
		LogFetch logFetch = new LogFetch();
		String log;
		// Attestation needs both logEntryKey and signAlgorithm. If either is null, the unsigned
		// fetch is used and signature and logEntryKeyPassword are ignored.
		if (logEntryKey != null && signAlgorithm != null) {
			// from is an array so that null or empty means "no start position" and the fetch
			// covers the whole log. Only element 0 is used.
			if (from != null && from.length >= 1) {
				log = logFetch.fetchLog(from[0], signature, logEntryKey, logEntryKeyPassword, signAlgorithm);
			} else {
				log = logFetch.fetchLog(signature, logEntryKey, logEntryKeyPassword, signAlgorithm);
			}
		} else {
			if (from != null && from.length >= 1) {
				log = logFetch.fetchLog(from[0]);
			} else {
				log = logFetch.fetchLog();
			}
		}
		readTimestamp(timestamp, log);
		return log;
	}

	/**
	 * Same branching as the String variant. The fetch also returns the log text, which is still
	 * needed here to fill the timestamp output.
	 */
	private static void getHsmLog(OutputStream output, long[] from, long[] timestamp, byte[][] signature, String logEntryKey, char[] logEntryKeyPassword, String signAlgorithm) throws PrimusProviderException {
		LogFetch logFetch = new LogFetch();
		String log;
		if (logEntryKey != null && signAlgorithm != null) {
			if (from != null && from.length >= 1) {
				log = logFetch.fetchLog(output, from[0], signature, logEntryKey, logEntryKeyPassword, signAlgorithm);
			} else {
				log = logFetch.fetchLog(output, signature, logEntryKey, logEntryKeyPassword, signAlgorithm);
			}
		} else {
			if (from != null && from.length >= 1) {
				log = logFetch.fetchLog(output, from[0]);
			} else {
				log = logFetch.fetchLog(output);
			}
		}
		// The log has already been written to output before the timestamp is parsed, so a parse
		// failure leaves 0 in the timestamp but does not affect the stream.
		readTimestamp(timestamp, log);
	}

	/**
	 * Writes the HSM log to the given output stream.
	 */
	public static void getHsmLog(OutputStream output) throws PrimusProviderException {
		getHsmLog(output, (long[]) null);
	}

	/**
	 * Writes the HSM log, attested with the given key, to the given output
	 * stream.
	 */
	public static void getHsmLog(OutputStream output, byte[][] signature, String logEntryKey, char[] logEntryKeyPassword, String signAlgorithm) throws PrimusProviderException {
		getHsmLog(output, (long[]) null, (long[]) null, signature, logEntryKey, logEntryKeyPassword, signAlgorithm);
	}

	/**
	 * Writes the HSM log starting at <code>from</code>, attested with the
	 * given key, to the given output stream.
	 * 
	 * See {@link #getHsmLog(OutputStream)}
	 */
	public static void getHsmLog(OutputStream output, long from, byte[][] signature, String logEntryKey, char[] logEntryKeyPassword, String signAlgorithm) throws PrimusProviderException {
		getHsmLog(output, new long[] { from }, (long[]) null, signature, logEntryKey, logEntryKeyPassword, signAlgorithm);
	}
	
	/**
	 * Writes the HSM log starting at <code>from</code>, attested with the
	 * given key, to the given output stream.
	 * 
	 * <p>See {@link #getHsmLog(OutputStream)}
	 * 
	 * @param timestamp output parameter with timestamp fetched
	 */
	public static void getHsmLog(OutputStream output, long from, long[] timestamp, byte[][] signature, String logEntryKey, char[] logEntryKeyPassword, String signAlgorithm) throws PrimusProviderException {
		getHsmLog(output, new long[] { from }, timestamp, signature, logEntryKey, logEntryKeyPassword, signAlgorithm);
	}

	/**
	 * Writes the HSM log, attested with the given key, to the given output
	 * stream.
	 * 
	 * <p>See {@link #getHsmLog(OutputStream)}
	 * 
	 * @param timestamp output parameter with timestamp fetched
	 */
	public static void getHsmLog(OutputStream output, long[] timestamp, byte[][] signature, String logEntryKey, char[] logEntryKeyPassword, String signAlgorithm) throws PrimusProviderException {
		getHsmLog(output, (long[]) null, timestamp, signature, logEntryKey, logEntryKeyPassword, signAlgorithm);
	}
	
	/**
	 * Writes the HSM log to the given output stream.
	 * 
	 * @param timestamp output parameter with timestamp fetched
	 */
	public static void getHsmLog(OutputStream output, long[] timestamp) throws PrimusProviderException {
		getHsmLog(output, (long[]) null, timestamp);
	}
	
	/**
	 * Writes the HSM log starting at <code>from</code> to the given output
	 * stream.
	 */
	public static void getHsmLog(OutputStream output, long from) throws PrimusProviderException {
		getHsmLog(output, from, (long[]) null);
	}
	
	/**
	 * Writes the HSM log starting at <code>from</code> to the given output
	 * stream.
	 * 
	 * @param timestamp output parameter with timestamp fetched
	 */
	public static void getHsmLog(OutputStream output, long from, long[] timestamp) throws PrimusProviderException {
		getHsmLog(output, new long[] { from }, timestamp);
	}
	
	private static void getHsmLog(OutputStream output, long[] from, long[] timestamp) throws PrimusProviderException {
		getHsmLog(output, from, timestamp, (byte[][])null, (String)null, (char[])null, (String)null);
	}
	
	/**
	 * Returns syslog messages known to the HSM starting at <code>from</code>.
	 */
	@Deprecated
	public static String getHsmSyslog(long from) throws PrimusProviderException {
		return getHsmSyslog(from, (long[]) null);
	}

	/**
	 * Returns syslog messages known to the HSM starting at <code>from</code>.
	 * 
	 * @param timestamp output parameter with timestamp fetched
	 */
	@Deprecated
	public static String getHsmSyslog(long from, long[] timestamp) throws PrimusProviderException {
		String log = new LogFetch().fetchSyslog(from);
		readTimestamp(timestamp, log);
		return log;
	}
	
	/**
	 * Removes HSM-side log messages up to <code>to</code>.
	 */
	@Deprecated
	public static void clearHsmLog(long to) throws PrimusProviderException {
		clearHsmLog(to, (long[]) null);
	}
	
	/**
	 * Removes HSM-side log messages up to <code>to</code>.
	 * 
	 * @param timestamp output parameter with timestamp fetched
	 */
	@Deprecated
	public static void clearHsmLog(long to, long[] timestamp) throws PrimusProviderException {
		// Clears up to to, then re-reads the whole log to obtain the timestamp; the re-read does
		// not start at to.
		new LogFetch().clearLog(to);
		if (timestamp != null && timestamp.length >= 1) {
			// re-read the log to obtain the current timestamp
			getHsmLog(timestamp);
		}
	}
	
	/**
	 * Removes HSM-side syslog messages up to <code>to</code>.
	 */
	@Deprecated
	public static void clearHsmSyslog(long to) throws PrimusProviderException {
		clearHsmSyslog(to, (long[]) null);
	}
	
	/**
	 * Removes HSM-side syslog messages up to <code>to</code>.
	 * 
	 * @param timestamp output parameter with timestamp fetched
	 */
	@Deprecated
	public static void clearHsmSyslog(long to, long[] timestamp) throws PrimusProviderException {
		new LogFetch().clearSyslog(to);
		if (timestamp != null && timestamp.length >= 1) {
			// re-read the syslog to obtain the current timestamp
			getHsmSyslog(timestamp);
		}
	}

	/**
	 * Returns the time resolution of HSM log lines.
	 * 
	 * @return time resolution in nanos
	 */
	public static long getHsmLogTimeResolutionNanos() {
		// Returns the value straight from LogFetch; no HSM request is made here.
		return LogFetch.getHsmLogTimeResolutionNanos();
	}
	
	/**
	 * Returns worm counter serial number.
	 * 
	 * @return worm counter serial number
	 */
	public static String getUserCounterSerial() {
		RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
		// Each counter request takes the next number from HsmTransactionNumber.INSTANCE as its
		// session, unlike the timestamp request, which uses SpiHelper.newsessionObject().
		int session = HsmTransactionNumber.INSTANCE.next();
		Request req = new Request(session, JceCommands.GET_USER_COUNTER_SERIAL);
		Response r = broker.getResponseForRequest(req);
		SpiHelper.checkStatus(r);
		byte[] data = r
				.getPayload()
				.findData(PayloadTypes.COUNTER_ID);
		// A null or empty counter id is rejected before decoding, so this method never returns an
		// empty string.
		if (data == null || data.length == 0) {
			throw new PrimusProviderException("no counter serial number data returned");
		}
		// The counter id bytes are decoded with StringEncoding.
		return StringEncoding.decode(data);
	}
	
	/**
	 * Returns worm counter value.
	 * 
	 * <p>Values beyond the range of a Java long are truncated.
	 * 
	 * @return user counter value
	 */
	public static long getUserCounterValue() {
		// BigInteger.longValue keeps only the low 64 bits, so 2^64 + 5 becomes 5 and values at or
		// above 2^63 come out negative.
		return getUserCounterValueBigInteger().longValue();
	}
	
	/**
	 * Returns worm counter value.
	 * 
	 * @return user counter value
	 */
	public static BigInteger getUserCounterValueBigInteger() {
		RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
		int session = HsmTransactionNumber.INSTANCE.next();
		Request req = new Request(session, JceCommands.GET_USER_COUNTER_VALUE);
		Response r = broker.getResponseForRequest(req);
		SpiHelper.checkStatus(r);
		return readCounter(r.getPayload());
	}
	
	/**
	 * Shared by the read and increment calls. A missing or zero-length COUNTER2 part is an error
	 * rather than a value of zero.
	 */
	private static BigInteger readCounter(Payload payload) {
		// The assertion is active only with -ea. Without it, a null payload fails with a
		// NullPointerException at findData.
		assert payload != null;
		byte[] data = payload
				.findData(PayloadTypes.COUNTER2);
		if (data == null || data.length == 0) {
			throw new PrimusProviderException("no counter value data returned");
		}
		// Util.invert is applied to the array before decoding, and the decoded value depends on
		// it. Decoding the array as found would give a different number.
		Util.invert(data);
		return BigIntegerEncoding.decode(data);		
	}
	
	/**
	 * Increments user-dedicated worm counter.
	 */
	public static void incrementUserCounter() {
		// The incremented value is read and validated, then discarded. A response without counter
		// data still throws.
		incrementAndGetUserCounterBigInteger();
	}
		
	/**
	 * Increments user-dedicated worm counter.
	 * 
	 * <p>Values beyond the range of a Java long are truncated.
	 * 
	 * @return incremented worm counter value
	 */
	public static long incrementAndGetUserCounter() {
		// Same low-64-bit truncation as getUserCounterValue. The increment on the HSM has already
		// happened even if the returned long has wrapped.
		return incrementAndGetUserCounterBigInteger().longValue();
	}
	
	/**
	 * Increments user-dedicated worm counter.
	 * 
	 * @return incremented worm counter value
	 */
	public static BigInteger incrementAndGetUserCounterBigInteger() {
		RequestBroker broker = RequestBroker.getBroker(SharedTransport.getSharedTransport());
		int session = HsmTransactionNumber.INSTANCE.next();
		Request req = new Request(session, JceCommands.INCREMENT_USER_COUNTER);
		Response r = broker.getResponseForRequest(req);
		SpiHelper.checkStatus(r);
		return readCounter(r.getPayload());
	}
	
	/**
	 * Return extended device information of JCE-attached HSM.
	 * 
	 * @return extended device info map
	 */
	public static LinkedHashMap<String, String> getExtendedDeviceInfo(String hsmHost, String hsmPort, String hsmUser) throws PrimusProviderException {
		return getExtendedDeviceInfo(TransportConfiguration.dispatchConfigurationOf(hsmHost, PrimusConfiguration.completeDefaultPorts(hsmPort), hsmUser));
	}

	/**
	 * Return extended device information of JCE-attached HSM.
	 * 
	 * <p>This is a convenience method using the current transport
	 * configuration, i.e. without the need to provide login credentials.
	 * 
	 * @return extended device info map
	 */
	public static LinkedHashMap<String, String> getExtendedDeviceInfo() throws PrimusProviderException {
		return getExtendedDeviceInfo(TransportConfiguration.getCurrentTransportConfiguration());
	}

	/**
	 * Return extended device information of JCE-attached HSM.
	 * 
	 * @return extended device info map
	 */
	private static LinkedHashMap<String, String> getExtendedDeviceInfo(TransportConfiguration transportConfiguration) throws PrimusProviderException {
		StatusFetch2 statusFetch2 = new StatusFetch2(SharedTransport.getSharedTransport(transportConfiguration));
		return statusFetch2.fetchExtendedDeviceInfo();
	}

	/**
	 * Return extended device information of JCE-attached HSM.
	 * 
	 * <p>Logs in transiently with the given credentials.
	 * 
	 * @return extended device info map
	 * @see #getExtendedDeviceInfo(String, String, String)
	 */
	public static LinkedHashMap<String, String> getExtendedDeviceInfo(String hsmHost, String hsmPort, String user, char[] password) throws PrimusProviderException {
		Credentials credentials = new Credentials(user, password);
		try {
		// The cast is unchecked and relies on the callback returning the map from
		// fetchExtendedDeviceInfo.
		return (LinkedHashMap<String, String>)PrimusLogin.transientTransportLogin(TransportConfiguration.dispatchConfigurationOf(hsmHost, PrimusConfiguration.completeDefaultPorts(hsmPort), user, true), credentials, false, new PrimusLogin.TransientTransportLoginExecutable() {
			@Override
			public Object execute(TransportConfiguration transportConfiguration, Transport transport, Credentials credentials) {
				// The transport argument is not used here; a shared transport is looked up for the
				// configuration passed to the callback.
				StatusFetch2 statusFetch2 = new StatusFetch2(SharedTransport.getSharedTransport(transportConfiguration));
				return statusFetch2.fetchExtendedDeviceInfo();
			}
		});
		} finally {
			credentials.destroy();
		}
	}
}
