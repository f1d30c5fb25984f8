/*
 * Checks that the plug-in declared in config answers through the bridge. Under a French locale,
 * getPreferredLanguage gives one OK callback with id MapsPlugin1, status 1 and lang, locale and
 * country. An unknown action gets a failure with status 9 under the next id, MapsPlugin2, since
 * callback ids count up with each exec.
 */
package ma.mapsPlugins.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HostTest {
    @Test
    @Config(qualifiers = "fr-rFR")
    public void pluginFromConfigAnswersThroughTheBridge() {
        Locale.setDefault(Locale.FRANCE);
        try (Host host = new Host()) {
            List<String> out = host.exec("getPreferredLanguage", "[]");
            assertEquals(1, out.size());
            assertTrue(out.get(0), out.get(0).startsWith("javascript:cordova.callbackFromNative('MapsPlugin1',true,1,[{\"lang\":\"fr\",\"locale\":\"fr_FR\",\"country\":\"FR\"}]"));
            out = host.exec("noSuchAction", "[]");
            assertTrue(out.toString(), out.get(0).startsWith("javascript:cordova.callbackFromNative('MapsPlugin2',false,9,[\"No action not found !!!\"]"));
        }
    }
}
