/*
 * Makes HTTPS calls to the game web service. configureHttpsUrlConnection can install a
 * process-wide default socket factory whose trust store combines the bundled ISRG root resources
 * with the system CAs, built by getTrustManagerFactory. call posts URL-encoded Bundle parameters
 * to a command URL and reduces the outcome to "ok", "failed" or "error". A call counts as
 * confirmed only when the server echoes back a random token sent in the query string. Failures are
 * recorded in the "VendettaOnline" shared preferences under httperrorcode and httperrorstring.
 */
package com.brimelio.vendetta;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class VOWeb {
	private static final String TAG = "VOWeb";
	private static final Boolean doLogging = true;
	public static final int maxResultLength = 1000000;
	/**
	 * The system property game.webURL can replace this. cmd is appended directly, so "login"
	 * becomes baseURL + "login?eol=<uuid>".
	 */
	public static final String baseURL = "https://www.game-service.example/x/";

	public static TrustManagerFactory getTrustManagerFactory(Context context)
			throws NoSuchAlgorithmException, KeyStoreException, IOException,
			CertificateException {
		// Trust Root ISRG as a trust anchor to ensure that response from
		// the server will be trusted when this cert is in the chain
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		Certificate isrgRootX1 = cf.generateCertificate(context.getResources()
				.openRawResource(R.raw.isrgrootx1));

		Certificate isrgRootX2 = cf.generateCertificate(context.getResources()
				.openRawResource(R.raw.isrgrootx1));

		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null initializes an empty keystore, which must happen before entries can be
		// set.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("isrgrootx1", isrgRootX1);
		keyStore.setCertificateEntry("isrgrootx2", isrgRootX2);

		TrustManagerFactory systemTrustManagerFactory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Initializing with a null KeyStore makes the factory use the platform's default trust
		// store.
		systemTrustManagerFactory.init((KeyStore) null);

		// System CAs are stored under the aliases "0", "1" and so on, which cannot collide with
		// the two named entries. Only the first trust manager is read, and it is cast to
		// X509TrustManager.
		int index = 0;
		for (X509Certificate cert : ((X509TrustManager) systemTrustManagerFactory
				.getTrustManagers()[0]).getAcceptedIssuers()) {
			keyStore.setCertificateEntry(Integer.toString(index), cert);
			index++;
		}

		// Create a TrustManager that trusts the CAs in our KeyStore:
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
				.getDefaultAlgorithm());
		// The resulting trust managers accept chains that end in either the bundled roots or any
		// system CA.
		tmf.init(keyStore);
		return tmf;
	}

	/**
	 * Runs only on API 23 and below. It changes the default for HttpsURLConnection objects created
	 * afterwards, so it must run before call. If any exception is caught and printed, the default
	 * factory stays unchanged.
	 */
	public static void configureHttpsUrlConnection(Context context) {
		// On Marshmallow and earlier, configure a TrustManager based on a
		// KeyStore that also trusts the ISRG root certificates
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {

			try {
				TrustManagerFactory trustManagerFactory = getTrustManagerFactory(context);

				// Create an SSLContext that uses our TrustManager
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, trustManagerFactory.getTrustManagers(),
						null);

				// Make HttpsURLConnection use our SSLContext by default
				HttpsURLConnection
						.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Joins pairs with "&" in keySet order, encoding both sides as UTF-8. For example {a:"1", b:"x
	 * y"} gives "a=1&b=x+y".
	 */
	private String getQuery(Bundle params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (String key : params.keySet()) {
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(key, "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(params.getString(key), "UTF-8"));
		}

		return result.toString();
	}

	public String call(String cmd, Bundle params, Context context) {
		String text = "";
		HttpsURLConnection urlConnection = null;
		try {
			// A fresh random token per call; a successful response must equal it exactly.
			String eol = UUID.randomUUID().toString();

			text = getQuery(params);
			URL url = new URL(System.getProperty("game.webURL", baseURL) + cmd + "?" + "eol" + "=" + eol);
			urlConnection = (HttpsURLConnection) url.openConnection();

			// Below API 21, the connection's socket factory is wrapped in VOSSLSocketFactory. The
			// hostname verifier simply delegates to the default one.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				urlConnection.setSSLSocketFactory(new VOSSLSocketFactory(
						urlConnection.getSSLSocketFactory()));
				urlConnection.setHostnameVerifier(new HostnameVerifier() {
					public boolean verify(String hostname, SSLSession session) {
						return HttpsURLConnection.getDefaultHostnameVerifier()
								.verify(hostname, session);
					}
				});
			}

			// Connecting and reading each time out after 30 seconds.
			urlConnection.setReadTimeout(30 * 1000 /* milliseconds */);
			urlConnection.setConnectTimeout(30 * 1000 /* milliseconds */);

			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			// The parameters go in the POST body as UTF-8. The streams are closed before
			// getResponseCode so the request is complete.
			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					os, "UTF-8"));
			writer.write(text);
			writer.flush();
			writer.close();
			os.close();

			int responseCode = urlConnection.getResponseCode();
			if (doLogging)
				Log.v(TAG, "responseCode = " + responseCode);

			if (responseCode == HttpsURLConnection.HTTP_OK) { // 200: means
																// success
				BufferedInputStream in = new BufferedInputStream(
						urlConnection.getInputStream());
				BufferedReader r = new BufferedReader(new InputStreamReader(in));
				StringBuilder total = new StringBuilder();
				String line;
				// Lines are joined without separators, so a trailing newline after the token still
				// matches.
				while ((line = r.readLine()) != null) {
					total.append(line);
				}
				r.close();
				String response = total.toString();

				if (response.equals(eol)) {
					return "ok";
				}

				// A 200 response whose body is not the token counts as "failed", and no error is
				// stored.
				return "failed";
			} else {
				if (doLogging)
					Log.e(TAG, "Error " + responseCode
							+ " while calling rpc with: " + text);
				// Non-200 responses store the code as text, such as "404", with the server's
				// message. The method then falls through to "error".
				SharedPreferences.Editor editor = context.getSharedPreferences(
						"VendettaOnline", Context.MODE_PRIVATE).edit();
				editor.putString("httperrorcode", String.valueOf(responseCode));
				editor.putString("httperrorstring",
						urlConnection.getResponseMessage());
				editor.commit();
			}
		} catch (UnsupportedEncodingException e) {
			if (doLogging)
				Log.e(TAG, "Error while calling rpc:  " + e.toString());

			SharedPreferences.Editor editor = context.getSharedPreferences(
					"VendettaOnline", Context.MODE_PRIVATE).edit();
			// Codes "1", "2" and "3" mark an encoding failure, an unknown host and any other
			// exception respectively. commit writes synchronously.
			editor.putString("httperrorcode", "1");
			editor.putString("httperrorstring", e.toString());
			editor.commit();
		} catch (UnknownHostException e) {
			if (doLogging)
				Log.e(TAG, "Error while calling rpc with:  " + text + " Unknown Host");

			SharedPreferences.Editor editor = context.getSharedPreferences(
					"VendettaOnline", Context.MODE_PRIVATE).edit();
			editor.putString("httperrorcode", "2");
			editor.putString("httperrorstring", e.toString());
			editor.commit();
		} catch (Exception e) {
			if (doLogging)
				Log.e(TAG, "Error retrieving file from " + text + " exception: "
						+ e.toString());

			SharedPreferences.Editor editor = context.getSharedPreferences(
					"VendettaOnline", Context.MODE_PRIVATE).edit();
			editor.putString("httperrorcode", "3");
			editor.putString("httperrorstring", e.toString());
			editor.commit();
		} finally {
			// Runs on every path, including the early "ok" and "failed" returns.
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		// Reached after any non-200 response or caught exception.
		return "error";
	}
}
