package zenvarix.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and folder helpers for installing, patching and moving files.
 */
public final class FileUtil {

	public static final FileFilter isDirectoryFilter = new FileFilter() {
		public boolean accept(File file) {
			return file.isDirectory();
		}
	};

	public static void copyFile( File from, File to, boolean overwrite ) throws IOException {
		if(to.exists() && !overwrite)
			return;
		FileInputStream in = new FileInputStream(from);
		try {
			writeFile(to, in);
		}
		finally {
			in.close();
		}
	}

	/**
	 * Copy everything inside fromDir into toDir, folders included. A missing fromDir has nothing to copy.
	 */
	public static void copyDirectoryContent( File fromDir, File toDir, boolean overwrite ) throws IOException {
		File[] files = fromDir.listFiles();
		if(files == null)
			return;
		toDir.mkdirs();
		for (File file : files) {
			File target = new File(toDir, file.getName());
			if(file.isDirectory())
				copyDirectoryContent(file, target, overwrite);
			else
				copyFile(file, target, overwrite);
		}
	}

	public static boolean deleteDir( File dir ) {
		File[] files = dir.listFiles();
		if(files != null) {
			for (File file : files) {
				if(file.isDirectory())
					deleteDir(file);
				else
					file.delete();
			}
		}
		return dir.delete();
	}

	/**
	 * Write the rest of the stream to the file. The stream is left open: an install goes on reading
	 * the next entry of the same archive.
	 */
	public static void writeFile( File file, InputStream in ) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			copy(in, out);
		}
		finally {
			out.close();
		}
	}

	/**
	 * The file that an archive entry or a patch line names inside dir. A name that leads out of dir is refused.
	 */
	public static File inside( File dir, String name ) throws IOException {
		File file = new File(dir, name);
		if(!file.toPath().toAbsolutePath().normalize().startsWith(dir.toPath().toAbsolutePath().normalize()))
			throw new IOException("Outside " + dir + ": " + name);
		return file;
	}

	public static String readFullyAsString( InputStream in ) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		copy(in, bytes);
		return new String(bytes.toByteArray());
	}

	private static void copy( InputStream in, OutputStream out ) throws IOException {
		byte[] buffer = new byte[65536];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
	}

	private FileUtil() {}
}
