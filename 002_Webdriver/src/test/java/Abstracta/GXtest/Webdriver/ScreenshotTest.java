/*
 * Checks screenshots of the viewport, the full page and single elements, also on a display with
 * scale 2. It also checks compareImage, both its share of equal pixels and the image that marks
 * the differing ones. The scaled test starts a second browser with its own report and ends it in
 * finally, so the shared browser and its report are not affected.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ScreenshotTest extends BrowserTestBase
{
    private static BufferedImage read(String path) throws Exception
    {
        return ImageIO.read(new File(path));
    }

    @Test
    public void viewportFullPageAndElementScreenshots() throws Exception
    {
        webdriver.go("submitted.html");
        String viewport = work.resolve("viewport.png").toString();
        String full = work.resolve("full.png").toString();
        String element = work.resolve("element.png").toString();
        webdriver.takeScreenshot(viewport, 0);
        // The screenshot step stores the canonical path of the file.
        assertEquals(new File(viewport).getCanonicalPath(), field(lastStep(), "Screenshot"));
        webdriver.takeScreenshot(full, 0, true);
        webdriver.takeScreenshotById("done", element);
        int viewportHeight = read(viewport).getHeight();
        // On a 700-pixel-high window the viewport shot is under 3000 pixels high, while the
        // full-page shot of submitted.html reaches at least 3000.
        assertTrue(viewportHeight < 3000);
        assertTrue(read(full).getHeight() >= 3000);
        // At scale 1 the element image is as wide as the element's CSS width, within 1 pixel.
        assertEquals(Long.parseLong(webdriver.scriptEval("return document.getElementById('done').getBoundingClientRect().width")),
                read(element).getWidth(), 1);
    }

    @Test
    public void screenshotsOnAScaledDisplayAreInDevicePixels() throws Exception
    {
        Webdriver scaled = newWebdriver(work.resolve("scaled.xml"));
        // Repeats the base arguments and adds a device scale factor of 2.
        scaled.setArguments("--headless --no-sandbox --disable-gpu --window-size=1000,700 --force-device-scale-factor=2");
        scaled.start();
        try
        {
            scaled.go("submitted.html");
            String full = work.resolve("scaled.png").toString();
            String element = work.resolve("scaled-element.png").toString();
            scaled.takeScreenshot(full, 0, true);
            scaled.takeScreenshotById("done", element);
            BufferedImage image = read(full);
            // The full-page image is measured in device pixels: with a clientWidth of 985 it must
            // be 1970 wide, and it must be twice scrollHeight high.
            assertEquals(2 * Long.parseLong(scaled.scriptEval("return document.documentElement.clientWidth")), image.getWidth());
            long height = Long.parseLong(scaled.scriptEval("return document.documentElement.scrollHeight"));
            assertEquals(2 * height, image.getHeight());
            // the tall block ends blue at the bottom of the page
            int bottom = image.getRGB(image.getWidth() / 2, (int) (2 * height - 40));
            // The blue byte must be above 200 and the red byte below 50. The hex value of the
            // pixel is shown when the check fails.
            assertTrue(Integer.toHexString(bottom), (bottom & 0xFF) > 200 && (bottom >> 16 & 0xFF) < 50);
            // At scale 2 the element image is twice the CSS width, within 2 pixels.
            assertEquals(2 * Long.parseLong(scaled.scriptEval("return document.getElementById('done').getBoundingClientRect().width")),
                    read(element).getWidth(), 2);
        }
        finally
        {
            scaled.silentEnd();
        }
    }

    @Test
    public void compareImageGivesShareOfEqualPixelsAndMarksDifferences() throws Exception
    {
        // TYPE_INT_RGB images start black, so the loops paint every pixel that must be white.
        BufferedImage white = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        BufferedImage halfBlack = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        BufferedImage taller = new BufferedImage(10, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 10; x++)
        {
            // y runs to 20 so that every row of the taller image is filled. The 10×10 images get
            // each pixel written twice through y % 10.
            for (int y = 0; y < 20; y++)
            {
                white.setRGB(x, y % 10, 0xFFFFFF);
                // The 5 left columns are black, so 50 of the 100 pixels differ.
                halfBlack.setRGB(x, y % 10, x < 5 ? 0 : 0xFFFFFF);
                taller.setRGB(x, y, 0xFFFFFF);
            }
        }
        File original = work.resolve("original.png").toFile();
        File changed = work.resolve("changed.png").toFile();
        File bigger = work.resolve("bigger.png").toFile();
        ImageIO.write(white, "png", original);
        ImageIO.write(halfBlack, "png", changed);
        ImageIO.write(taller, "png", bigger);

        assertEquals(100, webdriver.compareImage(original.getPath(), original.getPath()));
        // 50 equal pixels out of 100 gives 50.
        assertEquals(50, webdriver.compareImage(original.getPath(), changed.getPath()));
        // The path of the difference image is stored in the Screenshot field of the last step. A
        // differing pixel is red there, and an equal one keeps its white.
        BufferedImage differences = read(field(lastStep(), "Screenshot"));
        assertEquals(0xFF0000, differences.getRGB(0, 0) & 0xFFFFFF);
        assertEquals(0xFFFFFF, differences.getRGB(9, 9) & 0xFFFFFF);
        // Comparing with the 10×20 image also gives 50, although the shared 10×10 area is equal,
        // so the difference in size alone lowers the result.
        assertEquals(50, webdriver.compareImage(original.getPath(), bigger.getPath()));
        // A missing second file makes compareImage throw.
        assertThrows(RuntimeException.class, () -> webdriver.compareImage(original.getPath(), work.resolve("none.png").toString()));
    }
}
