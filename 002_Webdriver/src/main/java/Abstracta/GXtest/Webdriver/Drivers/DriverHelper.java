/*
 * Builds a Selenium or Appium driver session from a browser choice, a map of string capabilities
 * and an optional remote hub URL. The constructor picks a per-browser options wrapper. It then
 * sends each capability first through tryToSetCommonCapability, and only on a false result to the
 * wrapper's own setCapability. getDriver is called afterwards: it points the matching system
 * property at a local driver executable resolved by getDriverPath and starts that driver with the
 * prepared options, or connects to the remote URL. GetBrowserFromString maps free-text browser
 * names to the Utils.Browser values the constructor accepts.
 */
package Abstracta.GXtest.Webdriver.Drivers;

import Abstracta.GXtest.Webdriver.Logger;
import Abstracta.GXtest.Webdriver.Utils;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;

import java.net.URL;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.PageLoadStrategy;
import org.openqa.selenium.SessionNotCreatedException;
import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerOptions;
import org.openqa.selenium.remote.CapabilityType;
import org.openqa.selenium.remote.RemoteWebDriver;

public class DriverHelper {
    /**
     * The %d placeholder takes DEFAULT_APPIUM_PORT or DEFAULT_SELENIUM_PORT to form a hub address
     * on the local machine.
     */
    private static final String LOCAL_HUB_URL_TEMPLATE = "http://localhost:%d/wd/hub";
    private static final int DEFAULT_SELENIUM_PORT = 4444;
    private static final int DEFAULT_APPIUM_PORT = 4723;

    private Utils.Browser browser;
    /**
     * Hub address read only by the Remote, Android and iOS branches of getDriver; local browsers
     * ignore it.
     */
    private String remoteUrl = "";

    /**
     * Per-browser options wrapper chosen in the constructor; its Options object is what getDriver
     * hands to the driver it creates.
     */
    DriverOptionsExtension driverOptions;

    public DriverHelper(Utils.Browser browser, Map<String, String> capabilities, String remoteUrl) {
        this.browser = browser;
        this.remoteUrl = remoteUrl;
        // The wrapper is created before the capability loop, so values from the map are applied on
        // top of the defaults each wrapper sets in its constructor, such as accepting insecure
        // certificates.
        switch (browser) {
            case Chrome:
                driverOptions = new ChromeDriverOptionsExtension();
                break;
            case Firefox:
                driverOptions = new FirefoxDriverOptionsExtension();
                break;
            case EdgeLegacy:
                driverOptions = new EdgeLegacyDriverOptionsExtension();
                break;
            case Edge:
                driverOptions = new EdgeDriverOptionsExtension();
                break;
            case IE:
                driverOptions = new InternetExplorerDriverOptionsExtension();
                break;
            case Remote:
                driverOptions = new RemoteOptionsExtension();
                break;
            case Android:
            case iOS:
                driverOptions = new RemoteOptionsExtension();
                // Mobile sessions without a URL default to the local Appium port 4723; Remote gets
                // no such default here.
                if(Utils.isNullOrEmpty(this.remoteUrl)) {
                    this.remoteUrl = String.format(LOCAL_HUB_URL_TEMPLATE, DEFAULT_APPIUM_PORT);
                }
                break;
            // Unknown, which GetBrowserFromString returns for null or unmatched names, is rejected
            // here with an exception.
            case Unknown:
                throw new IllegalArgumentException("Unknown browser");
        }

        // A null or empty map leaves the wrapper's defaults as they are, and keys the common
        // handler does not recognise go to the wrapper's setCapability, which decides per browser.
        if (capabilities != null && capabilities.size() > 0){
            for (Map.Entry<String, String> capability : capabilities.entrySet()){
                if (!tryToSetCommonCapability(capability)){
                    driverOptions.setCapability(capability.getKey(), capability.getValue());
                }
            }
        }
    }

