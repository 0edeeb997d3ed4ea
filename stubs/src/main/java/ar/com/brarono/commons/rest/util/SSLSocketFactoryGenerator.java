// Stand-in for the commons REST library, which no registry serves: only the members called here.
package ar.com.brarono.commons.rest.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the TLS setup for mutual TLS from a JKS keystore: the key entry under the alias is the
 * only certificate presented, and every certificate the keystore holds is trusted.
 */
public class SSLSocketFactoryGenerator {
	private final String alias;
	private final String keystorePath;
	private final String keystorePass;

	public SSLSocketFactoryGenerator(String alias, String keystorePath, String keystorePass) {
		this.alias = alias;
		this.keystorePath = keystorePath;
		this.keystorePass = keystorePass;
	}

	public SSLContext getSSLContext() throws GeneralSecurityException, IOException {
		char[] pass = keystorePass.toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream fis = new FileInputStream(keystorePath)) {
			ks.load(fis, pass);
		}
		// The keystore holds other private keys too: only the alias entry goes to the key manager.
		KeyStore ownKey = KeyStore.getInstance("JKS");
		ownKey.load(null, null);
		ownKey.setKeyEntry(alias, ks.getKey(alias, pass), pass, ks.getCertificateChain(alias));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ownKey, pass);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}

	public SSLSocketFactory getSSLSocketFactory() throws GeneralSecurityException, IOException {
		return getSSLContext().getSocketFactory();
	}
}
