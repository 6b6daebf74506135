package zenvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.prefs.Preferences;

import org.junit.Before;
import org.junit.Test;

import uk.co.moviestorm.msdb.domain.user.User;
import zenvarix.launcher.Harness;
import zenvarix.util.FileUtil;

/** The rules of a cached login: 14 days without keep-login, and a trial bound to the first name on this machine. */
public class PlatformTest {

    @Before
    public void freshProfile() throws Exception {
        FileUtil.deleteDir(Harness.PROFILE);
        Harness.PROFILE.mkdirs();
        Preferences.systemNodeForPackage(Platform.class).remove("user7");
    }

    /** The user as the launcher finds it at its next start. */
    static User nextStart() throws Exception {
        Field attempted = Platform.class.getDeclaredField("loginAttempted");
        attempted.setAccessible(true);
        attempted.set(null, false);
        return Platform.getUser();
    }

    static void cache(String name, boolean trial) throws Exception {
        Platform.saveUser(Harness.server().setMembership(name, true, trial, 1, new Date(System.currentTimeMillis() + 86400000L)));
    }

    @Test
    public void aCachedLoginExpiresAfter14Days() throws Exception {
        cache("erin", false);
        assertEquals("erin", nextStart().getName());
        File cached = Platform.getCacheFile("user.xmls");
        cached.setLastModified(System.currentTimeMillis() - 15L * 24 * 3600 * 1000);
        assertNull(nextStart());
        assertFalse(cached.exists());
    }

    @Test
    public void aTrialIsBoundToTheFirstNameThatUsedIt() throws Exception {
        cache("tina", true);
        assertEquals("tina", nextStart().getName());
        cache("tom", true);
        assertNull(nextStart());
        cache("tina", true);
        assertEquals("tina", nextStart().getName());
    }
}
