/*
 * Handles the SASL success message, whose body is empty. Formatting only checks the message type
 * and writes nothing to the buffer, and parsing reads nothing and returns a new
 * SaslSuccessMessage.
 */
package com._1c.v8.swp.internal.messages;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.IServiceWireMessageFormat;
import com._1c.v8.swp.codec.IServiceWireDecoder;
import com._1c.v8.swp.codec.IServiceWireEncoder;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.messages.SaslSuccessMessage;

import org.jboss.netty.buffer.ChannelBuffer;

public class SaslSuccessMessageFormat implements IServiceWireMessageFormat {

  public void formatMessage(ChannelBuffer buffer, IServiceWireEncoder encoder, IServiceWireMessage msg)
    throws ServiceWireCodecException
  {
    if (!(msg instanceof SaslSuccessMessage))
      throw new IllegalArgumentException("expected " + SaslSuccessMessage.class.getName()); //$NON-NLS-1$
  }

  public IServiceWireMessage parseMessage(ChannelBuffer buffer, IServiceWireDecoder decoder)
    throws ServiceWireCodecException
  {
    // No bytes are consumed here, so anything after the type byte stays in the buffer for the
    // caller.
    return new SaslSuccessMessage();
  }

}
