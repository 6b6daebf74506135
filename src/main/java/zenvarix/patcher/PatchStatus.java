/*
 * Tracks the installed revision of each component in a process-wide map cached after the first
 * getPatchStatuses call. Loading first records each add-on directory's version.xml revision, or 0
 * if absent, then merges patches/status.xml so the higher revision wins per component. Callers
 * change the cached map directly and persist it with save; clear forces the next call to reread
 * disk.
 */
package zenvarix.patcher;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import zenvarix.Platform;

public class PatchStatus
{
	String	component;
	long	revision;

	public PatchStatus(String component, long revision)
	{
		this.component = component;
		this.revision = revision;
	}

	public long getRevision()
	{
		return revision;
	}

	private static File						STATUS_FILE		= new File("patches/status.xml");
	/**
	 * Shared cache; null means not loaded yet, and callers receive this same map rather than a
	 * copy.
	 */
	private static Map<String, PatchStatus>	patchStatuses;

	public static Map<String, PatchStatus> getPatchStatuses() throws IOException
	{
		if (patchStatuses != null)
		{
			return patchStatuses;
		}
		if (!STATUS_FILE.exists())
		{
			// no file => no patch statuses yet
			return patchStatuses = new HashMap<String, PatchStatus>();
		}
		FileReader in = new FileReader(STATUS_FILE);
		try
		{
			XStream xstream = createXStream();
			patchStatuses = new HashMap<String, PatchStatus>();
			// Add-on versions go in first so status.xml entries can raise them: with version.xml
			// at 3 and status.xml at 5 the result is 5, while status.xml at 2 leaves 3.
			readAddOnRevisions(xstream);
			Vector<PatchStatus> statusList = (Vector<PatchStatus>)xstream.fromXML(in);
			for (PatchStatus status : statusList)
			{
				PatchStatus existingPatch = patchStatuses.get(status.component);
				if (existingPatch != null)
				{
					if (status.revision > existingPatch.revision)
					{
						existingPatch.revision = status.revision;
					}
				}
				else
				{
					patchStatuses.put(status.component, status);
				}
			}
			return patchStatuses;
		}
		catch (RuntimeException X)
		{
			patchStatuses = null; // not cached half read
			throw X;
		}
		finally
		{
			in.close();
		}
	}

	public static void clear()
	{
		patchStatuses = null;
	}

	/**
	 * Writes the whole list, replacing the file's previous contents, so callers pass every status,
	 * as removeAddOn does with the cached map's values.
	 */
	public static void save(Vector<PatchStatus> patchStatuses) throws IOException
	{
		FileWriter out = new FileWriter(STATUS_FILE);
		try
		{
			XStream xstream = createXStream();
			xstream.toXML(patchStatuses, out);
		}
		finally
		{
			out.close();
		}
	}

	public static void removeAddOn(String addOn) throws IOException
	{
		Map<String, PatchStatus> patchStatuses = getPatchStatuses();
		patchStatuses.remove(addOn);
		save(new Vector<PatchStatus>(patchStatuses.values()));
	}

	public static XStream createXStream()
	{
		XStream xstream = new XStream();
		xstream.alias("patch", PatchStatus.class);
		return xstream;
	}

	private static void readAddOnRevisions(XStream xstream) throws IOException
	{
		File addOnRootDir = new File("AddOn");
		// listFiles returns null when AddOn does not exist or cannot be listed.
		File[] addOnDirs = addOnRootDir.listFiles(new AddOnDirectoryFilter());
		if (addOnDirs == null)
		{
			// no AddOn directory
			return;
		}
		for (File addOnDir : addOnDirs)
		{
			PatchStatus status = null;
			String revisionFilePath = addOnDir.getPath() + "/version.xml";
			File revisionFile = new File(revisionFilePath);
			if (!revisionFile.exists())
			{
				// default revision
				status = new PatchStatus(addOnDir.getName(), 0);
			}
			else
			{
				FileReader reader = null;
				try
				{
					reader = new FileReader(revisionFile);
					// version.xml uses the same patch alias, so it must hold a single patch
					// element with component and revision.
					status = (PatchStatus)xstream.fromXML(reader);
				}
				catch (Exception ex)
				{
					// A malformed file is logged and skipped, leaving that add-on with no entry
					// rather than aborting the whole load.
					Platform.log.println("Invalid version.xml at " + revisionFile);
					ex.printStackTrace(Platform.log);
				}
				finally
				{
					if (reader != null)
					{
						reader.close();
					}
				}
			}
			if (status != null)
			{
				patchStatuses.put(status.component, status);
			}
		}
	}

	private static class AddOnDirectoryFilter implements FileFilter
	{
		public boolean accept(File pathname)
		{
			if (!pathname.isDirectory())
			{
				return false;
			}
			if (pathname.getName().startsWith("."))
			{
				return false;
			}
			return true;
		}
	}
}
