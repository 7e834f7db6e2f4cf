package Abstracta.GXtest.Webdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class SessionTest extends BrowserTestBase
{
    @Test
    public void browserNamesAndAliases()
    {
        Webdriver driver = new Webdriver();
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
        Path reportPath = work.resolve("session.xml");
        Webdriver driver = newWebdriver(reportPath);
        driver.start();
        driver.setWindowSize(800, 600);
        driver.maximize();
        driver.setImplicitWaitTimeout(1);
        driver.setPageLoadTimeout(30);
        long before = System.currentTimeMillis();
        driver.pauseFor(1);
        assertTrue(System.currentTimeMillis() - before >= 1000);
        driver.end();

        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(reportPath.toFile());
        assertEquals("TestResult", document.getDocumentElement().getTagName());
        assertEquals("Chrome", document.getElementsByTagName("Browser").item(0).getTextContent());
        assertTrue(document.getElementsByTagName("BrowserVersion").item(0).getTextContent().matches("\\d+\\..*"));
        assertEquals(3, reportedSteps(reportPath).size());
        assertFalse(new String(Files.readAllBytes(reportPath)).contains("ERROR"));
        // after end the browser is gone: a command fails
        assertThrows(RuntimeException.class, () -> driver.go("commands.html"));
    }
}
