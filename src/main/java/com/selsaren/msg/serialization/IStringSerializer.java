package com.selsaren.msg.serialization;

import com.syvirel.fwk.serialization.SerializerException;
import com.syvirel.fwk.types.IPluginValue;

/**
 * Plugin value to serialize objects to Strings
 */
public interface IStringSerializer extends IPluginValue {

	/**
	 * Serialize the given Object into a String.
	 *
	 * @param object the object to serialize
	 * @return the serialized object
	 * @throws SerializerException if the serialization fails
	 */
	public String serialize(Object object) throws SerializerException;
}
