// Stand-in: replaces part of the maker's core library, which can't be had.
package com._1c.v8.core;

/**
 * Asks its resolvers in order and returns the first non-null answer.
 */
public final class ThrowableResolverChain implements IThrowableResolver
{

    private final IThrowableResolver[] resolvers;

    public ThrowableResolverChain(IThrowableResolver... resolvers)
    {
        this.resolvers = resolvers.clone();
    }

    @Override
    public String resolveName(Throwable throwable)
    {
        for (IThrowableResolver resolver : resolvers)
        {
            String name = resolver.resolveName(throwable);
            if (name != null)
                return name;
        }
        return null;
    }

    @Override
    public Throwable resolveThrowable(String name, String message)
    {
        for (IThrowableResolver resolver : resolvers)
        {
            Throwable throwable = resolver.resolveThrowable(name, message);
            if (throwable != null)
                return throwable;
        }
        return null;
    }

}
