/*
 * Applies downloaded patch archives to the installation while driving a progress bar and status
 * label. run takes the launcher mutex, checks that every download finished, then for each patch in
 * list order unpacks its jar from the download directory over the install location and records the
 * new revision in PatchStatus at once. A failure is written to a timestamped patch log, shown in
 * an error dialog and ends the process; on success the launcher restarts if any applied patch
 * asked for it.
 */
package zenvarix.patcher;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Date;
import java.util.Vector;
import java.util.jar.JarInputStream;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import zenvarix.Platform;
import zenvarix.launcher.Download;
import zenvarix.launcher.Launcher;
import zenvarix.util.FileUtil;

public class PatchTask implements Runnable
{
	private String					installLocation	= ".";
	private boolean					done			= false;
	/**
	 * Static, so once set by a failure or a pending restart every later PatchTask in this process
	 * returns immediately.
	 */
	public static boolean			forbidden		= false;
	static Pattern					addOnPattern	= Pattern.compile("(AddOn/[^/]*)/.*");
	/**
	 * Named once from the class-load time, date then hour, minute and second, and opened for
	 * append, so runs in one process share a log.
	 */
	private static File				PATCH_LOG		= new File(String.format("patches/PATCH-LOG-%1$tF-%1$tk-%1$tM-%1$tS.txt",
															new Date()));
	private PrintStream				patchLog;
	Vector<PatchInfo>				patches;
	Vector<Download>				downloads;
	private JProgressBar			progressBar;
	private JLabel					statusLabel;
	boolean							restartRequired	= false;

	public PatchTask(Vector<PatchInfo> patches, Vector<Download> downloads, JProgressBar progressBar, JLabel statusLabel)
	{
		this.patches = patches;
		this.downloads = downloads;
		this.progressBar = progressBar;
		this.statusLabel = statusLabel;
	}

	public void run()
	{
		if (forbidden)
		{
			return;
		}
		if (!Launcher.instance.tryAcquireMutex())
		{
			Platform.log.printf("Moviestorm is running, deferring patch until restart.\n");
			return;
		}
		try
		{
			progressBar.setVisible(true);
			progressBar.setMaximum(100);
			patchLog = new PrintStream(new FileOutputStream(PATCH_LOG, true));
			// All downloads are checked before any file is touched, so a single incomplete
			// download aborts without partial changes.
			for (Download download : downloads)
			{
				if (download.getStatus() != Download.Status.COMPLETE)
				{
					Launcher.instance.saveStatus(download.getTitle(), Launcher.Status.ERROR);
					throw new Error("Failed to download patch " + download.getTitle());
				}
			}
			for (PatchInfo patchInfo : patches)
			{
				applyPatch(patchInfo);
				// The status entry must already exist, as getApplicablePatches inserts one for
				// each component it returns; saving after each patch keeps earlier revisions
				// recorded if a later patch fails.
				PatchStatus.getPatchStatuses().get(patchInfo.component).revision = patchInfo.revision;
				PatchStatus.save(new Vector<PatchStatus>(PatchStatus.getPatchStatuses().values()));
			}
			progressBar.setString("UPDATES COMPLETE");
			statusLabel.setText("");
			progressBar.setValue(progressBar.getMaximum());
			ok();
			if (restartRequired)
			{
				// Set before restarting so this process does not begin another patch run
				// meanwhile.
				forbidden = true;
				Launcher.instance.restartLauncher();
			}
		}
		catch (Throwable X)
		{
			progressBar.setString("UPDATES FAILED");
			statusLabel.setText(X.getMessage());
			X.printStackTrace(Platform.log);
			if (patchLog != null)
			{
				patchLog.print("\n\nUPDATE FAILED:\n");
				X.printStackTrace(patchLog);
			}
			forbidden = true;
			String detailMessage = "Moviestorm encountered a problem with an update:\n "
				+ X.getMessage()
				+ "\n"
				+ "Please make sure you have enough disk space\n"
				+ "and do not have another copy of Moviestorm running.\n"
				+ "Restart Moviestorm to retry the update.\n";
			JOptionPane.showMessageDialog(null, detailMessage, "Updates Failed", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
			return;
		}
		finally
		{
			if (patchLog != null)
			{
				patchLog.close();
			}
			Launcher.instance.releaseMutex();
		}
	}

	/** Called once all patches are applied. */
	public void ok()
	{
	}

	private void applyPatch(PatchInfo patchInfo) throws IOException
	{
		File patchFile = new File("download", patchInfo.getPatchFilename());
		progressBar.setString("Applying patch " + patchInfo.component + " - " + patchInfo.revision);
		Platform.log.printf("Applying patch %s - %s\n", patchInfo.component, patchInfo.revision);
		patchLog.print("\nApplying: " + patchFile.getName() + "\n");
		if (patchInfo.restartRequired)
		{
			restartRequired = true;
		}
		progressBar.setVisible(true);
		// Progress is measured in bytes of this patch's archive, replacing the 0-100 scale set in
		// run.
		progressBar.setMaximum((int)patchFile.length());
		FileInputStream fileIn = new FileInputStream(patchFile);
		JarInputStream in = new JarInputStream(new BufferedInputStream(fileIn));
		int length = (int)patchFile.length();
		try
		{
		while (true)
		{
			ZipEntry entry = in.getNextEntry();
			if (entry == null)
			{
				break;
			}
			String fileName = entry.getName();
			File file = FileUtil.inside(new File(installLocation), fileName);
			if (fileName.equals("DELETIONS"))
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				// The reader sees only this entry's data, since the jar stream signals end of
				// stream at each entry boundary.
				while (reader.ready())
				{
					String line = reader.readLine();
					if (line == null)
					{
						break;
					}
					line = line.trim();
					if (!line.equals(""))
					{
						statusLabel.setText("Removing " + line);
						patchLog.println("Removing " + line);
						File toBeDeleted = FileUtil.inside(new File(installLocation), line);
						if (toBeDeleted.isDirectory())
						{
							// Directories are removed at once, but files are only scheduled for
							// deletion when the JVM exits, such as at restart.
							FileUtil.deleteDir(toBeDeleted);
						}
						else
						{
							toBeDeleted.deleteOnExit();
						}
					}
				}
			}
			else if (entry.isDirectory())
			{
				statusLabel.setText("Adding dir " + fileName);
				patchLog.println("Adding dir " + fileName);
				file.mkdir();
			}
			else
			{
				String action = file.exists() ? "Replacing " : "Adding ";
				statusLabel.setText(action + fileName);
				patchLog.println(action + fileName);
				// The old file is removed and parent directories created before the entry bytes
				// are copied from the jar stream.
				file.delete();
				file.getParentFile().mkdirs();
				FileUtil.writeFile(file, in);
			}
			// For a 1000-byte archive with 400 bytes still unread from the file, the bar shows
			// 600; buffering lets this run ahead of the entry being unpacked.
			progressBar.setValue(length - fileIn.available());
		}
		}
		finally
		{
			in.close();
		}
	}
}
