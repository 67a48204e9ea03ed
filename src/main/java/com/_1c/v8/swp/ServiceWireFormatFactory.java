package com._1c.v8.swp;

import com._1c.v8.core.IThrowableResolver;
import com._1c.v8.swp.codec.IServiceWireCodecFactory;
import com._1c.v8.swp.internal.messages.WireFormatV1_0;

/**
 * Фабрика версий протокола. Создает указанный протокол.
 */
public final class ServiceWireFormatFactory 
	implements IServiceWireFormatFactory
{

	/**
	 * Фабрика кодеков.
	 */
    private final IServiceWireCodecFactory codecFactory;
	
	/**
	 * Определение исключения по ошибке, полученной по протоколу.
	 */
	private final IThrowableResolver throwableResolver;

	/**
	 * Определяет объект, создающий протокольные форматы.
	 * 
	 * @param codecFactory
	 *            Фабрика кодеков.
	 * @param throwableResolver
	 *            Определение исключения по ошибке, полученной по протоколу.
	 */
    public ServiceWireFormatFactory(final IServiceWireCodecFactory codecFactory,
        final IThrowableResolver throwableResolver)
	{
		// store contexts
        this.codecFactory = codecFactory;
        // Both factories are shared by every format this object creates; null is not checked here.
        this.throwableResolver = throwableResolver;
	}
    
	/**
	 * Получает версию протокола по умолчанию для данной фабрики протоколов.
	 * 
	 * @return Версия протокола.
	 * 
	 * @see ProtocolConstants
	 */
    @Override
	public short getDefaultVersion()
    {
		// This is the only version that createFormat(short, short) accepts.
		return ProtocolConstants.VERSION_1_0;
	}
	
	/**
	 * Создание формата протокола по умолчанию.
	 * 
	 * @return Каркас формата протокола.
	 */
    @Override
	public IServiceWireFormat createFormat()
	{
		// The codec version comes from the codec factory, not from any caller argument.
		return new WireFormatV1_0(this.codecFactory,this.codecFactory.getDefaultVersion(),this.throwableResolver);
	}

	/**
	 * Создание формата протокола указанной версии.
	 * 
	 * @param version
	 *            Версия протокола, используемого для создания формата.
	 * @param codecVersion
	 *            Версия кодека.
	 * 
	 * @return Каркас формата протокола.
	 * 
	 * @exception ServiceWireFormatException Исключение при неподдерживаемом формате.
	 */
    @Override
	public IServiceWireFormat createFormat(short version, short codecVersion)
        throws ServiceWireFormatException
	{
		IServiceWireFormat format;
		switch(version)
		{
			// The codec version is passed on as given; only the protocol version is checked here.
			case ProtocolConstants.VERSION_1_0:
				format = new WireFormatV1_0(this.codecFactory,codecVersion,this.throwableResolver);
				break;
			default:
				// Any version other than 1.0 is refused with an exception rather than a null
				// format.
				throw new ServiceWireFormatException("Unsupported wire format");
		}
		return format;
	}

}
