/*
 * Base class for record formats that can only be read. Subclasses supply the field count, names,
 * index and type, and this class derives each field's content class, data type and default value
 * from getFieldType. Every method that creates or writes records throws
 * UnsupportedOperationException through throwForReadonly. writeExternal and readExternal throw the
 * same exception type through throwNotSerializable. getContentClass and getType are final, so they
 * cannot drift from getFieldType; getDefault and useDefault are not final and can be overridden.
 */
package com.ixdaro.tech.records.internal;

import com.ixdaro.type.IFieldType;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IWritableRecord;
import com.selsaren.store.record.IWritableRecordBlock;

import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Implementation of {@link IRecordFormat} for read-only record formats. Enforces invariants on
 * read-only APIs:
 *
 * <ul>
 *       <li>{@link IRecordFormat#getContentClass(int)}
 *       <li>{@link IRecordFormat#getType(int)}
 * </ul>
 *
 * and throws an exception for unsupported APIs, such as {@link #writeExternal(ObjectOutput)}.
 */
public abstract class AReadonlyRecordFormat implements IRecordFormat {

    /** Protected constructor to prevent external instantiation. */
    @SuppressWarnings("DmiCallingNotSupportedMethod")
    protected AReadonlyRecordFormat() {
        // do nothing - to prevent external instantiation.
    }

    /** {@inheritDoc} */
    @Override
    public abstract int getFieldCount();

    /** {@inheritDoc} */
    @Override
    public abstract String getFieldName(final int fieldIndex);

    /** {@inheritDoc} */
    @Override
    public abstract int getFieldIndex(final String fieldName);

    /** {@inheritDoc} */
    @Override
    public abstract IFieldType getFieldType(final int fieldIndex);

    /** {@inheritDoc} */
    @Override
    public final Class<?> getContentClass(final int fieldIndex) {
        // Derived from the field type, so a subclass only has to supply getFieldType to get a
        // consistent content class.
        return getFieldType(fieldIndex).getDataClass();
    }

    /** {@inheritDoc} */
    @Override
    public final int getType(final int fieldIndex) {
        return getFieldType(fieldIndex).getDataType();
    }

    /** {@inheritDoc} */
    @Override
    public Object getDefault(final int fieldIndex) {
        // Unlike the two methods above, this can be overridden, for example to give a field a
        // different default value.
        return getFieldType(fieldIndex).getDefaultValue();
    }

    /** {@inheritDoc} */
    @Override
    public boolean useDefault(int fieldIndex, Object value) {
        // Not final, so a subclass may answer this query, but by default it throws like every
        // write method here.
        return throwForReadonly();
    }

    /** {@inheritDoc} */
    @Override
    public final IWritableRecord newRecord() {
        return throwForReadonly();
    }

    /** {@inheritDoc} */
    @Override
    public final IRecord newRecord(final Object... tuple) {
        return throwForReadonly();
    }

    /** {@inheritDoc} */
    @Override
    public final void writeDefault(IWritableRecord writableRecord, int fieldIndex) {
        throwForReadonly();
    }

    /** {@inheritDoc} */
    @Override
    public final int writeDefault(
        IWritableRecordBlock<?> records,
        int fieldIndex,
        int[] fromRows,
        int numRows
    ) {
        // The return is needed only to satisfy the compiler; the call always throws, so no row
        // count is ever produced.
        return throwForReadonly();
    }

    /**
     * The generic return type lets one helper sit in a return statement of any type (boolean, int,
     * records) or in a void method; it never returns normally.
     */
    @SuppressWarnings({"SameReturnValue", "unchecked"})
    private static <T> T throwForReadonly() {
        throw new UnsupportedOperationException("This record can only be read.");
    }

    /** {@inheritDoc} */
    @Override
    public final void writeExternal(final ObjectOutput objectOutput) {
        throwNotSerializable();
    }

    /** {@inheritDoc} */
    @Override
    public final void readExternal(final ObjectInput objectInput) {
        throwNotSerializable();
    }

    /**
     * Used by both serialization methods, so instances cannot be written out or read back through
     * Externalizable.
     */
    private static void throwNotSerializable() {
        throw new UnsupportedOperationException("Non-serializable format");
    }
}
