package com.syvirel.fwk.serialization;

import com.syvirel.fwk.types.IExtendedPluginValue;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;

/**
 * Serializer interface for {@link IPluginValue}s. 
 */
public interface ISerializer extends Serializable, IExtendedPluginValue {

	/**
	 * Serialize argument object into a String representation
	 * 
	 * @param obj Object to transform into a string representation
	 * @return String representation of {@code obj}
	 * @throws SerializerException Exception raised when serialization failed
	 */
	public Object serialize(Object obj) throws SerializerException;
	
	/**
	 * Serialize argument object to argument output
	 * 
	 * @param obj Object to serialize
	 * @param out Output on which to write the object representation
	 * @throws SerializerException Exception raised when serialization failed
	 */
	public void serialize(Object obj, Writer out) throws SerializerException;
	
	/**
	 * Serialize argument object to argument output
	 * @param obj Object to serialize
	 * @param out Output on which to write the object representation
	 * @throws SerializerException Exception raised when serialization failed
	 */
	public void serialize(Object obj, OutputStream out) throws SerializerException;
	
	/**
	 * Serialize argument object to argument output
	 * @param obj Object to serialize
	 * @param out Output on which to write the object representation
	 * @throws SerializerException Exception raised when serialization failed
	 */
	public void serialize(Object obj, Object out) throws SerializerException;
	
	/**
	 * Deserialize serial description to the corresponding object instance
	 * @param in argument input
	 * @return Deserialized object
	 * @throws SerializerException
	 */
	public Object deserialize(Reader in) throws SerializerException;
	
	/**
	 * Deserialize serial description to the corresponding object instance
	 * @param in argument input
	 * @return Deserialized object
	 * @throws SerializerException
	 */
	public Object deserialize(InputStream in) throws SerializerException;
	
	/**
	 * Deserialize serial description to the corresponding object instance
	 * @param obj argument input
	 * @return Deserialized object
	 * @throws SerializerException
	 */
	public Object deserialize(Object obj) throws SerializerException;
}
