/*
 * Static helpers for the Android client: choosing and creating the game's storage directory,
 * copying streams and files, reading text, reading and writing INI values through ini4j, writing
 * an oem.ini from a resource, logging Bundle contents, and sending one-off UDP metric lines.
 * makeOemIniFile relies on getBaseDir to pick the directory it writes into. Most methods catch and
 * log I/O errors and return a default instead (0, an empty string or null). readAllOf and
 * readAllOfReader are the exceptions: they let IOException propagate to the caller.
 */
package com.brimelio.vendetta;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.ini4j.Ini;

public class VOUtils {
	private static final String TAG = "VOUtils";
	/**
	 * Verbose logging is off, so every Log.v guarded by this flag is skipped.
	 */
	private static final Boolean doLogging = false;
	/**
	 * These are defaults only; SendAnalytic lets the system properties game.metricsHost and
	 * game.metricsPort override them.
	 */
	private static final String analyticServer = "metrics-collector.example";
	private static final int analyticServerPort = 2003;
	/**
	 * Prepended to every metric name, so a name of "fps" is sent as
	 * "vometrics.client.platform.android_arm.fps".
	 */
	private static final String analyticPrefix = "vometrics.client.platform.android_arm.";

	/**
	 * Returns the application's version code from the given context or 0 if
	 * unable to retrieve it
	 */
	public static int getVersionCode(Context context) {
		// Stays 0 when the package lookup throws NameNotFoundException.
		int ret = 0;

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			ret = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return ret;
	}

	/**
	 * Outside demo mode, an existing external/VendettaOnline directory wins at once. Otherwise,
	 * including demo mode, getExternalFilesDir(null) is preferred when non-null. Only when it is
	 * null is the legacy or demo path kept. This means demo mode uses external/VendettaOnlineDemo
	 * only in that null case.
	 */
	public static File getBaseDir(Context context) {
		File ret = null;

		if (!VODispatcher.forceDemoLoop) {
			// legacy location: a flat directory on the external storage
			String pathName = Environment.getExternalStorageDirectory()
					+ "/VendettaOnline";

			ret = new File(pathName);
			if (ret.exists() && ret.isDirectory()) {
				if (doLogging)
					Log.v(TAG, "getBaseDir returning legacy location");
				return ret;
			}
		} else {
			String pathName = Environment.getExternalStorageDirectory()
					+ "/VendettaOnlineDemo";
			ret = new File(pathName);
		}

		// otherwise use the new proper storage location
		if (doLogging)
			Log.v(TAG, "getBaseDir returning proper location");

		File externalFilesDir = context.getExternalFilesDir(null);
		if (doLogging)
			Log.v(TAG, "getExternalFilesDir returned:" + externalFilesDir);

		// If this is null, ret still holds the legacy or demo path chosen above.
		if (externalFilesDir == null) {
			// getExternalFilesDir may return null, in which case fall back
			// to the old style location
			if (doLogging)
				Log.v(TAG,
						"getBaseDir returning legacy location after all (getExternalFilesDir returned null)");
		} else {
			ret = externalFilesDir;
		}

		if (!ret.exists()) {
			if (doLogging)
				Log.v(TAG, "getBaseDir calling mkdir");

			// mkdir creates one level only and its result is not checked, so the returned
			// directory may still not exist.
			ret.mkdir();
		}

		return ret;
	}

	/**
	 * Try-with-resources closes both caller-supplied streams, even on failure. Data moves in
	 * 2048-byte chunks. An IOException is only logged, so a partial copy can go unreported.
	 */
	public static void copyFile(InputStream in, OutputStream out) {
		try (InputStream input = in; OutputStream output = out) {
			byte[] buf = new byte[2048];
			int len;
			while ((len = input.read(buf, 0, buf.length)) != -1) {
				output.write(buf, 0, len);
			}
		} catch (IOException e) {
			Log.w(TAG, "IOException! " + e);
		}
	}

	/* Copies the file at src to dst */
	public static void copyFile(String src, String dst) {
		if (doLogging)
			Log.v(TAG, "copyfile from " + src + " to " + dst);

		// FileOutputStream creates dst or truncates an existing file before any bytes are read
		// from src.
		try (InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(dst)) {
			// Transfer bytes from in to out
			byte[] buf = new byte[2048];
			int len;
			while ((len = in.read(buf, 0, buf.length)) != -1) {
				out.write(buf, 0, len);
			}
		} catch (FileNotFoundException e) {
			Log.w(TAG, "File not found! " + e);
		} catch (IOException e) {
			Log.w(TAG, "IOException! " + e);
		}
	}

