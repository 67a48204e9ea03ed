package com._1c.v8.swp;

import com._1c.v8.swp.codec.CodecUtils;
import com._1c.v8.swp.codec.ServiceWireType;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Набор стандартный вспомогательных методов протокола.
 */
public final class ProtocolUtils
{

	/**
	 * Выполняет замену типизированного формата протокола строковым представлением "major.minor".
	 * 
	 * @param ver
	 *            Целочисленное представление версии протокола.
	 * 
	 * @return Версия в представлении строки.
	 */
    public final static String versionToString(short ver)
    {
        // Version 0x0100 splits into low byte 0 and high byte 1, giving "1.0"; the casts are
        // signed, so a byte of 0x80 or above prints as a negative number.
        byte minor = (byte)ver;
        byte major = (byte)(ver>>>8);
        
        return Byte.toString(major)+"."+Byte.toString(minor);
    }

	/**
	 * Выполняет замену строкового имени параметра протокола короткой или нулевой записью параметра соединения.
	 * 
	 * @param name
	 *            Полное строковое имя параметра протокола.
	 * 
	 * @return Короткая запись параметра соединения или <b>null</b> если параметр не относится к
	 *         {@link ProtocolConstants ProtocolConstants}.
	 */
	public static String getConnectionParameterName(String name)
	{
        // Only keys with the protocol prefix are accepted; the name must not be null.
        if(name.startsWith(ProtocolConstants.PROTOCOL_PARAMETERS_PREFIX,0))
        {
            // For example "nipple.swp.protocol.sasl.methods" becomes "sasl.methods"; the prefix
            // itself gives an empty name.
            return name.substring(ProtocolConstants.PROTOCOL_PARAMETERS_PREFIX.length());
        }

		return null;
	}

	/**
	 * Выполняет сборку параметров соединения из переданных параметров протокола.
	 * 
	 * @param parameters
	 *            Параметры протокола.
	 * 
	 * @return Параметры соединения в виде пары {@code <Ключ, Значение>}.
	 */
	public static Map<String, ?> getConnectionParameters(Properties parameters)
	{
        HashMap<String, Object> params = new HashMap<String,Object>();
        // Properties keys that are not strings are skipped; defaults chained into the Properties
        // are not visited because keySet only holds direct entries.
        for(Object key:parameters.keySet())
        {
            if(!(key instanceof String))
            {
                continue;
            }

            String param = ProtocolUtils.getConnectionParameterName((String)key);
            if(param != null)
            {
                Object value = parameters.get(key);
                if(value != null)
                {
                    // A value is copied only when CodecUtils recognises its class, so null values
                    // and values of types the codec cannot handle are left out.
                    ServiceWireType type = CodecUtils.detectType(value.getClass());
                    if(type != null)
                        params.put(param, value);
                }
            }
		}
        return params;
	}

	/**
	 * Закрытый метод для исключения генерации объектов от данного класса.
	 */
	private ProtocolUtils()
	{
	}

}
