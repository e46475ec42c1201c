/*
 * Exposes an IRecordBlock as a columnar table of measure fields plus one timestamp column. The
 * constructor gives each distinct field name of the measures a column position and puts the
 * timestamp column after them under the name "update". It then builds one IArray per position.
 * Each column reads the record block on every call by its field index. If a dictionary is
 * registered for the field, the column reads an int from the block and looks that position up in
 * the dictionary. Table reads go to columns[column], so callers get positions from getColumnIndex.
 */
package com.syvirel.biz.pivot.contribution.impl;

import com.ixdaro.chunks.cells.IReadableArrayCursor;
import com.ixdaro.chunks.cells.impl.ReadableArrayCursor;
import com.selsaren.agg.ITimestamp;
import com.selsaren.chunk.IArray;
import com.selsaren.chunk.impl.ChunkSingleTimestamp;
import com.selsaren.column.IColumnarTable;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordFormat;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link IColumnarTable} wrapping an {@link IRecordBlock}, with one column per measure field
 * plus a timestamp column.
 *
 */
public class RecordBlockMeasureStore implements IColumnarTable {

    /**
     * Record block read by both inner column classes, which reach it through the enclosing
     * instance.
     */
    protected final IRecordBlock<?> underlying;
    
    /**
     * Indexed by the positions in columnIndexes; the timestamp column sits at timestampIndex.
     */
    protected final IArray[] columns;
    
    protected final ChunkSingleTimestamp timestampColumn;
    
    /**
     * One past the last measure field position, so the timestamp is always the last column.
     */
    protected int timestampIndex;
    
    /**
     * Field name to column position; measures that share a field name share one position.
     */
    protected final Map<String, Integer> columnIndexes;
    
    public RecordBlockMeasureStore(IRecordBlock<?> underlying,
            ITimestamp timestamp,
            IAggregatedMeasure<?, ?>[] measures,
            Map<String, IDictionary<Object>> dictionaries) {
        super();
        this.underlying = underlying;
        
        this.columnIndexes  = new HashMap<>(measures.length + 1);
        
        int pos = 0;
        for (IAggregatedMeasure<?, ?> measure : measures) {
            for (String fieldName : measure.getFieldNames()) {
                // putIfAbsent returns null only for a name not yet seen, so pos advances once per
                // distinct name. For measures with fields [a,b] and [b,c] this gives a=0, b=1,
                // c=2, and the timestamp lands at 3.
                if(null == this.columnIndexes.putIfAbsent(fieldName, pos)) {
                    pos++;
                }
            }
        }
        
        // timestampColumn and timestampIndex must both be set before createColumns runs, because
        // createColumns reads both fields.
        this.timestampColumn = this.createTimeStampColumn(timestamp);
        this.timestampIndex = pos;
        this.columnIndexes.put("update", timestampIndex);
        this.columns = this.createColumns(columnIndexes, this.underlying, dictionaries);
    }

    /**
     * Sizes the array by the number of mapped names. For each name it resolves the field's index
     * in the block's record format, then chooses a dictionary-backed column or a plain column by
     * whether the name has a dictionary.
     */
    protected IArray[] createColumns(Map<String, Integer> columnIndexes, IRecordBlock<?> underlying, Map<String, IDictionary<Object>> dictionaries) {
        final IArray[] columnArray = new IArray[columnIndexes.size()];
        IRecordFormat recordFormat = underlying.getRecordFormat();
        for(Map.Entry<String, Integer> entry: columnIndexes.entrySet()) {
            final String fieldName = entry.getKey();
            final Integer fieldIndexInMeasureStore = entry.getValue();
            // Leaves a position alone if it already holds a column.
            if(columnArray[fieldIndexInMeasureStore] != null) {
                continue;
            }
            final int fieldIndex  = recordFormat.getFieldIndex(fieldName);
            
            if(dictionaries.containsKey(fieldName)) {
                IDictionary<Object> dictionary = dictionaries.get(fieldName);
                columnArray[fieldIndexInMeasureStore] = new RecordBlockMeasureStoreDictionarizedColumn(fieldIndex, dictionary);
            } else {
                columnArray[fieldIndexInMeasureStore] = new RecordBlockMeasureStoreColumn(fieldIndex);
            }
        }
        // Whatever the loop built at the timestamp position is replaced here by the shared
        // timestamp column.
        columnArray[timestampIndex] = this.timestampColumn;
        return columnArray;
    }

    @Override
    public IArray getColumn(int columnIndex) {
        return columns[columnIndex];
    }
    
    @Override
    public boolean isNull(int row, int column) {
        return columns[column].isNull(row);
    }
    
    @Override
    public Object read(int row, int column) {
        return columns[column].read(row);
    }
    
    @Override
    public boolean readBoolean(int row, int column) {
        return columns[column].readBoolean(row);
    }
    
    @Override
    public int readInt(int row, int column) {
        return columns[column].readInt(row);
    }
    
