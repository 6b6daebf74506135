/*
 * Static helpers for reading a file into a string, reversing a string, keeping named settings in a
 * properties file in the platform home folder, and warning once about a certificate that is not
 * yet valid. Settings are read from disk on every get. Each set reloads the file, merges the new
 * values over it and writes the whole file again, so no copy is held in memory between calls.
 */
package zenvarix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;

import zenvarix.Platform;

public final class Util {
	
	public static String readFullyAsString( File file ) throws IOException {
		// The buffer is sized from the file length, and the bytes are decoded with the platform
		// default charset.
		byte[] bytes = new byte[(int)file.length()];
		FileInputStream in = new FileInputStream(file);
		in.read(bytes);
		in.close();
		return new String(bytes);
	}

	public static String reverse( String s ) {
		if(s==null)
			return null;
		char r[] = new char[s.length()];
		// Fills from the end: for "abc", r[0] gets charAt(2) 'c', giving "cba".
		for (int n = 0; n < r.length; n++)
			r[n] = s.charAt(r.length-1-n);
		return new String(r);
	}


	// properties

	/**
	 * A crude method for storing application state
	 */
	public static String getMoviestormProperty( String name ) {
		return loadMoviestormProperties().getProperty(name);
	}
	/**
	 * Goes through setMoviestormProperties, so the other stored names are kept.
	 */
	public static void setMoviestormProperty( String name, String value ) {
		Properties props = new Properties();
		props.setProperty(name, value);
		setMoviestormProperties(props);
	}
	
	static Properties loadMoviestormProperties() {

		File propertiesFile = Platform.getHomeFile(Platform.PROPERTIES_FILE);
		Properties properties = new Properties();

		// A missing file yields empty properties, and a read failure is logged rather than thrown,
		// so callers always get a Properties object.
		if (propertiesFile.exists()) {
			try {
				FileInputStream stream = new FileInputStream(propertiesFile);
				try {
					properties.load(stream);
				} finally {
					stream.close();
				}
			} catch (Exception x) {
				Platform.log.println("!!!Error: could not read file 'machinimascope.properties");
				x.printStackTrace(Platform.log);
			}
		}
		
		return properties;
	}

	public static void setMoviestormProperties(Properties toSet) {

		File propertiesFile = Platform.getHomeFile(Platform.PROPERTIES_FILE);
		Properties properties = loadMoviestormProperties();

		// merge the new values over the stored ones
		for( Map.Entry e : toSet.entrySet() ) {
			properties.put(e.getKey(), e.getValue());
		}

		try {
			FileOutputStream stream = new FileOutputStream(propertiesFile);
			// Writes the whole merged set back over the file; a write error is only logged.
			properties.store(stream,"");
			stream.close();
		} catch (Exception x) {
			Platform.log.println("!!!Error: could not write file 'machinimascope.properties");
			x.printStackTrace(Platform.log);
		}
	}
	

	/**
	 * Warns the user once when a certificate is not yet valid somewhere in
	 * the cause chain, which usually means the system clock is wrong.
	 */
	private static boolean timestampErrorFired = false;
	/**
	 * Recurses through getCause until it reaches a throwable with no cause; once the flag is set,
	 * later calls only walk the chain.
	 */
	public static void checkForTimestampErrors(Throwable X) {
		if(X instanceof CertificateNotYetValidException) {
			if(!timestampErrorFired) {
				JOptionPane.showMessageDialog(null,
						"The Moviestorm server has rejected access\n because your computer's clock is too different.",
						"Your clock is wrong!",
						JOptionPane.ERROR_MESSAGE);
				timestampErrorFired = true;
			}
		}
		else if(X.getCause()!=null) {
			checkForTimestampErrors(X.getCause());
		}
	}


	private Util() {}
}
