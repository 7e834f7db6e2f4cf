/*
 * Wraps FirefoxOptions for Firefox sessions, starting with insecure certificates accepted and
 * unexpected prompts ignored, and publishes them through Options for DriverHelper. setCapability
 * matches keys case-insensitively. It maps binary location, legacy mode, log level and
 * command-line arguments to typed setters and passes other keys to setUnknownCapability.
 */
package Abstracta.GXtest.Webdriver.Drivers;

import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.firefox.FirefoxDriverLogLevel;
import org.openqa.selenium.firefox.FirefoxOptions;

public class FirefoxDriverOptionsExtension extends DriverOptionsExtension{

    FirefoxOptions _options = new FirefoxOptions();

    public FirefoxDriverOptionsExtension() {
        _options.setAcceptInsecureCerts(true);
        _options.setUnhandledPromptBehaviour(UnexpectedAlertBehaviour.IGNORE);
        Options = _options;
    }

    @Override
    public void setCapability(String capability, String value) {
        switch (capability.toLowerCase()) {
            case "binarylocation":
            case "browserexecutablelocation":
                _options.setBinary(value);
                break;
            case "uselegacyimplementation":
                // Only the text true, in any case, enables legacy mode; any other value disables
                // it.
                _options.setLegacy(Boolean.parseBoolean(value));
                break;
            case "loglevel":
                _options.setLogLevel(FirefoxDriverLogLevel.fromString(value));
                break;
            case "browsercommandlinearguments":
                // The argument string is split by splitArguments into separate arguments before
                // they are added.
                _options.addArguments(splitArguments(value));
                break;
            default:
                setUnknownCapability(capability, value);
                break;
        }
    }
}
