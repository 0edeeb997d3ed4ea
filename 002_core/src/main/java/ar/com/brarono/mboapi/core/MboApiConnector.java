/*
 * Sends JSON payloads to a remote open-banking API over mutual TLS. Each request is signed with a
 * client RSA key and encrypted to the server's public key, and each response is decrypted and its
 * signature checked. The constructor loads all four keys from one JKS keystore and must finish
 * before any other call; encrypt and decrypt wrap every request and response body.
 * postStatusReport goes through postPayload, which sends a bearer token from getToken. getToken
 * keeps that token and its expiry in instance fields and, when it is stale, gets a new one through
 * postOauthPayload using Basic client credentials.
 */
package ar.com.brarono.mboapi.core;

import ar.com.brarono.commons.rest.core.RestConnector;
import ar.com.brarono.commons.rest.core.RestConnectorEnvironment;
import ar.com.brarono.commons.rest.core.RestConnectorException;
import ar.com.brarono.commons.rest.core.RestSecurityManager;
import ar.com.brarono.commons.rest.util.SSLSocketFactoryGenerator;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.HttpURLConnectionFactory;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;
import org.jose4j.json.internal.json_simple.JSONObject;
import org.jose4j.json.internal.json_simple.parser.JSONParser;
import org.jose4j.json.internal.json_simple.parser.ParseException;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.JoseException;

public class MboApiConnector implements RestSecurityManager{
	
	private static final Logger log = Logger.getLogger(MboApiConnector.class);
	private MboApiConnectorContext mboApiConnectorContext;
	/**
	 * Keys loaded once by the constructor: the two private keys are the client's, for signing
	 * requests and decrypting replies; the two public keys are the server's, for encrypting
	 * requests and verifying replies.
	 */
	private PrivateKey privateSignKey;
	private PublicKey publicEncryptKey;
	private PrivateKey privateDecryptKey;
	private PublicKey signVerifyKey;
	private boolean debugMode = false ;
	/**
	 * Seconds taken off the server's expires_in, so a cached token is replaced a little before it
	 * actually lapses.
	 */
	private final int TokenExpirationSafeMarginSecs = 15;
	/**
	 * Cached bearer token and the instant from which getToken requests a new one; token is written
	 * only by getToken, the expiry by getToken and the constructor.
	 */
	String token = null;
	Date tokenExpiration = null;
	
	/**
	 * Reads the private keys and certificates by alias, using the one keystore password for the
	 * store and for each private key. A server alias missing from the keystore gives a null
	 * certificate, which fails at getPublicKey.
	 */
	public MboApiConnector(MboApiConnectorContext context) throws GeneralSecurityException, IOException {
		mboApiConnectorContext = context;
		// Must come before the blocks below, which all read debugMode.
		setDebugMode(context.getDebugMode());

		if (debugMode) {
			log.debug("BaseURL:" + context.getBaseURL());
			log.debug("Keystore:" + context.getKeystorePath());
			log.debug("ClientId:" + context.getClientId());
			log.debug("ClientAuth:" + context.getClientAuthAlias());
			log.debug("ServerAuth:" + context.getServerAuthAlias());
			log.debug("ClientCryp:" + context.getClientCrypAlias());
			log.debug("ServerCryp:" + context.getServerCrypAlias());
			
			
		}
		
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream fis = new FileInputStream(mboApiConnectorContext.getKeystorePath())) {
			ks.load(fis, mboApiConnectorContext.getKeystorePass().toCharArray());
		}
		
		// Fetching the signing private key from my keystore
		privateSignKey = (PrivateKey) ks.getKey(mboApiConnectorContext.getClientAuthAlias(),
				mboApiConnectorContext.getKeystorePass().toCharArray());
		// Certificate validity is only checked and logged in debug mode; an expired or
		// not-yet-valid certificate never stops construction.
		if (debugMode) {
			X509Certificate signCert = (X509Certificate)ks.getCertificate(mboApiConnectorContext.getClientAuthAlias());
			try {
				signCert.checkValidity();
				log.debug("MBOAPI.CERT:CLIENT AUTH VALIDITY: OK");
			} catch (Exception e) {
				log.debug("MBOAPI.CERT:CLIENT AUTH VALIDITY: ERROR:"+e);
			}
		}
		
