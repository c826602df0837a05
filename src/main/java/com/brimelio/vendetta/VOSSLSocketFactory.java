/*
 * Wraps another SSLSocketFactory and delegates every socket and cipher-suite call to it. Each
 * createSocket overload casts the wrapped factory's socket to SSLSocket and replaces its enabled
 * protocols with TLSv1.1 and TLSv1.2 before returning it. The layered overload also logs the
 * socket's protocols and suites and resets its enabled suites to the wrapped factory's defaults.
 */
package com.brimelio.vendetta;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class VOSSLSocketFactory extends SSLSocketFactory {
    private static final String TAG = "VOWeb";
    /**
     * The delegate factory; every socket and cipher suite list comes from it.
     */
    SSLSocketFactory sslSocketFactory;

    public VOSSLSocketFactory(SSLSocketFactory sslsf) {
        this.sslSocketFactory = sslsf;
        Log.d(TAG,"VOSSLSocketFactory constructor.");
    }

    @Override
    public String[] getDefaultCipherSuites() {
        Log.d(TAG,"VOSSLSocketFactory getDefaultCipherSuites.");
        return sslSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        Log.d(TAG,"VOSSLSocketFactory getSupportedCipherSuites. " + sslSocketFactory.getSupportedCipherSuites());
        return sslSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public SSLSocket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        Log.d(TAG,"VOSSLSocketFactory createSocket 1 " + host + " port " + port);
        // The cast throws ClassCastException if the wrapped factory returns a socket that is not
        // an SSLSocket, and the same holds in every overload.
        SSLSocket ss = (SSLSocket) sslSocketFactory.createSocket(s, host, port, autoClose);
        String[] cipherSuites = ss.getSupportedCipherSuites();
        Log.d(TAG, "getSupportedProtocols: " + Arrays.toString(ss.getSupportedProtocols()));
        Log.d(TAG, "getSupportedCipherSuites: " + Arrays.toString(cipherSuites));
        Log.d(TAG, "getEnabledCipherSuites: " + Arrays.toString(ss.getEnabledCipherSuites()));
        Log.d(TAG, "getEnabledProtocols before: " + Arrays.toString(ss.getEnabledProtocols()));
        //enable TLSv1.1 and TLSv1.2 only
        ss.setEnabledProtocols(new String[]{"TLSv1.1","TLSv1.2"});
        // Enables the wrapped factory's default suites only, not every supported one.
        ss.setEnabledCipherSuites(sslSocketFactory.getDefaultCipherSuites());
        Log.d(TAG, "getEnabledProtocols after: " + Arrays.toString(ss.getEnabledProtocols()));
        // The settings are applied before the socket is returned, so they govern its first
        // handshake. setEnabledProtocols throws IllegalArgumentException if either protocol name
        // is unsupported.
        return ss;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        Log.d(TAG,"VOSSLSocketFactory createSocket 2");
        // Like the layered overload, these keep the wrapped factory's default cipher suites.
        SSLSocket ss = (SSLSocket) sslSocketFactory.createSocket(host, port);
        //enable TLSv1.1 and TLSv1.2 only
        ss.setEnabledProtocols(new String[]{"TLSv1.1","TLSv1.2"});
        return ss;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        Log.d(TAG,"VOSSLSocketFactory createSocket 3");
        SSLSocket ss = (SSLSocket) sslSocketFactory.createSocket(host, port, localHost, localPort);
        //enable TLSv1.1 and TLSv1.2 only
        ss.setEnabledProtocols(new String[]{"TLSv1.1","TLSv1.2"});
        return ss;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Log.d(TAG,"VOSSLSocketFactory createSocket 4");
        SSLSocket ss = (SSLSocket) sslSocketFactory.createSocket(host, port);
        //enable TLSv1.1 and TLSv1.2 only
        ss.setEnabledProtocols(new String[]{"TLSv1.1","TLSv1.2"});
        return ss;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Log.d(TAG,"VOSSLSocketFactory createSocket 5");
        SSLSocket ss = (SSLSocket) sslSocketFactory.createSocket(address, port, localAddress, localPort);
        //enable TLSv1.1 and TLSv1.2 only
        ss.setEnabledProtocols(new String[]{"TLSv1.1","TLSv1.2"});
        return ss;
    }
}
