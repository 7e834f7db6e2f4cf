package Abstracta.GXtest.Webdriver.Drivers;

import org.openqa.selenium.MutableCapabilities;

/**
 * Options for remote and mobile sessions: every key is passed on as given.
 */
public class RemoteOptionsExtension extends DriverOptionsExtension {

    public RemoteOptionsExtension() {
        // No browser defaults are set here, unlike Chrome and Internet Explorer.
        Options = new MutableCapabilities();
    }

    @Override
    public void setCapability(String capability, String value) {
        setUnknownCapability(capability, value);
    }
}
