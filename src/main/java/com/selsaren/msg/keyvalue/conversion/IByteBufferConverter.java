package com.selsaren.msg.keyvalue.conversion;

import com.syvirel.fwk.types.IExtendedPluginValue;

import java.nio.ByteBuffer;

/**
 * This is a plugin API to class that performs conversion from {@link ByteBuffer} byte buffer to an object and back.
 * The goal is to provide a common implementation point to allow conversion, whatever the input format of the
 * ByteBuffer byte buffer.
 * The object instance can be a simple JSON object, a String, any other Java object, or only a byte array.
 * <p>
 * The implementations are used on both top-level and low-level parts of the key value message-services.
 * The middle level part which generally handles topics, message or subscriber level, this part is always handling
 * objects.
 * The lowest part of message services, which handles hardware-related operations like ByteBuffer input read or
 * simple byte bufffer output to write.
 * The middle level part converts objects to a {@link ByteBuffer} byte buffer and allows to easily transfer this object
 * using simple bytes based input/output streams. These streams then need an implementation able to convert an event
 * described as simply a ByteBuffer to a strongly typed object.
 * This is an extended plugin, in order to provide this implementation to message-services.
 *
 *
 * @param <T> type of the object to deserialize to
 */
public interface IByteBufferConverter<T> extends IExtendedPluginValue {

	/**
	 * Convert a byte buffer stream to an object
	 *
	 * @param bb a {@link ByteBuffer} ByteBuffer containing the message to dispatch
	 * @return new instance of <code>T</code> deserialized from byte buffer
	 */
	T convertFromByteBuffer(ByteBuffer bb);

	/**
	 * Convert an object to a byte buffer stream to an byte buffer
	 *
	 * @param input typed data to convert to {@link ByteBuffer}
	 * @return {@link ByteBuffer} byte buffer holding provided data. Use {@link ByteBuffer#remaining()} to determine the number of remaining
	 * bytes.
	 */
	ByteBuffer convertToByteBuffer(T input);
}
