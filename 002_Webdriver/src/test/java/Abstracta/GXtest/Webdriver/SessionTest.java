/*
 * Checks browser-name parsing on a Webdriver that is never started. It then applies window and
 * timeout settings, a pause, and end to the shared browser, and reads the report written by then.
 * Because end closes the shared browser, any test of this class that runs after
 * startReportsBrowserAndVersionThenEnds has no browser to use.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class SessionTest extends BrowserTestBase
{
    @Test
    public void browserNamesAndAliases()
    {
        Webdriver driver = new Webdriver();
        // Names are trimmed and aliases are accepted: "Google Chrome", "ff" and "EdgeL" map to
        // enum names, and an unknown name throws.
        driver.setBrowser(" Google Chrome ");
        assertEquals("Chrome", driver.getBrowser());
        driver.setBrowser("ff");
        assertEquals("Firefox", driver.getBrowser());
        driver.setBrowser("EdgeL");
        assertEquals("EdgeLegacy", driver.getBrowser());
        assertThrows(IllegalArgumentException.class, () -> driver.setBrowser("netscape"));
    }

    @Test
    public void startReportsBrowserAndVersionThenEnds() throws Exception
    {
        webdriver.setWindowSize(800, 600);
        webdriver.maximize();
        webdriver.setImplicitWaitTimeout(1);
        webdriver.setPageLoadTimeout(30);
        long before = System.currentTimeMillis();
        webdriver.pauseFor(1);
        // pauseFor takes seconds, so 1 must take at least 1000 ms.
        assertTrue(System.currentTimeMillis() - before >= 1000);
        webdriver.end();

        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(report.toFile());
        assertEquals("TestResult", document.getDocumentElement().getTagName());
        assertEquals("Chrome", document.getElementsByTagName("Browser").item(0).getTextContent());
        assertTrue(document.getElementsByTagName("BrowserVersion").item(0).getTextContent().matches("\\d+\\..*"));
        // Exactly three steps are expected in the report at this point, and the text ERROR must
        // not appear anywhere in the file.
        assertEquals(3, reportedSteps(report).size());
        assertFalse(new String(Files.readAllBytes(report)).contains("ERROR"));
        // after end the browser is gone: a command fails
        assertThrows(RuntimeException.class, () -> webdriver.go("commands.html"));
    }
}
