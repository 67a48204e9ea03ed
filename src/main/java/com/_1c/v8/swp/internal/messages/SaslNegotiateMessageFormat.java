/*
 * Converts a SaslNegotiateMessage to and from its wire body, which holds only the list of
 * mechanism names written through CodecUtils as a string array. formatMessage and parseMessage
 * mirror each other, so the order and encoding of that array must stay matched between them.
 */
package com._1c.v8.swp.internal.messages;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.IServiceWireMessageFormat;
import com._1c.v8.swp.codec.CodecUtils;
import com._1c.v8.swp.codec.IServiceWireDecoder;
import com._1c.v8.swp.codec.IServiceWireEncoder;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.messages.SaslNegotiateMessage;

import org.jboss.netty.buffer.ChannelBuffer;

public class SaslNegotiateMessageFormat implements IServiceWireMessageFormat {

  public void formatMessage(ChannelBuffer buffer, IServiceWireEncoder encoder, IServiceWireMessage msg)
    throws ServiceWireCodecException
  {
    // Any other message type raises IllegalArgumentException, not a codec exception, so
    // WireFormatV1_0 passes it through without wrapping it.
    if (!(msg instanceof SaslNegotiateMessage))
      throw new IllegalArgumentException("expected " + SaslNegotiateMessage.class.getName());  //$NON-NLS-1$
    SaslNegotiateMessage message = (SaslNegotiateMessage)msg;
    CodecUtils.encodeStringArray(buffer, encoder, message.getMechanisms());
  }

  public IServiceWireMessage parseMessage(ChannelBuffer buffer, IServiceWireDecoder decoder)
    throws ServiceWireCodecException
  {
    String[] mechanisms = CodecUtils.decodeStringArray(buffer, decoder);
    return new SaslNegotiateMessage(mechanisms);
  }

}
