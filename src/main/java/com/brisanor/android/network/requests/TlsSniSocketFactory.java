/*
 * Opens https connections for the Apache HTTP client so that the host name is sent as SNI and the
 * certificate is checked against it. connectSocket binds and connects a plain socket with the
 * timeouts from the request params, then hands it to the layered createSocket. That wraps it in a
 * TLS socket from the platform default factory, sets the server name, completes the handshake and
 * runs the default hostname verifier. A socket is returned only when both the handshake and the
 * check pass.
 */
package com.brisanor.android.network.requests;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * An https socket factory that sends the host name (SNI) in the TLS handshake and verifies the
 * server's certificate against that host name.
 */
public class TlsSniSocketFactory implements LayeredSocketFactory
{
	public Socket createSocket() throws IOException
	{
		return new Socket();
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException
	{
		Socket socket = sock != null ? sock : createSocket();
		// Binds only when a local address or a positive port is asked for; a negative port becomes
		// 0, meaning any free port.
		if (localAddress != null || localPort > 0)
		{
			socket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		}
		// Set before connecting, so the read timeout also covers the TLS handshake done over this
		// socket in createSocket.
		socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		// autoClose true: closing the TLS socket also closes this plain one.
		return createSocket(socket, host, port, true);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, autoClose);
		SSLParameters parameters = ssl.getSSLParameters();
		parameters.setServerNames(Collections.singletonList(new SNIHostName(host)));
		ssl.setSSLParameters(parameters);
		// Handshaking before the check means a failing handshake throws from this call and the
		// session is ready for verification.
		ssl.startHandshake();

		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession()))
		{
			// Closed before throwing so the failed connection, and through autoClose the plain
			// socket under it, are released.
			ssl.close();
			throw new SSLPeerUnverifiedException("Cannot verify hostname: " + host);
		}
		return ssl;
	}

	public boolean isSecure(Socket socket)
	{
		return socket instanceof SSLSocket;
	}
}
