package zenvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import uk.co.moviestorm.msdb.domain.user.LicenceConditions;
import zenvarix.launcher.Harness;
import zenvarix.util.FileUtil;

/** The rules that the Content Packs window and the renewal form rest on: status order and expiry. */
public class AddOnTest {
    static final long DAY = 24L * 3600 * 1000;

    static AddOn pack(String id, AddOn.Status status, int expiredDaysAgo) {
        AddOn addOn = AddOn.getAddOn(id);
        addOn.setStatus(status);
        addOn.licenceConditions = expiredDaysAgo == 0 ? null : new LicenceConditions(new Date(System.currentTimeMillis() - expiredDaysAgo * DAY));
        return addOn;
    }

    @Test
    public void packsSortByStatusThenName() {
        List<AddOn> packs = new ArrayList<AddOn>(Arrays.asList(pack("b", AddOn.Status.INSTALLED, 0), pack("c", AddOn.Status.PREVIEW, 0),
                pack("a", AddOn.Status.INSTALLED, 0), pack("d", AddOn.Status.LICENCED, 0), pack("e", AddOn.Status.EXPIRED, 0)));
        Collections.sort(packs);
        List<String> order = new ArrayList<String>();
        for (AddOn addOn : packs) {
            order.add(addOn.productID);
        }
        assertEquals(Arrays.asList("d", "e", "c", "a", "b"), order);
        AddOn.getAddOns().clear();
    }

    @Test
    public void expiryIsCountedFromTheLastStart() throws Exception {
        FileUtil.deleteDir(Harness.PROFILE);
        Harness.write(new File(Harness.PROFILE, ".cache/.startup"), "");
        new File(Harness.PROFILE, ".cache/.startup").setLastModified(System.currentTimeMillis() - 5 * DAY);

        AddOn longAgo = pack("longAgo", AddOn.Status.EXPIRED, 10);
        AddOn current = pack("current", AddOn.Status.LICENCED, -3);
        assertTrue(longAgo.hasExpired());
        assertFalse(current.hasExpired());
        assertFalse(current.expiredAfter(new Date(0)));
        assertFalse(longAgo.expiredAfter(Platform.getLastStartup()));
        assertTrue(AddOn.anyExpired());
        assertFalse(AddOn.anyExpiredSinceLastLogin());

        pack("lately", AddOn.Status.EXPIRED, 1);
        assertTrue(AddOn.anyExpiredSinceLastLogin());
        AddOn.getAddOns().clear();
    }
}
