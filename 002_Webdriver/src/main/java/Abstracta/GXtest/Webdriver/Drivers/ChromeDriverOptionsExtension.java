/*
 * Chrome options filled by capability name, matched in any case. Known names map to ChromeOptions
 * calls, and any other name is set as a raw capability through the base class. Both defaults are
 * set in the constructor, before any capability is applied.
 */
package Abstracta.GXtest.Webdriver.Drivers;

import java.io.File;

import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.chrome.ChromeOptions;

/**
 * Options for Chrome. By default, insecure certificates are accepted and unexpected prompts are
 * ignored.
 */
public class ChromeDriverOptionsExtension extends DriverOptionsExtension {

    private final ChromeOptions _options = new ChromeOptions();

    public ChromeDriverOptionsExtension() {
        _options.setAcceptInsecureCerts(true);
        _options.setUnhandledPromptBehaviour(UnexpectedAlertBehaviour.IGNORE);
        // Options refers to the same ChromeOptions object, so later setCapability calls show in
        // what the base class exposes.
        Options = _options;
    }

    @Override
    public void setCapability(String capability, String value) {
        // toLowerCase lets BinaryLocation and binarylocation match; a null name throws
        // NullPointerException.
        switch (capability.toLowerCase()) {
            case "addextension":
                _options.addExtensions(new File(value));
                break;
            case "addencodedextension":
                _options.addEncodedExtensions(value);
                break;
            case "binarylocation":
            // Two names share one case; either sets the Chrome binary path.
            case "browserexecutablelocation":
                _options.setBinary(value);
                break;
            case "browsercommandlinearguments":
                // The value is split on whitespace, so "--headless --no-sandbox" adds two
                // arguments.
                _options.addArguments(splitArguments(value));
                break;
            default:
                setUnknownCapability(capability, value);
                break;
        }
    }
}
