/*
 * Checks how protocol and connection parameter names are built from short keys and mapped back,
 * and how getConnectionParameters filters a Properties set down to protocol-prefixed entries.
 */
package com._1c.v8.swp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com._1c.v8.swp.endpoints.EndpointId;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class ProtocolTest
{

    @Test
    public void parameterNamesAndVersions()
    {
        String name = ProtocolConstants.getProtocolParameterName(ProtocolConstants.KEEP_ALIVE_TIMEOUT);
        assertEquals("nipple.swp.protocol.keep_alive.timeout", name);
        assertEquals("nipple.swp.connection.connect.timeout",
            ProtocolConstants.getConnectionParameterName(ProtocolConstants.CONNECT_TIMEOUT));
        // Only the protocol-form name maps back to its short key. The connection-form name on the
        // next line gives null, so the two prefixes are told apart rather than both stripped.
        assertEquals(ProtocolConstants.KEEP_ALIVE_TIMEOUT, ProtocolUtils.getConnectionParameterName(name));
        assertNull(ProtocolUtils.getConnectionParameterName("nipple.swp.connection.connect.timeout"));
        assertEquals("1.0", ProtocolUtils.versionToString(ProtocolConstants.VERSION_1_0));
    }

    @Test
    public void connectionParametersKeepOnlyProtocolEntriesOfWireTypes()
    {
        Properties properties = new Properties();
        // Six entries go in but only three are expected out. The Double value, the
        // connection-prefixed key and the Integer key are all dropped, leaving protocol entries
        // whose values are String, Integer or EndpointId.
        properties.put(ProtocolConstants.getProtocolParameterName("name"), "value");
        properties.put(ProtocolConstants.getProtocolParameterName("count"), Integer.valueOf(3));
        properties.put(ProtocolConstants.getProtocolParameterName("id"), new EndpointId(4));
        properties.put(ProtocolConstants.getProtocolParameterName("ratio"), Double.valueOf(0.5));
        properties.put(ProtocolConstants.getConnectionParameterName("local"), "x");
        properties.put(Integer.valueOf(1), "not a string key");

        Map<String, Object> expected = new HashMap<String, Object>();
        expected.put("name", "value");
        expected.put("count", Integer.valueOf(3));
        // The maps are equal only if EndpointId compares by value, since a fresh instance with the
        // same number is used here.
        expected.put("id", new EndpointId(4));
        assertEquals(expected, ProtocolUtils.getConnectionParameters(properties));
    }
}
