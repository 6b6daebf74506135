/*
 * Detects the host operating system once from the os.name property and uses the Windows and Mac
 * flags to pick a native command. That command reveals a file in its folder, opens the file, or
 * opens a URL. Commands are started with Runtime.exec and not waited on. launchWebBrowserTagged
 * appends query parameters before handing the URL to launchWebBrowser.
 */
package zenvarix.util;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;

import zenvarix.Platform;

public class SystemSpecifics {

	public static final String OS_NAME = System.getProperty("os.name");

	static final String OS_NAME_LC = OS_NAME.toLowerCase();
	/**
	 * Matched by substring on the lowercased name, so for example "Mac OS X" sets IS_MAC; any
	 * other system leaves both flags false and the methods below fail.
	 */
	public static final boolean IS_MAC = OS_NAME_LC.indexOf("mac")!=-1;
	public static final boolean IS_WINDOWS = OS_NAME_LC.indexOf("windows")!=-1;


	public static void showFileInBrowser( File file ) throws IOException {
		if (IS_WINDOWS) {
			Runtime.getRuntime().exec(new String[] { System.getenv("windir") +"\\explorer.exe", String.valueOf(file.getParentFile()) });
		}
		else if (IS_MAC) {
			// The -b com.apple.finder option makes open show the parent folder in Finder rather
			// than in the folder's default handler.
			Runtime.getRuntime().exec(new String[] { "/usr/bin/open", "-b", "com.apple.finder", file.getParentFile().getAbsolutePath() });
		}
		else {
			throw new IOException( "Don't know how to open a system file browser on this operating system" );
		}
	}

	public static void openFileInPreferredApplication( File file ) throws IOException {
		if (IS_WINDOWS) {
			Runtime.getRuntime().exec(new String[] { System.getenv("windir") +"\\explorer.exe", file.getAbsolutePath() });
		}
		else if (IS_MAC) {
			Runtime.getRuntime().exec(new String[] { "/usr/bin/open", file.getAbsolutePath() });
		}
		else {
			throw new IOException( "Don't know how to open a file in its preferred application on this operating system" );
		}
	}

	public static void launchWebBrowser(String url) {
		try {
			if (IS_WINDOWS) {
				Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", url });
			}
			else if (IS_MAC) {
				Runtime.getRuntime().exec(new String[] { "/usr/bin/open", url });
			}
			else {
				throw new IOException( "Don't know how to open a file in its preferred application on this operating system" );
			}
		} catch( Exception x ) {
			JOptionPane.showMessageDialog( null, url, "Unable to open web browser", JOptionPane.ERROR_MESSAGE );
		}
	}

	public static void launchWebBrowserTagged( String url ) {
		// Starts the query with "?" or continues it with "&": "page" becomes "page?code=msapp",
		// and "page?x=1" becomes "page?x=1&code=msapp". The user name added next therefore always
		// follows "&" and is URL-encoded as UTF-8.
		if(url.contains("?"))
			url += "&code=msapp";
		else
			url += "?code=msapp";

		// include user?
		if(Platform.getUser()!=null)
			url += "&applogin="+URLEncoder.encode(Platform.getUser().getName(), StandardCharsets.UTF_8);

		launchWebBrowser(url);
	}


}