    /**
     * Requires the constructor to have filled driverOptions, and each call creates a new driver
     * from that same Options object.
     */
    public RemoteWebDriver getDriver(String driversPath) {
        // An Unknown browser falls back to a Remote session against the local Selenium port 4444.
        if (browser == Utils.Browser.Unknown) {
            browser = Utils.Browser.Remote;
            remoteUrl = String.format(LOCAL_HUB_URL_TEMPLATE, DEFAULT_SELENIUM_PORT);
        }
        // With no drivers folder given, executables are looked up in the working directory.
        if(Utils.isNullOrEmpty(driversPath))
        {
            driversPath = System.getProperty("user.dir");
        }
        // Declared outside the try so the catch block knows which process image to kill; it stays
        // empty for Remote, Android and iOS.
        String exeName = "";
        try {
            switch (browser) {
                case Chrome:
                    exeName = "chromedriver";
                    // The property must be set before the driver is constructed, because the
                    // driver service reads it to locate the executable.
                    System.setProperty("webdriver.chrome.driver", getDriverPath(driversPath, exeName));
                    return new ChromeDriver((ChromeOptions) this.driverOptions.Options);
                case Firefox:
                    exeName = "geckodriver";
                    // Firefox also gets its log file set to firefoxLog.log, a path relative to the
                    // working directory.
                    System.setProperty("webdriver.firefox.logfile", "firefoxLog.log");
                    System.setProperty("webdriver.gecko.driver", getDriverPath(driversPath, exeName));
                    return new FirefoxDriver((FirefoxOptions) this.driverOptions.Options);
                case EdgeLegacy:
                    exeName = "MicrosoftWebDriver";
                    System.setProperty("webdriver.edge.driver", getDriverPath(driversPath, exeName));
                    return new EdgeDriver((EdgeOptions) this.driverOptions.Options);
                case Edge:
                    exeName = "msedgedriver";
                    System.setProperty("webdriver.edge.driver", getDriverPath(driversPath, exeName));
                    // The seleniumtools EdgeDriver takes the options without a cast, matching the
                    // EdgeOptions type built by EdgeDriverOptionsExtension.
                    return new com.microsoft.edge.seleniumtools.EdgeDriver(this.driverOptions.Options);
                case IE:
                    exeName = "IEDriverServer";
                    System.setProperty("webdriver.ie.driver", getDriverPath(driversPath, exeName));
                    return new InternetExplorerDriver((InternetExplorerOptions) this.driverOptions.Options);
                case Remote:
                    // Remote uses remoteUrl exactly as given; a malformed or empty value makes new
                    // URL throw, and the catch below turns that into a RuntimeException.
                    return new RemoteWebDriver(new URL(this.remoteUrl), this.driverOptions.Options);
                case Android:
                    return new AndroidDriver<>(new URL(this.remoteUrl), this.driverOptions.Options);
                case iOS:
                    return new IOSDriver<>(new URL(this.remoteUrl), this.driverOptions.Options);
                default:
                    throw new IllegalArgumentException("Invalid browser "+browser);
            }
        } catch (Exception e) {
            // When the session could not be created, the driver executable is force-killed by
            // image name before rethrowing, for example chromedriver.exe for Chrome.
            if (e instanceof SessionNotCreatedException){
                Logger.getLogger().LogError(
                        String.format("Could not start %s browser. Check the following article for compatibility issues: https://wiki.genexus.com/commwiki/servlet/wiki?46393", browser));
                // Errors from the kill step are swallowed so that the original failure is the one
                // reported.
                try {
                    if (!Utils.isNullOrEmpty(exeName)) {
                        Process process = Runtime.getRuntime().exec(String.format("taskkill /F /IM %s.exe /T", exeName));
                        process.waitFor();
                        process.destroy();
                    }
                }
                catch (Exception ignored) {

                }
            }
            // Every failure, including checked ones such as MalformedURLException, leaves as an
            // unchecked RuntimeException carrying only the original message.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Handles keys shared across browsers, matched case-insensitively. It returns true when the
     * key was consumed, even if only an error was logged, and false so the caller hands the key to
     * the per-browser wrapper.
     */
    protected boolean tryToSetCommonCapability(Map.Entry<String, String> capability){
        switch (capability.getKey().toLowerCase()) {
            case "acceptinsecurecertificates":
            case "acceptinsecurecerts":
                // parseBoolean gives true only for the text true in any case, so values such as
                // yes or 1 turn insecure certificates off.
                boolean acceptInsecureCerts = Boolean.parseBoolean(capability.getValue());
                if (this.driverOptions.Options instanceof ChromeOptions) {
                    ((ChromeOptions) this.driverOptions.Options).setAcceptInsecureCerts(acceptInsecureCerts);
                }
                else if (this.driverOptions.Options instanceof com.microsoft.edge.seleniumtools.EdgeOptions) {
                    ((com.microsoft.edge.seleniumtools.EdgeOptions) this.driverOptions.Options).setAcceptInsecureCerts(acceptInsecureCerts);
                }
                else if (this.driverOptions.Options instanceof FirefoxOptions) {
                    ((FirefoxOptions) this.driverOptions.Options).setAcceptInsecureCerts(acceptInsecureCerts);
                }
                else {
                    // Options types without a typed setter, such as IE, legacy Edge and remote,
                    // get the standard capability name.
                    this.driverOptions.Options.setCapability(CapabilityType.ACCEPT_INSECURE_CERTS, acceptInsecureCerts);
                }
                break;
            case "browsername":
                // browsername, proxy and timeouts are consumed with a logged error and never reach
                // the options.
                Logger.getLogger().LogError("Browser name capability must be set using SetBrowser command");
                break;
            case "browserversion":
            case "version":
            case "platformname":
                // These keys are passed on with their original spelling to the wrapper's
                // setCapability, the same place an unmatched key would go.
                this.driverOptions.setCapability(capability.getKey(), capability.getValue());
                break;
            case "enableprofiling":
            case "webdriver.logging.profiler.enabled":
            case "handlesalerts":
            case "supportsapplicationcache":
            case "applicationcacheenabled":
            case "supportsfindingbycss":
            case "cssselectorsenabled":
            case "supportslocationcontext":
            case "locationcontextenabled":
            case "supportswbstorage":
            case "webstorageenabled":
            case "takesscreenshot":
            case "acceptsslcertificates":
            case "acceptsslcerts":
            case "disableoverlappedelementcheck":
            case "overlappingcheckdisabled":
            case "hasnativeevents":
            case "nativeevents":
            case "isjavascriptenabled":
            case "javascriptenabled":
            case "rotatable":
            case "setwindowrect":
                // The value is stored under the caller's key as written, with Boolean.valueOf
                // turning anything other than true into false.
                this.driverOptions.Options.setCapability(capability.getKey(), Boolean.valueOf(capability.getValue()));
                break;
            case "loggingpreferences":
            case "loggingprefs":
                // The value is a single type=level pair: browser=ALL becomes {browser: ALL} under
                // loggingPrefs. A value without = throws ArrayIndexOutOfBoundsException, and a=b=c
                // keeps only {a: b}.
                String[] logPref = capability.getValue().split("=");
                Map<String, String> logPrefMap = new HashMap<>();
                logPrefMap.put(logPref[0], logPref[1]);
                this.driverOptions.Options.setCapability("loggingPrefs", logPrefMap);
                break;
            case "pageloadstrategy":
                PageLoadStrategy pageLoadStrategy = PageLoadStrategy.fromString(capability.getValue());
                // Options of any type outside these four get no strategy, yet the key still counts
                // as handled.
                if (this.driverOptions.Options instanceof ChromeOptions) {
                    ((ChromeOptions) this.driverOptions.Options).setPageLoadStrategy(pageLoadStrategy);
                }
                else if (this.driverOptions.Options instanceof com.microsoft.edge.seleniumtools.EdgeOptions) {
                    ((com.microsoft.edge.seleniumtools.EdgeOptions) this.driverOptions.Options).setPageLoadStrategy(pageLoadStrategy);
                }
                else if (this.driverOptions.Options instanceof FirefoxOptions) {
                    ((FirefoxOptions) this.driverOptions.Options).setPageLoadStrategy(pageLoadStrategy);
                }
                else if (this.driverOptions.Options instanceof InternetExplorerOptions) {
                    ((InternetExplorerOptions) this.driverOptions.Options).setPageLoadStrategy(pageLoadStrategy);
                }
                break;
            case "proxy":
                Logger.getLogger().LogError("Setting a proxy is not supported");
                break;
            case "timeouts":
                Logger.getLogger().LogError("Timeouts must be set using SetPageLoadTimeout, SetExplicitTimeout, and SetImplicitTimeout commands");
                break;
            case "unhandledpromptbehavior":
            case "unhandledpromptbehaviour":
            case "unexpectedalertbehavior":
            case "unexpectedalertbehaviour":
                UnexpectedAlertBehaviour unexpectedAlertBehaviour = UnexpectedAlertBehaviour.fromString(capability.getValue());
                // As with the page load strategy, Options of any other type drop the behaviour
                // while the key still counts as handled.
                if (this.driverOptions.Options instanceof ChromeOptions) {
                    ((ChromeOptions) this.driverOptions.Options).setUnhandledPromptBehaviour(unexpectedAlertBehaviour);
                }
                else if (this.driverOptions.Options instanceof com.microsoft.edge.seleniumtools.EdgeOptions) {
                    ((com.microsoft.edge.seleniumtools.EdgeOptions) this.driverOptions.Options).setUnhandledPromptBehaviour(unexpectedAlertBehaviour);
                }
                else if (this.driverOptions.Options instanceof FirefoxOptions) {
                    ((FirefoxOptions) this.driverOptions.Options).setUnhandledPromptBehaviour(unexpectedAlertBehaviour);
                }
                else if (this.driverOptions.Options instanceof InternetExplorerOptions) {
                    ((InternetExplorerOptions) this.driverOptions.Options).setUnhandledPromptBehaviour(unexpectedAlertBehaviour);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Appends .exe only when os.name starts with windows; for example, baseDir /opt/drivers and
     * chromedriver give /opt/drivers/chromedriver on other systems.
     */
    private String getDriverPath(String baseDir, String driverName) {
        String extension = "";
        if (System.getProperty("os.name").toLowerCase().startsWith("windows"))
            extension = ".exe";

        return Paths.get(baseDir, driverName+extension).toString();
    }

    /**
     * Trims and lowercases the input before matching, so " Google Chrome " and "GC" both give
     * Chrome; null and unmatched text give Unknown.
     */
    public static Utils.Browser GetBrowserFromString(String browser) {
        if (browser == null) {
            return Utils.Browser.Unknown;
        }
        switch (browser.trim().toLowerCase()) {
            case "chrome":
            case "c":
            case "ch":
            case "googlechrome":
            case "google chrome":
            case "google":
            case "gc":
            case "g":
                return Utils.Browser.Chrome;
            case "firefox":
            case "mozilla firefox":
            case "mozilla":
            case "ff":
            case "f":
            case "mf":
                return Utils.Browser.Firefox;
            case "ie":
            case "internetexplorer":
            case "internet explorer":
            case "explorer":
                return Utils.Browser.IE;
            case "edge":
            case "me":
            case "microsoft edge":
            case "microsoftedge":
                return Utils.Browser.Edge;
            case "edgel":
            case "edgelegacy":
            case "mel":
            case "microsoft edge legacy":
            case "microsoftedgelegacy":
                return Utils.Browser.EdgeLegacy;
            case "android":
                return Utils.Browser.Android;
            case "ios":
                return Utils.Browser.iOS;
            case "remote":
            case "remoto":
                return Utils.Browser.Remote;
            default:
                return Utils.Browser.Unknown;
        }
    }
}
