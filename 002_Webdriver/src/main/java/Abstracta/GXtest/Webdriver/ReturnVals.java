package Abstracta.GXtest.Webdriver;

/**
 * The result of an image comparison: the percentage of equal pixels and the image that marks the
 * pixels that differ.
 */
public class ReturnVals
{
    /**
     * A whole percentage. 100 means every compared pixel was equal.
     */
    public int similarity;
    public String imgRoute;

    public ReturnVals(int similarity, String imgRoute)
    {
        this.similarity = similarity;
        this.imgRoute = imgRoute;
    }
}
