package Abstracta.GXtest.Webdriver.Drivers;

import org.openqa.selenium.MutableCapabilities;

/**
 * The options of one browser, filled by capability name.
 */
public abstract class DriverOptionsExtension {

    /**
     * Each subclass constructor must set this; setUnknownCapability writes into it.
     */
    public MutableCapabilities Options;

    public abstract void setCapability(String capability, String value);

    protected void setUnknownCapability(String capability, String value) {
        Options.setCapability(capability, value);
    }

    /**
     * The browser's command-line arguments, given in one text separated by whitespace.
     */
    protected static String[] splitArguments(String arguments) {
        // " -a  -b " gives [-a, -b]. A blank value gives a single empty argument.
        return arguments.trim().split("\\s+");
    }
}
