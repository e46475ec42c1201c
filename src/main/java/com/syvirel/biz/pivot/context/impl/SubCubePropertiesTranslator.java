/*
 * Stores sub-cube properties under the key "subcube" as Base64 text of their Java serialization
 * form, and restores them by reversing both steps. Serialization failures are wrapped in
 * InternalServiceException.
 */
package com.syvirel.biz.pivot.context.impl;

import com.selsaren.fwk.services.InternalServiceException;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Base64;

public class SubCubePropertiesTranslator extends StringContextValueTranslator<ISubCubeProperties>{
	public static final String KEY = "subcube";

	@Override
	public Class<ISubCubeProperties> getContextInterface() {
		return ISubCubeProperties.class;
	}

	@Override
	public String key() {
		return KEY;
	}

	@Override
	protected String getContent(ISubCubeProperties instance) {
		try {
			// getContent cannot declare IOException, so the failure is rethrown unchecked, with
			// the instance included in the message.
			return serialize(instance);
		} catch (IOException e) {
			throw new InternalServiceException("Cannot serialize the SubCube properties " + instance, e);
		}
	}

	@Override
	protected ISubCubeProperties createInstance(String content) {
		try {
			// Text that is not valid Base64 makes the decoder throw IllegalArgumentException,
			// which this catch does not wrap.
			return deserialize(content);
		} catch (IOException | ClassNotFoundException e) {
			throw new InternalServiceException("Cannot deserialize content into SubCube properties. Content: " + content, e);
		}
	}

	protected static String serialize(ISubCubeProperties tree) throws IOException {
		// Both streams are closed by try-with-resources, and the byte array is read before that
		// happens.
		try(ByteArrayOutputStream s = new ByteArrayOutputStream() ; ObjectOutput out = new ObjectOutputStream(s)){
			out.writeObject(tree);
			return Base64.getEncoder().encodeToString(s.toByteArray());
		}
	}

	protected static ISubCubeProperties deserialize(String content) throws IOException, ClassNotFoundException {
		try(ByteArrayInputStream s = new ByteArrayInputStream(Base64.getDecoder().decode(content)) ; ObjectInput out = new ObjectInputStream(s)){
			final Object result = out.readObject();
			// The cast throws ClassCastException when the stream holds another type.
			return (ISubCubeProperties) result;
		}
	}
}