	/**
	 * Each level is indented by recursionDepth spaces and nested Bundles get two more. Called with
	 * 0, top-level keys are unindented and their children's keys get two spaces.
	 */
	public static void printBundle(Bundle bn, int recursionDepth) {
		StringBuilder prefixBuilder = new StringBuilder(recursionDepth);

		for (int i = 0; i < recursionDepth; i++)
			prefixBuilder.append(" ");

		String prefix = prefixBuilder.toString();

		Object value;
		for (String key : bn.keySet()) {
			value = bn.get(key);
			com.brimelio.vendetta.Log.d(TAG, prefix + key + " = \"" + value + "\"");
			if (value instanceof Bundle) {
				printBundle((Bundle) value, recursionDepth + 2);
			}
		}
	}

	/**
	 * Create an oem.ini in the base directory
	 */
	public static void makeOemIniFile(Context context) {
		try {
			File f = new File(getBaseDir(context).getAbsolutePath()
					+ "/oem.ini");
			// createNewFile returns false when oem.ini already exists, so an existing file is
			// never overwritten.
			if (f.createNewFile()) {

				int oemid = context.getResources().getInteger(R.integer.oemid);

				FileWriter nFile = new FileWriter(f);

				// With an oemid resource of 5, this writes "[oem]\noemid=5".
				String Content = "[oem]\noemid=" + oemid;

				nFile.write(Content);
				nFile.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "IOException! " + e);
		} catch (Resources.NotFoundException e) {
			Log.w(TAG, "Resources.NotFoundException! " + e);
		}
	}

	/**
	 * Every line, including the last, gains "\n", and readLine drops "\r", so "a\r\nb" becomes
	 * "a\nb\n". The reader is not closed here.
	 */
	public static String readAllOfReader(Reader reader) throws IOException {
		BufferedReader r = new BufferedReader(reader, 8096);
		StringBuilder total = new StringBuilder();
		String line;
		while ((line = r.readLine()) != null) {
			total.append(line);
			total.append("\n");
		}
		return total.toString();
	}

	public static String readAllOf(InputStream inputStream) throws IOException {
		// InputStreamReader without a charset decodes with the platform default charset.
		return readAllOfReader(new InputStreamReader(inputStream));
	}

	/**
	 * Returns "" if the file is absent or any exception occurs while reading.
	 */
	public static String ReadFileAsString(String fileName) {
		String returnFileString = "";

		try {
			File outFile = new File(fileName);
			if (outFile.exists()) {
				try (FileReader fileReader = new FileReader(outFile)) {
					returnFileString = readAllOfReader(fileReader);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return returnFileString;
	}

	public static void setIniValue(String filename, String section,
			String property, String value) {
		try {
			File iniFile = new File(filename);
			Ini i;

			// An existing file is parsed first so its other sections survive; otherwise an empty
			// Ini is started.
			if (iniFile.isFile()) {
				try (FileReader reader = new FileReader(iniFile)) {
					i = new Ini(reader);
				}
			} else
				i = new Ini();

			i.put(section, property, value);
			// store rewrites the whole file, creating it if needed.
			i.store(iniFile);
		} catch (FileNotFoundException e) {
			Log.w(TAG, "File not found! " + e);
		} catch (IOException e) {
			Log.w(TAG, "IOException! " + e);
		}
	}

	/**
	 * Returns null when the file is missing, reading fails, or the section or property is absent.
	 */
	public static String getIniValue(String filename, String section,
			String property) {
		try {
			File iniFile = new File(filename);
			try (FileReader reader = new FileReader(iniFile)) {
				Ini i = new Ini(reader);

				return i.get(section, property);
			}
		} catch (FileNotFoundException e) {
			Log.w(TAG, "File not found! " + e);
		} catch (IOException e) {
			Log.w(TAG, "IOException! " + e);
		}

		return null;
	}

	/**
	 * Each call starts a new thread, so the host lookup and send never block the caller. Errors
	 * are only logged.
	 */
	public static void SendAnalytic(final String name, final float val) {
		(new Thread(new Runnable() {
			public void run() {
				DatagramSocket socket = null;

				try {
					socket = new DatagramSocket();
					InetAddress address = InetAddress
							.getByName(System.getProperty("game.metricsHost", analyticServer));
					long timeSinceEpoch = System.currentTimeMillis() / 1000;
					// With name "fps", val 60.0 and a time of 1000 seconds, this sends
					// "vometrics.client.platform.android_arm.fps 60.0 1000\n".
					String message = (analyticPrefix + name + " " + val + " "
							+ timeSinceEpoch + "\n");
					DatagramPacket datagram = new DatagramPacket(
							message.getBytes(), message.length(), address,
							Integer.getInteger("game.metricsPort", analyticServerPort));
					socket.send(datagram);
				} catch (IOException e) {
					Log.e(TAG, "IOException " + e);
				} finally {
					if (socket != null)
						socket.close();
				}

			}
		})).start();
	}
}
