package com.solrefen.primus.jce;

import com.solrefen.primus.jce.async.AsyncConfiguration;
import com.solrefen.primus.jce.auth.ProxyCredentials;
import com.solrefen.primus.jce.conf.ProxyConfiguration;
import com.solrefen.primus.jce.conf.TransportConfiguration;
import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.provider.PrimusJceProviderInfo;
import com.solrefen.primus.jce.session.ClientId;
import com.solrefen.primus.jce.spi.PrimusKeyAgreementSpi;
import com.solrefen.primus.jce.spi0.SunObjects;
import com.solrefen.primus.jce.transport.TransportException;

/**
 * A convenience class to set global configuration options.
 *
 */
public class PrimusConfiguration {

  /**
   * Read once when the class is initialized, defaulting to true. Changing the property afterwards
   * has no effect on this field.
   */
  private static final boolean completeDefaultPorts = PrimusJceConfiguration
      .getBooleanProperty("completeDefaultPorts", true);

  /**
   * Substitutes the default ports for a missing port, if enabled by the "completeDefaultPorts"
   * property.
   */
  static String completeDefaultPorts(String port) {
    // Parsed as (completeDefaultPorts && port == null) ? defaults : port. Only a null port is
    // replaced. An empty string passes through unchanged, and with the property off a null port is
    // forwarded as null.
    return completeDefaultPorts && port == null ? getDefaultTcpPorts()
        : port;
  }

  /**
   * Global configuration for Primus HSM host and port.
   * <p>
   * Prefer {@link #setHsmHost(String, String)}
   *
   * @param hsmHost global HSM host IP or DNS name
   * @param hsmPort global HSM port
   *
   * @deprecated use {@link #setHsmHost(String)}
   */
  @Deprecated
  public static void setHsmHostAndPort(String hsmHost, int hsmPort) {
    // An int port always yields a non-null string, e.g. 2300 becomes "2300", so default-port
    // completion never applies on this path.
    setHsmHostAndPort(hsmHost, String.valueOf(hsmPort));
  }

  /**
   * Global configuration for Primus HSM host and port.
   * <p>
   * Prefer {@link #setHsmHost(String, String)}
   *
   * @param hsmHost global HSM host IP or DNS name
   * @param hsmPort global HSM port
   *
   * @deprecated use {@link #setHsmHost(String)}
   */
  @Deprecated
  public static void setHsmHostAndPort(String hsmHost, String hsmPort) {
    // Unlike the non-deprecated setters, this routes to setHostLegacy. A null port is completed
    // before the call.
    TransportConfiguration.setHostLegacy(hsmHost, completeDefaultPorts(hsmPort));
  }

  /**
   * Global configuration for Primus HSM host and port.
   * <p>
   * Prefer {@link #getHsmHost()}
   *
   * @return An array with two entries: the hostname and the port number
   *
   * @deprecated use {@link #getHsmHost()}
   */
  @Deprecated
  public static Object[] getHsmHostAndPort() {
    // A TransportException from the lookup is swallowed here, so callers get null entries instead
    // of an exception.
    try {
      TransportConfiguration transportConfiguration = TransportConfiguration
          .getCurrentTransportConfiguration();
      return new Object[] {transportConfiguration.getHost(), transportConfiguration.getPort()};
    }
    catch (TransportException e) {
      // Keeps the two-entry shape so callers indexing [0] and [1] don't fail. Both entries are
      // null.
      return new Object[2];
    }
  }

  /**
   * Global configuration for Primus HSM host, port, and username.
   * <p>
   * Prefer {@link #setHsmHost(String, String, String)}
   *
   * @param hsmHost global HSM host IP or DNS name
   * @param hsmPort global HSM port
   * @param hsmUser global HSM username
   *
   * @deprecated use {@link #setHsmHost(String, String, String)}
   */
  @Deprecated
  public static void setHsmHostAndPortAndUser(String hsmHost, int hsmPort, String hsmUser) {
    // Same conversion as the two-argument overload: the string is never null, so no defaults are
    // substituted.
    setHsmHostAndPortAndUser(hsmHost, String.valueOf(hsmPort), hsmUser);
  }

  /**
   * Global configuration for Primus HSM host, port, and username.
   * <p>
   * Prefer {@link #setHsmHost(String, String, String)}
   *
   * @param hsmHost global HSM host IP or DNS name
   * @param hsmPort global HSM port
   * @param hsmUser global HSM username
   *
   * @deprecated use {@link #setHsmHost(String, String, String)}
   */
  @Deprecated
  public static void setHsmHostAndPortAndUser(String hsmHost, String hsmPort, String hsmUser) {
    // A null port is completed to the default ports before it is stored together with the user.
    TransportConfiguration.setHostAndPortAndUser(hsmHost, completeDefaultPorts(hsmPort), hsmUser);
  }

