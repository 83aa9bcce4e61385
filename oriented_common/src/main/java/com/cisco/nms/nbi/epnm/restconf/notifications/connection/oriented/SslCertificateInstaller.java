package com.cisco.nms.nbi.epnm.restconf.notifications.connection.oriented;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds the certificate chain that a server presents to a trust store in the working directory,
 * beside the JDK's default trusted certificates, and makes that store the JVM's trust store, so
 * that HTTPS and secure websocket connections to the server are trusted from then on.
 */
public class SslCertificateInstaller {
	static final Logger LOG = LoggerFactory.getLogger(SslCertificateInstaller.class);

	static final String TRUST_STORE = "jssecacerts";
	static final String TRUST_STORE_PASSWORD = "changeit";

	/**
	 * hostname is "host" or "host:port"; the port is 443 when none is given. Throws when the
	 * server can't be reached.
	 */
	public void installCertificate(String hostname) throws Exception {
		String host = hostname;
		int port = 443;
		int index = hostname.lastIndexOf(":");
		if (index >= 0) {
			host = hostname.substring(0, index);
			port = Integer.parseInt(hostname.substring(index + 1));
		}

		// Nothing trusts the server yet, so this one handshake only records the chain it presents.
		final X509Certificate[][] presented = new X509Certificate[1][];
		TrustManager recorder = new X509TrustManager() {
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
				presented[0] = chain;
			}

			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext probe = SSLContext.getInstance("TLS");
		probe.init(null, new TrustManager[] {recorder}, null);
		try (SSLSocket socket = (SSLSocket) probe.getSocketFactory().createSocket(host, port)) {
			socket.setSoTimeout(30000);
			socket.startHandshake();
		}

		File file = new File(TRUST_STORE);
		char[] password = TRUST_STORE_PASSWORD.toCharArray();
		KeyStore trustStore = KeyStore.getInstance(
				file.exists() ? file : new File(System.getProperty("java.home"), "lib/security/cacerts"), password);
		for (int i = 0; i < presented[0].length; i++) {
			String alias = host + "-" + (i + 1);
			trustStore.setCertificateEntry(alias, presented[0][i]);
			System.out.println("Installed certificate " + alias + ": " + presented[0][i].getSubjectX500Principal());
			LOG.info("Installed certificate {}: {}", alias, presented[0][i].getSubjectX500Principal());
		}
		try (OutputStream out = new FileOutputStream(file)) {
			trustStore.store(out, password);
		}

		// Read by every SSL context made from now on, Netty's among them.
		System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", trustStore.getType());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trustStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		SSLContext.setDefault(context);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}
}
