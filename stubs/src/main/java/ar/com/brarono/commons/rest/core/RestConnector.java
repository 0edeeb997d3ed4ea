// Stand-in for the commons REST library, which no registry serves: only the members called here.
package ar.com.brarono.commons.rest.core;

/**
 * REST connector bound to an environment and a security manager.
 */
public class RestConnector {
	private final RestConnectorEnvironment environment;
	private final RestSecurityManager securityManager;

	public RestConnector(RestConnectorEnvironment environment, RestSecurityManager securityManager) {
		this.environment = environment;
		this.securityManager = securityManager;
	}
}