		// Fetching MB's encryption public key from my keystore
		X509Certificate encryptCert = (X509Certificate) ks.getCertificate(mboApiConnectorContext.getServerCrypAlias());
		if (debugMode) {
			try {
				encryptCert.checkValidity();
				log.debug("MBOAPI.CERT:SERVER CRYPT VALIDITY: OK");
			} catch (Exception e) {
				log.debug("MBOAPI.CERT:SERVER CRYPT VALIDITY: ERROR:"+e);
			}
		}
		publicEncryptKey = encryptCert.getPublicKey();
		
		// Fetching own customer's decryption private key from my keystore
		privateDecryptKey = (PrivateKey) ks.getKey(mboApiConnectorContext.getClientCrypAlias(),
				mboApiConnectorContext.getKeystorePass().toCharArray());
		if (debugMode) {
			try {
			X509Certificate decryptCert = (X509Certificate)ks.getCertificate(mboApiConnectorContext.getClientCrypAlias());
			decryptCert.checkValidity();
			log.debug("MBOAPI.CERT:CLIENT CRYPT VALIDITY: OK");
			} catch (Exception e) {
				log.debug("MBOAPI.CERT:CLIENT CRYPT VALIDITY: ERROR:"+e);
			}
		}
		
		// Fetching MB's verification public key from my keystore
		X509Certificate signVerifyCert = (X509Certificate) ks.getCertificate(mboApiConnectorContext.getServerAuthAlias());
		if (debugMode) {
			try {
			signVerifyCert.checkValidity();
			log.debug("MBOAPI.CERT:SERVER SIGN VALIDITY: OK");
			} catch (Exception e) {
				log.debug("MBOAPI.CERT:SERVER SIGN VALIDITY: ERROR:"+e);
			}
		}
		signVerifyKey = signVerifyCert.getPublicKey();
		// Installs a client-certificate SSL factory as the JVM-wide default for
		// HttpsURLConnection, so it applies to every HTTPS connection in the process, not only
		// this connector's.
		SSLSocketFactory socketFactory = (new SSLSocketFactoryGenerator(mboApiConnectorContext.getClientAuthAlias(),mboApiConnectorContext.getKeystorePath(),mboApiConnectorContext.getKeystorePass())).getSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory ( socketFactory );
		// A fixed date long in the past, so the first getToken(false) finds the cache expired and
		// requests a token.
		tokenExpiration = new Date(101, 0, 1);

	}

	/**
	 * Encrypt a payload.
	 * 
	 * @param payload json payload 
	 * @return String with encrypted/signed payload
	 * @throws JoseException
	 */
	public String encrypt(String payload) throws JoseException  {
		if (debugMode) {
			log.debug("MBOAPI.PAYLOAD PLAIN:" + payload);
		}

		// Sign first: the JSON is wrapped in an RS256 JWS with the client signing key, and its
		// compact form becomes the plaintext of the JWE below.
		JsonWebSignature jwsignature = new JsonWebSignature();
		jwsignature.setPayload(payload);
		jwsignature.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
		jwsignature.setKey(privateSignKey);
		String oAuthPayloadSigned = jwsignature.getCompactSerialization();

		// Then encrypt: the content key is wrapped with RSA-OAEP-256 under the server's public
		// key, and the signed text is encrypted with AES-128-CBC plus HMAC-SHA-256, giving a
		// five-part compact JWE.
		JsonWebEncryption jwEncrypt = new JsonWebEncryption();
		jwEncrypt.setPlaintext(oAuthPayloadSigned);
		jwEncrypt.setAlgorithmHeaderValue(KeyManagementAlgorithmIdentifiers.RSA_OAEP_256);
		jwEncrypt.setEncryptionMethodHeaderParameter(ContentEncryptionAlgorithmIdentifiers.AES_128_CBC_HMAC_SHA_256);
		jwEncrypt.setKey(publicEncryptKey);
		String payloadSignedEncrypted = jwEncrypt.getCompactSerialization();

		if (debugMode) {
			log.debug("MBOAPI.PAYLOAD SIGN+CRYPT:" + payloadSignedEncrypted);
		}
		
		return payloadSignedEncrypted;
	}
	
	/**
	 * Decrypt a payload.
	 * 
	 * @param responsePayload encrypted/signed json payload
	 * @return String with decrypted payload
	 * @throws JoseException
	 */
	public String decrypt(String responsePayload) throws JoseException  {
		// Decrypting the response with customer's private decryption key
		JsonWebEncryption jwEncryption = new JsonWebEncryption();			
		if (debugMode) {
			log.debug("MBOAPI.PAYLOAD ENCRYPTED KEY:" + (privateDecryptKey != null ? privateDecryptKey.getAlgorithm() : null));
			log.debug("MBOAPI.PAYLOAD ENCRYPTED RESPONSE:" + responsePayload);
		}
		// Reverses encrypt: the JWE is opened with the client decryption key, and its plaintext
		// must itself be a compact JWS signed by the server.
		jwEncryption.setKey(privateDecryptKey);
		jwEncryption.setCompactSerialization(responsePayload);
		
		// Only RSA1_5 and RSA-OAEP-256 key management are accepted; a response using any other
		// algorithm fails when the plaintext is read.
		jwEncryption.setAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT,
				KeyManagementAlgorithmIdentifiers.RSA1_5, KeyManagementAlgorithmIdentifiers.RSA_OAEP_256));

		String decryptedResponse = jwEncryption.getPlaintextString();
		if (debugMode) {
			log.debug("MBOAPI.PAYLOAD DECRYPTED RESPONSE:" + decryptedResponse);
		}
		
		// Validating OAuth payload signature using MB's public verifying key
		JsonWebSignature jwSignature = new JsonWebSignature();
		jwSignature.setKey(signVerifyKey);			
		jwSignature.setCompactSerialization(decryptedResponse);
		if (debugMode) {
			// Logs the payload before its signature has been checked.
			log.debug("MBOAPI.PAYLOAD UNVERIFIED RESPONSE:" + jwSignature.getUnverifiedPayload());
		}
		// getPayload verifies the signature against the server's key and throws if it does not
		// match, so only verified content is returned.
		String verifiedResponse = jwSignature.getPayload();
		if (debugMode) {
			log.debug("MBOAPI.PAYLOAD VERIFIED RESPONSE:" + verifiedResponse);
		}
		
		return verifiedResponse;
	}
	

	/**
	 * Creates a rest client using the client certificate SSL configuration.
	 * 
	 * @return rest client
	 * @throws IOException 
	 * @throws GeneralSecurityException 
	 */
	private Client createClient() throws GeneralSecurityException, IOException {
		
		// The client-certificate factory is rebuilt from the context and set again as the JVM-wide
		// default on each call.
		SSLSocketFactory socketFactory = (new SSLSocketFactoryGenerator(mboApiConnectorContext.getClientAuthAlias(),mboApiConnectorContext.getKeystorePath(),mboApiConnectorContext.getKeystorePass())).getSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory ( socketFactory );

		String proxyURL="";
		DefaultClientConfig clientConfig = new DefaultClientConfig();

		// Each request gets a new Jersey client whose connections are opened through the anonymous
		// factory below.
		return new Client(new URLConnectionClientHandler(
			      new HttpURLConnectionFactory() {
			        Proxy proxy = null;

			        @Override
			        public HttpURLConnection getHttpURLConnection(URL url) throws IOException {
			        	// proxyURL is empty here, so the else branch runs and every connection is
			        	// opened directly with Proxy.NO_PROXY.
			        	if (proxy == null && !proxyURL.isEmpty()) {
			        		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyURL, 8080));			        		
			        	} else {
			        		proxy = Proxy.NO_PROXY;
			        	}
			            return (HttpURLConnection)url.openConnection(proxy);
			        }
			      }), clientConfig);
	}

	/**
	 * Posts a signed and encrypted payload to the OAuth token service using basic authentication.
	 * 
	 * @param apiURL service URL
	 * @param payload json payload 
	 * @return decrypted response payload
	 * @throws JoseException
	 * @throws GeneralSecurityException 
	 * @throws IOException 
	 */

	private String postOauthPayload(String apiURL, String payload) throws JoseException, GeneralSecurityException, IOException {

		// The token call uses the same sign-then-encrypt body as other calls; it differs in
		// sending Basic credentials instead of a bearer token.
		String payloadSignedEncrypted = encrypt(payload);

		Client client = createClient();
		
		String clientID = mboApiConnectorContext.getClientId();
		String clientSecret = mboApiConnectorContext.getClientSecret();

		WebResource webResource = client.resource(apiURL);
		WebResource.Builder builder = webResource.type(MediaType.APPLICATION_JSON_TYPE)
				.accept(MediaType.APPLICATION_JSON);
		// Credentials are clientId:clientSecret in Base64, e.g. id "a" and secret "b" give "YTpi";
		// any CR or LF is stripped so the header stays on one line.
		String authHeader = "Basic " + Base64.getEncoder().encodeToString((clientID + ":" + clientSecret).getBytes()).replaceAll("[\\r|\\n]", "");
		builder.header("Authorization",authHeader);
		ClientResponse clientResponse = builder.post(ClientResponse.class, payloadSignedEncrypted);
		
		RestConnectorEnvironment environment = new RestConnectorEnvironment();
		new RestConnector(environment,this);
		if (debugMode) log.debug("MBO.REQUEST HEADER:Authorization Basic ****");

		// A non-200 status is only logged; the body is still read and passed to decrypt, which
		// throws a JoseException if it is not a compact JWE.
		if (clientResponse.getStatus() != HttpURLConnection.HTTP_OK) log.error("MBO.REQUEST RESPONSE HEADER:"+ clientResponse.getHeaders());
		// Logged at debug level whatever debugMode is.
		log.debug("MBO.REQUEST APIM-GUID:"+clientResponse.getHeaders().get("apim-guid"));
		

		String responsePayload = clientResponse.getEntity(String.class);

		String resultPayload=decrypt(responsePayload);
		if (debugMode) {
			log.debug("MBO.PAYLOAD RESULT:" + resultPayload);
		}
		
		return resultPayload;
		
	}
	
	/**
	 * Invoke other services with signed/encrypted payload, authenticated with the bearer token.
	 * 
	 * @param apiURL service URL
	 * @param payload json payload 
	 * @return decrypted response payload
	 * @throws JoseException
	 * @throws GeneralSecurityException 
	 * @throws IOException 
	 */

	private String postPayload(String apiURL, String payload) throws JoseException, GeneralSecurityException, IOException {

		String payloadSignedEncrypted = encrypt(payload);

		Client client = createClient();
		String clientID = mboApiConnectorContext.getClientId();

		// Unlike the token call, the client id is also sent as a client_id query parameter.
		WebResource webResource = client.resource(apiURL).queryParam("client_id",clientID);

		WebResource.Builder builder = webResource.type(MediaType.APPLICATION_JSON_TYPE)
				.accept(MediaType.APPLICATION_JSON); 
		// May first send a token request through postOauthPayload when the cached token has
		// expired.
		String authHeader = "Bearer " + getToken(false);
		builder.header("Authorization",authHeader);
		if (debugMode) log.debug("MBO.REQUEST HEADER:Authorization Bearer ****");

		ClientResponse clientResponse = builder.post(ClientResponse.class, payloadSignedEncrypted);

		if (clientResponse.getStatus() != HttpURLConnection.HTTP_OK) log.error("MBO.REQUEST RESPONSE HEADER:"+ clientResponse.getHeaders());
		log.debug("MBO.REQUEST APIM-GUID:"+clientResponse.getHeaders().get("apim-guid"));
		
		String responsePayload = clientResponse.getEntity(String.class);

		String resultPayload=decrypt(responsePayload);
		if (debugMode) {
			log.debug("MBO.PAYLOAD RESULT:" + resultPayload);
		}
		
		return resultPayload;
		
	}
	
	/**
	 * Returns the cached bearer token, or first requests a new one when force is true or the
	 * current time is at or past tokenExpiration. The request body holds an oAuthToken object with
	 * grantType client_credentials and scope /openbanking/v1. The decrypted reply must hold
	 * token.access_token and token.expires_in, the latter as a numeric string.
	 */
	public String getToken(boolean force) throws JoseException, GeneralSecurityException, IOException{
		String apiPath = "/openbankingservices/v1/oauth/token";
		JSONObject oAuthToken = new JSONObject();
		oAuthToken.put("grantType", "client_credentials");
		oAuthToken.put("scope", "/openbanking/v1");
		JSONObject payload = new JSONObject();
		payload.put("oAuthToken", oAuthToken);
		// Requesting a new OAuth token when forced or the cached one has expired
		if (force || !( new Date().before(tokenExpiration) )) {
			String result = postOauthPayload(normalizeURL(this.mboApiConnectorContext.getBaseURL(),apiPath),payload.toJSONString());
			
					
			JSONParser jsonParser = new JSONParser();
			try {
				JSONObject oToken = (JSONObject) jsonParser.parse(result);
				Map<String,String> oTokenToken = (Map)oToken.get("token");
				this.token = oTokenToken.get("access_token");
				// Expiry is now plus expires_in minus the margin, e.g. an expires_in of "300"
				// caches the token for 285 seconds.
				this.tokenExpiration  = DateUtils.addSeconds(new Date(),Integer.parseInt(oTokenToken.get("expires_in"))-this.TokenExpirationSafeMarginSecs);
			} catch (Exception e) {
				log.error("Obteniendo el token: "+e);
				log.debug("PAYLOAD:"+result);
			}

		}
		return this.token;
	}
	
	
	
	/**
	 * Posts an already-built JSON string to the request-to-pay status endpoint and parses the
	 * verified reply; a reply that is not JSON throws ParseException, and one that is not an
	 * object fails the cast.
	 */
	public JSONObject postStatusReport(String payload) throws JoseException, ParseException, GeneralSecurityException, IOException{
		String apiPath = "/openbanking/v1/requesttopay/status";
		String result = postPayload(normalizeURL(this.mboApiConnectorContext.getBaseURL(),apiPath),payload);
		JSONParser jsonParser = new JSONParser();
		return (JSONObject) jsonParser.parse(result);
	}
	
	public boolean isDebugMode() {
		return debugMode;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}
	
	/**
	 * Joins base and path with an extra slash so a separator always exists, then lets
	 * URI.normalize resolve dot segments; if the string is not a valid URI, the error is logged
	 * and the two parts are joined without the added slash.
	 */
	public static String normalizeURL(String baseUrl, String apiUrl) {
		String result = null;
		try {
			result = new URI(baseUrl+"/"+apiUrl).normalize().toString();
		} catch (Exception e) {
			log.error(e);
			result = baseUrl + apiUrl;
		}
		return result;
	}

	/**
	 * RestSecurityManager hooks: no headers are added, a 401 is not retried, and HTTPS errors are
	 * not disabled.
	 */
	@Override
	public Invocation.Builder addHeaders(Invocation.Builder builder) throws RestConnectorException {
		return builder;
	}

	@Override
	public boolean retryOnUnauthorized() {
		return false;
	}

	@Override
	public boolean getDisableHTTPSErrors() {
		return false;
	}
}
