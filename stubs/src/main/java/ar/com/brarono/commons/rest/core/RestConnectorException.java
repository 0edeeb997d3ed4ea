// Stand-in for the commons REST library, which no registry serves: only the members called here.
package ar.com.brarono.commons.rest.core;

/**
 * Checked exception of the REST connector.
 */
public class RestConnectorException extends Exception {
	private static final long serialVersionUID = 1L;
}
