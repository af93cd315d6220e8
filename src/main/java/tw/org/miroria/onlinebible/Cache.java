/*
 * Stores downloaded streams as files in a named subdirectory of the app cache, one file per URL
 * named by the URL's MD5 hex digest. get opens the file for a URL, or returns null when it is
 * missing or empty. set first prunes the oldest files down to the limit, then copies the stream in
 * and closes both streams. delete removes a URL's file quietly.
 */
package tw.org.miroria.onlinebible;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class Cache {

	String name;
	int limit;
	
	Context ctx;

	Cache(Context ctx, String name, int limit) {
		this.ctx = ctx;
		this.name = name;
		this.limit = limit;
	}
	
	InputStream get(String url) throws IOException {
		InputStream is = null;
		File file = getCacheFile(ctx, url);
		// A zero-length file counts as a miss, so a partial write is never served.
		if (file.exists() && file.length() != 0) {
			try {
				is = FileUtils.openInputStream(file);
			} catch (IOException e) {
				// could not read cached file, clean up and rethrow
				FileUtils.deleteQuietly(file);
				// The file is deleted before rethrowing so the next call treats the URL as a miss.
				throw e;
			}
		}
		return is;
	}
	
	void set(String url, InputStream is) throws IOException {
		// Pruning runs before the write, so the directory can hold limit + 1 files afterwards.
		prune(ctx);
		OutputStream os = null;
		File file = getCacheFile(ctx, url);
		try {
			file.createNewFile();
			os = FileUtils.openOutputStream(file);
			IOUtils.copy(is, os);
		} catch (Throwable e) {
			FileUtils.deleteQuietly(file);
		} finally {
			// The caller's stream is closed here as well, so it cannot be reused after set.
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
	}
	
	void delete(String url) {
		FileUtils.deleteQuietly(getCacheFile(ctx, url));
	}
	
	private File getCacheDir(Context ctx) {
		File file = new File(ctx.getCacheDir(), name);
		// mkdir is repeated on every lookup and has no effect once the directory exists.
		file.mkdir();
		return file;
	}
	
	private void prune(Context ctx) {
		File[] files = getCacheDir(ctx).listFiles();
		// With limit 50 and 53 files, len is 3 and the three oldest files by modification time are
		// deleted.
		int len = files.length - limit;
		if (len > 0) {
			Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
			for (int i = 0; i < len; i++) {
				FileUtils.deleteQuietly(files[i]);
			}
		}
	}
	
	private File getCacheFile(Context ctx, String url) {
		return new File(getCacheDir(ctx), md5(url));
	}
	
	private static String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes("UTF-8"));
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns a signed byte into 0 to 255, and zero-padding makes a
				// byte of 10 give "0a", so the name is always 32 hex characters.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2) h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (Exception e) {
			// should never happen
			throw new RuntimeException(e);
		}
	}
}
