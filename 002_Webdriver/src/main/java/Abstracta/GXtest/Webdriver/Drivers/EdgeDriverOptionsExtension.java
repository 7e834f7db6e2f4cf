/*
 * Wraps the seleniumtools EdgeOptions for Chromium-based Edge sessions, starting with insecure
 * certificates accepted and unexpected prompts ignored, and exposes the object through Options for
 * DriverHelper. setCapability matches a few Edge-specific keys case-insensitively, maps them to
 * typed option calls and hands every other key to setUnknownCapability.
 */
package Abstracta.GXtest.Webdriver.Drivers;

import com.microsoft.edge.seleniumtools.EdgeOptions;

import java.io.File;

import org.openqa.selenium.UnexpectedAlertBehaviour;

public class EdgeDriverOptionsExtension extends DriverOptionsExtension{

    private final EdgeOptions _options = new EdgeOptions();
    public EdgeDriverOptionsExtension(){
        _options.setAcceptInsecureCerts(true);
        _options.setUnhandledPromptBehaviour(UnexpectedAlertBehaviour.IGNORE);
        Options = _options;
    }

    @Override
    public void setCapability(String capability, String value) {
        switch (capability.toLowerCase()) {
            case "addextension":
                // addextension takes a path to an extension file, while addencodedextension takes
                // the extension already encoded as a string.
                _options.addExtensions(new File(value));
                break;
            case "addencodedextension":
                _options.addEncodedExtensions(value);
                break;
            case "binarylocation":
            case "browserexecutablelocation":
                _options.setBinary(value);
                break;
            case "browsercommandlinearguments":
                // The argument string is split by splitArguments into separate arguments before
                // they are added.
                _options.addArguments(splitArguments(value));
                break;
            // These named keys have no typed setter here and fall through to the same handling as
            // unrecognised keys.
            case "usespeccompliantprotocol":
            case "useinprivatebrowsing":
            case "leavebrowserrunning":
            default:
                setUnknownCapability(capability, value);
                break;
        }
    }
}
