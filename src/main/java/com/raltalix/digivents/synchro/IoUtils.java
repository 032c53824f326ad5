/*
 * Gathers the app's network reads and files under filesDir: cached HTTP replies in "http",
 * unpacked archives in "web/<id>", pictures, downloads and a rates file. Every read goes through
 * download, which adds the stored cookie, accepts only HTTP 200 and holds the whole reply in
 * memory; getFile serves the cached copy first, getFileNoCache refreshes it. Downloaded bytes are
 * stored through write, whose temporary file and rename keep readers from partial content.
 */
package com.raltalix.digivents.synchro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.raltalix.digivents.Utility;
import com.raltalix.digivents.components.StatsManager;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.services.ServiceFactory;
import com.raltalix.digivents.services.ServiceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * HTTP reads, with a disk cache of the replies under ApplicationData.FILES_DIR ("http" folder,
 * one file per URL), plus the app's other files: unzipped web archives, downloads and ratings.
 * Requests carry the session cookie (preference "AUTH_COOKIE") once IoUtils.login stored one.
 */
public class IoUtils {

	private static final String PREF_AUTH_COOKIE = "AUTH_COOKIE";

	// ---- network ----

	public static boolean isNetworkConnected() {
		// Without an application context there is nothing to ask, so the check reports connected.
		if (ApplicationData.APPLICATION == null) {
			return true;
		}
		final ConnectivityManager cm = (ConnectivityManager) ApplicationData.APPLICATION.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	/** Gets a server session with the app's own credentials and stores its cookie in "AUTH_COOKIE". */
	public static void login(Context ctx) throws Exception {
		final ServiceResponse<String> res = ServiceFactory.getService().login(ApplicationData.API_USER, ApplicationData.API_PASSWORD).execute().body();
		// A null body, a status other than ok (ignoring case) or a missing cookie value all fail
		// and leave the stored cookie as it was.
		if (res == null || !"ok".equalsIgnoreCase(res.status) || res.result == null) {
			throw new IOException("login failed: " + (res == null ? "no reply" : res.error));
		}
		Utility.saveUserPreference(ctx, PREF_AUTH_COOKIE, res.result);
	}

	/** Plain GET, not cached. */
	public static byte[] readRemoteFile(String url) throws IOException {
		return download(url, cookie());
	}

	// ---- cache ----

	/** The cached reply when held, otherwise fetched (and stored). */
	public static byte[] getFile(String url) throws IOException {
		final File f = cacheFile(url);
		// Cached copies never expire: once a URL's file exists it is returned until clearCache
		// removes it or getFileNoCache replaces it.
		return f.exists() ? readAll(new FileInputStream(f)) : getFileNoCache(url);
	}

	/** Always fetched; the reply replaces the cached copy. */
	public static byte[] getFileNoCache(String url) throws IOException {
		// Downloading before writing means a failed request leaves the older cached copy in place.
		final byte[] buf = download(url, cookie());
		write(cacheFile(url), buf);
		return buf;
	}

	public static boolean isUrlInCache(String url) {
		return cacheFile(url).exists();
	}

	/** True when earlier downloads are held, so the app can start offline. */
	public static boolean isLocalCacheBuilded() {
		final String[] files = cacheDir().list();
		return files != null && files.length > 0;
	}

	public static void clearCache() {
		// Only the http folder is emptied; web archives, downloads, pictures and ratings stay.
		final File[] files = cacheDir().listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	private static File filesDir() {
		// FILES_DIR, when set, takes precedence over the app's cache directory.
		return ApplicationData.FILES_DIR != null ? new File(ApplicationData.FILES_DIR) : ApplicationData.APPLICATION.getCacheDir();
	}

	private static File cacheDir() {
		return new File(filesDir(), "http");
	}

	private static File cacheFile(String url) {
		try {
			final StringBuilder sb = new StringBuilder();
			// Each URL maps to the SHA-1 of its UTF-8 bytes in lowercase hex, a 40-character file
			// name, so any URL gives a valid name and a different query string gives a different
			// file.
			for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return new File(cacheDir(), sb.toString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- web archives ----

	/** Downloads the zip (through the cache) and unpacks it into the object's folder. */
	public static void unzipAndSave(String objectId, String zipUrl) throws IOException {
		final File dir = webArchiveDir(objectId);
		final ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(getFile(zipUrl)));
		try {
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				final File f = new File(dir, ze.getName());
				// An entry whose resolved path leaves the object's folder, such as one named ../x,
				// stops the unpack with an IOException; entries written before it remain.
				if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
					throw new IOException("Bad zip entry: " + ze.getName());
				}
				if (ze.isDirectory()) {
					f.mkdirs();
				} else {
					// close is false because closing here would close the whole zip stream; the
					// read ends at the end of the current entry.
					write(f, readAll(zis, false));
				}
			}
		} finally {
			zis.close();
		}
	}

	/** The entry page of the object's unpacked archive: index.html, or else the first HTML file. */
	public static String getWebArchivePath(long objectId) {
		final File dir = webArchiveDir("" + objectId);
		final File index = new File(dir, "index.html");
		if (index.exists()) {
			return index.getAbsolutePath();
		}
		final File page = findHtml(dir);
		// With no HTML found, the index.html path is returned although that file does not exist.
		return (page != null ? page : index).getAbsolutePath();
	}

	private static File webArchiveDir(String objectId) {
		return new File(filesDir(), "web" + File.separator + objectId);
	}

	private static File findHtml(File dir) {
		final File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Depth first, in listFiles order; names ending .htm or .html match regardless of
				// case.
				final File found = f.isDirectory() ? findHtml(f) : f.getName().toLowerCase().matches(".*\\.html?") ? f : null;
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// ---- downloads ----

	public static File saveFileToSdCard(String url) throws IOException {
		return saveFileToSdCard(url, cookie());
	}

	/** Downloads into the app's external downloads folder, keeping the file's name. */
	public static File saveFileToSdCard(String url, String cookie) throws IOException {
		// getExternalFilesDir gives null when external storage is unavailable, hence the download
		// folder under filesDir.
		File dir = ApplicationData.APPLICATION == null ? null : ApplicationData.APPLICATION.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (dir == null) {
			dir = new File(filesDir(), "download");
		}
		final File f = new File(dir, fileName(url));
		write(f, download(url, cookie));
		return f;
	}

	/** Saves the file into dir; null when that fails. */
	public static File downloadFile(String url, File dir) {
		try {
			final File f = new File(dir, fileName(url));
			write(f, download(url, cookie()));
			return f;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** A writable folder for the app's own pictures, ending with a separator. */
	public static String buildPath() {
		final File dir = new File(filesDir(), "pictures");
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	private static String fileName(String url) {
		final String name = Uri.parse(url).getLastPathSegment();
		// getLastPathSegment drops the query, so a path ending /docs/a.pdf with query x=1 gives
		// a.pdf; no path segment gives download, and equal names overwrite each other.
		return name == null || name.isEmpty() ? "download" : name;
	}

	// ---- ratings ("<StatsType>:<id>" -> rate) ----

	private static File ratesFile() {
		return new File(filesDir(), "rates.properties");
	}

	public static Map<String, Integer> readRates() {
		final Map<String, Integer> res = new HashMap<String, Integer>();
		final Properties p = new Properties();
		try {
			// A missing or unreadable file yields an empty map rather than an error.
			final InputStream in = new FileInputStream(ratesFile());
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return res;
		}
		for (String k : p.stringPropertyNames()) {
			res.put(k, Integer.valueOf(p.getProperty(k)));
		}
		return res;
	}

	/**
	 * Reads every rating, sets one key and rewrites the whole file; synchronized on IoUtils so two
	 * saves cannot interleave and drop an entry. The key is the type's string form, a colon and
	 * the id, so id 42 gives "<type>:42", and saving it again replaces the old rate.
	 */
	public static synchronized void saveRates(StatsManager.StatsType type, long id, int rate) throws IOException {
		final Properties p = new Properties();
		for (Map.Entry<String, Integer> e : readRates().entrySet()) {
			p.setProperty(e.getKey(), "" + e.getValue());
		}
		p.setProperty(type + ":" + id, "" + rate);
		ratesFile().getParentFile().mkdirs();
		final FileOutputStream out = new FileOutputStream(ratesFile());
		try {
			p.store(out, null);
		} finally {
			out.close();
		}
	}

	// ---- plumbing ----

	private static String cookie() {
		return ApplicationData.APPLICATION == null ? null : Utility.loadUserPreference(ApplicationData.APPLICATION, PREF_AUTH_COOKIE);
	}

	private static byte[] download(String url, String cookie) throws IOException {
		final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Waits at most 15 s to connect and 30 s for each read before failing with an
			// IOException.
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);
			if (cookie != null) {
				c.setRequestProperty("Cookie", cookie);
			}
			// Only 200 counts as success; 204, 206 and every error status throw too.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
			}
			return readAll(c.getInputStream());
		} finally {
			c.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		return readAll(in, true);
	}

	/**
	 * close is false only for zip entries, where the stream must stay open for later entries.
	 */
	private static byte[] readAll(InputStream in, boolean close) throws IOException {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			if (close) {
				in.close();
			}
		}
	}

	/** Writes through a temporary file, so readers never see half a file. */
	private static synchronized void write(File f, byte[] data) throws IOException {
		// Parent folders are made first, so callers may pass paths under folders that do not exist
		// yet.
		f.getParentFile().mkdirs();
		final File tmp = new File(f.getPath() + ".tmp");
		final FileOutputStream out = new FileOutputStream(tmp);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		// renameTo may refuse to replace an existing file, so the target is deleted and the rename
		// tried once more.
		if (!tmp.renameTo(f)) {
			f.delete();
			if (!tmp.renameTo(f)) {
				throw new IOException("Cannot write " + f);
			}
		}
	}
}
