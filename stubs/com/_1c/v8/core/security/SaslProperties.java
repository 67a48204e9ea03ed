// Stand-in: replaces part of the maker's core library, which can't be had.
package com._1c.v8.core.security;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;

/**
 * What a server needs to authenticate its clients with SASL.
 */
public final class SaslProperties
{

    private final String[] mechanisms;
    private final Map<String, ?> properties;
    private final CallbackHandler callbackHandler;

    public SaslProperties(String[] mechanisms, Map<String, ?> properties, CallbackHandler callbackHandler)
    {
        this.mechanisms = mechanisms;
        this.properties = properties;
        this.callbackHandler = callbackHandler;
    }

    public String[] getMechanisms()
    {
        return mechanisms;
    }

    public Map<String, ?> getProperties()
    {
        return properties;
    }

    public CallbackHandler getCallbackHandler()
    {
        return callbackHandler;
    }

}
