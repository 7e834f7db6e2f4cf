/*
 * Wraps the legacy EdgeOptions with insecure certificates accepted and prompts ignored, set by raw
 * capability name; every further key goes straight to setUnknownCapability.
 */
package Abstracta.GXtest.Webdriver.Drivers;

import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.edge.EdgeOptions;

public class EdgeLegacyDriverOptionsExtension extends DriverOptionsExtension {

    EdgeOptions _options = new EdgeOptions();

    public EdgeLegacyDriverOptionsExtension() {
        _options.setCapability("acceptInsecureCerts", true);
        _options.setCapability("unhandledPromptBehavior", UnexpectedAlertBehaviour.IGNORE);
        Options = _options;
    }

    @Override
    public void setCapability(String capability, String value) {
        setUnknownCapability(capability, value);
    }
}
