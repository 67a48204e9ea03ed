/*
 * Implements version 1.0 of the service wire format. It writes and reads a one-byte message type
 * and hands the body to the per-type IServiceWireMessageFormat that getFormat picks. Callers
 * encode or decode the type first, then format or parse the body with that type, using encoders
 * and decoders from the codec that createCodec builds for the configured codec version. Most body
 * formats are shared static constants; only the endpoint failure format is built per instance,
 * since it depends on the resolver passed to the constructor. Codec errors raised by any body
 * format come back out as ServiceWireFormatException.
 */
package com._1c.v8.swp.internal.messages;

import com._1c.v8.core.DefaultThrowableResolver;
import com._1c.v8.core.IThrowableResolver;
import com._1c.v8.core.ThrowableResolverChain;
import com._1c.v8.swp.IServiceWireFormat;
import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.IServiceWireMessageFormat;
import com._1c.v8.swp.ProtocolConstants;
import com._1c.v8.swp.ServiceWireFormatException;
import com._1c.v8.swp.ServiceWireThrowableResolver;
import com._1c.v8.swp.codec.IServiceWireCodec;
import com._1c.v8.swp.codec.IServiceWireCodecFactory;
import com._1c.v8.swp.codec.IServiceWireDecoder;
import com._1c.v8.swp.codec.IServiceWireEncoder;
import com._1c.v8.swp.codec.ServiceWireCodecException;
import com._1c.v8.swp.messages.MessageType;

import org.jboss.netty.buffer.ChannelBuffer;