  /**
   * Global configuration for Primus HSM host, port, and username lists.
   * <p>
   * Prefer {@link #setHsmHost(String, String, String)}
   *
   * @param hsmHosts global HSM host IP or DNS name array
   * @param hsmPorts global HSM port array
   * @param hsmUsers global HSM username array
   *
   * @deprecated use {@link #setHsmHost(String, String, String)}
   */
  @Deprecated
  public static void setHsmHostAndPortAndUserLists(String[] hsmHosts, int[] hsmPorts, String[] hsmUsers) {
    // The int[] ports are passed on untouched. This list form gets no default-port completion.
    TransportConfiguration.setHostAndPortAndUserLists(hsmHosts, hsmPorts, hsmUsers);
  }

  /**
   * Global configuration for Primus HSM host, port, and username.
   * <p>
   * Prefer {@link #getHsmHost()}
   *
   * @return An array with three entries: the hostname, the port number and the username
   *
   * @deprecated use {@link #getHsmHost()}
   */
  @Deprecated
  public static Object[] getHsmHostAndPortAndUser() {
    try {
      TransportConfiguration transportConfiguration = TransportConfiguration
          .getCurrentTransportConfiguration();
      // Entries are host, port, user in that order, with the port as returned by getPort().
      return new Object[] {transportConfiguration.getHost(), transportConfiguration.getPort(),
          transportConfiguration.getUser()};
    }
    catch (TransportException e) {
      // Three null entries on failure, matching the length of the success case.
      return new Object[3];
    }
  }

  /**
   * Removes the configured Primus HSM host.
   */
  public static void unsetHsmHost() {
    TransportConfiguration.unsetHost();
  }

  /**
   * Returns the default Primus HSM port or port combination.
   *
   * @return the default ports
   */
  public static String getDefaultTcpPorts() {
    return PrimusJceProviderInfo.defaultPortsString;
  }

  /**
   * Returns the default Primus HSM host port (2300).
   *
   * @return the default HSM host port
   *
   */
  public static int getDefaultTcpPort() {
    // A constant. It does not consult defaultPortsString or the "completeDefaultPorts" property,
    // so it can differ from getDefaultTcpPorts().
    return 2300;
  }

  /**
   * Global configuration for Primus HSM host, port and username.
   *
   * @param hsmHost hostname or IP address
   * @param hsmPort port
   * @param hsmUser username
   *
   */
  public static void setHsmHost(String hsmHost, String hsmPort, String hsmUser) {
    // The String and int setHsmHost overloads all funnel into this one, so default-port completion
    // for them happens here.
    TransportConfiguration.setHost(hsmHost, completeDefaultPorts(hsmPort), hsmUser);
  }

  /**
   * Global configuration for Primus HSM host, port and username.
   * <p>
   * This configuration format is returned by {@linkplain #getHsmHost()}.
   *
   * @param hsmHost String array of host, port and user
   */
  public static void setHsmHost(String[] hsmHost) {
    // The array goes through unchanged, with no default-port completion. getHsmHost() produces
    // this format, so its result can be passed back.
    TransportConfiguration.setHost(hsmHost);
  }

  /**
   * Global configuration for Primus HSM host, port, and username.
   *
   * @param hsmHost global HSM host IP or DNS name
   * @param hsmPort global HSM port
   * @param hsmUser global HSM username
   *
   * @deprecated use {@link #setHsmHost(String, String)}
   */
  @Deprecated
  public static void setHsmHost(String hsmHost, int hsmPort, String hsmUser) {
    setHsmHost(hsmHost, String.valueOf(hsmPort), hsmUser);
  }

  /**
   * Global configuration for Primus HSM host and port, without username.
   *
   * @param hsmHost global HSM host IP or DNS name
   * @param hsmPort global HSM port
   *
   * @deprecated use {@link #setHsmHost(String, String)}
   */
  @Deprecated
  public static void setHsmHost(String hsmHost, String hsmPort) {
    // The cast binds null to the String-typed user parameter of the three-argument overload.
    setHsmHost(hsmHost, hsmPort, (String) null);
  }

  /**
   * Global configuration for Primus HSM host and port.
   *
   * @param hsmHost global HSM host IP or DNS name
   * @param hsmPort global HSM port
   *
   * @deprecated use {@link #setHsmHost(String, String)}
   */
  @Deprecated
  public static void setHsmHost(String hsmHost, int hsmPort) {
    setHsmHost(hsmHost, String.valueOf(hsmPort));
  }

