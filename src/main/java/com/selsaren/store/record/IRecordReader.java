package com.selsaren.store.record;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.store.record.impl.Records;
import com.syvirel.fwk.IClone;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Decoratable record reader interface.
 *
 */
public interface IRecordReader extends IArrayReader, IClone<IRecord> {

	/**
	 * Returns the format/schema of this record
	 *
	 * @return the format/schema of this record
	 */
	public IRecordFormat getFormat();

	/**
	 * Return hashcode of an individual field content
	 * @param fieldIndex
	 * @return
	 */
	public default int readHashCode(int fieldIndex) {
		// A null field value hashes to 0. Overrides must agree with read for equal contents.
		return Objects.hashCode(this.read(fieldIndex));
	}

	/**
	 * Return the value of a field from its name
	 * @param fieldName
	 * @return
	 */
	public default Object read(String fieldName) {
		final int fieldIndex = getFormat().getFieldIndex(fieldName);
		// A negative index means the name is unknown. Throwing here names the record and the field
		// rather than passing a bad index to read.
		if (fieldIndex < 0) {
			throw new IllegalArgumentException("Record " + this + " does not have a field named '" + fieldName + "'.");
		}
		return read(fieldIndex);
	}

	/**
	 * Transfer the content of this element into a visitor.
	 *
	 * @param acceptor visitor
	 */
	public default void transfer(IRecordAcceptor acceptor) {
		Records.transfer(this, acceptor);
	}

	/**
	 * Transfer the content of this element into an Object tuple.
	 *
	 * @param tuple tuple
	 */
	public default void transfer(Object[] tuple) {
		final IRecordFormat format = getFormat();
		final int numFields = format.getFieldCount();
		// tuple must have at least getFieldCount() slots, or indexing fails; slots past the field
		// count are left untouched.
		for (int fieldIndex = 0; fieldIndex < numFields; fieldIndex++) {
			tuple[fieldIndex] = read(fieldIndex);
		}
	}

	/**
	 * Transform the content of this record to an array of objects.
	 *
	 * @return an array of objects that represents the record, with each element corresponding to the value of a field.
	 */
	public default Object[] toTuple() {
		final IRecordFormat format = getFormat();
		final int fieldCount = format.getFieldCount();
		// Sized to exactly the field count, so transfer fills every slot.
		final Object[] tuple = new Object[fieldCount];

		this.transfer(tuple);

		return tuple;
	}

	/**
	 * Transforms the contents of this record to an immutable list, with fields as list elements.
	 *
	 * @return an {@link java.util.Collections#unmodifiableList unmodifiable} list containing the values stored in this record.
	 */
	public default List<Object> toList() {
		final IRecordFormat format = this.getFormat();
		final int fieldCount = format.getFieldCount();

		// The list is wrapped as unmodifiable; fields read as null are kept as null elements.
		return IntStream.range(0, fieldCount)
				.mapToObj(this::read)
				.collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
	}
}
