/*
 * Handles the start-TLS message, which has no body. Formatting only checks that the message is a
 * StartTlsMessage and writes no bytes, and parsing reads nothing and returns a new
 * StartTlsMessage.
 */
package com._1c.v8.swp.internal.messages;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.IServiceWireMessageFormat;
import com._1c.v8.swp.codec.IServiceWireDecoder;
import com._1c.v8.swp.codec.IServiceWireEncoder;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.messages.StartTlsMessage;

import org.jboss.netty.buffer.ChannelBuffer;

public class StartTlsMessageFormat implements IServiceWireMessageFormat {

  public void formatMessage(ChannelBuffer buffer, IServiceWireEncoder encoder, IServiceWireMessage msg)
    throws ServiceWireCodecException
  {
    // A wrong type raises IllegalArgumentException, which is not a ServiceWireCodecException, so
    // WireFormatV1_0.formatMessage passes it through unwrapped.
    if (!(msg instanceof StartTlsMessage))
      throw new IllegalArgumentException("expected " + StartTlsMessage.class.getName());  //$NON-NLS-1$
  }

  public IServiceWireMessage parseMessage(ChannelBuffer buffer, IServiceWireDecoder decoder)
    throws ServiceWireCodecException
  {
    return new StartTlsMessage();
  }

}
