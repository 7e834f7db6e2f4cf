/*
 * Gives each JUnit test class a temporary work directory, a report path inside it, and one started
 * Webdriver, which is ended after the class. The static webdriver, report and work fields are
 * shared by all tests in a subclass, so they use one browser and add steps to one report file. The
 * helpers parse the report again on each call to return its Step elements and read fields from
 * them.
 */
package Abstracta.GXtest.Webdriver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts one headless Chromium per test class through the library, as a test object does, with
 * the test pages as base URL.
 */
public abstract class BrowserTestBase
{
    protected static Webdriver webdriver;
    protected static Path report;
    protected static Path work;

    @BeforeClass
    public static void startBrowser() throws Exception
    {
        // A new directory for each class keeps the report and evidence files of different classes
        // apart.
        work = Files.createTempDirectory("webdriver-test");
        report = work.resolve("report.xml");
        // newWebdriver also builds extra drivers with their own report path, as the scaled-display
        // screenshot test does.
        webdriver = newWebdriver(report);
        webdriver.start();
    }

    protected static Webdriver newWebdriver(Path reportPath)
    {
        Webdriver driver = new Webdriver();
        driver.setXmlReporterFilePath(reportPath.toString());
        driver.setBrowser("chrome");
        // evidence files go to the working directory: only the tests that check them ask for them
        driver.setScreenshotMode("Never");
        driver.setHtmlMode("Never");
        driver.addCapability("GXtestWebDriversFolderPath", "/usr/bin");
        driver.setArguments("--headless --no-sandbox --disable-gpu --window-size=1000,700");
        // The base URL is a file URI resolved from the working directory, so the tests must run
        // from the folder that contains 002_Webdriver. A relative go("gxform.html") is resolved
        // against it.
        driver.setBaseURL(Paths.get("002_Webdriver/src/test/resources/pages").toAbsolutePath().toUri().toString());
        return driver;
    }

    @AfterClass
    public static void endBrowser()
    {
        // This also runs after a test in the class has already called end on the shared driver.
        webdriver.silentEnd();
    }

    /**
     * The Step elements of the report file, in order.
     */
    protected static List<Element> reportedSteps(Path reportPath) throws Exception
    {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(reportPath.toString()));
        // Returns Step elements at any depth, in document order, which is the order they were
        // reported in.
        NodeList nodes = document.getElementsByTagName("Step");
        List<Element> steps = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            steps.add((Element) nodes.item(i));
        }
        return steps;
    }

    protected static Element lastStep() throws Exception
    {
        List<Element> steps = reportedSteps(report);
        // Throws IndexOutOfBoundsException when the report has no steps yet.
        return steps.get(steps.size() - 1);
    }

    protected static String field(Element step, String name)
    {
        NodeList nodes = step.getElementsByTagName(name);
        // Reads the first descendant with the name. It returns null when the reporter left the
        // element out for a null value.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }
}
