/*
 * Settings for one test: its name, type, iteration count and error handling.
 */
package DTO;

public class Test
{
    public String Name;
    public boolean ContinueOnError = true;
    public int Iterations = 1;
    public int RetriesOnError = 0;
    public TestType TestType;
}
