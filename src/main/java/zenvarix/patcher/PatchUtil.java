/*
 * Selects, in input order, the patches for CORE or for an add-on directory present under AddOn
 * whose revision is above the recorded one, adding a revision-0 status to the shared cache for
 * components that lack one.
 */
package zenvarix.patcher;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Vector;

public class PatchUtil
{
	public static Vector<PatchInfo> getApplicablePatches(Vector<PatchInfo> availablePatches) throws IOException
	{
		Map<String, PatchStatus> patchStatuses = PatchStatus.getPatchStatuses();
		Vector<PatchInfo> applicablePatches = new Vector<PatchInfo>();
		for (PatchInfo patchInfo : availablePatches)
		{
			if (patchInfo.component.equals("CORE") || new File("AddOn/" + patchInfo.component).exists())
			{
				PatchStatus patchStatus = patchStatuses.get(patchInfo.component);
				if (patchStatus == null)
				{
					patchStatus = new PatchStatus(patchInfo.component, 0);
					patchStatuses.put(patchStatus.component, patchStatus);
				}
				// With a recorded revision of 3 and available revisions 2, 3 and 4, only 4 passes.
				if (patchStatus == null || patchInfo.revision > patchStatus.revision)
				{
					applicablePatches.add(patchInfo);
				}
			}
		}
		return applicablePatches;
	}
}
