package ma.mapsPlugins.host;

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
    public void start() {
        String action = System.getProperty("action", "getPreferredLanguage");
        String args = System.getProperty("args", "[]");
        try (Host host = new Host()) {
            System.out.println("exec MapsPlugin." + action + " " + args);
            for (String url : host.exec(action, args)) {
                System.out.println(url);
            }
        }
    }
}