  /**
   * Global configuration for Primus HSM host with the default ports.
   *
   * @param hsmHost global HSM host IP or DNS name
   *
   * @deprecated use {@link #setHsmHost(String, String)}
   */
  @Deprecated
  public static void setHsmHost(String hsmHost) {
    // Passes the default ports explicitly, so this overload gets them even when
    // "completeDefaultPorts" is false.
    setHsmHost(hsmHost, getDefaultTcpPorts());
  }

  /**
   * Global configuration for Primus HSM host and port.
   *
   * @return A String array with host, port and user
   */
  public static String[] getHsmHost() {
    try {
      TransportConfiguration transportConfiguration = TransportConfiguration
          .getCurrentTransportConfiguration();
      // If an attachment is present, it takes precedence over host, port and user and is returned
      // as stored, not rebuilt.
      String[] attachment = transportConfiguration.getAttachment();
      if (attachment != null) {
        return attachment;
      }
      // The port becomes a string via String.valueOf, so all three entries are strings in the
      // order host, port, user.
      return new String[] {transportConfiguration.getHost(),
              String.valueOf(transportConfiguration.getPort()),
          transportConfiguration.getUser()};
    }
    catch (TransportException e) {
      // Three nulls rather than an exception when no transport configuration can be obtained.
      return new String[3];
    }
  }

  /**
   * Global configuration of proxy credentials.
   *
   * @param proxyUser user authenticating to proxy
   * @param proxyPassword password used to authenticate to proxy
   *
   */
  public static void setProxyCredentials(String proxyUser, char[] proxyPassword) {
    ProxyConfiguration.setCurrentProxyCredentials(new ProxyCredentials(proxyUser, proxyPassword));
  }

  /**
   * Global configuration of proxy credentials.
   *
   * @param proxyUser user authenticating to proxy
   * @param proxyAuthorizationCallback callback for proxy authentication credentials
   * @param proxyAuthorizationCallbackContext context object for callback
   *
   */
  public static void setProxyCredentials(String proxyUser,
      PrimusLoginCallback proxyAuthorizationCallback,
      Object proxyAuthorizationCallbackContext) {
    // The callback and its context object are handed to ProxyCredentials together.
    ProxyConfiguration.setCurrentProxyCredentials(new ProxyCredentials(proxyUser,
        proxyAuthorizationCallback, proxyAuthorizationCallbackContext));
  }

  /**
   * Removes the configured proxy credentials.
   *
   */
  public static void unsetProxyCredentials() {
    ProxyConfiguration.unsetCurrentProxyCredentials();
  }

  /**
   * Sets a global HSM call timeout for asynchronous calls.
   *
   * @param callTimeoutNanos Timeout in nanoseconds for asynchronous calls.
   */
  public static void setCallTimeoutNanos(long callTimeoutNanos) {
    AsyncConfiguration.setCallTimeoutNanos(callTimeoutNanos);
  }

  /**
   * Gets global HSM call timeout, as configured by previous calls of
   * {@link #setCallTimeoutNanos(long)}.
   *
   * @return Timeout in nanoseconds for asynchronous calls. A return value of null indicates that no
   *         async configuration is currently set.
   */
  public static Long getCallTimeoutNanos() {
    AsyncConfiguration c = AsyncConfiguration.getCurrentAsyncConfiguration();
    // The Long return type lets null mean "no async configuration". Otherwise the configuration's
    // own value is returned.
    return c == null ? null : c.getCallTimeoutNanos();
  }

  /**
   * Set the clientId for the subsequent operations.
   *
   * @param clientId clientId until removeClientId was called
   */
  public static void setClientId(String clientId) {
    ClientId.setClientId(clientId);
  }

  /**
   * Returns the configured client Id.
   *
   * @return the configured client Id
   */
  public static String getClientId() {
    return ClientId.getClientId();
  }

  /**
   * Removes the clientId
   */
  public static void removeClientId() {
    ClientId.removeClientId();
  }

  /**
   * Removes the clientId if the clientId matches the parameter
   *
   * @param clientId clientId to be removed
   */
  public static void removeClientId(String clientId) {
    ClientId.removeClientId(clientId);
  }

