// Stand-in for the host runtime's ModelContext: the context handed to every object it creates.
package com.genexus;

public class ModelContext
{
    private final Class<?> packageClass;

    public ModelContext(Class<?> packageClass)
    {
        this.packageClass = packageClass;
    }
}
