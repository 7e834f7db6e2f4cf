/*
 * Exposes the Webdriver setters under lower-case names, each passing its arguments unchanged to
 * the matching inherited method. The class keeps no state of its own, so a test object handed an
 * SdtWebdriver also reaches the inherited calls such as start, go and end, as webtest does.
 */
package gxtest.gxtest;

import Abstracta.GXtest.Webdriver.Webdriver;

/**
 * The test objects' handle on the Webdriver library, with the lower-case members the runner calls.
 */
public class SdtWebdriver extends Webdriver
{
    public void setloglevel(String logLevel)
    {
        setLogLevel(logLevel);
    }

    public void setxmlreporterfilepath(String path)
    {
        setXmlReporterFilePath(path);
    }

    public void addcapability(String capabilityName, String capabilityValue)
    {
        addCapability(capabilityName, capabilityValue);
    }

    public void setbaseurl(String url)
    {
        setBaseURL(url);
    }

    public void setfileuploadbasepath(String basePath)
    {
        setFileUploadBasePath(basePath);
    }

    /**
     * Takes a boolean, like setfullpagescreenshot; the other setters take text.
     */
    public void setverifystopsexecution(boolean value)
    {
        setVerifyStopsExecution(value);
    }

    public void setarguments(String arguments)
    {
        setArguments(arguments);
    }

    public void setscreenshotmode(String mode)
    {
        setScreenshotMode(mode);
    }

    public void sethtmlmode(String mode)
    {
        setHtmlMode(mode);
    }

    public void setbrowser(String browser)
    {
        setBrowser(browser);
    }

    public void setfullpagescreenshot(boolean value)
    {
        setFullPageScreenshot(value);
    }

    public void silentend()
    {
        silentEnd();
    }
}
