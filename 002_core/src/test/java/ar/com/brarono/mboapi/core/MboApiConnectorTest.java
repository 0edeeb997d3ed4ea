/*
 * Runs MboApiConnector against a MboApiServerStub started once per class on a free localhost port.
 * The stub mints a new random token each time it issues one, so equal tokens mean no second
 * request was made. Context variants (short lifetime, wrong secret, swapped alias) drive the
 * failure paths.
 */
package ar.com.brarono.mboapi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import ar.com.brarono.mboapi.stub.MboApiServerStub;

import org.jose4j.json.internal.json_simple.JSONObject;
import org.jose4j.json.internal.json_simple.parser.JSONParser;
import org.jose4j.lang.JoseException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the connector against the bank server's stand-in, started in-process on a free port.
 */
public class MboApiConnectorTest {

	/**
	 * Resolved against the working directory; both server.jks and client.jks sit under it.
	 */
	private static final String KEYS = "../stubs/keys/";
	private static final String PASS = "changeit";
	private static final String CLIENT_ID = "client-1";
	private static final String SECRET = "secret-1";
	private static MboApiServerStub server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, read back later through getPort; 3600 is the
		// token lifetime in seconds.
		server = new MboApiServerStub(0, KEYS + "server.jks", PASS, CLIENT_ID, SECRET, 3600);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static MboApiConnectorContext context(MboApiServerStub stub, String secret, String serverCrypAlias) {
		return new MboApiConnectorContext() {
			public String getBaseURL() { return "https://localhost:" + stub.getPort(); }
			public String getKeystorePath() { return KEYS + "client.jks"; }
			public String getKeystorePass() { return PASS; }
			public String getClientAuthAlias() { return "client-auth"; }
			public String getClientCrypAlias() { return "client-cryp"; }
			public String getServerAuthAlias() { return "server-auth"; }
			public String getServerCrypAlias() { return serverCrypAlias; }
			public String getClientId() { return CLIENT_ID; }
			public String getClientSecret() { return secret; }
			public boolean getDebugMode() { return true; }
		};
	}

	private static MboApiConnector connector(MboApiServerStub stub, String secret) throws Exception {
		return new MboApiConnector(context(stub, secret, "server-cryp"));
	}

	@Test
	public void tokenIsCachedUntilForced() throws Exception {
		MboApiConnector connector = connector(server, SECRET);
		String token = connector.getToken(false);
		assertNotNull(token);
		// Each issued token is 32 fresh random bytes, so an equal second token means none was
		// fetched; forcing must bring a new one.
		assertEquals(token, connector.getToken(false));
		assertNotEquals(token, connector.getToken(true));
	}

	@Test
	public void tokenWithinTheSafetyMarginIsNotCached() throws Exception {
		MboApiServerStub shortLived = new MboApiServerStub(0, KEYS + "server.jks", PASS, CLIENT_ID, SECRET, 15);
		try {
			MboApiConnector connector = connector(shortLived, SECRET);
			// With a 15-second lifetime, two back-to-back unforced calls are expected to fetch two
			// different tokens.
			assertNotEquals(connector.getToken(false), connector.getToken(false));
		} finally {
			shortLived.stop();
		}
	}

	@Test
	public void wrongSecretGetsNoToken() throws Exception {
		MboApiConnector connector = connector(server, "wrong");
		// The stub answers 401 when the Basic header doesn't match client-1:secret-1; the
		// connector is expected to surface that as a JoseException.
		assertThrows(JoseException.class, () -> connector.getToken(false));
	}

	@Test
	public void statusReportIsAnswered() throws Exception {
		String report = "{\"requestId\":\"R-42\",\"status\":\"ACCEPTED\",\"amount\":\"10.50\"}";
		// The stub's status endpoint echoes the decrypted report, so equality also shows that the
		// bearer token and client_id query passed its check and that sealing and opening
		// round-tripped.
		JSONObject answer = connector(server, SECRET).postStatusReport(report);
		assertEquals(new JSONParser().parse(report), answer);
	}

	@Test
	public void decryptRefusesAnotherSigner() throws Exception {
		// Signed with the client's key and encrypted to the client: only the signature is wrong.
		MboApiConnector other = new MboApiConnector(context(server, SECRET, "client-cryp"));
		String sealed = other.encrypt("{\"a\":\"b\"}");
		assertThrows(JoseException.class, () -> connector(server, SECRET).decrypt(sealed));
	}

	@Test
	public void normalizeURLJoinsWithOneSlash() {
		// Traced: ./ drops out, b/.. cancels, // collapses, leaving a/c joined to /base with one
		// slash.
		assertEquals("https://h:1/base/a/c", MboApiConnector.normalizeURL("https://h:1/base", "a/./b/..//c"));
		// With a space in the host, the expected result is just the base and the path
		// concatenated.
		assertEquals("http://bad host/x", MboApiConnector.normalizeURL("http://bad host", "/x"));
	}
}
