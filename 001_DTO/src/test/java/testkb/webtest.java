/*
 * Web test object: execute takes an SdtWebdriver, opens greeting.html, types a name, clicks,
 * checks that the text reads "Hi Ann", then ends the browser.
 */
package testkb;

import com.genexus.ModelContext;

import gxtest.gxtest.SdtWebdriver;

public class webtest
{
    public webtest(int remoteHandle, ModelContext context)
    {
    }

    public void execute(SdtWebdriver webdriver)
    {
        webdriver.start();
        webdriver.go("greeting.html");
        webdriver.typeByID("name", "Ann");
        webdriver.clickByID("greet");
        webdriver.verify("Hi Ann".equals(webdriver.getTextByID("out")));
        webdriver.end();
    }
}
