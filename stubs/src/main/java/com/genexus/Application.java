// Stand-in for the host runtime's Application class: keeps the configuration class of the
// knowledge base whose objects the runner executes.
package com.genexus;

public class Application
{
    private static Class<?> configurationClass;

    public static void init(Class<?> cfgClass)
    {
        configurationClass = cfgClass;
    }
}
