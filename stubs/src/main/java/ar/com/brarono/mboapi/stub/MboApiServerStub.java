// Stand-in for the bank's MBO API server, which can't be had here: an HTTPS server on localhost
// only, for the tests and the example. It really decrypts, verifies, issues tokens and answers.
package ar.com.brarono.mboapi.stub;

import ar.com.brarono.commons.rest.util.SSLSocketFactoryGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import javax.net.ssl.SSLParameters;

import org.jose4j.json.JsonUtil;
import org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.JoseException;

/**
 * Serves the token and request-to-pay status endpoints with mutual TLS (server-auth key, client
 * certificates from its own keystore). Requests are decrypted with server-cryp and verified with
 * the client-auth certificate; answers are signed with server-auth and encrypted to client-cryp.
 */
public class MboApiServerStub {

	private final HttpsServer server;
	private final PrivateKey signKey;
	private final PrivateKey decryptKey;
	private final PublicKey clientAuthKey;
	private final PublicKey clientCrypKey;
	private final String clientId;
	private final String basicAuth;
	private final int tokenLifetimeSecs;
	private final Map<String, Long> tokenExpirations = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	/**
	 * Starts listening on localhost; port 0 takes a free port.
	 */
	public MboApiServerStub(int port, String keystorePath, String keystorePass, String clientId, String clientSecret, int tokenLifetimeSecs) throws GeneralSecurityException, IOException {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream fis = new FileInputStream(keystorePath)) {
			ks.load(fis, keystorePass.toCharArray());
		}
		signKey = (PrivateKey) ks.getKey("server-auth", keystorePass.toCharArray());
		decryptKey = (PrivateKey) ks.getKey("server-cryp", keystorePass.toCharArray());
		clientAuthKey = ks.getCertificate("client-auth").getPublicKey();
		clientCrypKey = ks.getCertificate("client-cryp").getPublicKey();
		this.clientId = clientId;
		this.basicAuth = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
		this.tokenLifetimeSecs = tokenLifetimeSecs;

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(new SSLSocketFactoryGenerator("server-auth", keystorePath, keystorePass).getSSLContext()) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters sslParameters = getSSLContext().getDefaultSSLParameters();
				sslParameters.setNeedClientAuth(true);
				params.setSSLParameters(sslParameters);
			}
		});
		server.createContext("/openbankingservices/v1/oauth/token",
				exchange -> handle(exchange, basicAuth.equals(exchange.getRequestHeaders().getFirst("Authorization")), this::issueToken));
		server.createContext("/openbanking/v1/requesttopay/status",
				exchange -> handle(exchange, bearerAuthorized(exchange), report -> report));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private boolean bearerAuthorized(HttpExchange exchange) {
		String query = exchange.getRequestURI().getQuery();
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Long expiration = authorization != null && authorization.startsWith("Bearer ") ? tokenExpirations.get(authorization.substring(7)) : null;
		return expiration != null && expiration > System.currentTimeMillis()
				&& query != null && Arrays.asList(query.split("&")).contains("client_id=" + clientId);
	}

	private Map<String, Object> issueToken(Map<String, Object> request) {
		Object oAuthToken = request.get("oAuthToken");
		if (!(oAuthToken instanceof Map) || !"client_credentials".equals(((Map<?, ?>) oAuthToken).get("grantType"))) {
			return null;
		}
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		tokenExpirations.put(token, System.currentTimeMillis() + tokenLifetimeSecs * 1000L);
		return Map.of("token", Map.of("access_token", token, "expires_in", String.valueOf(tokenLifetimeSecs)));
	}

	private void handle(HttpExchange exchange, boolean authorized, UnaryOperator<Map<String, Object>> answer) throws IOException {
		try {
			if (!authorized) {
				reply(exchange, 401, "text/plain", "Unauthorized");
				return;
			}
			Map<String, Object> result;
			try {
				result = answer.apply(open(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			} catch (JoseException e) {
				result = null;
			}
			if (result == null) {
				reply(exchange, 400, "text/plain", "Bad request");
			} else {
				reply(exchange, 200, "application/json", seal(JsonUtil.toJson(result)));
			}
		} catch (JoseException e) {
			throw new IOException(e);
		} finally {
			exchange.close();
		}
	}

	private Map<String, Object> open(String body) throws JoseException {
		JsonWebEncryption jwe = new JsonWebEncryption();
		jwe.setKey(decryptKey);
		jwe.setCompactSerialization(body);
		JsonWebSignature jws = new JsonWebSignature();
		jws.setKey(clientAuthKey);
		jws.setCompactSerialization(jwe.getPlaintextString());
		return JsonUtil.parseJson(jws.getPayload());
	}

	private String seal(String payload) throws JoseException {
		JsonWebSignature jws = new JsonWebSignature();
		jws.setPayload(payload);
		jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
		jws.setKey(signKey);
		JsonWebEncryption jwe = new JsonWebEncryption();
		jwe.setPlaintext(jws.getCompactSerialization());
		jwe.setAlgorithmHeaderValue(KeyManagementAlgorithmIdentifiers.RSA_OAEP_256);
		jwe.setEncryptionMethodHeaderParameter(ContentEncryptionAlgorithmIdentifiers.AES_128_CBC_HMAC_SHA_256);
		jwe.setKey(clientCrypKey);
		return jwe.getCompactSerialization();
	}

	private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Arguments: port, keystore path, keystore password, client id, client secret, token lifetime
	 * in seconds.
	 */
	public static void main(String[] args) throws Exception {
		MboApiServerStub stub = new MboApiServerStub(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4], Integer.parseInt(args[5]));
		System.out.println("MBO API stand-in listening on https://localhost:" + stub.getPort());
	}
}
