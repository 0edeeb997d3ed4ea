// Stand-in for the commons REST library, which no registry serves: only the members called here.
package ar.com.brarono.commons.rest.core;

import javax.ws.rs.client.Invocation;

/**
 * Security hooks a {@link RestConnector} asks of its caller.
 */
public interface RestSecurityManager {
	public Invocation.Builder addHeaders(Invocation.Builder builder) throws RestConnectorException;
	public boolean retryOnUnauthorized();
	public boolean getDisableHTTPSErrors();
}
