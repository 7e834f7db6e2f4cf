/*
 * Walks the browser history on the shared driver: a relative go against the base URL, an absolute
 * file URI, back, forward, refresh, and reading the page source.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.Test;

public class NavigationTest extends BrowserTestBase
{
    @Test
    public void goBackForwardRefreshTitleAndSource()
    {
        webdriver.go("commands.html");
        assertEquals("Commands", webdriver.getTitle());
        // An absolute URI is used as given instead of being joined to the base URL.
        webdriver.go(Paths.get("002_Webdriver/src/test/resources/pages/submitted.html").toAbsolutePath().toUri().toString());
        assertEquals("Submitted", webdriver.getTitle());
        webdriver.goBack();
        assertEquals("Commands", webdriver.getTitle());
        webdriver.goForward();
        assertEquals("Submitted", webdriver.getTitle());
        webdriver.refresh();
        // After refresh the source is still that of the Submitted page.
        assertTrue(webdriver.getSource().contains("id=\"done\""));
    }
}
