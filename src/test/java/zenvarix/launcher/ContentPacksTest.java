package zenvarix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zenvarix.launcher.Harness.*;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import uk.co.moviestorm.msdb.domain.contentpack.ContentPack;
import uk.co.moviestorm.msdb.services.contentpack.ContentPackServiceFactory;
import zenvarix.AddOn;
import zenvarix.Platform;

/** For a paying member: messages, licensed packs and BASE fetched, the Content Packs window, renewing and buying. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContentPacksTest {
    static final long DAY = 24L * 3600 * 1000;
    static Launcher launcher;

    @BeforeClass
    public static void memberLogsIn() throws Exception {
        freshInstall("excludedAddOns=Pack6");
        write(new File("boot/status.properties"), "CORE=INSTALLED\nPack1=DOWNLOADING\n");
        write(new File("Previews/Pack1/.properties"), "name=Space Pack\n");
        write(new File("Previews/Pack3/.properties"), "name=Western Pack\nblurb=Saloons and horses\n");
        write(new File("Previews/Pack5/.properties"), "name=Forest Pack\n");
        write(new File("AddOn/Pack2/.AddOn"), "");
        serve("Moviestorm-base.jar", "AddOn/Base01/.AddOn", "", "AddOn/Base01/base.txt", "base");
        for (String id : new String[] { "Pack1", "Pack3", "Pack5", "Pack6", "Old1", "Old2" }) {
            serve("addons/" + id + ".addon", ".AddOn", "", id + ".txt", id);
        }
        serve("Pack4.addon", ".AddOn", "", "mod.txt", "mod");
        write(new File(PROFILE, ".cache/.startup"), "");
        new File(PROFILE, ".cache/.startup").setLastModified(System.currentTimeMillis() - 5 * DAY);
        member("mia", 1);
        server().postMessage("mia");
        server().openWallet("mia", 150);
        for (Object[] p : new Object[][] { { "Pack3", 500, 100, 20 }, { "Old1", 0, 30, 0 }, { "Old2", 0, 40, 0 } }) {
            ContentPackServiceFactory.getInstance().getService().list(new ContentPack((String) p[0], (Integer) p[1], (Integer) p[2], (Integer) p[3], true));
        }
        for (Object[] l : new Object[][] { { "Pack5", 30 }, { "Pack6", 30 }, { "Old1", -1 }, { "Old2", -10 } }) {
            server().grantLicence("mia", (String) l[0], new Date(System.currentTimeMillis() + (Integer) l[1] * DAY));
        }
        server().grantPublisherLicence("mia");
        launcher = start();
        login("mia", "pw");
        waitFor("the packs found", () -> AddOn.getAddOns().size() >= 7 && launcher.getStatus("Pack1") == Launcher.Status.INSTALLED);
    }

    static AddOnManager contentPacks() throws Exception {
        click(find(launcher.getContentPane(), javax.swing.JButton.class, b -> b.getText().contains("Get More")));
        return find(window("Content Packs"), AddOnManager.class, null);
    }

    static AddOnPanel pack(AddOnManager manager, String id) {
        return find(manager, AddOnPanel.class, p -> p.addOn.productID.equals(id));
    }

    @Test
    public void a_unreadMessagesShowWithTheMailboxLink() throws Exception {
        waitFor("the message count", () -> label(launcher, "( 1 )") != null && label(launcher, "( 1 )").isShowing());
        assertEquals(Launcher.MAILBOX_URL, ((LinkLabel) label(launcher, "( 1 )")).getUrl());
    }

    @Test
    public void b_packsAreFoundLicensedPacksAndBaseFetchedAndABrokenDownloadResumed() throws Exception {
        assertEquals(AddOn.Status.PREVIEW, AddOn.getAddOn("Pack3").getStatus());
        assertEquals(AddOn.Status.INSTALLED, AddOn.getAddOn("Pack2").getStatus());
        assertEquals("Pack1", read(new File("AddOn/Pack1/Pack1.txt")));
        assertEquals("true", zenvarix.util.Util.getMoviestormProperty("addon.ZenvaRix.Pack1.enabled"));
        assertTrue(find(launcher.getContentPane(), javax.swing.JButton.class, b -> b.getText().contains("Get More")).isEnabled());

        assertTrue(read(new File(PROFILE, ".licenses/mia-ZenvaRix-Pack5.lic")).contains("Pack5"));
        assertEquals(AddOn.Status.EXPIRED, AddOn.getAddOn("Old1").getStatus());
        waitFor("Pack5 and BASE installed", () -> launcher.getStatus("Pack5") == Launcher.Status.INSTALLED
                && launcher.getStatus("BASE") == Launcher.Status.INSTALLED);
        assertEquals("Pack5", read(new File("AddOn/Pack5/Pack5.txt")));
        assertEquals("base", read(new File("AddOn/Base01/base.txt")));
        assertEquals(Launcher.Status.NO, launcher.getStatus("Pack6"));
        assertTrue(new File(PROFILE, ".licenses/mia.publisher").exists());
        waitFor("the Workshop button", () -> find(launcher.getContentPane(), javax.swing.JButton.class,
                b -> b.getText().contains("Workshop")).isShowing());
    }

    @Test
    public void c_theContentPacksWindowListsInstallsAndUninstalls() throws Exception {
        AddOnManager manager = contentPacks();
        List<String> order = new ArrayList<String>();
        for (AddOn addOn : manager.addOns) {
            if (!addOn.productID.equals("BASE")) { // listed once installed in this run
                order.add(addOn.productID);
            }
        }
        assertEquals(java.util.Arrays.asList("Pack6", "Old1", "Old2", "Pack3", "Pack1", "Pack2", "Pack5"), order);
        assertTrue(button(manager, "Renew Expired").isEnabled());
        click(button(manager, "Download All"));
        waitFor("the excluded Pack6 installed", () -> launcher.getStatus("Pack6") == Launcher.Status.INSTALLED);

        click(button(pack(manager, "Pack2"), "Uninstall"));
        answer("Uninstall Pack2 ?", "Yes");
        answer("Pack2 uninstalled.", "OK");
        assertFalse(new File("AddOn/Pack2").exists());
        assertEquals(Launcher.Status.NO, launcher.getStatus("Pack2"));

        click(button(manager, "Install AddOn File"));
        final JFileChooser cancelled = find(window("Open"), JFileChooser.class, null);
        SwingUtilities.invokeAndWait(() -> {
            cancelled.setSelectedFiles(new File[] { new File(SERVED, "Pack4.addon").getAbsoluteFile() });
            cancelled.cancelSelection();
        });
        SwingUtilities.invokeAndWait(() -> { });
        launcher.executor.submit(() -> { }).get();
        assertEquals(Launcher.Status.NO, launcher.getStatus("Pack4"));
        assertEquals(null, launcher.statuses.getProperty("addOn.home"));

        for (int n = 0; n < 2; n++) {
            click(button(manager, "Install AddOn File"));
            final JFileChooser chooser = find(window("Open"), JFileChooser.class, null);
            SwingUtilities.invokeAndWait(() -> {
                chooser.setSelectedFiles(new File[] { new File(SERVED, "Pack4.addon").getAbsoluteFile() });
                chooser.approveSelection();
            });
            if (n == 1) {
                answer("Re-install Pack4 ?", "Yes");
            }
            waitFor("Pack4 installed", () -> launcher.getStatus("Pack4") == Launcher.Status.INSTALLED);
        }
        assertEquals("mod", read(new File("AddOn/Pack4/mod.txt")));
        window("Content Packs").dispose();
    }

    @Test
    public void d_aPackExpiredSinceTheLastStartIsOfferedForRenewalAtStart() throws Exception {
        Window renew = window("Expired Content Packs");
        List<JCheckBox> boxes = new ArrayList<JCheckBox>();
        find(renew, JCheckBox.class, b -> !boxes.add(b));
        assertEquals("Old1", boxes.get(0).getText());
        assertTrue(boxes.get(0).isSelected());
        assertFalse(boxes.get(1).isSelected());
        waitFor("the total", () -> label(renew, "Total: 30 MSP") != null && label(renew, "You have 150 MSP").isShowing());
        click(button(renew, "Select All"));
        waitFor("the total of both", () -> label(renew, "Total: 70 MSP") != null && label(renew, "Total: 70 MSP").isShowing());
        click(button(renew, "Renew for 1 month"));
        answer("Renewed these packs", "OK");
        assertEquals(80, server().getPoints(Platform.getUser().getId()));
        launcher.executor.submit(() -> { }).get(); // the licences fetched after the renewal
        assertTrue(AddOn.getAddOn("Old1").getStatus() != AddOn.Status.EXPIRED && !AddOn.anyExpired());
    }

    @Test
    public void e_buyingWeighsEachOptionAgainstThePoints() throws Exception {
        server().openWallet("mia", 150);
        AddOnManager manager = contentPacks();
        click(button(pack(manager, "Pack3"), "Buy"));
        Window buy = window("Western Pack");
        waitFor("the prices", () -> label(buy, "You have 150 MSP") != null && label(buy, "You have 150 MSP").isShowing());
        String[][] options = { { "Use for a month", "100" }, { "Try for a day", "20" }, { "Try for 7 days (free)", "0" }, { "Buy forever", "500" } };
        for (String[] option : options) {
            click(button(buy, option[0]));
            waitFor(option[0], () -> label(buy, option[1]) != null);
            assertEquals(!option[1].equals("500"), button(buy, "Get It Now!").isVisible());
            assertEquals(option[1].equals("500"), button(buy, "Top Up Points").isVisible());
        }
        click(button(buy, "Top Up Points"));
        answer("Unable to open web browser", "OK");

        click(button(buy, "Use for a month"));
        server().openWallet("mia", 0); // spent elsewhere meanwhile
        click(button(buy, "Get It Now!"));
        answer("Failed to buy content pack!", "OK");
        answer("Unable to open web browser", "OK");
        assertEquals(Launcher.Status.NO, launcher.getStatus("Pack3"));
        assertEquals(AddOn.Status.PREVIEW, AddOn.getAddOn("Pack3").getStatus());

        server().openWallet("mia", 150);
        click(button(pack(manager, "Pack3"), "Buy"));
        Window again = window("Western Pack");
        waitFor("the prices", () -> button(again, "Get It Now!") != null && button(again, "Get It Now!").isShowing());
        click(button(again, "Get It Now!"));
        answer("Got Western Pack", "OK");
        waitFor("Pack3 installed", () -> launcher.getStatus("Pack3") == Launcher.Status.INSTALLED);
        assertEquals(50, server().getPoints(Platform.getUser().getId()));
        assertTrue(new File(PROFILE, ".licenses/mia-ZenvaRix-Pack3.lic").exists());
        window("Content Packs").dispose();
    }

    @Test
    public void f_aChangedPlanOnTheServerLogsTheUserOut() throws Exception {
        member("mia", 2);
        launcher.refreshLicenses();
        answer("Please log in again", "OK");
        window("Please log in to use Moviestorm");
        assertEquals(null, Platform.getUser());
    }
}
