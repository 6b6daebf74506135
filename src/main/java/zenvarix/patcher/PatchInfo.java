/*
 * Describes one downloadable patch (component, revision and size) and fetches patch lists and
 * release notes over HTTP. Both list readers decode XML through createXStream and return the list
 * sorted by revision. Patch and release-notes URLs are built from PATCHROOT_URL plus component and
 * revision, and all the static URLs come from launcher properties read at class initialization.
 */
package zenvarix.patcher;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Vector;

import zenvarix.launcher.Launcher;

public class PatchInfo implements Comparable<PatchInfo>
{
	public PatchInfo(String component, long revision, long length)
	{
		this.component = component;
		this.revision = revision;
		this.length = length;
	}

	public String	component;
	public long		revision;
	public long		length;
	public boolean	restartRequired	= false;
	public boolean	compulsory		= false;

	/**
	 * Orders only by revision and ignores the component, so sorting a mixed list puts revision 3
	 * of any component before revision 5 of another.
	 */
	public int compareTo(PatchInfo other)
	{
		return this.revision < other.revision ? -1 : this.revision > other.revision ? 1 : 0;
	}

	public String getPatchFilename()
	{
		// For component CORE at revision 12 this gives patch-CORE-12.jar, the name PatchTask looks
		// for in the download directory.
		return "patch-" + component + "-" + revision + ".jar";
	}

	public URL getReleaseNotesURL() throws IOException
	{
		return new URL(PATCHROOT_URL + "release-notes-" + component + "-" + revision + ".html");
	}

	public URL getPatchURL() throws IOException
	{
		return new URL(PATCHROOT_URL + getPatchFilename());
	}

	public String getReleaseNotes() throws IOException
	{
		URL url = getReleaseNotesURL();
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		connection.setReadTimeout(2000);
		StringBuffer responseBuffer = new StringBuffer();
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		try
		{
			String line = null;
			while ((line = in.readLine()) != null)
			{
				responseBuffer.append(line);
				// Line breaks are restored so the returned HTML keeps its lines, unlike the patch
				// list reader below, which joins lines directly.
				responseBuffer.append("\n");
			}
		}
		finally
		{
			in.close();
		}
		return responseBuffer.toString();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		final PatchInfo other = (PatchInfo)obj;
		// Equality uses component and revision, with two null components treated as equal; length
		// and the flags are ignored.
		if ((this.component == null) ? (other.component != null) : !this.component.equals(other.component))
		{
			return false;
		}
		if (this.revision != other.revision)
		{
			return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		int hash = 7;
		hash = 97 * hash + (this.component != null ? this.component.hashCode() : 0);
		// Folds the 64-bit revision into 32 bits; for a null component and revision 5, hash is
		// 7*97+0 = 679, then 679*97+5 = 65868.
		hash = 97 * hash + (int)(this.revision ^ (this.revision >>> 32));
		return hash;
	}

	protected static String	PATCHROOT_URL	= Launcher.properties.getProperty("patch.URL",
														"http://www.downloads.example/download/patches/");
	private static String	PATCHLIST_URL	= Launcher.properties
													.getProperty("patch-info.URL", PATCHROOT_URL + "patch-info.xml");
	private static String	PATCHLIST_FILE	= "patches/patch-info.xml";

	public static Vector<PatchInfo> getAvailablePatches(String username) throws IOException
	{
		// The username is URL-encoded as UTF-8 so spaces or ampersands in it cannot break the
		// query string.
		URL url = new URL(username != null ? PATCHLIST_URL + "?user=" + URLEncoder.encode(username, "UTF-8")
			: PATCHLIST_URL);
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		connection.setReadTimeout(2000);
		StringBuffer xmlResponseBuffer = new StringBuffer();
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		try
		{
			String line = null;
			while ((line = in.readLine()) != null)
			{
				xmlResponseBuffer.append(line);
			}
		}
		finally
		{
			in.close();
		}
		String xmlResponse = xmlResponseBuffer.toString();
		XStream xstream = createXStream();
		// The decoded root must be a Vector of patch elements; sorting gives callers ascending
		// revision order.
		Vector<PatchInfo> availablePatches = (Vector<PatchInfo>)xstream.fromXML(xmlResponse);
		Collections.sort(availablePatches);
		return availablePatches;
	}

	public static Vector<PatchInfo> getLocallyAvailablePatches() throws IOException
	{
		File patchListFile = new File(PATCHLIST_FILE);
		if (!patchListFile.exists())
		{
			return new Vector<PatchInfo>();
		}
		FileInputStream in = new FileInputStream(patchListFile);
		try
		{
			XStream xstream = createXStream();
			Vector<PatchInfo> availablePatches = (Vector<PatchInfo>)xstream.fromXML(in);
			Collections.sort(availablePatches);
			return availablePatches;
		}
		finally
		{
			in.close();
		}
	}

	public static XStream createXStream()
	{
		XStream xstream = new XStream();
		// Default security is set up and PatchInfo is added to the allowed types, and the patch
		// alias maps each patch element to this class.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypes(new Class[] { PatchInfo.class });
		xstream.alias("patch", PatchInfo.class);
		return xstream;
	}
}
