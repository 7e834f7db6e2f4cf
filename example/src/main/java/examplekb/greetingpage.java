/*
 * Browser test that opens a local page, types a name, clicks greet and checks the greeting text.
 */
package examplekb;

import com.genexus.ModelContext;

import gxtest.gxtest.SdtWebdriver;

import java.nio.file.Paths;

public class greetingpage
{
    public greetingpage(int remoteHandle, ModelContext context)
    {
    }

    public void execute(SdtWebdriver webdriver)
    {
        webdriver.start();
        // The page path resolves against the working directory and is turned into a file URI.
        webdriver.go(Paths.get("example", "page.html").toAbsolutePath().toUri().toString());
        webdriver.typeByID("name", "Ann");
        webdriver.clickByID("greet");
        webdriver.verify(webdriver.getTextByID("greeting").equals("Hello Ann"), true, "greeting shown");
        webdriver.end();
    }
}
