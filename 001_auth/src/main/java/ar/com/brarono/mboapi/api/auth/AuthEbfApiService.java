/*
 * Declares an authentication service contract of four operations, each taking the caller's
 * SecurityContext and returning a JAX-RS Response.
 */
package ar.com.brarono.mboapi.api.auth;

import ar.com.brarono.commons.rest.model.OAuth2Credential;
import ar.com.brarono.commons.rest.model.OAuth2SsoCredential;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public interface AuthEbfApiService {
	/**
	 * The two owner login types that postTokenOauth2 accepts.
	 */
	enum OWNER_LOGIN_TYPE {
		BY_CUIT, BY_NAME
	}
	
	/**
	 * Receives the owner login type twice, as a raw string and as an enum value.
	 */
	Response postTokenOauth2(String ownerLoginType, OWNER_LOGIN_TYPE ownerLoginTypeValue, String owner, OAuth2Credential oauth2Credential, SecurityContext securityContext);
	Response getSsoCheck(String authorization, String owner, String uri, SecurityContext securityContext);
	Response getSession(String authorization, String owner, String application, SecurityContext securityContext);
	Response postSsoLink(String authorization, String owner, String application, OAuth2SsoCredential oauth2SsoCredential, SecurityContext securityContext);
}
