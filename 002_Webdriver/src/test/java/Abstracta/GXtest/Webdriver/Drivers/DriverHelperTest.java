/*
 * Checks the capability objects that DriverHelper builds from a string map for each browser,
 * without starting any browser. The options helper turns alternating key and value arguments into
 * a map and returns driverOptions.Options from a new DriverHelper built with an empty third
 * argument. The tests cover common keys, splitting of command-line arguments, defaults, keys
 * specific to a browser, and the rejection of Unknown.
 */
package Abstracta.GXtest.Webdriver.Drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import Abstracta.GXtest.Webdriver.Utils.Browser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.junit.Test;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.logging.LoggingPreferences;

public class DriverHelperTest
{
    private static MutableCapabilities options(Browser browser, String... pairs)
    {
        // A LinkedHashMap keeps the pairs in the order they are given.
        Map<String, String> capabilities = new LinkedHashMap<>();
        // The pairs must come in even numbers. With an odd count, reading pairs[i + 1] throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2)
        {
            capabilities.put(pairs[i], pairs[i + 1]);
        }
        return new DriverHelper(browser, capabilities, "").driverOptions.Options;
    }

    @Test
    public void chromiumBrowsersGetCommonCapabilitiesAndSplitArguments()
    {
        // Firefox is in the loop as well, so the same key mapping and argument splitting are
        // expected for it.
        for (Browser browser : new Browser[] {Browser.Chrome, Browser.Edge, Browser.Firefox})
        {
            // "AcceptInsecureCerts" is given with a capital letter and is still read back as
            // acceptInsecureCerts. The argument string " --headless  --no-sandbox", with extra
            // spaces, must give exactly two arguments.
            MutableCapabilities options = options(browser, "AcceptInsecureCerts", "false", "pageLoadStrategy", "eager",
                    "browserCommandLineArguments", " --headless  --no-sandbox", "custom", "value");
            assertEquals(false, options.getCapability("acceptInsecureCerts"));
            assertEquals("eager", options.getCapability("pageLoadStrategy").toString());
            // A key the helper does not know is passed through with its value unchanged.
            assertEquals("value", options.getCapability("custom"));
            assertTrue(browser + ": " + options, options.asMap().toString().contains("args=[--headless, --no-sandbox]"));
        }
    }

    @Test
    public void defaultsAndBrowserKeys()
    {
        // With no capabilities, Chrome still gets unhandledPromptBehavior set to ignore.
        assertEquals("ignore", options(Browser.Chrome).getCapability("unhandledPromptBehavior").toString());
        assertTrue(options(Browser.Chrome, "binaryLocation", "/usr/bin/chromium").asMap().toString().contains("binary=/usr/bin/chromium"));
        // For IE the arguments stay one string under ie.browserCommandLineSwitches, and
        // ignoreProtectedModeSettings is not set.
        MutableCapabilities ie = options(Browser.IE, "acceptInsecureCerts", "true", "browserCommandLineArguments", "-private");
        assertEquals(true, ie.getCapability("acceptInsecureCerts"));
        assertNull(ie.getCapability("ignoreProtectedModeSettings"));
        assertEquals("ignore", ie.getCapability("unhandledPromptBehavior").toString());
        assertTrue(ie.asMap().toString().contains("ie.browserCommandLineSwitches=-private"));
        // For Remote, "browser=ALL" is parsed into LoggingPreferences, and "TRUE" becomes the
        // boolean true.
        MutableCapabilities remote = options(Browser.Remote, "platformName", "linux", "loggingPrefs", "browser=ALL", "takesScreenshot", "TRUE");
        assertEquals("linux", remote.getCapability("platformName").toString().toLowerCase());
        assertEquals(Level.ALL, ((LoggingPreferences) remote.getCapability("loggingPrefs")).getLevel("browser"));
        assertEquals(true, remote.getCapability("takesScreenshot"));
        // EdgeLegacy gets acceptInsecureCerts true even though it was not asked for.
        assertEquals(true, options(Browser.EdgeLegacy, "browserName", "x").getCapability("acceptInsecureCerts"));
        // Unknown is rejected even with a null map, while GetBrowserFromString(null) returns
        // Unknown instead of throwing.
        assertThrows(IllegalArgumentException.class, () -> new DriverHelper(Browser.Unknown, null, ""));
        assertEquals(Browser.Unknown, DriverHelper.GetBrowserFromString(null));
    }
}