public class WireFormatV1_0
  implements
    IServiceWireFormat
{

  /**
   * Chains ServiceWireThrowableResolver ahead of DefaultThrowableResolver. It is also the fallback
   * when no usable resolver is supplied, and the disconnect and SASL failure formats use it as
   * their resolver.
   */
  private static final IThrowableResolver DEFAULT_THROWABLE_RESOLVER =
    new ThrowableResolverChain(new ServiceWireThrowableResolver(), new DefaultThrowableResolver());

  /**
   * These formats are shared by every instance, so they must not keep per-connection state.
   * Disconnect and SASL failure always use the default resolver, whatever resolver the constructor
   * receives.
   */
  private static final IServiceWireMessageFormat CONNECT_FORMAT = new ConnectMessageFormat();
  private static final IServiceWireMessageFormat CONNECT_ACK_FORMAT = new ConnectAckMessageFormat();
  private static final IServiceWireMessageFormat START_TLS_FORMAT = new StartTlsMessageFormat();
  private static final IServiceWireMessageFormat DISCONNECT_FORMAT = new DisconnectMessageFormat(
    DEFAULT_THROWABLE_RESOLVER);
  private static final IServiceWireMessageFormat SASL_NEGOTIATE_FORMAT = new SaslNegotiateMessageFormat();
  private static final IServiceWireMessageFormat SASL_AUTH_FORMAT = new SaslAuthMessageFormat();
  private static final IServiceWireMessageFormat SASL_CHALLENGE_FORMAT = new SaslChallengeMessageFormat();
  private static final IServiceWireMessageFormat SASL_SUCCESS_FORMAT = new SaslSuccessMessageFormat();
  private static final IServiceWireMessageFormat SASL_FAILURE_FORMAT = new SaslFailureMessageFormat(
    DEFAULT_THROWABLE_RESOLVER);
  private static final IServiceWireMessageFormat SASL_ABORT_FORMAT = new SaslAbortMessageFormat();
  private static final IServiceWireMessageFormat ENDPOINT_OPEN_FORMAT = new EndpointOpenMessageFormat();
  private static final IServiceWireMessageFormat ENDPOINT_OPEN_ACK_FORMAT = new EndpointOpenAckMessageFormat();
  private static final IServiceWireMessageFormat ENDPOINT_CLOSE_FORMAT = new EndpointCloseMessageFormat();
  private static final IServiceWireMessageFormat KEEP_ALIVE_FORMAT = new KeepAliveMessageFormat();

  private final IServiceWireCodecFactory codecFactory;
  private final short codecVersion;
  private final IThrowableResolver throwableResolver;
  /**
   * The only per-instance format, because it carries the resolver chosen in the constructor.
   */
  private final IServiceWireMessageFormat endpointFailureFormat;

  public WireFormatV1_0(IServiceWireCodecFactory codecFactory, short codecVersion,
    IThrowableResolver throwableResolver)
  {
    this.codecFactory = codecFactory;
    this.codecVersion = codecVersion;
    // A null resolver and a ServiceWireThrowableResolver instance are treated the same: both use
    // the default chain, which already begins with a ServiceWireThrowableResolver.
    if (null == throwableResolver || throwableResolver instanceof ServiceWireThrowableResolver)
    {
      this.throwableResolver = DEFAULT_THROWABLE_RESOLVER;
      this.endpointFailureFormat = new EndpointFailureMessageFormat(DEFAULT_THROWABLE_RESOLVER);
    }
    else
    {
      // getThrowableResolver returns the custom resolver unchanged. Endpoint failures, however,
      // resolve through a chain that tries the custom resolver first and then the default chain.
      this.throwableResolver = throwableResolver;
      this.endpointFailureFormat = new EndpointFailureMessageFormat(new ThrowableResolverChain(throwableResolver,
        DEFAULT_THROWABLE_RESOLVER));
    }
  }

  @Override
  public short getVersion()
  {
    // Fixed at 1.0 whatever the constructor receives; only the codec version varies per instance.
    return ProtocolConstants.VERSION_1_0;
  }

  @Override
  public short getCodecVersion()
  {
    return codecVersion;
  }

  @Override
  public IThrowableResolver getThrowableResolver()
  {
    return throwableResolver;
  }

  @Override
  public IServiceWireCodec createCodec() throws ServiceWireCodecException
  {
    // Each call asks the factory for a new codec of the configured version, and any
    // ServiceWireCodecException from the factory propagates unchanged.
    return codecFactory.createCodec(codecVersion);
  }

  @Override
  public void encodeType(ChannelBuffer buffer, IServiceWireEncoder encoder, MessageType type)
    throws ServiceWireCodecException
  {
    // The type goes out as one byte holding the MessageType raw code; for example, KEEP_ALIVE is
    // written as 0x10.
    encoder.encodeByte(buffer, type.raw());
  }

  @Override
  public MessageType decodeType(ChannelBuffer buffer, IServiceWireDecoder decoder)
    throws ServiceWireCodecException
  {
    byte code = decoder.decodeByte(buffer);
    // For an unknown code such as 0x11, fromByte throws IllegalArgumentException, which propagates
    // out of this method.
    MessageType result = MessageType.fromByte(code);
    if (result == null)
      throw new ServiceWireCodecException("message type expected"); //$NON-NLS-1$

    return result;
  }

  @Override
  public void formatMessage(ChannelBuffer buffer, IServiceWireEncoder encoder, IServiceWireMessage msg)
    throws ServiceWireFormatException
  {
    // getFormat runs outside the try, so the IllegalArgumentException it throws for an unmapped
    // type is not wrapped.
    IServiceWireMessageFormat messageFormat = getFormat(msg.getType());
    try
    {
      messageFormat.formatMessage(buffer, encoder, msg);
    }
    catch (ServiceWireCodecException e)
    {
      // Wrapping the error means callers deal with a single format exception type, with the codec
      // failure kept as its cause.
      throw new ServiceWireFormatException("Message format error", e);
    }
  }

  @Override
  public IServiceWireMessage parseMessage(ChannelBuffer buffer, IServiceWireDecoder decoder, MessageType messageType)
    throws ServiceWireFormatException
  {
    // messageType is expected to come from decodeType on the same buffer, and that byte must be
    // read before the body.
    IServiceWireMessageFormat messageFormat = getFormat(messageType);
    IServiceWireMessage msg;
    try
    {
      msg = messageFormat.parseMessage(buffer, decoder);
    }
    catch (ServiceWireCodecException e)
    {
      throw new ServiceWireFormatException("Message format error", e);
    }
    return msg;
  }

  private IServiceWireMessageFormat getFormat(MessageType messageType)
  {
    // NEGOTIATE and ENDPOINT_MESSAGE have no case here, so they reach the default branch and throw
    // IllegalArgumentException.
    switch (messageType)
    {
    case CONNECT:
      return CONNECT_FORMAT;
    case CONNECT_ACK:
      return CONNECT_ACK_FORMAT;
    case START_TLS:
      return START_TLS_FORMAT;
    case DISCONNECT:
      return DISCONNECT_FORMAT;
    case SASL_NEGOTIATE:
      return SASL_NEGOTIATE_FORMAT;
    case SASL_AUTH:
      return SASL_AUTH_FORMAT;
    case SASL_CHALLENGE:
      return SASL_CHALLENGE_FORMAT;
    case SASL_SUCCESS:
      return SASL_SUCCESS_FORMAT;
    case SASL_FAILURE:
      return SASL_FAILURE_FORMAT;
    case SASL_ABORT:
      return SASL_ABORT_FORMAT;
    case ENDPOINT_OPEN:
      return ENDPOINT_OPEN_FORMAT;
    case ENDPOINT_OPEN_ACK:
      return ENDPOINT_OPEN_ACK_FORMAT;
    case ENDPOINT_CLOSE:
      return ENDPOINT_CLOSE_FORMAT;
    case ENDPOINT_FAILURE:
      // Returns the instance field, not a shared constant, because this format carries this
      // instance's resolver.
      return endpointFailureFormat;
    case KEEP_ALIVE:
      return KEEP_ALIVE_FORMAT;
    default:
      throw new IllegalArgumentException("unknown message type");
    }
  }

}
