// Stand-in: replaces part of the maker's core library, which can't be had.
package com._1c.v8.core;

/**
 * Uses the class name as the wire name, and builds a throwable back from a loadable class name.
 */
public final class DefaultThrowableResolver implements IThrowableResolver
{

    @Override
    public String resolveName(Throwable throwable)
    {
        return throwable.getClass().getName();
    }

    /**
     * Builds the named Throwable class with its (String) constructor, or its no-argument one for a
     * null message; returns null when the class can't be loaded, isn't a Throwable or can't be built.
     */
    @Override
    public Throwable resolveThrowable(String name, String message)
    {
        try
        {
            Class<?> clazz = Class.forName(name);
            if (!Throwable.class.isAssignableFrom(clazz))
                return null;
            if (message == null)
                return (Throwable)clazz.getConstructor().newInstance();
            return (Throwable)clazz.getConstructor(String.class).newInstance(message);
        }
        catch (Exception | LinkageError e)
        {
            return null;
        }
    }

}
