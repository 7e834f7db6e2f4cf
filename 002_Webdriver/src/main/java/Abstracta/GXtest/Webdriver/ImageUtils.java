/*
 * Compares two image files and writes a picture of their differences. compareImages reads both
 * files, walks every pixel of the larger combined size and counts the equal ones, painting
 * differing pixels red on a new image. It saves that image as a PNG with a time string in its
 * name, next to the new image, and returns the similarity percentage and the file's path in a
 * ReturnVals.
 */
package Abstracta.GXtest.Webdriver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

public class ImageUtils
{
    /**
     * Red in packed RGB form, used for every pixel that differs or lies outside either image.
     */
    private static final int DIFFERENCE_COLOR = 0xFF0000;

    /**
     * Compares two images pixel by pixel. Pixels outside the smaller image count as different. The
     * differences are marked in red on a copy of the new image, saved beside it as a PNG.
     */
    public static ReturnVals compareImages(String originalPath, String newPath)
    {
        BufferedImage original = readImage(originalPath);
        BufferedImage actual = readImage(newPath);
        // Taking the larger of each dimension covers both images. For example, 800x600 against
        // 800x700 gives an 800x700 canvas whose bottom 100 rows all count as different.
        int width = Math.max(original.getWidth(), actual.getWidth());
        int height = Math.max(original.getHeight(), actual.getHeight());
        BufferedImage differences = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        long equalPixels = 0;
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                boolean inOriginal = x < original.getWidth() && y < original.getHeight();
                boolean inActual = x < actual.getWidth() && y < actual.getHeight();
                // getRGB includes alpha, so pixels that differ only in transparency count as
                // different.
                if (inOriginal && inActual && original.getRGB(x, y) == actual.getRGB(x, y))
                {
                    equalPixels++;
                    differences.setRGB(x, y, actual.getRGB(x, y));
                }
                else
                {
                    differences.setRGB(x, y, DIFFERENCE_COLOR);
                }
            }
        }
        File newFile = new File(newPath).getAbsoluteFile();
        // Drops only the last extension, so shot.v2.png gives the base name shot.v2.
        String baseName = newFile.getName().replaceFirst("\\.[^.]*$", "");
        File differencesFile = new File(newFile.getParentFile(), baseName + "_differences_" + Utils.getCurrentTimeStr() + ".png");
        try
        {
            ImageIO.write(differences, "png", differencesFile);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        // Integer division truncates: 479,999 equal pixels out of 480,000 gives 99, not 100. The
        // long cast keeps width times height from overflowing int.
        int similarity = (int) (equalPixels * 100 / ((long) width * height));
        return new ReturnVals(similarity, differencesFile.getPath());
    }

    private static BufferedImage readImage(String path)
    {
        try
        {
            BufferedImage image = ImageIO.read(new File(path));
            // ImageIO.read returns null for a file in no readable format; that becomes the same
            // IllegalArgumentException as a read failure.
            if (image == null)
            {
                throw new IOException("not an image");
            }
            return image;
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException(String.format("Could not read image '%s': %s", path, e.getMessage()), e);
        }
    }
}
