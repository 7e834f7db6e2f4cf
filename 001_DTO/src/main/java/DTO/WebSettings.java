/*
 * Browser and reporting settings for web tests; each field matches one setter of SdtWebdriver.
 */
package DTO;

public class WebSettings
{
    public String Browser;
    public String LogLevel;
    public String BaseURL;
    public String FileUploadBasePath;
    public String Arguments;
    public String ScreenshotMode;
    public String HtmlMode;
    public boolean VerifyStopsExecution;
    public boolean FullPageScreenshot;
}
