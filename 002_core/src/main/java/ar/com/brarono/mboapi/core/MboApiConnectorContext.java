/*
 * Supplies the connector with its base URL, keystore path and password, the four keystore aliases,
 * client credentials and the debug flag.
 */
package ar.com.brarono.mboapi.core;

/**
 * <p>Connector context</p>
 *
 */public interface MboApiConnectorContext {
	 public String getBaseURL();
	 public String getKeystorePath();
	 public String getKeystorePass();
	 public String getClientAuthAlias();
	 public String getClientCrypAlias();
	 public String getServerAuthAlias();
	 public String getServerCrypAlias();
	 public String getClientId();
	 public String getClientSecret();
	 public boolean getDebugMode();
}