    @Override
    public long readLong(int row, int column) {
        return columns[column].readLong(row);
    }
    
    @Override
    public double readDouble(int row, int column) {
        return columns[column].readDouble(row);
    }
    
    @Override
    public float readFloat(int row, int column) {
        return columns[column].readFloat(row);
    }
    
    @Override
    public List<String> getColumnNames() {
        // Names come out in HashMap iteration order, not column order, so list index i is not
        // necessarily column i.
        return new ArrayList<String>(this.columnIndexes.keySet());
    }
    
    @Override
    public int getColumnIndex(String columnName) {
        // The Integer is unboxed, so a name that is not mapped throws NullPointerException.
        return this.columnIndexes.get(columnName);
    }
    
    /**
     * Overridable hook, called from the constructor before the columns are built.
     */
    protected ChunkSingleTimestamp createTimeStampColumn(ITimestamp timestampToUse) {
       return new ChunkSingleTimestamp(timestampToUse);
    }
    
    /**
     * <code>IArray</code> reading one column of the underlying {@link IRecordBlock}.
     *
     */
    protected class RecordBlockMeasureStoreColumn implements IArray {

        /** The index of the column in the underlying record block */
        protected final int columnIndex;
        
        /**
         * The index is the field's position in the record format, not its position in this store.
         */
        public RecordBlockMeasureStoreColumn(int index) {
            this.columnIndex = index;
        }

        @Override
        public boolean isNull(final int position) {
            return RecordBlockMeasureStore.this.underlying.isNull(position, columnIndex);
        }

        @Override
        public Object read(final int position) {
            return underlying.read(position, columnIndex);
        }

        @Override
        public boolean readBoolean(final int position) {
            return underlying.readBoolean(position, columnIndex);
        }

        @Override
        public int readInt(final int position) {
            return underlying.readInt(position, columnIndex);
        }

        @Override
        public long readLong(final int position) {
            return underlying.readLong(position, columnIndex);
        }

        @Override
        public double readDouble(final int position) {
            return underlying.readDouble(position, columnIndex);
        }
        
        @Override
        public float readFloat(final int position) {
            return underlying.readFloat(position, columnIndex);
        }

        @Override
        public IReadableArrayCursor createArrayCursor() {
            return new ReadableArrayCursor(this);
        }
    }
    
    /**
     * <code>IArray</code> reading one column of the underlying {@link IRecordBlock} whose values are positions
     * in a dictionary.
     *
     */
    protected class RecordBlockMeasureStoreDictionarizedColumn implements IArray {

        /** The index of the column in the underlying record block */
        protected final int columnIndex;
        
        /**
         * Maps the int stored in the record block to the value it stands for.
         */
        protected final IDictionary<?> underlyingDictionary;

        public RecordBlockMeasureStoreDictionarizedColumn(int columnIndex, IDictionary<?> underlyingColumn) {
            super();
            this.columnIndex = columnIndex;
            this.underlyingDictionary = underlyingColumn;
        }

        @Override
        public boolean isNull(final int position) {
            // Null means the dictionary entry at the stored position is null, not that the block
            // cell is null.
            int positionInDictionary = underlying.readInt(position, columnIndex);
            return underlyingDictionary.read(positionInDictionary) == null;        }

        @Override
        public Object read(final int position) {
            int positionInDictionary = underlying.readInt(position, columnIndex);
            return underlyingDictionary.read(positionInDictionary);
        }

        @Override
        public boolean readBoolean(final int position) {
            int positionInDictionary = underlying.readInt(position, columnIndex);
            // Unboxes the dictionary value, so a non-Boolean entry throws ClassCastException and a
            // null entry throws NullPointerException.
            return (Boolean)underlyingDictionary.read(positionInDictionary);
        }

        @Override
        public int readInt(final int position) {
            int positionInDictionary = underlying.readInt(position, columnIndex);
            // Any Number works, converted with Java's narrowing rules; a dictionary value of 3.7
            // read this way gives 3.
            return ((Number)underlyingDictionary.read(positionInDictionary)).intValue();
        }

        @Override
        public long readLong(final int position) {
            int positionInDictionary = underlying.readInt(position, columnIndex);
            return ((Number)underlyingDictionary.read(positionInDictionary)).longValue();
        }

        @Override
        public double readDouble(final int position) {
            int positionInDictionary = underlying.readInt(position, columnIndex);
            return ((Number)underlyingDictionary.read(positionInDictionary)).doubleValue();
        }
        
        @Override
        public float readFloat(final int position) {
            int positionInDictionary = underlying.readInt(position, columnIndex);
            return ((Number)underlyingDictionary.read(positionInDictionary)).floatValue();
        }
        
        @Override
        public IReadableArrayCursor createArrayCursor() {
            // The cursor walks this column, so each value still goes through the dictionary
            // lookup.
            return new ReadableArrayCursor(this);
        }
    }
}
