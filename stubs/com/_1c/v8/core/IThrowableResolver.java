// Stand-in: replaces part of the maker's core library, which can't be had.
package com._1c.v8.core;

/**
 * Maps a throwable to a name that can cross the wire, and a name and message back to a throwable.
 */
public interface IThrowableResolver
{

    /**
     * Returns the wire name of the throwable, or null when this resolver has none.
     */
    public String resolveName(Throwable throwable);

    /**
     * Returns a throwable for the name and message, or null when this resolver has none.
     */
    public Throwable resolveThrowable(String name, String message);

}
