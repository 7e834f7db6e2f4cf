// Stand-in for the host runtime's dynamic execution: creates a generated object by name and runs
// its execute method with the given parameters.
package com.genexus.db;

import com.genexus.ModelContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DynamicExecute
{
    /**
     * Loads namespace.name (name alone for an empty namespace) through the caller's class loader,
     * creates it with its (int, ModelContext) constructor and calls its execute method. An
     * exception thrown by the object is rethrown as itself.
     */
    public static void dynamicExecute(ModelContext context, int remoteHandle, Class<?> caller, String namespace, String name, Object[] params)
    {
        String className = namespace == null || namespace.isEmpty() ? name : namespace + "." + name;
        try
        {
            Class<?> objectClass;
            try
            {
                objectClass = Class.forName(className, true, caller.getClassLoader());
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalArgumentException(String.format("Object %s not found", className), e);
            }
            Constructor<?> constructor;
            try
            {
                constructor = objectClass.getConstructor(int.class, ModelContext.class);
            }
            catch (NoSuchMethodException e)
            {
                throw new IllegalArgumentException(String.format("Object %s has no (int, ModelContext) constructor", className), e);
            }
            Object instance = constructor.newInstance(remoteHandle, context);
            findExecute(objectClass, className, params).invoke(instance, params);
        }
        catch (InvocationTargetException e)
        {
            DynamicExecute.<RuntimeException>rethrow(e.getCause());
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(String.format("Could not run object %s: %s", className, e), e);
        }
    }

    private static Method findExecute(Class<?> objectClass, String className, Object[] params)
    {
        for (Method method : objectClass.getMethods())
        {
            if (method.getName().equals("execute") && accepts(method.getParameterTypes(), params))
            {
                return method;
            }
        }
        throw new IllegalArgumentException(String.format("Object %s has no execute method for %d parameters", className, params.length));
    }

    private static boolean accepts(Class<?>[] types, Object[] params)
    {
        if (types.length != params.length)
        {
            return false;
        }
        for (int i = 0; i < types.length; i++)
        {
            if (params[i] != null && !types[i].isPrimitive() && !types[i].isInstance(params[i]))
            {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable throwable) throws T
    {
        throw (T) throwable;
    }
}
