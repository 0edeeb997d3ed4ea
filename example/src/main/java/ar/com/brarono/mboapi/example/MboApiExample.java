/*
 * Runs the connector once from the command line: main loads a properties file into this context,
 * whose getters read it, then prints a token and the answer to one status report.
 */
package ar.com.brarono.mboapi.example;

import ar.com.brarono.mboapi.core.MboApiConnector;
import ar.com.brarono.mboapi.core.MboApiConnectorContext;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * <p>Example: gets a token and posts a request-to-pay status report.</p>
 * Arguments: the connector's properties file (one key per context getter) and the report's JSON.
 */
public class MboApiExample implements MboApiConnectorContext {
	/**
	 * Filled only in main; a key missing from the file makes its getter return null.
	 */
	private final Properties properties = new Properties();

	public String getBaseURL() { return properties.getProperty("baseURL"); }
	public String getKeystorePath() { return properties.getProperty("keystorePath"); }
	public String getKeystorePass() { return properties.getProperty("keystorePass"); }
	public String getClientAuthAlias() { return properties.getProperty("clientAuthAlias"); }
	public String getClientCrypAlias() { return properties.getProperty("clientCrypAlias"); }
	public String getServerAuthAlias() { return properties.getProperty("serverAuthAlias"); }
	public String getServerCrypAlias() { return properties.getProperty("serverCrypAlias"); }
	public String getClientId() { return properties.getProperty("clientId"); }
	public String getClientSecret() { return properties.getProperty("clientSecret"); }
	/**
	 * A missing key or any value other than true, ignoring case, gives false.
	 */
	public boolean getDebugMode() { return Boolean.parseBoolean(properties.getProperty("debugMode")); }

	public static void main(String[] args) throws Exception {
		MboApiExample context = new MboApiExample();
		// args[0] is the properties path; args[1] is the report's JSON text itself, not a file.
		try (FileInputStream fis = new FileInputStream(args[0])) {
			context.properties.load(fis);
		}
		// Built after loading, so every getter it calls already has its value.
		MboApiConnector connector = new MboApiConnector(context);
		System.out.println("Token obtained: " + connector.getToken(false));
		System.out.println("Status report answer: " + connector.postStatusReport(args[1]));
	}
}
