// Stand-in for the commons REST library, which no registry serves: only the members called here.
package ar.com.brarono.commons.rest.core;

/**
 * Environment of a REST connector; the callers here set nothing in it.
 */
public class RestConnectorEnvironment {
}
