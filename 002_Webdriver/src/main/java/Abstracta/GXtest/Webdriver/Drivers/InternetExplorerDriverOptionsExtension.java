/*
 * Internet Explorer options filled by capability name. Only browsercommandlinearguments, in any
 * case, has its own handling; every other name becomes a raw capability.
 */
package Abstracta.GXtest.Webdriver.Drivers;

import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.ie.InternetExplorerOptions;

/**
 * Options for Internet Explorer. By default, unexpected prompts are ignored.
 */
public class InternetExplorerDriverOptionsExtension extends DriverOptionsExtension {

    private final InternetExplorerOptions _options = new InternetExplorerOptions();

    public InternetExplorerDriverOptionsExtension() {
        _options.setUnhandledPromptBehaviour(UnexpectedAlertBehaviour.IGNORE);
        Options = _options;
    }

    @Override
    public void setCapability(String capability, String value) {
        if ("browsercommandlinearguments".equals(capability.toLowerCase())) {
            // Unlike Chrome, the whole text goes in as command switches, with no split on
            // whitespace.
            _options.addCommandSwitches(value);
        } else {
            setUnknownCapability(capability, value);
        }
    }
}
