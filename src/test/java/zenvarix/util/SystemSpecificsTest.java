package zenvarix.util;

import static org.junit.Assert.assertEquals;

import javax.swing.JOptionPane;

import org.junit.Test;

import zenvarix.Platform;
import zenvarix.launcher.Harness;

/** Top Up Points, when buying or renewing a pack: the shop's page is opened for the signed-in user. */
public class SystemSpecificsTest {

    @Test
    public void theUserNameIsEncodedInTheShopLink() throws Exception {
        Harness.PROFILE.mkdirs();
        Platform.saveUser(Harness.member("al smith", 1));
        new Thread(() -> SystemSpecifics.launchWebBrowserTagged("http://shop.example/points")).start();
        // no browser on this machine: the launcher shows the link it would have opened
        JOptionPane shown = Harness.find(Harness.window("Unable to open web browser"), JOptionPane.class, null);
        assertEquals("http://shop.example/points?code=msapp&applogin=al+smith", shown.getMessage());
        Harness.answer("Unable to open web browser", "OK");
    }
}