  /**
   * The clientId is associated with the HSM host.
   *
   * @param clientId clientId to be associated with a host port
   * @param hsmHost hsmHost to be associated
   * @param hsmPort hsmPort to be associated
   * @param hsmUser username to be used with the associated subclient
   */
  public static void associateClientId(String clientId, String hsmHost, int hsmPort,
      String hsmUser) {
    associateClientId(clientId, hsmHost, String.valueOf(hsmPort), hsmUser);
  }

  /**
   * The clientId is associated with the HSM host.
   *
   * @param clientId clientId to be associated with a host port
   * @param hsmHost hsmHost to be associated
   * @param hsmPort hsmPort to be associated
   * @param hsmUser username to be used with the associated subclient
   */
  public static void associateClientId(String clientId, String hsmHost, String hsmPort,
      String hsmUser) {
    // Association applies the same null-port completion as setHsmHost, and the int overload
    // reaches it via String.valueOf.
    ClientId.associateClientId(clientId, hsmHost, completeDefaultPorts(hsmPort), hsmUser);
  }

  /**
   * The clientId is disassociated from the HSM host
   *
   * @param clientId clientId to be removed
   */
  public static void disassociateClientId(String clientId) {
    ClientId.disassociateClientId(clientId);
  }


  /**
   * Unsets the clientId that was set by setClientId()
   */
  public static void unsetClientId() {
    ClientId.unsetClientId();
  }

  /**
   * switch to use thread local Hsm configuration.
   *
   */
  public static void setUseThreadLocalHsmConfiguration() {
    setUseThreadLocalHsmConfiguration(true);
  }

  /**
   * switch to use global Hsm configuration.
   *
   */
  public static void setUseGlobalHsmConfiguration() {
    setUseThreadLocalHsmConfiguration(false);
  }

  /**
   * switch between thread local and global Hsm configuration.
   *
   * @param useThreadLocalHsmConfiguration use thread local configuration
   *
   */

  public static void setUseThreadLocalHsmConfiguration(boolean useThreadLocalHsmConfiguration) {
    // Both flags are always set together so transport and async settings come from the same
    // source, and getUseThreadLocalHsmConfiguration asserts they agree. Between these two calls
    // another thread can see them differ.
    TransportConfiguration.setPreferThreadLocalConfiguration(useThreadLocalHsmConfiguration);
    AsyncConfiguration.setPreferThreadLocalConfiguration(useThreadLocalHsmConfiguration);
  }

  /**
   * gets the info, whether to use thread local Hsm configuration.
   *
   * @return preference for thread local configuration
   */
  public static boolean getUseThreadLocalHsmConfiguration() {
    // Checked only when assertions are enabled. Otherwise a mismatch goes unnoticed and the
    // transport flag is what is returned.
    assert AsyncConfiguration.getPreferThreadLocalConfiguration() == TransportConfiguration
        .getPreferThreadLocalConfiguration();
    return TransportConfiguration.getPreferThreadLocalConfiguration();
  }

  /**
   * Set the configured preferred provider for the JCE helper objects such as AlgorithmParameters
   * and AlgorithmParameterGenerators.
   * 
   * @param provider the name of the provider to use
   */
  public static void setPreferredProviderForHelperObjects(String provider) {
    SunObjects.setConfiguredPreferredProvider(provider);
  }

  /**
   * Get the configured preferred provider for the JCE helper objects such as AlgorithmParameters
   * and AlgorithmParameterGenerators.
   * 
   * @return the name of the configured preferred provider
   */
  public static String getPreferredProviderForHelperObjects() {
    return SunObjects.getConfiguredPreferredProvider();
  }

  /**
   * Call this function with parameter Boolean.TRUE to enable generating HSM-based secret keys
   * instead of ephemeral secret keys during key agreement.
   * 
   * @param hsmBased Boolean.TRUE to generate HSM-based secret keys during key agreement; Boolean.
   *        FALSE to generate ephemeral keys during key agreement; null to fall back to default
   *        behavior
   */
  public static void setKeyAgreementCreatesHsmBasedSecretKeys(Boolean hsmBased) {
    // Null is a valid value here and means the default key-agreement behavior.
    PrimusKeyAgreementSpi.createHsmBasedSecretKeys.set(hsmBased);
  }

  /**
   * 
   * Get the value set in
   * {@link #setKeyAgreementCreatesHsmBasedSecretKeys(Boolean)}
   * 
   * @return TRUE to generate HSM-based secret keys during key agreement; FALSE to generate ephemeral
   *         keys during key agreement; null to fall back to default behavior
   * 
   */
  public static Boolean getKeyAgreementCreatesHsmBasedSecretKeys() {
    return PrimusKeyAgreementSpi.createHsmBasedSecretKeys.get();
  }
}
