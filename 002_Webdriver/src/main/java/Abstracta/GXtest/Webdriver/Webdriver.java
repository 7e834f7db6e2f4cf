/*
 * Drives one Selenium browser session for GXtest steps. Each public command builds a step name
 * such as "Click(Btn)", runs its work through execAction or execFunction, and reports the outcome
 * to an XMLReporter, with optional screenshot and page-source evidence. Setters are meant to run
 * before start(), which builds the RemoteWebDriver through DriverHelper and applies the stored
 * timeouts; end() or silentEnd() quit it. Elements are found by plain locators or by GeneXus
 * control name; the control-name path runs an injected inspector script and uses the returned Id
 * as an element id. After most actions the code waits for a page-ready script and refreshes window
 * aliases, and it stacks frame ids on each frame switch.
 */
package Abstracta.GXtest.Webdriver;

import Abstracta.GXtest.Webdriver.Drivers.DriverHelper;
import Abstracta.GXtest.Webdriver.Inspector.ControlNameFilterObject;
import Abstracta.GXtest.Webdriver.Inspector.ControlNameHelper;
import Abstracta.GXtest.Webdriver.Inspector.InspectorResult;
import Abstracta.GXtest.Webdriver.Results.ResultType;
import Abstracta.GXtest.Webdriver.Results.Step;
import Abstracta.GXtest.Webdriver.Results.XMLReporter;
import Abstracta.GXtest.Webdriver.Utils.Browser;
import Abstracta.GXtest.Webdriver.Utils.CommandType;
import Abstracta.GXtest.Webdriver.Utils.CommandsSaveMode;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.InvalidArgumentException;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchFrameException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.json.Json;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.FluentWait;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

public class Webdriver
{
    /**
     * Null until start() assigns it. destroy() quits the session but keeps the reference, and most
     * methods dereference it without a check, so commands belong between start() and end().
     */
    private RemoteWebDriver driver;
    /**
     * Filled only by addCapability with the name GXtestWebDriversFolderPath, and handed to
     * DriverHelper.getDriver when start() runs.
     */
    private String driversPath = "";
    private Browser browser;
    private String remoteUrl;
    private String baseUrl = "";
    private String uploadFileBasePath = "";
    /**
     * Seconds that the waitBy* methods allow for an element to appear or become displayed. It is
     * cast to int when the wait is built, so 2.9 becomes a 2 second window.
     */
    private double explicitWaitTimeout = 10;
    /**
     * Used in two ways: as the driver's implicit element wait, and as the polling window of the
     * WebDriverWait in execAction, execFunction and execElementAction. The wait windows cast it to
     * a whole number of seconds, so 2.5 gives 2.
     */
    private double implicitWaitTimeout = 2;
    /**
     * Seconds for the driver's page load timeout and for the second, longer wait in waitGeneXus
     * that polls until the page-ready script reports true.
     */
    private double pageLoadTimeout = 60;
    /**
     * Passed with the command type and result to Utils.EvidenceMustBeSaved in
     * processAndReportCommand, which decides whether a screenshot is saved. htmlMode plays the
     * same role for the page source.
     */
    private CommandsSaveMode screenshotMode = CommandsSaveMode.OnError;
    private CommandsSaveMode htmlMode = CommandsSaveMode.OnError;
    /**
     * Default for verify(boolean) only. The overloads that take a StopExecution argument use that
     * argument instead.
     */
    private boolean verifyStopsExecution = false;
    private boolean fullPageScreenshot = false;
    /**
     * Extra attempts that execAction and execFunction allow after a failed attempt. With 0 a
     * command gets one attempt. onRetryDelay is the number of seconds slept between attempts.
     */
    private int maxRetries = 0;
    private int onRetryDelay = 2;
    /**
     * Set by start(), cleared by end() and silentEnd(). While true, setBrowser and addCapability
     * refuse changes. When false, commands only log a warning and still run.
     */
    private boolean running = false;
    /**
     * Set when each command starts and read by processAndReportCommand to compute Elapsed. A
     * verify step has no start of its own, so it measures from the latest command or from start().
     */
    private Instant startTime;

    /**
     * Maps aliases such as "win_ser_local" and "win_ser_1" to driver window handles. updateWindows
     * keeps it in step with the driver, getWindowHandleFor reads it, and start() empties it.
     */
    private Map<String,String> windows = new HashMap<String,String>();
    /**
     * Whether the last frame switch ended inside a frame element. The stack below holds the ids of
     * frames entered. Both are read by switchFrameImpl and clickElement for Firefox-specific
     * paths.
     */
    private boolean iframe = false;
    private Stack<String> frames = new Stack<String>();

    /**
     * Created only by setXmlReporterFilePath. start() and every step report call it without a null
     * check, so that setter has to run before start().
     */
    private XMLReporter _xmlReporter;

    /**
     * Script texts read from the "modules" folder on first use and cached for the life of the
     * object. The inspector script is re-run on every lookup; the ready script is run on every
     * poll.
     */
    private String byControlNameJS = "";
    private String waitGXJS = "";

    // SET & VALIDATION
    //region SET & VALIDATION
    public void setXmlReporterFilePath(String Path)
    {
        // A new reporter replaces the previous one, so any later steps are written to the new
        // path.
        _xmlReporter = new XMLReporter(Path);
        Logger.getLogger().LogDebug("Reporter file path: " + Path);
    }

    public void setFullPageScreenshot(boolean Value)
    {
        fullPageScreenshot = Value;
        Logger.getLogger().LogInfo("Full page screenshot mode: " + Value);
    }

    public void setScreenshotMode(String Mode)
    {
        Logger.getLogger().LogDebug("Set screenshot mode: " + Mode);
        // Enum valueOf needs the exact constant name, case included. On an unknown name the
        // exception is logged and the previous mode stays, which the following log line shows.
        try {
            screenshotMode = CommandsSaveMode.valueOf(Mode);
        } catch (Exception e) {
            Logger.getLogger().LogError(String.format("Could not recognize %s as a valid mode. Check the spelling.", Mode));
        }
        Logger.getLogger().LogInfo("Current screenshot mode: " + screenshotMode);
    }

    public void setHtmlMode(String Mode)
    {
        Logger.getLogger().LogDebug("Set HTML mode: " + Mode);
        try {
            htmlMode = CommandsSaveMode.valueOf(Mode);
        } catch (Exception e) {
            Logger.getLogger().LogError(String.format("Could not recognize %s as a valid mode. Check the spelling.", Mode));
        }
        Logger.getLogger().LogInfo("Current HTML mode: " + htmlMode);
    }

    public void setLogLevel(String Level)
    {
        Logger.getLogger().LogDebug("Set log level: " + Level);
        try {
            // As with the modes, an unrecognized level name leaves the current level unchanged and
            // only logs an error.
            Logger.getLogger().setLogLevel(Logger.LogLevel.valueOf(Level));
        } catch (Exception e) {
            Logger.getLogger().LogError(String.format("Could not recognize %s as a valid log level. Check the spelling.", Level));
        }
        Logger.getLogger().LogInfo("Current log level: " + Logger.getLogger().getLogLevel());
    }

    @Override
    public void finalize()
    {
        // Runs when the object is garbage-collected. It quits any driver without the page-ready
        // wait and only logs a failure, because an exception from here would otherwise be lost.
        try
        {
            destroy(true);
        }
        catch (Exception e)
        {
            Logger.getLogger().LogError("Destroy Exception: " + e.toString());
        }
    }

    public void setBrowser(String browser)
    {
        Logger.getLogger().LogDebug("Set browser: " + browser);
        // The driver is built for the browser at start(), so the browser cannot change while a
        // test runs. The call returns without error.
        if (running)
        {
            Logger.getLogger().LogWarn("A test is already running. Browser not set.");
            return;
        }
        // The field is assigned before the Unknown check. After the exception is thrown it
        // therefore holds Unknown, and that value would reach DriverHelper on a later start().
        this.browser = DriverHelper.GetBrowserFromString(browser);
        Logger.getLogger().LogInfo("Current browser: " + this.browser.toString());
        if (this.browser == Browser.Unknown) {
            throw new IllegalArgumentException("Unknown browser " + browser);
        }
    }

    public String getBrowser()
    {
        // Throws NullPointerException when no browser has been set yet.
        return browser.toString();
    }

    public void setRemoteWebDriver(String url)
    {
        // Android and iOS keep their type and only gain the URL. Any other value, including no
        // browser at all, is switched to the remote type. setBrowser skips the switch while a test
        // runs, but the URL is stored regardless.
        if (!isMobile())
        {
            setBrowser("remote");
        }
        remoteUrl = url;
        Logger.getLogger().LogInfo("Remote web driver set: " + remoteUrl);
    }

    public String getBaseURL()
    {
        return baseUrl;
    }

    public void setBaseURL(String url)
    {
        baseUrl = url;
        Logger.getLogger().LogInfo("Base URL set: " + baseUrl);
    }

    public void setVerifyStopsExecution(boolean Value)
    {
        verifyStopsExecution = Value;
        Logger.getLogger().LogInfo("Verify stops execution: " + Value);
    }

    private boolean isMobile()
    {
        // A null browser yields false, so setRemoteWebDriver treats an unset browser as desktop.
        return browser == Browser.Android || browser == Browser.iOS;
    }

    /**
     * Filled by addCapability and setArguments and handed to DriverHelper at start(). destroy()
     * replaces it with an empty map, so capabilities must be added again before each new start().
     */
    private Map<String, String> additionalCapabilities = new HashMap<>();
    public void addCapability(String capabilityName, String capabilityValue)
    {
        if(!running)
        {
            // This name is not sent as a capability. It only sets the folder where DriverHelper
            // looks for driver executables, and it is not logged.
            if ("GXtestWebDriversFolderPath".equals(capabilityName)) {
                driversPath = capabilityValue;
            }else
            {
                additionalCapabilities.put(capabilityName,capabilityValue);
                Logger.getLogger().LogInfo(String.format("Capability added: %s = %s", capabilityName, capabilityValue));
            }
        }
        else
            Logger.getLogger().LogWarn(String.format("Test already running. Capability ignored: %s = %s", capabilityName, capabilityValue));
    }

    /**
     * Unlike addCapability this setter has no running check. A null or empty value is ignored, so
     * any value stored earlier stays in the map.
     */
    public void setArguments(String Arguments)
    {
        Logger.getLogger().LogDebug(String.format("Browser start arguments: '%s'", Arguments));
        if (!Utils.isNullOrEmpty(Arguments))
        {
            additionalCapabilities.put("browserCommandLineArguments", Arguments);
            Logger.getLogger().LogDebug(String.format("Browser start arguments set: '%s'", Arguments));
        }
    }

    // endregion

    // CONTROL LIFECYCLE
    //region CONTROL LIFECYCLE

    public void start() {
        // running is set before the driver is built, so if driver creation throws, running stays
        // true and a later end() still tries destroy().
        running = true;
        Logger.getLogger().LogInfo(String.format("This test will run in %s browser.", browser));
        driver = new DriverHelper(browser, additionalCapabilities, remoteUrl).getDriver(driversPath);
        // The reporter from setXmlReporterFilePath must exist here; the browser version is read
        // from the capabilities the new session returned.
        _xmlReporter.ReportBrowserAndVersion(browser.toString(), GetBrowserVersionFromCapabilities());
        Logger.getLogger().LogDebug(driver.getCapabilities().toString());
        Logger.getLogger().LogInfo(GetBrowserInfo());
        // The timeout setters only touch a driver that already exists, so values stored before
        // start() take effect here.
        setImplicitWaitTimeout(implicitWaitTimeout);
        Logger.getLogger().LogInfo(String.format("Implicit timeout: %.0f seconds.", implicitWaitTimeout));
        setPageLoadTimeout(pageLoadTimeout);
        Logger.getLogger().LogInfo(String.format("Page load timeout: %.0f seconds.", pageLoadTimeout));
        // A verify right after start times its step from here.
        startTime = Instant.now();
        // Aliases from an earlier session are dropped. The first window is added as
        // "win_ser_local" by the first updateWindows that sees a count change.
        windows.clear();
    }

    public void end() {
        // destroy(false) waits for the page to be ready before quitting. If that wait or quit
        // throws, the exception propagates and running stays true.
        if (running) {
            destroy(false);
            running = false;
        }
    }
    public void silentEnd() {
        // Skips the page-ready wait, swallows any failure and always clears running, so it can be
        // used in cleanup paths where the session may already be broken.
        if (running) {
            try {
                destroy(true);
            } catch (Exception ignored) {}
            running = false;
        }
    }

    /**
     * onDispose is true for finalize and silentEnd, which skip waiting for a ready page. The
     * driver reference is not cleared after quit().
     */
    private void destroy(boolean onDispose) {
        if (driver != null) {
            if (!onDispose)
                waitGeneXus();
            driver.quit();
        }
        additionalCapabilities = new HashMap<>();
    }
    //endregion

    // BROWSER
    //region BROWSER
    public void maximize() {
        // Passes false so no page-ready wait or window refresh follows. Nothing happens on mobile
        // browsers or when no driver exists.
        execAction("Maximize()", () -> {
            if (driver != null && !isMobile()) {
                driver.manage().window().maximize();
                Logger.getLogger().LogInfo("Browser maximized");
            }
        }, false);
    }

