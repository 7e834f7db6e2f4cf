/*
 * The outcome of one reported step: only OK or ERROR.
 */
package Abstracta.GXtest.Webdriver.Results;

public enum ResultType
{
    OK,
    ERROR
}
