package ma.mapsPlugins.host;

import ma.mapsPlugins.stubs.DriveServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: mvn -q test -Dtest=StartHost -Daction=NAME -Dargs='JSON array'.
 * Prints every result and event the plug-in sends back for that one action.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHost {
    @Test
    public void start() throws Exception {
        String action = System.getProperty("action", "getPreferredLanguage");
        String args = System.getProperty("args", "[]");
        try (Host host = new Host()) {
            // a Drive action talks to the Drive stand-in (stubs/), named by config.xml's DriveRootUrl preference
            DriveServer drive = action.matches("startoAuth|isSigned|synchronizeGDrive|signOut") ? new DriveServer() : null;
            if (drive != null) host.webView.getPreferences().set("DriveRootUrl", drive.url());
            System.out.println("exec MapsPlugin." + action + " " + args);
            for (String url : host.exec(action, args)) {
                System.out.println(url);
            }
            if (drive != null) drive.stop();
        }
    }
}
