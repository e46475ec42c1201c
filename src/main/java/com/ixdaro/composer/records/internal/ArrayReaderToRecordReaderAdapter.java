/*
 * Exposes an array reader as a record reader by passing the null check and every typed read
 * straight to the wrapped reader with the same field index. The format is kept exactly as supplied
 * to the constructor. Nothing is buffered here, so each value reflects whatever row or position
 * the wrapped reader is on at the moment of the read.
 */
package com.ixdaro.composer.records.internal;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.ARecordReader;

/** Adapter to allow to use an {@link IArrayReader} as an {@link IRecordReader} */
public final class ArrayReaderToRecordReaderAdapter extends ARecordReader {
    /** Schema of the records being read */
    private final IRecordFormat format;

    /** Underlying array reader */
    private final IArrayReader reader;

    /** Constructor */
    public ArrayReaderToRecordReaderAdapter(IRecordFormat format, IArrayReader reader) {
        super();
        // Both fields are stored without null checks, so a null reader only fails, with a
        // NullPointerException, at the first read.
        this.format = format;
        this.reader = reader;
    }

    /** {@inheritDoc} */
    @Override
    public IRecordFormat getFormat() {
        return format;
    }

    @Override
    public boolean isNull(int field) {
        // Field indexes are not range-checked here; the wrapped reader's own rules decide what an
        // out-of-range field does.
        return reader.isNull(field);
    }

    @Override
    public Object read(int field) {
        return reader.read(field);
    }

    @Override
    public boolean readBoolean(int field) {
        return reader.readBoolean(field);
    }

    @Override
    public int readInt(int field) {
        return reader.readInt(field);
    }

    @Override
    public long readLong(int field) {
        return reader.readLong(field);
    }

    @Override
    public double readDouble(int field) {
        return reader.readDouble(field);
    }

    @Override
    public float readFloat(int field) {
        return reader.readFloat(field);
    }
}
