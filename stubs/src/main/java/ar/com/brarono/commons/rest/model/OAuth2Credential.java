// Stand-in for the commons REST library, which no registry serves: only named as a parameter type.
package ar.com.brarono.commons.rest.model;

public class OAuth2Credential {
}
