// Stand-in: replaces part of the maker's core library, which can't be had.
package com._1c.v8.core.security;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

/**
 * Source of the SSL context for a TLS connection; the caller hands it in.
 */
public interface ISslContextFactory
{

    public SSLContext createSslContext() throws GeneralSecurityException;

}
