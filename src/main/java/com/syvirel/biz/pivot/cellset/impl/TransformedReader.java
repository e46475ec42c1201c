/*
 * Computes and holds one transformed value at a time in a single typed cell buffer.
 * setTransformedValue records a position, clears the buffer and has the procedure write the result
 * into it. Every read method then serves that buffer only for the same position, so values must be
 * read before the next position is set.
 */
package com.syvirel.biz.pivot.cellset.impl;

import com.ixdaro.util.cells.IWritableCell;
import com.ixdaro.util.cells.impl.BooleanCell;
import com.ixdaro.util.cells.impl.DoubleCell;
import com.ixdaro.util.cells.impl.FloatCell;
import com.ixdaro.util.cells.impl.IntegerCell;
import com.ixdaro.util.cells.impl.LongCell;
import com.ixdaro.util.cells.impl.ObjectCell;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.ITransformProcedure;

/**
 * Cell reader reading only one transformed value at a time, and delegating to a {@link ITransformProcedure}
 * for the transformation logic.
 */
public class TransformedReader implements ITransformedReader{

    protected final ITransformProcedure transformProcedure;
    protected final IWritableCell valueBuffer;
    /**
     * Starts at 0, so before any setTransformedValue call, reads at position 0 pass the check and
     * see the buffer's initial empty state.
     */
    protected int position;

    public TransformedReader(ITransformProcedure transformProcedure){
        this.transformProcedure = transformProcedure;
        // The cell class is fixed once from the procedure's transformed type; any type other than
        // the five listed gets an object cell.
        switch(ExtendedContentType.fromType(transformProcedure.getTransformedType())) {
            case INTEGER:
                valueBuffer = IntegerCell.empty();
                break;
            case LONG:
                valueBuffer = LongCell.empty();
                break;
            case FLOAT:
                valueBuffer = FloatCell.empty();
                break;
            case DOUBLE:
                valueBuffer = DoubleCell.empty();
                break;
            case BOOLEAN:
                valueBuffer = BooleanCell.empty();
                break;
            default:
                valueBuffer = ObjectCell.empty();
        }
    }

    @Override
    public boolean setTransformedValue(int position, IPointLocationReader pointReader, IRecordReader underlyingValues){
        this.position = position;
        // Clearing first means that if the procedure writes nothing, isNull reports true rather
        // than returning the previous position's value.
        valueBuffer.writeNull();
        // The position is recorded and reads are allowed even when the procedure returns false.
        return transformProcedure.transform(pointReader, position, underlyingValues, valueBuffer);
    }

    @Override
    public boolean isNull(int position){
        checkCorrectPositionForRead(position);
        return valueBuffer.isNull();
    }

    @Override
    public Object read(int position) {
        checkCorrectPositionForRead(position);
        return valueBuffer.read();
    }

    @Override
    public boolean readBoolean(int position) {
        checkCorrectPositionForRead(position);
        return valueBuffer.readBoolean();
    }

    @Override
    public int readInt(int position) {
        checkCorrectPositionForRead(position);
        return valueBuffer.readInt();
    }

    @Override
    public long readLong(int position) {
        checkCorrectPositionForRead(position);
        return valueBuffer.readLong();
    }

    @Override
    public double readDouble(int position) {
        checkCorrectPositionForRead(position);
        return valueBuffer.readDouble();
    }

    @Override
    public float readFloat(int position) {
        checkCorrectPositionForRead(position);
        return valueBuffer.readFloat();
    }

    protected void checkCorrectPositionForRead(int position){
        // For example, after setTransformedValue(5, ...), readInt(5) reads the buffer while
        // readInt(4) throws.
        if (position != this.position){
            throw new IllegalArgumentException("This reader only contains a value for the last transformed position, which is "+this.position);
        }
    }

}
