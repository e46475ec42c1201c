package com.selsaren.util.impl;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;

/**
 * Helpers for {@link java.io.Externalizable} implementations.
 */
public class SerializationUtil {

	private SerializationUtil() {}

	/**
	 * Writes a collection: its size, then its elements. A {@code null} collection is written with
	 * the size -1.
	 *
	 * @param out the output
	 * @param collection the collection
	 * @throws IOException on a write failure
	 */
	public static void writeExternalCollection(final ObjectOutput out, final Collection<?> collection) throws IOException {
		if (collection == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(collection.size());
		for (final Object element : collection) {
			out.writeObject(element);
		}
	}

	/**
	 * Reads a collection written by {@link #writeExternalCollection(ObjectOutput, Collection)}.
	 *
	 * @param <T> the element type
	 * @param <C> the collection type
	 * @param in the input
	 * @param target the collection the elements are added to
	 * @return the target, or {@code null} if a {@code null} collection was written
	 * @throws IOException on a read failure
	 * @throws ClassNotFoundException if the class of an element is unknown
	 */
	@SuppressWarnings("unchecked")
	public static <T, C extends Collection<T>> C readExternalCollection(final ObjectInput in, final C target)
			throws IOException, ClassNotFoundException {
		final int size = in.readInt();
		if (size < 0) {
			return null;
		}
		for (int i = 0; i < size; i++) {
			target.add((T) in.readObject());
		}
		return target;
	}

}
