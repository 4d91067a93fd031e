package use.net.osmand.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Algorithms {
	private static final int BUFFER_SIZE = 8192;

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Deletes the file, or the directory with everything inside it. Returns false when something
	 * could not be deleted.
	 */
	public static boolean removeAllFiles(File f) {
		if (f == null) {
			return false;
		}
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File c : children) {
					removeAllFiles(c);
				}
			}
		}
		return f.delete();
	}

	/**
	 * Copies until the end of the input; neither stream is closed.
	 */
	public static void streamCopy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	/**
	 * Closes the stream if there is one, ignoring the error of closing it.
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