    public void setWindowSize(int Width, int Height) {
        // Failures are caught and logged inside the action, so the step is reported OK even when
        // the resize fails.
        execAction(formatCommand("SetWindowSize",Integer.toString(Width),Integer.toString(Height)),()-> {
            try {
                if (driver != null && browser != Browser.Android && browser != Browser.iOS)
                {
                    driver.manage().window().setSize(new Dimension(Width, Height));
                    Logger.getLogger().LogInfo(String.format("Browser size set to %dx%d", Width, Height));
                }
            }
            catch (Exception e)
            {
                Logger.getLogger().LogError("Set window size failed: " + e.getMessage());
            }
        },false);
    }

    public void pauseFor(double seconds) {
        // The step name shows the seconds with no decimals, rounding half up, so 1.5 appears as
        // "PauseFor(2)". An interruption prints a stack trace and the step still counts as OK.
        execAction(formatCommand("PauseFor",String.format("%.0f",seconds)), () -> {
            try {
                Thread.sleep(Utils.secsToMillis(seconds));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        },false);
    }

    /**
     * Compares two images and returns the similarity between them
     * @param originalImagePath path to original image on disk, could be local or absolute
     * @param newImagePath path to new image on disk, could be local or absolute
     **/
    public int compareImage(String originalImagePath, String newImagePath) {
        // The step name is built with String.format rather than formatCommand, and its name
        // "CompareImage" is what makes execFunction copy the result's imgRoute into the step's
        // Screenshot. false skips the page-ready wait before comparing.
        return ((ReturnVals) execFunction(String.format("CompareImage(%s , %s)", originalImagePath, newImagePath),
                () -> ImageUtils.compareImages(originalImagePath,newImagePath), false)).similarity;
    }

    /**
     * Takes a screenshot of the element by its id
     * @param id id of the element to capture
     * @param imagePath absolute image path on disk
     **/
    public void takeScreenshotById (String id, String imagePath) {
        // The image path is the second argument in the step name. getImagePathFromParams reads it
        // from that position to set the step's Screenshot after success.
        String command = formatCommand("TakeScreenshotById",id,imagePath);
        execAction(command, () -> takeElementScreenshot(id,"id",imagePath), false);
    }

    /**
     * Takes a screenshot of the element by its CSS
     * @param css css of the element to capture
     * @param imagePath absolute image path on disk
     **/
    public void takeScreenshotByCSS (String css, String imagePath) {
        String command = formatCommand("TakeScreenshotByCSS",css,imagePath);
        execAction(command, () -> takeElementScreenshot(css,"css",imagePath), false);
    }

    /**
     * Takes a screenshot of the element by its name
     * @param name name of the element to capture
     * @param imagePath absolute image path on disk
     **/
    public void takeScreenshotByName (String name, String imagePath) {
        String command = formatCommand("TakeScreenshotByName",name,imagePath);
        execAction(command, () -> takeElementScreenshot(name,"name",imagePath), false);
    }

    /**
     * Takes a screenshot of the element by its linkText
     * @param linkText linkText of the element to capture
     * @param imagePath absolute image path on disk
     **/
    public void takeScreenshotByLinkText (String linkText, String imagePath) {
        String command = formatCommand("TakeScreenshotByLinkText",linkText,imagePath);
        execAction(command, () -> takeElementScreenshot(linkText,"linkText",imagePath), false);
    }

    /**
     * Takes a screenshot of the element by its xpath
     * @param xpath xpath of the element to capture
     * @param imagePath absolute image path on disk
     **/
    public void takeScreenshotByXPath (String xpath, String imagePath) {
        String command = formatCommand("TakeScreenshotByXPath",xpath,imagePath);
        execAction(command, () -> takeElementScreenshot(xpath,"xpath",imagePath), false);
    }

    /**
     * Takes a screenshot of the element by its GX control name
     * @param controlName GX control name of the element to capture
     * @param imagePath absolute image path on disk
     **/
    public void takeScreenshotByControlName (String controlName, String imagePath) {
        String command = formatCommand("TakeScreenshotByControlName",controlName,imagePath);
        execAction(command, () -> {
            // The control name is resolved to an element id inside the action, so a failed lookup
            // is retried with the rest of the step.
            String elementId = findControl(controlName).Id;
            takeElementScreenshot(elementId,"id",imagePath);
        }, false);
    }

    /**
     * Takes a screenshot of an element by its GX control name and a row parameter (e. Ex. Grid row)
     * @param controlName GX control name of the element to capture
     * @param row row of the control (e. Ex. Grid row position)
     * @param imagePath absolute image path on disk
     **/
    public void takeScreenshotByControlName (String controlName, int row, String imagePath) {
        String command = formatCommand("TakeScreenshotByControlName",controlName,String.valueOf(row),imagePath);
        execAction(command, () -> {
            String elementId = findControl(controlName,row).Id;
            takeElementScreenshot(elementId,"id",imagePath);
        }, false);
    }

    /**
     * Takes a screenshot of an element
     * @param selector value of the selector
     * @param by parameter of element selection (id/name/css/xpath/linkText)
     * @param path where to save the element screenshot, must be png format
     **/
    public void takeElementScreenshot(String selector, String by, String path) {
        // A non-png name only causes a warning; the file is still written with PNG data under the
        // given name.
        if (!path.endsWith(".png")) {
            Logger.getLogger().LogWarn("Provided image format is not supported in java environment (only png allowed)");
        }
        // getElementBy may scroll the element into view. The full-page capture that follows
        // scrolls the page again and stitches the whole page, so the crop does not depend on where
        // the element was.
        WebElement element = getElementBy(by,selector);
        Logger.getLogger().LogDebug("Obtained element");
        // The stitched full-page image is used here whatever fullPageScreenshot says, because the
        // element may lie outside the viewport.
        BufferedImage screenshot = getEntireScreenshot();
        Logger.getLogger().LogDebug(String.format("Screenshot dimensions: %sx%s", screenshot.getWidth(), screenshot.getHeight()));
        Rectangle rectangle = element.getRect();
        Logger.getLogger().LogDebug(String.format("Element dimensions: %sx%s, location: %s,%s", rectangle.width, rectangle.height, rectangle.x, rectangle.y));
        // The crop uses the element's rect as reported by the driver, measured from the top-left
        // of the stitched full-page image and scaled to its screenshot pixels.
        double scalingFactor = getScalingFactor();
        // For a rect at x=10, y=20, 100x50 with a ratio of 2, the crop starts at 20,40 and is
        // 200x100. getSubimage throws when the crop reaches beyond the image, and that failure
        // reaches execAction.
        BufferedImage cropped = screenshot.getSubimage((int) (rectangle.x * scalingFactor), (int) (rectangle.y * scalingFactor), (int) (rectangle.width * scalingFactor), (int) (rectangle.height * scalingFactor));
        File imgFile = new File(path);
        try {
            ImageIO.write(cropped, "png", imgFile);
            Logger.getLogger().LogDebug("File saved correctly");
        } catch (IOException e) {
            // The IOException is not attached as cause; only the generic message reaches the step
            // report.
            throw new RuntimeException("Error saving image, check path and permissions");
        }
    }

    public void takeScreenshot(String filePath, int imageFormat) {
        // The image format number is only recorded in the step name; the page mode comes from
        // fullPageScreenshot.
        doActionTakeScreenshot(filePath,fullPageScreenshot,formatCommand("TakeScreenshot",filePath,String.valueOf(imageFormat)));
    }

    public void takeScreenshot(String filePath, int imageFormat, boolean fullPage) {
        doActionTakeScreenshot(filePath,fullPage,formatCommand("TakeScreenshot",filePath,String.valueOf(imageFormat),String.valueOf(fullPage)));
    }

    private void doActionTakeScreenshot(String filePath, boolean fullPage, String command) {
        // false: no page-ready wait or window refresh after the capture.
        execAction(command, () -> privateTakeScreenshot(filePath, fullPage),false);
    }

    private void privateTakeScreenshot(String imgPath,boolean full) {
        if (!imgPath.endsWith(".png")) {
            Logger.getLogger().LogWarn("Provided image format is not supported in java environment (only png allowed)");
        }
        // The full mode writes the stitched image. Otherwise the driver's capture of the current
        // viewport is copied over any existing file at the target path.
        if (full) {
            File scrFile = new File(imgPath);
            try {
                BufferedImage image = getEntireScreenshot();
                ImageIO.write(image,"png",scrFile);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            File scrFile = driver.getScreenshotAs(OutputType.FILE);
            try {
                Files.copy(scrFile.toPath(), Paths.get(imgPath), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        Logger.getLogger().LogInfo(String.format("Screenshot saved successfully to '%s'",imgPath));
    }

    private int GetWebsiteWidth()
    {
        // Takes the largest of the body and document element width measures. executeScript returns
        // a Long for a JavaScript number here, which is unboxed and narrowed to int.
        return (int) (long)driver.executeScript("return Math.max( document.body.scrollWidth, document.body.offsetWidth, document.documentElement.clientWidth, document.documentElement.scrollWidth, document.documentElement.offsetWidth)");
    }

    private int GetWebsiteHeight() {
        // Keeps scrolling down by half the page height and waiting, so content that loads on
        // scroll makes the page grow. For example 2000 px grows to 3000 after a scroll; the next
        // pass scrolls 1500, the height stays 3000 and the loop ends, returning 3000.
        int initialHeight = (int) (long)driver.executeScript("return Math.max( document.body.scrollHeight, document.body.offsetHeight, document.documentElement.clientHeight, document.documentElement.scrollHeight, document.documentElement.offsetHeight)");
        int currentHeight = 0;
        // The cap is fixed from the first reading. A page that keeps growing stops being measured
        // once it reaches ten times its first height. A first reading of 0 skips the loop and
        // returns 0.
        int maxHeight = initialHeight * 10;
        while (currentHeight != initialHeight && currentHeight < maxHeight) {
            initialHeight = (int) (long)driver.executeScript("return Math.max( document.body.scrollHeight, document.body.offsetHeight, document.documentElement.clientHeight, document.documentElement.scrollHeight, document.documentElement.offsetHeight)");
            int scrollHeight = initialHeight / 2;
            driver.executeScript(String.format("window.scrollBy(0, %s)",scrollHeight));
            waitGeneXus();
            currentHeight = (int) (long)driver.executeScript("return Math.max( document.body.scrollHeight, document.body.offsetHeight, document.documentElement.clientHeight, document.documentElement.scrollHeight, document.documentElement.offsetHeight)");
        }
        // The page is left scrolled. getEntireScreenshot scrolls back to the top right after
        // calling this.
        return currentHeight;
    }

    private double getScalingFactor() {
        double factor;
        try
        {
            // devicePixelRatio converts CSS pixels to screenshot pixels. The driver returns a whole
            // ratio such as 2 as a Long and a fractional one as a Double. Any failure falls back to
            // a factor of 1.
            factor = ((Number) driver.executeScript("return window.devicePixelRatio")).doubleValue();
        }
        catch (Exception e)
        {
            factor = 1d;
        }
        return factor;
    }

    private BufferedImage getEntireScreenshot() {
        try {
            double scalingFactor = getScalingFactor();
            int originalWidth = GetWebsiteWidth();
            // The sizes are scaled to screenshot pixels. For example, a 1200 px wide page with a
            // ratio of 1.5 gives 1800.
            int totalWidth = (int) (originalWidth * scalingFactor);
            int totalHeight = (int) (GetWebsiteHeight() * scalingFactor);
            driver.executeScript("window.scrollTo(0, 0)");
            // The viewport width is the body's client width, and the height is window.innerHeight;
            // both are scaled to screenshot pixels like the totals.
            int originalViewportWidth = (int) (long) driver.executeScript("return document.body.clientWidth");
            int viewportWidth = (int) (originalViewportWidth * scalingFactor);
            int viewportHeight = (int) ((long) driver.executeScript("return window.innerHeight") * scalingFactor);
            // When the whole page fits in the viewport, one capture is returned as is, with no
            // stitching.
            if (totalWidth <= viewportWidth && totalHeight <= viewportHeight) {
                File screenshot = driver.getScreenshotAs(OutputType.FILE);
                return ImageIO.read(screenshot);
            } else {
                List<Rectangle> rectangles = new ArrayList<>();
                //generate list of images necessary
                for (int y = 0; y < totalHeight; y += viewportHeight) {
                    int newHeight = viewportHeight;
                    if (y + viewportHeight > totalHeight)
                        newHeight = totalHeight - y;
                    for (int x = 0; x < totalWidth; x += viewportWidth) {
                        int newWidth = viewportWidth;
                        if (x + viewportWidth > totalWidth)
                            newWidth = totalWidth - x;
                        // Selenium's Rectangle constructor takes x, y, height, width in that
                        // order, so the height comes before the width here and in the source
                        // rectangle below.
                        rectangles.add(new Rectangle(x,y,newHeight,newWidth));
                    }
                }
                //create a stitched BufferedImage
                BufferedImage stitchedImage = new BufferedImage(totalWidth, totalHeight, BufferedImage.TYPE_INT_RGB);
                Graphics graphics = stitchedImage.getGraphics();
                Rectangle previous = null;
                for (Rectangle rectangle : rectangles) {
                    //scroll to new section
                    if (previous != null) {
                        int xDiff = rectangle.x - previous.x;
                        int yDiff = rectangle.y - previous.y;
                        // Each scroll moves by the offset between consecutive tiles, in CSS
                        // pixels. The first tile relies on the scrollTo(0, 0) done above.
                        driver.executeScript(String.format("window.scrollBy(%d, %d)", Math.round(xDiff / scalingFactor), Math.round(yDiff / scalingFactor)));
                    }
                    //load screenshot on memory
                    File screenshot = driver.getScreenshotAs(OutputType.FILE);
                    Image screenshotImage = ImageIO.read(screenshot);
                    // A full tile starts at 0,0 of the capture. A smaller last tile is taken from
                    // the bottom-right corner, where the end of the page shows once scrolling can
                    // go no further: a 500 px last row in a 1000 px viewport is read from y=500.
                    Rectangle sourceRectangle = new Rectangle(viewportWidth - rectangle.width, viewportHeight - rectangle.height, rectangle.height, rectangle.width);
                    //adds the piece into the stitched image
                    graphics.drawImage(screenshotImage, rectangle.x, rectangle.y, rectangle.x + rectangle.width, rectangle.y + rectangle.height, sourceRectangle.x, sourceRectangle.y, sourceRectangle.x + sourceRectangle.width, sourceRectangle.y + sourceRectangle.height, null);
                    previous = rectangle;
                }
                return stitchedImage;
            }
        }
        catch (Exception e)
        {
            Logger.getLogger().LogError(e.getMessage());
            Logger.getLogger().LogError(e.getStackTrace().toString());
            // Wrapped with the cause. Inside execAction this counts as a failed attempt and goes
            // through the retry path.
            throw new RuntimeException("Full page screenshot failed: " + e.getMessage(), e);
        }
    }
//endregion

    // AUX
    //region AUX

    private String formatCommand(String commandName, String... args)
    {
        // For example formatCommand("Click","Btn","2") gives "Click(Btn,2)", and no arguments give
        // "Click()". Arguments are joined without escaping, so a comma inside one reads as an
        // extra separator to getImagePathFromParams.
        return commandName + "(" + String.join(",", args) + ")";
    }

    private void execAction(String actionNameAndParams, Runnable action)
    {
        // The short form waits for the page to be ready and refreshes the window aliases after the
        // action.
        execAction(actionNameAndParams, action, true);
    }

    /**
     * Pulls the image path back out of the step name that formatCommand built. For
     * "TakeScreenshot(out/a.png,1)" the text after "(" is "out/a.png,1)" and its first comma field
     * is "out/a.png", made canonical. Any parse or path failure yields an empty path.
     */
    private String getImagePathFromParams(Step command) {
        String returnPath = "";
        switch (command.Name) {
            case "TakeScreenshot":
                //Take screenshot should always receive param for image path
                try{
                    String maybeRelativePath = command.NameAndParams.split(Pattern.quote("("))[1].split(Pattern.quote(","))[0];
                    returnPath = new File(maybeRelativePath).getCanonicalPath();
                }
                catch (Exception e) {return "";}
                break;
            case "TakeScreenshotById":
            case "TakeScreenshotByName":
            case "TakeScreenshotByLinkText":
            case "TakeScreenshotByCSS":
            case "TakeScreenshotByXPath":
                //Take screenshot by control should always receive param for image path
                try {
                    // For "TakeScreenshotById(btn,out/a.png)" the second comma field is
                    // "out/a.png)" and the part before ")" is the path.
                    String maybeRelativePath = command.NameAndParams.split(Pattern.quote("("))[1].split(Pattern.quote(","))[1].split(Pattern.quote(")"))[0];
                    returnPath = new File(maybeRelativePath).getCanonicalPath();
                } catch (Exception e) {return "";}
                break;
            case "TakeScreenshotByControlName":
                //Take screenshot by control name can be called with or without row parameter
                int paramCount = command.NameAndParams.split(Pattern.quote("("))[1].split(Pattern.quote(",")).length;
                if (paramCount == 2) { //So if we only have 2 parameters, the image path must be the second one
                    try {
                        String maybeRelativePath = command.NameAndParams.split(Pattern.quote("("))[1].split(Pattern.quote(","))[1].split(Pattern.quote(")"))[0];
                        returnPath = new File(maybeRelativePath).getCanonicalPath();
                    } catch (Exception e) {
                        return "";
                    }
                }
                else { //and if we have 3, the image path must be the third one
                    try {
                        String maybeRelativePath = command.NameAndParams.split(Pattern.quote("("))[1].split(Pattern.quote(","))[2].split(Pattern.quote(")"))[0];
                        returnPath = new File(maybeRelativePath).getCanonicalPath();
                    } catch (Exception e) {return "";}
                }
                break;
            default:
                break;
        }
        return returnPath;
    }

    /**
     * Runs an action as one reported step. Each attempt runs the action and post-processing inside
     * a WebDriverWait; a failure either sleeps and retries or, when the attempts are used up,
     * records the error, reports the step and throws. A success is reported once, after the loop.
     */
    private void execAction(String actionNameAndParams, Runnable action, boolean waitGeneXus) {
        if (!running) {
            Logger.getLogger().LogWarn("Start command missing.");
        } 
        int retriesMade = 0;
        Step commandResult = new Step(actionNameAndParams);
        // startTime is reset here, so Elapsed covers the retries, the delays and the page-ready
        // wait that follows the action.
        startTime = Instant.now();
        Logger.getLogger().LogCommand(String.format("%s started", actionNameAndParams));
        while (commandResult.Result != ResultType.OK && retriesMade <= maxRetries) {
            try {
                (new WebDriverWait(driver, (long) implicitWaitTimeout)).until(t -> {
                    action.run();
                    postActionProcessing(waitGeneXus);
                    commandResult.Result = ResultType.OK;
                    //If we take screenshot, we must add the image route to the result
                    if (commandResult.Name.startsWith("TakeScreenshot")) {
                        // Recording the path here stops processAndReportCommand from taking its
                        // own screenshot, since it only captures when Screenshot is empty.
                        commandResult.Screenshot = getImagePathFromParams(commandResult);
                    }
                    return true;
                });
            } catch (Exception ex) {
                    retriesMade++;
                    // With maxRetries 0 the first failure lands here. The step is reported as an
                    // error before the exception is thrown, so the report always holds the failed
                    // step.
                    if (retriesMade > maxRetries) {
                        Logger.getLogger().LogError(ex.getMessage());
                        processError(ex, commandResult);
                        processAndReportCommand(commandResult, CommandType.Action);
                        throw new RuntimeException(String.format("Command %s failed", commandResult.NameAndParams), ex);
                    }
                    try {
                        // Waits onRetryDelay seconds between attempts. An interruption is ignored
                        // and the next attempt starts at once.
                        Thread.sleep(Utils.secsToMillis(onRetryDelay));
                    } catch (InterruptedException ignored) {}
                }

        }
        processAndReportCommand(commandResult, CommandType.Action);
    }

    /**
     * Runs only for actions that ask for it. A false flag skips both the page-ready wait and the
     * window refresh.
     */
    private void postActionProcessing(boolean waitGeneXus)
    {
        if (waitGeneXus)
        {
            waitGeneXus();
            updateWindows();
        }
    }

    /**
     * Compares only the number of handles, and applies at most one change per call: one alias
     * removed or one added. Several windows opened or closed between calls take several calls to
     * reach the map.
     */
    private void updateWindows()
    {
        try
        {
            Set<String> actualWindows = driver.getWindowHandles();
            int virtualWindows = windows.size();
            if (virtualWindows != actualWindows.size())
            {
                if (virtualWindows > actualWindows.size()) //A window was closed
                {
                    for (Map.Entry<String,String> virtualWindow : windows.entrySet())
                    {
                        if (!actualWindows.contains(virtualWindow.getValue()))
                        {
                            // Removing the entry inside the iteration is followed by break, so the
                            // loop never advances on the changed map.
                            windows.remove(virtualWindow.getKey());
                            break;
                        }
                    }
                }
                else //A window was opened
                {
                    for (String actualWindow : actualWindows)
                    {
                        if (!windows.containsValue(actualWindow))
                        {
                            // The first window tracked gets the alias "win_ser_local". Later ones
                            // get "win_ser_" plus the map size at the moment of insertion, for
                            // example "win_ser_1" and then "win_ser_2", or the next number that no
                            // tracked window holds, after a window before the last one closed.
                            if (windows.size() == 0)
                            {
                                windows.put("win_ser_local", actualWindow);
                            }
                            else
                            {
                                // Example: the first new window is stored as "win_ser_local"; with
                                // one alias tracked the next gets "win_ser_1", then "win_ser_2".
                                // Had "win_ser_local" closed while "win_ser_1" stayed, the size 1
                                // is taken, so the loop moves on to "win_ser_2".
                                int aliasNumber = windows.size();
                                while (windows.containsKey("win_ser_" + aliasNumber)) aliasNumber++;
                                windows.put("win_ser_" + aliasNumber, actualWindow);
                            }
                            break;
                        }
                    }
                }
                logOpenedWindows();
            }
        }
        catch (Exception ignored){}
    }

    private void logOpenedWindows()
    {
        for (String window : driver.getWindowHandles())
        {
            Logger.getLogger().LogDebug("Driver window -> " + window);
        }
        for (Map.Entry<String,String> virtualWindow : windows.entrySet())
        {
            Logger.getLogger().LogDebug(String.format("GXtest window -> %s, %s", virtualWindow.getKey(), virtualWindow.getValue()));
        }
    }

    private Object execFunction(String functionNameAndParams, Supplier<Object> function) {
        return execFunction(functionNameAndParams, function, true);
    }

    /**
     * Like execAction, but returns a value and records it as the step's Obtained text. The
     * page-ready wait runs before the function. startTime is set after that wait, so Elapsed does
     * not include it.
     */
    private Object execFunction(String functionNameAndParams, Supplier<Object> function, boolean waitGeneXus) {
        if (!running) {
            Logger.getLogger().LogWarn("Start command missing.");
        }
        int retriesMade = 0;
        Object functionResult = null;
        Step commandResult = new Step(functionNameAndParams);
        if(waitGeneXus)
            waitGeneXus();
        startTime = Instant.now();
        Logger.getLogger().LogCommand(String.format("%s started", functionNameAndParams));
        while (commandResult.Result != ResultType.OK && retriesMade <= maxRetries) {
            try {
                // The result is wrapped because FluentWait.until keeps polling on null or
                // Boolean.FALSE. A wrapped empty or false value is non-null, so the wait ends on
                // the first call that does not throw; orElse turns an empty result back into null.
                functionResult = (new WebDriverWait(driver, (long) implicitWaitTimeout))
                        .until(t -> Optional.ofNullable(function.get()))
                        .orElse(null);
                commandResult.Result = ResultType.OK;
            } catch (Exception ex) {
                    retriesMade++;
                    if (retriesMade > maxRetries) {
                        Logger.getLogger().LogError(ex.getMessage());
                        processError(ex, commandResult);
                        processAndReportCommand(commandResult, CommandType.Function);
                        throw new RuntimeException(String.format("Command %s failed", commandResult.NameAndParams), ex);
                    }
                    try {
                        Thread.sleep(Utils.secsToMillis(onRetryDelay));
                    } catch (InterruptedException ignored) {
                    }
                }

        }
        // The returned value is stored as text on the step before reporting.
        commandResult.Obtained = Utils.ResultToString(functionResult);
        if (commandResult.Name.equals("CompareImage"))
        {
            // Only CompareImage results carry an image path; ReturnVals.imgRoute becomes the
            // step's screenshot evidence.
            commandResult.Screenshot = ((ReturnVals) functionResult).imgRoute;
        }
        processAndReportCommand(commandResult, CommandType.Function);
        return functionResult;
    }
    // endregion

    // WEBDRIVER
    //region WEBDRIVER
    // TIMEOUTS
    //region TIMEOUTS
    public void setImplicitWaitTimeout(double seconds)
    {
        // The value is always stored; the driver gets it only when one exists, otherwise start()
        // applies it.
        implicitWaitTimeout = seconds;
        if (driver != null)
        {
            driver.manage().timeouts().implicitlyWait(Utils.secsToMillis(seconds), TimeUnit.MILLISECONDS);
            Logger.getLogger().LogInfo(String.format("Implicit wait timeout set to %.0f seconds", implicitWaitTimeout));
        }
    }

    public void setExplicitWaitTimeout(double seconds)
    {
        // Not sent to the driver; only the waitBy* methods read it when they build their waits.
        explicitWaitTimeout = seconds;
        Logger.getLogger().LogInfo(String.format("Explicit wait timeout set to %.0f seconds", explicitWaitTimeout));
    }

    public void setPageLoadTimeout(double seconds)
    {
        pageLoadTimeout = seconds;
        if (driver != null)
        {
            driver.manage().timeouts().pageLoadTimeout(Utils.secsToMillis(seconds), TimeUnit.MILLISECONDS);
            Logger.getLogger().LogInfo(String.format("Page load timeout set to %.0f seconds", pageLoadTimeout));
        }
    }
    // endregion

    // FILE UPLOAD
    //region FILE UPLOAD
    public void setFileUploadBasePath(String BasePath)
    {
        // The path is stored even when it is missing or not a directory; those cases only log
        // warnings.
        uploadFileBasePath = BasePath;
        if (!Utils.isNullOrEmpty(BasePath)) {
            File directory = new File(BasePath);
            if (!directory.exists())
            {
                Logger.getLogger().LogWarn(String.format("Directory '%s' set as base path was not found.", BasePath));
            }
            else if (!directory.isDirectory())
            {
                Logger.getLogger().LogWarn(String.format("Path '%s' is not a directory.", BasePath));
            }
        }
        Logger.getLogger().LogInfo(String.format("File upload base path set to '%s'", uploadFileBasePath));
    }

    public void fileUploadByID(String ID, String FileName)
    {
        String filePath = getFullFilePath(FileName);
        // The path goes through sendKeysToElement, so it is typed into the file input like any
        // text. A path matches no "{KEY}" token, so applyKeys leaves it unchanged.
        sendKeysToElement("FileUploadByID",ID,filePath,driver::findElementById);
    }

    public void fileUploadByName(String Name, String FileName)
    {
        String filePath = getFullFilePath(FileName);
        sendKeysToElement("FileUploadByName",Name,filePath,driver::findElementByName);
    }

    public void fileUploadByCSS(String CSS, String FileName)
    {
        String filePath = getFullFilePath(FileName);
        sendKeysToElement("FileUploadByCSS",CSS,filePath,driver::findElementByCssSelector);
    }

    public void fileUploadByXPath(String XPath, String FileName)
    {
        String filePath = getFullFilePath(FileName);
        sendKeysToElement("FileUploadByXPath",XPath,filePath,driver::findElementByXPath);
    }

    /**
     * A name that exists as given is used as is. Otherwise it is joined to the base path, so
     * "a.txt" with base "/data" becomes "/data/a.txt". A path that still does not exist is only
     * warned about and returned anyway.
     */
    private String getFullFilePath(String FileName)
    {
        String fullFilePath = FileName;
        File file = new File(FileName);
        if (!file.exists())
        {
            fullFilePath = Paths.get(uploadFileBasePath, FileName).toString();
        }
        if (!new File(fullFilePath).exists())
        {
            Logger.getLogger().LogWarn(String.format("File '%s' was not found.", fullFilePath));
        }
        return fullFilePath;
    }
    // endregion

    // GET WEBDRIVER
    //region GET WEBDRIVER ATTRIBUTE OR PROPERTY

    public String getTitle()
    {
        return (String) execFunction("GetTitle()",()-> driver.getTitle());
    }

    public String getAttributeByID(String id, String attribute)
    {
        // The method reference captures the driver when this method is called, so calling it
        // before start() throws NullPointerException at once rather than inside the step.
        return getElementAttribute("GetAttributeByID",id,attribute,driver::findElementById);
    }

    private String getElementAttribute(String actionId, String elementSelector, String attributeName, Function<String,WebElement> elementFinder) {
        // The element is found inside the function, so a missing element is polled by the wait in
        // execFunction until it appears or the window ends.
        return (String) execFunction(formatCommand(actionId,elementSelector,attributeName),
                () -> elementFinder.apply(elementSelector).getAttribute(attributeName));
    }

    public String getAttributeByName(String name, String attribute)
    {
        return getElementAttribute("GetAttributeByName",name,attribute,driver::findElementByName);
    }

    public String getAttributeByCSS(String css, String attribute)
    {
        return getElementAttribute("GetAttributeByCSS",css,attribute,driver::findElementByCssSelector);
    }

    public String getAttributeByXPath(String xPath, String attribute)
    {
        return getElementAttribute("GetAttributeByXPath",xPath,attribute,driver::findElementByXPath);
    }

    public String getAttributeByLinkText(String linkText, String attribute)
    {
        return getElementAttribute("GetAttributeByLinkText",linkText,attribute,driver::findElementByLinkText);
    }

// endregion

    // SET WEBDRIVER ATTRIBUTE OR PROPERTY
    //region SET WEBDRIVER ATTRIBUTE OR PROPERTY
    public void setAttributeByID(String id, String attribute, String value)
    {
        setElementAttribute("SetAttributeByID",id,attribute,value,driver::findElementById);
    }

    private void setElementAttribute(String actionId, String elementSelector, String attributeName, String attributeValue, Function<String,WebElement> elementFinder) {
        // The element and both strings are passed as script arguments, so a value with quotes
        // needs no escaping in the script text.
        execAction(formatCommand(actionId, elementSelector, attributeName, attributeValue),
                () -> driver.executeScript("arguments[0].setAttribute(arguments[1], arguments[2]);",
                        elementFinder.apply(elementSelector), attributeName, attributeValue));
    }

    public void setAttributeByName(String name, String attribute, String value)
    {
        setElementAttribute("SetAttributeByName",name,attribute,value,driver::findElementByName);
    }

    public void setAttributeByCSS(String css, String attribute, String value)
    {
        setElementAttribute("SetAttributeByCSS",css,attribute,value,driver::findElementByCssSelector);
    }

    public void setAttributeByXPath(String xPath, String attribute, String value)
    {
        setElementAttribute("SetAttributeByXPath",xPath,attribute,value,driver::findElementByXPath);
    }

    public void setAttributeByLinkText(String linkText, String attribute, String value)
    {
        setElementAttribute("SetAttributeByLinkText",linkText,attribute,value,driver::findElementByLinkText);
    }

    // endregion

    // TEXT
    //region TEXT
    public String getTextByID(String id)
    {
        return getElementText("GetTextByID",id,driver::findElementById);
    }

    private String getElementText(String actionId, String elementSelector, Function<String,WebElement> elementFinder) {
        // Reads the innerText property rather than WebElement.getText, so text hidden by CSS can
        // still appear in the result.
        return (String) execFunction(formatCommand(actionId,elementSelector),
                () -> elementFinder.apply(elementSelector).getAttribute("innerText"));
    }

    public String getTextByName(String name)
    {
        return getElementText("GetTextByName",name,driver::findElementByName);
    }

    public String getTextByCSS(String css)
    {
        return getElementText("GetTextByCSS",css,driver::findElementByCssSelector);
    }

    public String getTextByXPath(String xPath)
    {
        return getElementText("GetTextByXPath",xPath,driver::findElementByXPath);
    }

    public String getTextByLinkText(String linkText)
    {
        return getElementText("GetTextByLinkText",linkText,driver::findElementByLinkText);
    }

    // endregion

    // VALUE
    //region VALUE
    public String getValueByID(String id)
    {
        return getElementValue("GetValueByID",id,driver::findElementById);
    }

    private String getElementValue(String actionId, String elementSelector, Function<String,WebElement> elementFinder) {
        // Reads the value property, which reflects what the user typed rather than the markup's
        // initial attribute.
        return (String) execFunction(formatCommand(actionId,elementSelector),
                () -> elementFinder.apply(elementSelector).getAttribute("value"));
    }

    public String getValueByName(String name)
    {
        return getElementValue("GetValueByName",name,driver::findElementByName);
    }

    public String getValueByCSS(String css)
    {
        return getElementValue("GetValueByCSS",css,driver::findElementByCssSelector);
    }

    public String getValueByXPath(String xPath)
    {
        return getElementValue("GetValueByXPath",xPath,driver::findElementByXPath);
    }

    // endregion

    // SOURCE
    //region SOURCE
    public String getSource()
    {
        return (String) execFunction("GetSource()",()-> driver.getPageSource());
    }

    // endregion

    // ALERTS
    //region ALERTS
    public String getAlertText()
    {
        // false skips the page-ready wait before reading the alert text.
        return (String) execFunction("GetAlertText()",()-> driver.switchTo().alert().getText(),false);
    }

    public void alertAccept()
    {
        // Passing true makes execAction wait for the page to be ready and refresh the window
        // aliases once the alert is closed.
        execAction("AlertAccept()",()-> driver.switchTo().alert().accept(),true);
    }

    public void alertDismiss()
    {
        execAction("AlertDismiss()",()-> driver.switchTo().alert().dismiss(),true);
    }

    public void alertSendKeys(String text)
    {
        // The text goes through applyKeys, so "{ENTER}" sends the Enter key. The page-ready wait
        // is skipped because the alert is still open.
        execAction(formatCommand("AlertSendKeys",text),()-> driver.switchTo().alert().sendKeys(applyKeys(text)),false);
    }

    /**
     * Built once per class from the Keys enum, so lookups in applyKeys do no work beyond a map
     * read.
     */
    private static Map<String,Keys> KEYS_MAP = buildKeysMap();

    private static final Map<String,Keys> buildKeysMap() {
        // Maps "{KEY_NAME}" to the Selenium key, plus a few aliases
        Map<String,Keys> ret = Arrays.stream(Keys.values()).collect(Collectors.toMap(k -> "{"+k.name()+"}", k ->k));
        addKeyMap("BACKSPACE",Keys.BACK_SPACE,ret);
        addKeyMap("BKSP",Keys.BACK_SPACE,ret);
        addKeyMap("BS",Keys.BACK_SPACE,ret);
        addKeyMap("DEL",Keys.DELETE,ret);
        addKeyMap("EQUAL",Keys.EQUALS,ret);
        addKeyMap("ESC",Keys.ESCAPE,ret);
        addKeyMap("INS",Keys.INSERT,ret);
        addKeyMap("PGDN",Keys.PAGE_DOWN,ret);
        addKeyMap("PGUP",Keys.PAGE_UP,ret);
        return ret;
    }

    private static final void addKeyMap(String id, Keys key, Map<String, Keys> map) {
        map.put("{"+id+"}",key);
    }

    private String applyKeys(String text)
    {
        // Only an exact match of the whole text is translated: "{TAB}" becomes the Tab key, while
        // "abc{TAB}" is sent literally as eight characters.
        return KEYS_MAP.containsKey(text) ? KEYS_MAP.get(text).toString() : text;
    }

    public void alertAuth(String userName, String password)
    {
        // Credentials are not sent; the step is only reported
        execAction(formatCommand("AlertAuth",userName,"****"),()-> {});
    }

    // endregion

    // WINDOW
    //region WINDOW
    public void switchWindow(String windowID)
    {
        // false: switching windows triggers no page-ready wait or alias refresh afterwards.
        execAction(formatCommand("SwitchWindow",windowID),()-> driver.switchTo().window(getWindowHandleFor(windowID)),false);
    }

    private String getWindowHandleFor(String windowID)
    {
        // The handle set is read before updateWindows, so numeric and default lookups below index
        // the handles as they were on entry.
        Set<String> windowHandles = driver.getWindowHandles();
        updateWindows();
        if (windowID != null && !windowID.isEmpty())
        {
            try
            {
                // A numeric id is a position in the driver's handle set: "0" is the first handle
                // returned, and a position outside the set throws NoSuchWindowException.
                return getWindowHandleFrom(windowHandles, Integer.parseInt(windowID));
            }
            catch (NumberFormatException e)
            {
                // A non-numeric id is first looked up as an alias.
                if (windows.containsKey(windowID))
                {
                    return windows.get(windowID);
                }
                if (windowID.startsWith("win_ser_"))
                {
                    // "win_ser_local" falls back to the first handle even before it is tracked.
                    // Any other "win_ser_" name that is not tracked throws.
                    if ("win_ser_local".equals(windowID)) return getWindowHandleFrom(windowHandles, 0);
                    throw new NoSuchWindowException("Invalid Window ID: " + windowID);
                }
                // Anything else is assumed to be a raw driver handle and is passed on unchanged.
                return windowID;
            }
        }
        else return getWindowHandleFrom(windowHandles, windowHandles.size() - 1);
    }

    private String getWindowHandleFrom(Collection<String> windowHandles, int index)
    {
        if (index < 0 || index >= windowHandles.size()) throw new NoSuchWindowException("Invalid Window ID: " + index);
        // Walks the set in its iteration order and returns the element at the given position.
        return windowHandles.stream().skip(index).findFirst().orElse(null);
    }

    public void closeWindow(String windowID)
    {
        execAction(formatCommand("CloseWindow",windowID),()-> {
            // Without an id the current window is closed. The driver is not switched to another
            // window afterwards.
            if (windowID != null && !windowID.isEmpty())
            {
                driver.switchTo().window(getWindowHandleFor(windowID));
            }
            driver.close();
        },false);
    }

    // endregion

    // FRAME
    //region FRAME
    public void switchFrame(String frameID)
    {
        execAction(formatCommand("SwitchFrame",frameID),()-> {
            try {
                // An interruption during the retry pause is printed and the step still counts as
                // OK.
                switchFrameInternal(frameID);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        },false);
    }

    public void switchFrameInternal(String frameID) throws InterruptedException {
        try
        {
            // One retry after a one second pause. A second NoSuchFrameException propagates to
            // execAction, whose wait ignores it and runs the action again until the window ends.
            switchFrameImpl(frameID);
        }
        catch (NoSuchFrameException e)
        {
            Thread.sleep(1000L);
            switchFrameImpl(frameID);
        }
    }

    private void switchFrameImpl(String frame)
    {
        // null, empty and "relative=top" all return to the top-level document.
        if (frame == null || frame.isEmpty() || "relative=top".equals(frame))
        {
            driver.switchTo().defaultContent();
        }
        else if (frame.startsWith("index="))
        {
            // "index=2" switches to the frame at position 2 by index.
            driver.switchTo().frame(Integer.parseInt(frame.split("=")[1]));
        }
        else if ("relative=parent".equals(frame))
        {
            // In Firefox, when only one frame id is on the stack, parent is reached through
            // defaultContent instead of parentFrame.
            if (browser == Browser.Firefox && iframe && frames.size() == 1)
            {
                driver.switchTo().defaultContent();
            }
            else
            {
                driver.switchTo().parentFrame();
            }
        }
        else
        {
            // Anything else is passed to frame(String), which looks a frame up by name or id.
            driver.switchTo().frame(frame);
        }
        // Asks the new context for the id of its frame element. At the top level there is no frame
        // element, so the script returns null.
        String frameId = (String)driver.executeScript("if (self.frameElement == undefined) return null; else return self.frameElement.id;");
        if (frameId != null)
        {
            iframe = true;
            // Every switch that ends inside a frame pushes that frame's id, including a move back
            // up to an enclosing frame. Only a switch that ends at the top pops an entry, and only
            // one.
            frames.push(frameId);
            Logger.getLogger().LogDebug(String.format("Got inside frame %s",frameId));
        }
        else
        {
            iframe = false;
            if (frames.size() > 0)
            {
                Logger.getLogger().LogDebug(String.format("Got outside frame %s. Back to default content.", frames.pop()));
            }
        }
    }

    // endregion

    // VERIFY WEBELEMENT 'PRESENT' 'VISIBLE' FOCUSED'
    //region VERIFY WEBELEMENT 'PRESENT' 'VISIBLE' FOCUSED'

    public void waitByID(String id, boolean visible)
    {
        waitForElement("WaitByID",id,visible,driver::findElementById);
    }

    private void waitForElement(String actionId, String elementSelector, boolean visible, Function<String,WebElement> elementFinder) {
        execAction(formatCommand(actionId,elementSelector,String.valueOf(visible)),()-> {
            // A fresh wait with the explicit timeout that ignores stale references. As a
            // WebDriverWait it also ignores NotFoundException, so a missing element is polled
            // until the timeout, which then throws TimeoutException to execAction.
            FluentWait<WebDriver> wait = (new WebDriverWait(driver, (int) explicitWaitTimeout))
                    .ignoring(StaleElementReferenceException.class);
            if (visible)
            {
                // isDisplayed returning false keeps the wait polling, so the step passes only once
                // the element is both present and displayed.
                wait.until(t -> elementFinder.apply(elementSelector).isDisplayed());
            }
            else
            {
                wait.until(t -> elementFinder.apply(elementSelector));
            }
        });
    }

    /**
     * Waits for the page-ready script. The first wait gives the page up to one second to start
     * being busy; on a page that is already ready it times out and is ignored, so each call costs
     * about a second. The second waits up to pageLoadTimeout for ready.
     */
    private void waitGeneXus()
    {
        Logger.getLogger().LogDebug("Waiting page ready start");
        try {
            readWaitGXFunction();
                try
                {
                    (new WebDriverWait(driver, 1)).until(t -> !getGeneXusReady());
                }
                catch (Exception ignored) {}
                (new WebDriverWait(driver, (int) pageLoadTimeout)).until(t -> getGeneXusReady());
        }
        catch (TimeoutException e) {
            // A page that never becomes ready fails the command with this TimeoutException. Any
            // other failure, including a missing ready script file, is only logged and the wait
            // ends normally.
            throw new TimeoutException("Exception waiting page ready: " + e.getMessage());
        }
        catch (Exception e)
        {
            Logger.getLogger().LogError("WaitGeneXus exception: " + e.getMessage());
        }
        Logger.getLogger().LogDebug("Waiting page ready ended");
    }

    private boolean getGeneXusReady()
    {
        try{
            Object res = driver.executeScript(waitGXJS);
            // A null result counts as not ready. A non-Boolean result throws ClassCastException,
            // which the last catch turns into false.
            return res != null && (Boolean)res;
        }
        catch (NoSuchWindowException | NoSuchFrameException | UnhandledAlertException noSuch)
        {
            // A closed window, a missing frame or an open alert cannot be waited on, so they count
            // as ready and the wait ends.
            return true;
        }
        catch (WebDriverException webDriverException)
        {
            Logger.getLogger().LogError("WebDriverException: " + webDriverException.getMessage());
            // Other driver errors are logged and thrown, which ends the surrounding wait with that
            // error instead of a timeout.
            throw webDriverException;
        }
        catch (Exception e)
        {
            Logger.getLogger().LogError("GetGeneXusReady exception: " + e.getClass().getTypeName() + " => " + e.getMessage());
            return false;
        }
    }

    public void waitByName(String name, boolean visible)
    {
        waitForElement("WaitByName",name,visible,driver::findElementByName);
    }

    public void waitByCSS(String css, boolean visible)
    {
        waitForElement("WaitByCSS",css,visible,driver::findElementByCssSelector);
    }

    public void waitByXPath(String xPath, boolean visible)
    {
        waitForElement("WaitByXPath",xPath,visible,driver::findElementByXPath);
    }

    public void waitByLinkText(String linkText, boolean visible)
    {
        waitForElement("WaitByLinkText",linkText,visible,driver::findElementByLinkText);
    }

    // endregion

    // SCRIPT
    //region SCRIPT

    public String scriptEval(String script)
    {
        return (String) execFunction(formatCommand("ScriptEval",script),()->  {
            Object returned = driver.executeScript(script);
            // A null script result is reported and returned as an empty string; any other value as
            // its toString.
            return returned != null ? returned.toString() : "";
        });
    }

    // endregion

    // NAVIGATION
    //region NAVIGATION

    public void go(String url)
    {
        String goUrl = url.contains("://") ? url : baseUrl + url;
        execAction(formatCommand("Go",goUrl),()-> driver.navigate().to(goUrl));
    }

    public void goBack()
    {
        // The navigation commands use the waiting form of execAction, so each waits for the page
        // to be ready after moving.
        execAction("GoBack()",()-> driver.navigate().back());
    }

    public void goForward()
    {
        execAction("GoForward()",()-> driver.navigate().forward());
    }

    public void refresh()
    {
        execAction("Refresh()",()-> driver.navigate().refresh());
    }

    // endregion

    // ELEMENT INTERACTION
    //region ELEMENT INTERACTION
    // Set text
    public void keysByID(String id, String text)
    {
        sendKeysToElement("KeysByID",id,text,driver::findElementById);
    }

    private void sendKeysToElement(String actionId, String elementSelector, String text, Function<String,WebElement> elementFinder) {
        execElementAction(formatCommand(actionId,elementSelector,text),elementSelector,
                elementFinder,(e)->e.sendKeys(applyKeys(text)));
    }

    /**
     * Finds the element with a short wait that ignores stale references, then applies the action.
     * The outer execAction adds the page-ready wait, the alias refresh and the retries.
     */
    private void execElementAction(String actionId, String elementSelector,
                                   Function<String,WebElement> elementFinder, Consumer<WebElement> elementAction)
    {
        execAction(actionId,()-> {
            FluentWait<WebDriver> wait =  (new WebDriverWait(driver, (int) implicitWaitTimeout))
                    .ignoring(StaleElementReferenceException.class);
            WebElement element = wait.until(t -> elementFinder.apply(elementSelector));
            elementAction.accept(element);
        });
    }

    public void keysByName(String name, String text)
    {
        sendKeysToElement("KeysByName",name,text,driver::findElementByName);
    }

    public void keysByCSS(String css, String text)
    {
        sendKeysToElement("KeysByCSS",css,text,driver::findElementByCssSelector);
    }

    public void keysByXPath(String xPath, String text)
    {
        sendKeysToElement("KeysByXPath",xPath,text,driver::findElementByXPath);
    }

    public void typeByID(String id, String text)
    {
        // The By names here ("id", "name", "css", "xpath") are the ones getElementByPrivate
        // accepts.
        typeTextToElement(formatCommand("TypeByID",id,text),"id",id,text);
    }

    private void typeTextToElement(String actionNameAndParams, String by, String selector, String text) {
        execAction(actionNameAndParams, () -> typeToElement(by,selector,text));
    }

    /**
     * Types by sending real keys when possible and falls back to setting the value by script.
     * Internet Explorer always uses the script path. A stale element is found again and also goes
     * to the script path, because nativeWayWorked is still false.
     */
    private void typeToElement(String by, String selector, String text)
    {
        boolean nativeWayTried = false;
        boolean nativeWayWorked = false;
        WebElement element = null;
        try {
            element = getElementBy(by,selector);
            if (browser != Browser.IE)
            {
                nativeWayTried = true;
                // Before typing, the field is cleared, then the code waits for the page, since
                // clearing can fire GeneXus events.
                element.clear();
                element.sendKeys("");
                waitGeneXus();
                if (!Utils.isNullOrEmpty(text))
                {
                    element.sendKeys(applyKeys(text));
                }
                else
                {
                    // With empty text no keys are sent; an input event is dispatched instead, so
                    // listeners see that the cleared field changed.
                    driver.executeScript("var event = document.createEvent('HTMLEvents');event.initEvent('input', true, true);arguments[0].dispatchEvent(event);", element);
                }
                nativeWayWorked = true;
            }
        } catch (StaleElementReferenceException stExc) {
            element = getElementBy(by,selector);
        } catch (Exception exc)
        {
            // Without an element there is nothing to type into: the lookup error is the cause.
            if (element == null) throw exc;
            Logger.getLogger().LogWarn(String.format("Type failed. %s",exc.getMessage()));
        }
        // The script path also runs when keys were sent but the field's value differs from the
        // text, for example when a mask or handler altered what was typed.
        if (!nativeWayWorked || !element.getAttribute("value").equals(text))
        {
            if (nativeWayTried)
            {
                Logger.getLogger().LogDebug(String.format("(Type) Trying to set %s by JavaScript", text));
            }
            // Focuses and selects the field, waits for the page, sets the value, then fires input
            // and change events so page scripts see the new value as if it were typed.
            driver.executeScript("arguments[0].focus();",element);
            driver.executeScript("arguments[0].select();",element);
            waitGeneXus();
            driver.executeScript("arguments[0].value = arguments[1];",element,text);
            driver.executeScript("var event = document.createEvent('HTMLEvents');event.initEvent('input', true, true);arguments[0].dispatchEvent(event);",element);
            driver.executeScript("var event = document.createEvent('HTMLEvents'); event.initEvent('change', true, true); arguments[0].dispatchEvent(event);",element);
        }
    }

    public void typeByName(String name, String text)
    {
        typeTextToElement(formatCommand("TypeByName",name,text),"name",name,text);
    }

    public void typeByCSS(String css, String text)
    {
        typeTextToElement(formatCommand("TypeByCSS",css,text),"css",css,text);
    }

    public void typeByXPath(String xPath, String text)
    {
        typeTextToElement(formatCommand("TypeByXPath",xPath,text),"xpath",xPath,text);
    }

    // Buttons
    public void clickByID(String id)
    {
        clickElement("ClickById","id",id);
    }

    private void clickElement(String actionId, String by, String elementSelector) {
        // The element is looked up inside the action, so a missing element is retried along with
        // the click.
        execAction(formatCommand(actionId,elementSelector),()-> clickElement(getElementBy(by,elementSelector)));
    }

    private void clickElement(WebElement element)
    {
        // In Firefox inside a frame the click is always done by script. Elsewhere a native click
        // is tried first and a WebDriverException, such as an intercepted click, falls back to the
        // script click.
        if (browser == Browser.Firefox && iframe) {
            driver.executeScript("arguments[0].click();", element);
        }
        else{
            try {
                element.click();
            } catch (WebDriverException ignored) {
                driver.executeScript("arguments[0].click();", element);
            }
        }
    }

    /**
     * Finds an element; on a first failure it tries to scroll the element into view by script,
     * then looks again. The result is scrolled into view if not displayed, and every failure is
     * rethrown as ControlNotFoundException with the By and selector in its message.
     */
    private WebElement getElementBy (String By, String Selector)
    {
        WebElement element = null;
        if (Utils.isNullOrEmpty(Selector))
        {
            // This exception is not a NotFoundException, so the wait in execAction does not poll
            // on it and the attempt fails at once.
            throw new RuntimeException("Empty selector provided");
        }
        try {
            try
            {
                element =  getElementByPrivate(By, Selector);
            }
            catch (Exception e)
            {
                try
                {
                    String alternativeJSSelector = "";
                    // The selector is inserted into script text: id "save" becomes
                    // getElementById('save'), and name "q" becomes querySelector("[name='q']").
                    switch (By.toLowerCase()) {
                        case "id":
                            alternativeJSSelector = String.format("getElementById('%s')", Selector);
                            break;
                        case "name":
                            alternativeJSSelector = String.format("querySelector(\"[name='%s']\")", Selector);
                            break;
                        case "css":
                            alternativeJSSelector = String.format("querySelector(\"%s\")", Selector);
                            break;
                        case "xpath":
                            alternativeJSSelector = String.format("evaluate(\"%s\", document, null, XPathResult.FIRST_ORDERED_NODE_TYPE, null).singleNodeValue", Selector);
                            break;
                        case "linktext":
                            if (browser == Browser.IE)
                            {
                                // Internet Explorer scrolls the first anchor whose innerText
                                // equals the text; no alternative selector is built, so the
                                // generic scroll below is skipped.
                                String clickByLinkTextIE = "var elements = document.getElementsByTagName('a');" +
                                        "for (var i = 0; i < elements.length; i++){if (elements[i].innerText == \"" + Selector + "\") { elements[i].scrollIntoView(); break;}}";
                                driver.executeScript(clickByLinkTextIE);
                            }
                            else alternativeJSSelector = String.format("evaluate('//a/*[text()=\"%s\"]', document, null, XPathResult.FIRST_ORDERED_NODE_TYPE, null).singleNodeValue", Selector);
                            break;
                    }
                    // Scroll errors, including an unknown By that built no selector, are ignored;
                    // the second lookup below decides the outcome.
                    if (browser != Browser.IE) driver.executeScript(String.format("document.%s.scrollIntoView()", alternativeJSSelector));
                }
                catch (Exception ignored) { }
            }
        element = getElementByPrivate(By, Selector);
            // A hidden element is scrolled into view once; the element is returned whether or not
            // that makes it displayed.
            if (!element.isDisplayed())
            {
                driver.executeScript("arguments[0].scrollIntoView()", element);
            }
            return element;
        }
        catch (Exception exception) {
            throw new ControlNotFoundException(String.format("Element with %s='%s' not found: %s", By, Selector, exception.getMessage()));
        }
    }

    private WebElement getElementByPrivate(String By, String Selector)
    {
        // By is compared in lower case, so "linkText" and "LINKTEXT" both match. An unknown By
        // throws "Invalid selector".
        switch (By.toLowerCase()) {
            case "id":
                return driver.findElementById(Selector);
            case "name":
                return driver.findElementByName(Selector);
            case "css":
                return driver.findElementByCssSelector(Selector);
            case "xpath":
                return driver.findElementByXPath(Selector);
            case "linktext":
                return driver.findElementByLinkText(Selector);
            default:
                throw new RuntimeException(String.format("Invalid selector '%s'",By));
        }
    }

    public void clickByName(String name)
    {
        clickElement("ClickByName","name",name);
    }

    public void clickByCSS(String css)
    {
        clickElement("ClickByCSS","css",css);
    }

    public void clickByXPath(String xPath)
    {
        clickElement("ClickByXPath","xpath",xPath);
    }

    public void clickByLinkText(String linkText)
    {
        clickElement("ClickByLinkText","linkText",linkText);
    }

    public void doubleClickByID(String id)
    {
        doubleClickElement("DoubleClickByID",id,driver::findElementById);
    }

    private void doubleClickElement(String actionId, String elementSelector, Function<String,WebElement> elementFinder) {
        execElementAction(formatCommand(actionId,elementSelector),elementSelector,
                elementFinder,(e)->(new Actions(driver)).doubleClick(e).perform());
    }

    public void doubleClickByName(String name)
    {
        doubleClickElement("DoubleClickByName",name,driver::findElementByName);
    }

    public void doubleClickByCSS(String css)
    {
        doubleClickElement("DoubleClickByCSS",css,driver::findElementByCssSelector);
    }

    public void doubleClickByXPath(String xPath)
    {
        doubleClickElement("DoubleClickByXPath",xPath,driver::findElementByXPath);
    }

    public void mouseMoveByID(String id)
    {
        moveMouseToElement("MouseMoveByID",id,driver::findElementById);
    }

    private void moveMouseToElement(String actionId, String elementSelector, Function<String,WebElement> elementFinder) {
        execElementAction(formatCommand(actionId,elementSelector),elementSelector,
                elementFinder,(e)->(new Actions(driver)).moveToElement(e).perform());
    }

    public void mouseMoveByName(String name)
    {
        moveMouseToElement("MouseMoveByName",name,driver::findElementByName);
    }

    public void mouseMoveByCSS(String css)
    {
        moveMouseToElement("MouseMoveByCSS",css,driver::findElementByCssSelector);
    }

    public void mouseMoveByXPath(String xPath)
    {
        moveMouseToElement("MouseMoveByXPath",xPath,driver::findElementByXPath);
    }

    public void mouseMoveByLinkText(String linkText)
    {
        moveMouseToElement("MouseMoveByLinkText",linkText,driver::findElementByLinkText);
    }

    // SELECT/SUBMIT controls
    public void selectByID(String id, String text)
    {
        selectElementText("SelectByID",id,text,driver::findElementById);
    }

    private void selectElementText(String actionId, String elementSelector, String text, Function<String,WebElement> elementFinder) {
        execElementAction(formatCommand(actionId,elementSelector,text),elementSelector,
                elementFinder,(e)-> {
                    // Selects the option whose visible text matches exactly; Select throws when no
                    // option has that text.
                    Select select = new Select(e);
                    select.selectByVisibleText(text);
                });
    }

    public void selectByName(String name, String text)
    {
        selectElementText("SelectByName",name,text,driver::findElementByName);
    }

    public void selectByCSS(String css, String text)
    {
        selectElementText("SelectByCSS",css,text,driver::findElementByCssSelector);
    }

    public void selectByXPath(String xPath, String text)
    {
        selectElementText("SelectByXPath",xPath,text,driver::findElementByXPath);
    }

    public void submitByID(String id)
    {
        submitElement("SubmitByID",id,driver::findElementById);
    }

    private void submitElement(String actionId, String elementSelector, Function<String,WebElement> elementFinder) {
        execElementAction(formatCommand(actionId,elementSelector),
                elementSelector,elementFinder,WebElement::submit);
    }

    public void submitByName(String name)
    {
        submitElement("SubmitByName",name,driver::findElementByName);
    }

    public void submitByCSS(String css)
    {
        submitElement("SubmitByCSS",css,driver::findElementByCssSelector);
    }

    public void submitByXPath(String xPath)
    {
        submitElement("SubmitByXPath",xPath,driver::findElementByXPath);
    }

    public void submitByLinkText(String linkText)
    {
        submitElement("SubmitByLinkText",linkText,driver::findElementByLinkText);
    }

    public void editContentByID(String id, String text)
    {
        editElementContent("EditContentByID",id,text,driver::findElementById);
    }

    private void editElementContent(String actionId, String elementSelector, String text, Function<String,WebElement> elementFinder) {
        execElementAction(formatCommand(actionId,elementSelector,text),elementSelector,elementFinder,
                e -> {
                    String contentEditableAttribute = e.getAttribute("contenteditable");
                    // Only an element with a contenteditable attribute has its innerHTML
                    // replaced. When the attribute is missing, the code throws.
                    if (!Utils.isNullOrEmpty(contentEditableAttribute))
                    {
                        // The text is written as a JSON string literal, so quotes and line breaks
                        // survive inside the script.
                        driver.executeScript("arguments[0].innerHTML = " + new Json().toJson(text), e);
                        return;
                    }
                    throw new NoSuchElementException(String.format("The element (%s) is not contenteditable element", elementSelector));
                });
    }

    public void editContentByName(String name, String text)
    {
        editElementContent("EditContentByName",name,text,driver::findElementByName);
    }

    public void editContentByCSS(String css, String text)
    {
        editElementContent("EditContentByCSS",css,text,driver::findElementByCssSelector);
    }

    public void editContentByXPath(String xPath, String text)
    {
        editElementContent("EditContentByXPath",xPath,text,driver::findElementByXPath);
    }

    public void editContentByLinkText(String linkText, String text)
    {
        editElementContent("EditContentByLinkText",linkText,text,driver::findElementByLinkText);
    }

    // endregion

    // VERIFY
    //region VERIFY
    public void verify(boolean Value)
    {
        // The step is named "Verify" and carries no arguments, so reports distinguish
        // verifications only by the message overload.
        Step command = new Step("Verify");
        verifyInternal(command, Value, verifyStopsExecution);
    }

    public void verify(boolean Value, boolean StopExecution)
    {
        Step command = new Step("Verify");
        verifyInternal(command, Value, StopExecution);
    }

    public void verify(boolean Value, boolean StopExecution, String Message)
    {
        Step command = new Step("Verify",Message);
        verifyInternal(command, Value, StopExecution);
    }

    /**
     * Marks the step OK or ERROR from the boolean, reports it, and only then throws when stopping
     * was asked for, so a failed verify is always in the report before execution ends.
     */
    private void verifyInternal(Step command, boolean value, boolean stopExecution) throws RuntimeException
    {
        try
        {
            if (value)
            {
                command.Result = ResultType.OK;
            }
            else
            {
                processError(String.format("%s failed", command.NameAndParams),command);
            }
        }
        catch (Exception e)
        {
            processError(String.format("%s failed: %s", command.NameAndParams, e.getMessage()),command);
        }
        processAndReportCommand(command, CommandType.Verify);
        if (!value && stopExecution)
        {
            throw new RuntimeException(String.format("%s failed. Test execution stopped.", command.NameAndParams));
        }
    }
    // endregion

    // WEBDRIVER STATE
    //region WEBDRIVER STATE
    public boolean appearText(String text)
    {
        // Checks the body's visible text for the substring. A false result ends the execFunction
        // wait at once, so there is no waiting for text to appear.
        return (boolean) execFunction(formatCommand("AppearText",text),()-> driver.findElementByTagName("body").getText().contains(text));
    }

    private boolean isElementFocused(String actionId, String elementSelector, Function<String,WebElement> elementFinder) {
        return (boolean) execFunction(formatCommand(actionId,elementSelector),
                () -> isElementFocused(elementFinder.apply(elementSelector)));
    }

    private boolean isElementFocused(WebElement element)
    {
        // Compares the focused element with the found one; with no active element the result is
        // false.
        WebElement activeElement = driver.switchTo().activeElement();
        if (activeElement == null)
        {
            return false;
        }
        return activeElement.equals(element);
    }

    public boolean isElementFocusedByID(String ID)
    {
        return isElementFocused("IsElementFocusedByID",ID,driver::findElementById);
    }

    public boolean isElementFocusedByName(String Name)
    {
        return isElementFocused("IsElementFocusedByName",Name,driver::findElementByName);
    }

    public boolean isElementFocusedByCSS(String CSS)
    {
        return isElementFocused("IsElementFocusedByCSS",CSS,driver::findElementByCssSelector);
    }

    public boolean isElementFocusedByXPath(String XPath)
    {
        return isElementFocused("IsElementFocusedByXPath",XPath,driver::findElementByXPath);
    }

    public boolean isElementFocusedByLinkText(String LinkText)
    {
        return isElementFocused("IsElementFocusedByLinkText",LinkText,driver::findElementByLinkText);
    }

    private boolean isElementEnabled(String actionId, String elementSelector, Function<String,WebElement> elementFinder) {
        return (boolean) execFunction(formatCommand(actionId,elementSelector),()-> elementFinder.apply(elementSelector).isEnabled());
    }

    public boolean isElementEnabledByID(String ID)
    {
        return isElementEnabled("IsElementEnabledByID",ID,driver::findElementById);
    }

    public boolean isElementEnabledByName(String Name)
    {
        return isElementEnabled("IsElementEnabledByName",Name,driver::findElementByName);
    }

    public boolean isElementEnabledByCSS(String CSS)
    {
        return isElementEnabled("IsElementEnabledByCSS",CSS,driver::findElementByCssSelector);
    }

    public boolean isElementEnabledByXPath(String XPath)
    {
        return isElementEnabled("IsElementEnabledByXPath",XPath,driver::findElementByXPath);
    }

    public boolean isElementEnabledByLinkText(String LinkText)
    {
        return isElementEnabled("IsElementEnabledByLinkText",LinkText,driver::findElementByLinkText);
    }

    private boolean isElementVisible(String actionId, String elementSelector, Function<String,WebElement> elementFinder) {
        return (boolean) execFunction(formatCommand(actionId,elementSelector),
                ()-> elementFinder.apply(elementSelector).isDisplayed());
    }

    public boolean isElementVisibleByID(String ID)
    {
        return isElementVisible("IsElementVisibleByID",ID,driver::findElementById);
    }

    public boolean isElementVisibleByName(String Name)
    {
        return isElementVisible("IsElementVisibleByName",Name,driver::findElementByName);
    }

    public boolean isElementVisibleByCSS(String CSS)
    {
        return isElementVisible("IsElementVisibleByCSS",CSS,driver::findElementByCssSelector);
    }

    public boolean isElementVisibleByXPath(String XPath)
    {
        return isElementVisible("IsElementVisibleByXPath",XPath,driver::findElementByXPath);
    }

    public boolean isElementVisibleByLinkText(String LinkText)
    {
        return isElementVisible("IsElementVisibleByLinkText",LinkText,driver::findElementByLinkText);
    }

    private boolean isElementPresent(String actionId, String elementSelector, Function<String,WebElement> elementFinder) {
        return (boolean) execFunction(formatCommand(actionId,elementSelector),
                ()-> isElementPresent(elementSelector,elementFinder));
    }

    private boolean isElementPresent(String elementSelector, Function<String,WebElement> elementFinder)
    {
        try
        {
            // Any lookup failure is turned into false, so absence is reported at once rather than
            // polled by the execFunction wait.
            return elementFinder.apply(elementSelector) != null;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public boolean isElementPresentByID(String ID)
    {
        return isElementPresent("IsElementPresentByID",ID,driver::findElementById);
    }

    public boolean isElementPresentByName(String Name)
    {
        return isElementPresent("IsElementPresentByName",Name,driver::findElementByName);
    }

    public boolean isElementPresentByCSS(String CSS)
    {
        return isElementPresent("IsElementPresentByCSS",CSS,driver::findElementByCssSelector);
    }

    public boolean isElementPresentByXPath(String XPath)
    {
        return isElementPresent("IsElementPresentByXPath",XPath,driver::findElementByXPath);
    }

    public boolean isElementPresentByLinkText(String LinkText)
    {
        return isElementPresent("IsElementPresentByLinkText",LinkText,driver::findElementByLinkText);
    }

    // endregion

    // ERROR PROCESSING AND REPORT
    //region ERROR PROCESSING AND REPORT
    private void processError(String error, Step command)
    {
        // Wraps a message so verify failures go through the same error recording as exceptions.
        processError(new Exception(error), command);
    }

    private void processError(Exception exc, Step command)
    {
        try {
            // The result is set before the driver is touched, so the step stays an error even when
            // reading the page title fails.
            command.Result = ResultType.ERROR;
            String pageStr = "Page title: " + driver.getTitle();
            Logger.getLogger().LogError(String.format("Command Failed: %s. ERROR '%s'. %s", command.NameAndParams,
                        ExceptionsHelper.getLastExceptionMessage(exc), pageStr));
            // Info holds the whole message chain of the exception plus the page title, while the
            // log line has only the last message.
            command.Info = ExceptionsHelper.getExceptionMessagesChain(exc) + " - " + pageStr;
        } catch (Exception e)
        {
            Logger.getLogger().LogError("Error processing command error: " + e.getMessage());
        }
    }

    /**
     * Saves evidence and reports a step. A screenshot is taken only when the step has none and
     * screenshotMode asks for one; page source is saved when htmlMode asks. Files go to the
     * working directory, for example gxtestScreenshot_Click_<time>.png.
     */
    private void processAndReportCommand(Step command, CommandType commandType)
    {
        try {
            String baseFolder = System.getProperty("user.dir");
            if (Utils.isNullOrEmpty(command.Screenshot) && Utils.EvidenceMustBeSaved(this.screenshotMode, commandType, command.Result))
            {
                String imageName = String.format("gxtestScreenshot_%s_%s.png", command.Name, Utils.getCurrentTimeStr());
                String imagePath = Paths.get(baseFolder,imageName).toString();
                // The evidence capture follows the fullPageScreenshot setting, not the mode of any
                // screenshot command.
                privateTakeScreenshot(imagePath, fullPageScreenshot);
                command.Screenshot = imagePath;
            }
            if (Utils.EvidenceMustBeSaved(htmlMode, commandType, command.Result))
            {
                String htmlName = String.format("gxtestHtml_%s_%s.html", command.Name, Utils.getCurrentTimeStr());
                String htmlFilePath = Paths.get(baseFolder, htmlName).toAbsolutePath().toString();
                // The writer is closed by the try block, so the file is complete before its path
                // is recorded.
                try (PrintWriter out = new PrintWriter(htmlFilePath)) {
                    out.println(driver.getPageSource());
                }
                command.Html = htmlFilePath;
                Logger.getLogger().LogInfo(String.format("Page html source saved at '%s'", command.Html));
            }
        }
        catch (Exception e)
        {
            Logger.getLogger().LogWarn(String.format("Couldn't save screenshot/HTML for command %s: %s", command.NameAndParams, e.getMessage()));
        }
        // Milliseconds since the latest startTime, narrowed to int.
        command.Elapsed = (int) Duration.between(startTime, Instant.now()).toMillis();
        Logger.getLogger().LogCommand(command.ToCustomString(commandType));
        _xmlReporter.ReportCommandResult(command);
    }
    // endregion

    private String GetBrowserInfo() {
        // Desktop browsers get a fixed display name; mobile and remote sessions read it from the
        // capabilities. Unknown browsers and any failure give an empty string.
        try {
            String browserName = "";
            switch (browser) {
                case Chrome:
                    browserName = "Google Chrome";
                    break;
                case Firefox:
                    browserName = "Mozilla Firefox";
                    break;
                case IE:
                    browserName = "Internet Explorer";
                    break;
                case Edge:
                    browserName = "Microsoft Edge";
                    break;
                case Android:
                case iOS:
                case Remote:
                    browserName = driver.getCapabilities().getBrowserName();
                    break;
                default:
                    return "";
            }
            return String.format("%s version: %s", browserName, GetBrowserVersionFromCapabilities());
        }
        catch (Exception e)
        {
            return "";
        }
    }

    private String GetBrowserVersionFromCapabilities() {
        if (driver.getCapabilities() == null)
            return "";
        // Prefers the standard version capability. When it is empty, Chrome sessions are read from
        // "version" and all others from "browserVersion".
        if (!Utils.isNullOrEmpty(driver.getCapabilities().getVersion())) {
            return driver.getCapabilities().getVersion();
        } else if (browser == Browser.Chrome) {
            return driver.getCapabilities().getCapability("version").toString();
        } else {
            return driver.getCapabilities().getCapability("browserVersion").toString();
        }
    }

    private boolean isControlPresentInternal(String ControlName)
    {
        // Row -1 is the value used throughout this class for a control outside any grid row.
        return isControlPresentInternal(ControlName, -1);
    }

    private boolean isControlPresentInternal(String ControlName, int Row)
    {
        try
        {
            // Present means the inspector returned a non-empty Id; a failed lookup counts as
            // absent instead of failing the step.
            return !Utils.isNullOrEmpty(findControl(ControlName, Row).Id);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private boolean isControlFocusedInternal(String ControlName)
    {
        return isControlFocusedInternal(ControlName, -1);
    }

    private boolean isControlFocusedInternal(String ControlName, int Row)
    {
        try
        {
            // Only a stale reference gives false. A failed control lookup throws
            // NoSuchElementException, which the execFunction wait polls until the control appears
            // or the window ends.
            WebElement element = driver.findElementById(findControl(ControlName, Row).Id);
            return isElementFocused(element);
        }
        catch (StaleElementReferenceException e)
        {
            return false;
        }
    }

    private boolean isControlVisibleInternal(String ControlName)
    {
        return isControlVisibleInternal(ControlName,-1);
    }
    private boolean isControlVisibleInternal(String ControlName, int Row)
    {
        try
        {
            return driver.findElementById(findControl(ControlName, Row).Id).isDisplayed();
        }
        catch (StaleElementReferenceException e)
        {
            return false;
        }
    }

    private boolean isControlEnabledInternal(String ControlName)
    {
        return isControlEnabledInternal(ControlName, -1);
    }

    private boolean isControlEnabledInternal(String ControlName, int Row)
    {
        try
        {
            return driver.findElementById(findControl(ControlName, Row).Id).isEnabled();
        }
        catch (StaleElementReferenceException e)
        {
            return false;
        }
    }

    private void select(WebElement element, String option)
    {
        new Select(element).selectByVisibleText(option);
    }

    private List<String> getSelectOptions(WebElement element) {
        List<String> options = new ArrayList<>();
        for (WebElement option : (new Select(element)).getOptions()) {
            // Collects each option's visible text, the same text that select matches on.
            options.add(option.getText());
        }
        return options;
    }
    //endregion

    // HYBRID
    //region HYBRID
    public void click(String ControlName)
    {
        // The control id is resolved inside the action, so control lookup failures are retried
        // with the click, which also gets the script fallback.
        execAction(formatCommand("Click",ControlName),
                ()->clickElement(getElementBy("id",findControl(ControlName).Id)));
    }

    public void click(String ControlName, int Row)
    {
        execAction(formatCommand("Click",ControlName,Integer.toString(Row)),
                ()->clickElement(getElementBy("id",findControl(ControlName, Row).Id)));
    }

    public void doubleClick(String ControlName)
    {
        // The element is found by the resolved id with no scroll and no script fallback.
        execAction(formatCommand("DoubleClick",ControlName),
                ()-> (new Actions(driver)).doubleClick(driver.findElementById(findControl(ControlName).Id)).perform());
    }

    public void doubleClick(String ControlName, int Row)
    {
        execAction(formatCommand("DoubleClick",ControlName,Integer.toString(Row)),
                ()-> (new Actions(driver)).doubleClick(driver.findElementById(findControl(ControlName, Row).Id)).perform());
    }

    public void dragAndDrop(String SourceControl, String TargetControl)
    {
        execAction(formatCommand("DragAndDrop",SourceControl,TargetControl),
                ()-> (new Actions(driver)).dragAndDrop(driver.findElementById(findControl(SourceControl).Id),
                        driver.findElementById(findControl(TargetControl).Id)).perform());
    }

    public void dragAndDrop(String SourceControl, int SourceRow, String TargetControl, int TargetRow)
    {
        execAction(formatCommand("DragAndDrop",SourceControl,Integer.toString(SourceRow),TargetControl,Integer.toString(TargetRow)),
                ()-> (new Actions(driver)).dragAndDrop(driver.findElementById(findControl(SourceControl,SourceRow).Id),
                        driver.findElementById(findControl(TargetControl,TargetRow).Id)).perform());
    }

    public void clickHeader(String TableName, String Header)
    {
        // Finds the table by control name, then clicks the header cell whose text equals Header.
        execAction(formatCommand("ClickHeader",TableName,Header),
                ()-> clickElement(getTableHeader(driver.findElementById(findControl(TableName).Id),Header)));
    }

    private WebElement getTableHeader(WebElement table, String columnName)
    {
        List<WebElement> headers = table.findElements(By.tagName("th"));
        // Matches header text exactly and returns null when no header matches.
        return headers.stream().filter(h -> h.getText().equals(columnName)).findAny().orElse(null);
    }

    public void type(String ControlName, String Text)
    {
        // The control id is resolved while the arguments are evaluated, before typeTextToElement
        // runs, so this lookup is outside the retried and reported step.
        typeTextToElement(formatCommand("Type",ControlName,Text),"id",findControl(ControlName).Id,Text);
    }

    public void type(String ControlName, int Row, String Text)
    {
        typeTextToElement(formatCommand("Type",ControlName,Integer.toString(Row),Text),"id",findControl(ControlName, Row).Id,Text);
    }

    public void sendKeys(String Keys)
    {
        // With no control the keys go to the focused element, or are combined with modifiers when
        // they contain "|".
        execAction(formatCommand("SendKeys",Keys),()-> pressKeyInternal(null, Keys));
    }

    public void sendKeys(String ControlName, String Keys)
    {
        execAction(formatCommand("SendKeys",ControlName,Keys),()-> pressKeyInternal(ControlName, Keys));
    }

    public void sendKeys(String ControlName, int Row, String Keys)
    {
        execAction(formatCommand("SendKeys",ControlName,Integer.toString(Row),Keys),()-> pressKeyInternal(ControlName, Row, Keys));
    }

    private void pressKeyInternal(String ControlName, String Keys)
    {
        pressKeyInternal(ControlName, -1, Keys);
    }

    private void pressKeyInternal(String ControlName, int Row, String Keys)
    {
        if (!Utils.isNullOrEmpty(ControlName))
        {
            // With a control name the keys go straight to that control through applyKeys, without
            // modifiers.
            driver.findElementById(findControl(ControlName, Row).Id).sendKeys(applyKeys(Keys));
        }
        else
        {
            Actions keyAction = new Actions(driver);
            // "|" joins modifiers with a last key: "{CONTROL}|a" presses Control, sends "a" and
            // releases Control. Up to three modifiers are allowed; every part before the last must
            // be a modifier name known to getSeleniumKey.
            if (Keys.contains("|"))
            {
                String[] keys = Keys.split("\\|");
                // Split drops trailing empty parts, so "{SHIFT}|" yields one part and is sent as a
                // plain key through applyKeys.
                if (keys.length < 2)
                {
                    keyAction.sendKeys(applyKeys(keys[0])).build().perform();
                }
                else if (keys.length == 2)
                {
                    Keys key1 = getSeleniumKey(keys[0]);
                    String key2 = applyKeys(keys[1]);
                    keyAction.keyDown(key1).sendKeys(key2).keyUp(key1).build().perform();
                }
                else if (keys.length == 3)
                {
                    Keys key1 = getSeleniumKey(keys[0]);
                    Keys key2 = getSeleniumKey(keys[1]);
                    String key3 = applyKeys(keys[2]);
                    keyAction.keyDown(key1).keyDown(key2).sendKeys(key3).keyUp(key1).keyUp(key2).build().perform();
                }
                else if (keys.length == 4)
                {
                    Keys key1 = getSeleniumKey(keys[0]);
                    Keys key2 = getSeleniumKey(keys[1]);
                    Keys key3 = getSeleniumKey(keys[2]);
                    String key4 = applyKeys(keys[3]);
                    keyAction.keyDown(key1).keyDown(key2).keyDown(key3).sendKeys(key4).keyUp(key1).keyUp(key2).keyUp(key3).build().perform();
                }
                else Logger.getLogger().LogError("Five Keys combined are not supported.");
            }
            else{
                // Plain keys go to the focused element when there is one, else through the Actions
                // API to whatever has focus.
                WebElement activeElement = driver.switchTo().activeElement();
                if (activeElement != null) {
                    Logger.getLogger().LogDebug("Focused element: " + activeElement.getAttribute("id"));
                    activeElement.sendKeys(applyKeys(Keys));
                } else keyAction.sendKeys(applyKeys(Keys)).build().perform();
            }
        }
    }

    private Keys getSeleniumKey(String key)
    {
        // Matches modifier names in lower case, so "{CTRL}" and "{ctrl}" are the same. Any other
        // name throws InvalidArgumentException.
        switch (key.toLowerCase())
        {
            case "{control}": case "{ctrl}":
                return Keys.CONTROL;
            case "{leftcontrol}": case "{leftctrl}":
                return Keys.LEFT_CONTROL;
            case "{alt}":
                return Keys.ALT;
            case "{leftalt}":
                return Keys.LEFT_ALT;
            case "{meta}":
                return Keys.META;
            case "{shift}":
                return Keys.SHIFT;
            case "{leftshift}":
                return Keys.LEFT_SHIFT;
            case "{command}":
                return Keys.COMMAND;
            case "{zenkakuhankaku}":
                return Keys.ZENKAKU_HANKAKU;
            default:
                throw new InvalidArgumentException(key + " is not a valid modifier key");
        }
    }

    public void select(String ControlName, String Value)
    {
        // The element is found before execAction, so a missing control fails outside the retried
        // step and no step is reported.
        WebElement elem = driver.findElementById(findControl(ControlName).Id);
        execAction(formatCommand("Select",ControlName,Value),()-> select(elem, Value));
    }

    public void select(String ControlName, int Row, String Value)
    {
        WebElement elem = driver.findElementById(findControl(ControlName, Row).Id);
        execAction(formatCommand("Select",ControlName,Integer.toString(Row),Value),()-> select(elem, Value));
    }

    public void fileUpload(String ControlName, String FileName)
    {
        // The file path and the element are resolved before the action; the path is sent as is,
        // without applyKeys.
        String filePath = getFullFilePath(FileName);
        WebElement elem = driver.findElementById(findControl(ControlName).Id);
        execAction(formatCommand("FileUpload",ControlName,filePath),()-> elem.sendKeys(filePath));
    }

    public void fileUpload(String ControlName, int Row, String FileName)
    {
        String filePath = getFullFilePath(FileName);
        WebElement elem = driver.findElementById(findControl(ControlName, Row).Id);
        execAction(formatCommand("FileUpload",ControlName,Integer.toString(Row),filePath),()-> elem.sendKeys(filePath));
    }

    public String getValue(String ControlName)
    {
        // Returns the Value the inspector reported for the control, not a value read from the
        // element by the driver.
        return (String) execFunction(formatCommand("GetValue",ControlName),()-> findControl(ControlName).Value);
    }

    public String getValue(String ControlName, int Row)
    {
        return (String) execFunction(formatCommand("GetValue",ControlName,Integer.toString(Row)),()-> findControl(ControlName, Row).Value);
    }

    public String getText(String ControlName)
    {
        return (String) execFunction(formatCommand("GetText",ControlName),
                ()-> driver.findElementById(findControl(ControlName).Id).getAttribute("innerText"));
    }

    public String getText(String ControlName, int Row)
    {
        return (String) execFunction(formatCommand("GetText",ControlName,Integer.toString(Row)),
                ()-> driver.findElementById(findControl(ControlName, Row).Id).getAttribute("innerText"));
    }

    public boolean isControlFocused(String ControlName)
    {
        return (boolean) execFunction(formatCommand("IsControlFocused",ControlName),()-> isControlFocusedInternal(ControlName));
    }

    public boolean isControlVisible(String ControlName)
    {
        return (boolean) execFunction(formatCommand("IsControlVisible",ControlName),()-> isControlVisibleInternal(ControlName));
    }

    public boolean isControlEnabled(String ControlName)
    {
        return (boolean) execFunction(formatCommand("IsControlEnabled",ControlName),()-> isControlEnabledInternal(ControlName));
    }

    public boolean isControlPresent(String ControlName)
    {
        return (boolean) execFunction(formatCommand("IsControlPresent",ControlName),()-> isControlPresentInternal(ControlName));
    }

    public boolean isControlFocused(String ControlName, int Row)
    {
        return (boolean) execFunction(formatCommand("IsControlFocused",ControlName,Integer.toString(Row)),
                ()-> isControlFocusedInternal(ControlName, Row));
    }

    public boolean isControlVisible(String ControlName, int Row)
    {
        return (boolean) execFunction(formatCommand("IsControlVisible",ControlName,Integer.toString(Row)),
                ()-> isControlVisibleInternal(ControlName, Row));
    }

    public boolean isControlEnabled(String ControlName, int Row)
    {
        return (boolean) execFunction(formatCommand("IsControlEnabled",ControlName,Integer.toString(Row)),
                ()-> isControlEnabledInternal(ControlName, Row));
    }

    public boolean isControlPresent(String ControlName, int Row)
    {
        return (boolean) execFunction(formatCommand("IsControlPresent",ControlName,Integer.toString(Row)),
                ()-> isControlPresentInternal(ControlName, Row));
    }

    public int getRowsCount(String TableName)
    {
        // The row count comes from findTable, which adjusts it for smart tables.
        return (int) execFunction(formatCommand("GetRowsCount",TableName), ()-> findTable(TableName).Rows);
    }

    public boolean isItemInList (String ControlName, String Item)
    {
        // True only when an option's visible text equals Item exactly.
        return (boolean) execFunction(formatCommand("IsItemInList",ControlName,Item),()->
                getSelectOptions(driver.findElementById(findControl(ControlName).Id)).contains(Item));
    }

    public boolean isItemInList (String ControlName, int Row, String Item)
    {
        return (boolean) execFunction(formatCommand("IsItemInList",ControlName,Integer.toString(Row),Item),()->
                getSelectOptions(driver.findElementById(findControl(ControlName, Row).Id)).contains(Item));
    }

    public boolean isTableOrderedBy(String TableName, String ColumnName, boolean Ascendant)
    {
        return (boolean) execFunction(formatCommand("IsTableOrderedBy",TableName,ColumnName,Boolean.toString(Ascendant))
                ,()-> isTableOrderedByInternal(TableName, ColumnName, Ascendant));
    }

    /**
     * Reads the column under the header named ColumnName and checks it against a sorted copy.
     * Comparison is plain String order, so "10" sorts before "9" and the column "10","9" counts as
     * ascending.
     */
    private boolean isTableOrderedByInternal(String TableName, String ColumnName, boolean Ascendant) throws NoSuchElementException
    {
        WebElement table = driver.findElementById(findTable(TableName).Id);
        List<WebElement> headers = table.findElements(By.tagName("th"));
        WebElement header = headers.stream().filter(h -> h.getText().equals(ColumnName)).findAny().orElse(null);
        if (header == null)
        {
            throw new NoSuchElementException(String.format("Table %s has no column with name '%s'", TableName, ColumnName));
        }
        // XPath positions start at 1, so the header's zero-based index is shifted by one.
        int columnNumber = headers.indexOf(header) + 1;
        // Only cells of rows directly under the table's own tbody are read, one per row at that
        // column position.
        List<WebElement> columnElements = table.findElements(By.xpath(String.format("./tbody/tr/td[%s]", columnNumber)));
        List<String> columnValues = new ArrayList<>();
        columnElements.forEach((cell) -> {
            columnValues.add(cell.getText());
        });
        List<String> sortedList = new ArrayList<>(columnValues);
        Collections.sort(sortedList);
        if (!Ascendant) {
            // Descending is checked by reversing the ascending copy, so equal values in any order
            // pass both ways.
            Collections.reverse(sortedList);
        }
        return sortedList.equals(columnValues);
    }

    public ArrayList<String> getMessages()
    {
        // The inspector script is loaded before execFunction runs, so a failure to load it is
        // thrown without a reported step.
        loadJSFormInspectorFunction();
        return (ArrayList<String>) execFunction("GetMessages()",()->
                ControlNameHelper.parseMessages(driver.executeScript(ControlNameHelper.DisplayedMessagesScript)));
    }
    //endregion

    // GET CONTROL
    //region GET CONTROL

    private InspectorResult findControl(String fullControlName)
    {
        return findControl(fullControlName, -1);
    }

    /**
     * Turns a control name into an inspector result. "WC1.Name" searches for control "Name" within
     * web component "WC1"; only the first two dot-separated parts are used. The inspector script
     * is re-run before each search.
     */
    private InspectorResult findControl(String fullControlName, int row)
    {
        InspectorResult result;

        try
        {
            String webComponent = null;
            String control = fullControlName;
            if (fullControlName.contains("."))
            {
                String[] parts = fullControlName.split("\\.");
                control = parts[1];
                webComponent = parts[0];
            }
            // The last argument is false here and true in findTable.
            ControlNameFilterObject filter = new ControlNameFilterObject(control, row, webComponent,false);
            loadJSFormInspectorFunction();
            String script = ControlNameHelper.getFinderScript(filter);
            Object functionResult = driver.executeScript(script);
            List<InspectorResult> results = ControlNameHelper.parseResults(functionResult);
            // findBestResult picks one match from the parsed list, or null when none fits the
            // filter.
            result = ControlNameHelper.findBestResult(results, filter);
        }
        catch (Exception e)
        {
            // Any failure becomes Selenium's NoSuchElementException, which is a NotFoundException,
            // so the wait in execAction or execFunction polls the lookup until the window ends.
            throw new NoSuchElementException(String.format("Control '%s' not found.\n%s", fullControlName, e));
        }
        if (result != null)
        {
            return result;
        }
        throw new NoSuchElementException(String.format("Control '%s' not found.", fullControlName));
    }

    private InspectorResult findTable(String controlName)
    {
        return findTable(controlName,-1);
    }
    /**
     * Finds a table like findControl, but with the table finder script and fallbacks. With no
     * match and a web component set, it searches again without the component; with no component it
     * tries the generic control finder.
     */
    private InspectorResult findTable(String fullTableControlName, int row)
    {
        InspectorResult result;

        try {
            String webComponent = null;
            String table = fullTableControlName;
            if (fullTableControlName.contains("."))
            {
                String[] parts = fullTableControlName.split("\\.");
                table = parts[1];
                webComponent = parts[0];
            }
            ControlNameFilterObject filter = new ControlNameFilterObject(table,row, webComponent,true);
            loadJSFormInspectorFunction();
            String script = ControlNameHelper.getTableFinderScript(filter);
            Object functionResult = driver.executeScript(script);
            List<InspectorResult> results = ControlNameHelper.parseResults(functionResult);
            result = ControlNameHelper.findBestResult(results, filter);
            if (result == null)
            {
                if (!Utils.isNullOrEmpty(filter.WebComponent))
                {
                    filter.WebComponent = null;
                    script = ControlNameHelper.getTableFinderScript(filter);
                    functionResult = driver.executeScript(script);
                    results = ControlNameHelper.parseResults(functionResult);
                    // The component is restored before findBestResult, so the retry's results are
                    // still ranked against the original filter.
                    filter.WebComponent = webComponent;
                }
                else
                {
                    script = ControlNameHelper.getFinderScript(filter);
                    functionResult = driver.executeScript(script);
                    results = ControlNameHelper.parseResults(functionResult);
                }
                result = ControlNameHelper.findBestResult(results, filter);
            }
            if (result != null)
            {
                WebElement grid = driver.findElementById(result.Id);
                // A smart table reports cells, not rows. Its row count is taken from the number of
                // track sizes in its grid-template-rows style.
                if (isSmartTable(grid))
                {
                    String gridStyle = grid.getAttribute("style");
                    if (gridStyle.contains("grid-template-rows:"))
                    {
                        // For a style with "grid-template-rows: 40px 40px 40px;" the part after
                        // the name and before ";" is trimmed and split on spaces, giving 3. With 9
                        // cells found, 9 is a multiple of 3, so no warning is logged and Rows
                        // becomes 3.
                        int rowsCount = gridStyle.split("grid-template-rows:")[1].split(";")[0].trim().split(" ").length;
                        if (result.Rows % rowsCount != 0)
                        {
                            Logger.getLogger().LogWarn(String.format("SmartTable rows count might not be accurate. Found %d cells and %d rows.",result.Rows,rowsCount));
                        }
                        result.Rows = rowsCount;
                    }
                }
                else if (isCanvasTable(grid))
                {
                    // Canvas tables keep the cell count the inspector reported.
                    Logger.getLogger().LogWarn("Canvas tables are not supported to get rows count. Returned cells count instead.");
                }
                // A table that was found never reports a negative row count; it becomes 0.
                if (!Utils.isNullOrEmpty(result.Id) && result.Rows < 0)
                {
                    result.Rows = 0;
                }
            }
        }
        catch (Exception e)
        {
            throw new NoSuchElementException(String.format("Table '%s' not found.\n%s", fullTableControlName, e));
        }
        if (result != null)
        {
            return result;
        }
        throw new NoSuchElementException(String.format("Table '%s' not found.", fullTableControlName));
    }

    private boolean isSmartTable(WebElement grid)
    {
        // A smart table is one whose element carries the data-gx-smarttable attribute, whatever
        // its value.
        return grid.getAttribute("data-gx-smarttable") != null;
    }

    private boolean isCanvasTable(WebElement grid)
    {
        return grid.getAttribute("data-gx-canvas") != null;
    }
    // endregion

    // Aux
    //region Aux

    // JS LOAD
    //region JS LOAD

    private void loadJSFormInspectorFunction()
    {
        // The inspector script is read once from the "modules" folder under the working directory,
        // but it is executed on every call, so each newly loaded page gets it before a search.
        try {
            if (Utils.isNullOrEmpty(byControlNameJS))
            {
                byControlNameJS = new String(Files.readAllBytes(Paths.get("modules", "gxtest_forminspector.js")));
            }
            driver.executeScript(byControlNameJS);
        }
        catch (IOException e) {
            // A missing script file fails the calling lookup; findControl and findTable wrap this
            // as a control-not-found error.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The ready script path is also relative to the working directory; waitGeneXus logs a read
     * failure and continues without waiting.
     */
    private void readWaitGXFunction()
    {
        try {
            if (Utils.isNullOrEmpty(waitGXJS)) {
                // The ready script is also read once and cached. If the read fails the error is
                // thrown, the script stays empty and is read again on the next wait.
                waitGXJS = new String(Files.readAllBytes(Paths.get("modules", "gxtest_waiter.js")));
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    // endregion

    // endregion
}
