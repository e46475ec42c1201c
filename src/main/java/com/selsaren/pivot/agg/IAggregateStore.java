package com.selsaren.pivot.agg;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IGenericAggregation;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.column.IColumn;
import com.selsaren.column.IColumnarTable;
import com.syvirel.fwk.IClone;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A columnar table of aggregates: one column per aggregated element, plus a count column holding
 * the number of contributions of each row. A row whose count is {@code 0} holds no aggregate.
 * <p>
 * Cells are addressed by {@code (row, column)}.
 */
public interface IAggregateStore extends IColumnarTable, IClone<IAggregateStore>, Serializable {

	/** Name of the native field counting the contributions. */
	String CONTRIBUTORS_FIELD = "contributors";

	/** Name of the native field holding the last update timestamp. */
	String UPDATE_FIELD = "update";

	/**
	 * Tells whether an element aggregates a native field ({@value #CONTRIBUTORS_FIELD} or
	 * {@value #UPDATE_FIELD}) rather than a field of the source.
	 *
	 * @param element the aggregated element
	 * @return {@code true} if all its fields are native fields
	 */
	static boolean isNativeAggregation(final IAggregatedElement element) {
		final List<String> fields = element.getFieldNames();
		return !fields.isEmpty()
				&& fields.stream().allMatch(f -> CONTRIBUTORS_FIELD.equals(f) || UPDATE_FIELD.equals(f));
	}

	/**
	 * @return whether the chunks of this store are transient (on heap, not shared)
	 */
	boolean isTransient();

	@Override
	IColumn<?> getColumn(int columnIndex);

	/**
	 * @param columnIdx a column index
	 * @return the name of the column
	 */
	String getColumnName(int columnIdx);

	/**
	 * @param columnIdx a column index
	 * @return the data type of the column
	 */
	int getColumnDataType(int columnIdx);

	/**
	 * @return the number of columns, count column included
	 */
	int getColumnCount();

	/**
	 * @param columnIdx a column index
	 * @return the source fields aggregated in the column
	 */
	String[] getColumnInputFieldNames(int columnIdx);

	/**
	 * @param measureId a measure name
	 * @return the index of the column of the measure, or a negative value
	 */
	int getMeasureColumnIndex(String measureId);

	/**
	 * @return the index of the count column
	 */
	int getCountColumnIndex();

	/**
	 * @return the number of rows of a chunk
	 */
	int getChunkSize();

	/**
	 * @return the names of the measures held
	 */
	Set<String> getAvailableMeasures();

	/**
	 * @return the aggregation of each column, by column name
	 */
	Map<String, IGenericAggregation> getColumnNamesAndAggregations();

	/**
	 * @param row a row
	 * @param column a column
	 * @return whether the cell is null
	 */
	boolean isNull(int row, int column);

	/**
	 * @param row a row
	 * @param column a column
	 * @return the value of the cell
	 */
	Object read(int row, int column);

	/**
	 * @param row a row
	 * @param column a column
	 * @return the value of the cell
	 */
	boolean readBoolean(int row, int column);

	/**
	 * @param row a row
	 * @param column a column
	 * @return the value of the cell
	 */
	int readInt(int row, int column);

	/**
	 * @param row a row
	 * @param column a column
	 * @return the value of the cell
	 */
	long readLong(int row, int column);

	/**
	 * @param row a row
	 * @param column a column
	 * @return the value of the cell
	 */
	double readDouble(int row, int column);

	/**
	 * @param row a row
	 * @param column a column
	 * @return the value of the cell
	 */
	float readFloat(int row, int column);

	/**
	 * @param row a row
	 * @return the number of contributions of the row
	 */
	long count(int row);

	/**
	 * @return the number of rows that can be read without growing the store
	 */
	int capacity();

	/**
	 * @param selectedColumns the names of the measures to keep
	 * @return a store with only these measures (and the count)
	 */
	IAggregateStore filterByName(Collection<String> selectedColumns);

	/**
	 * @param isTransient whether the new store is transient
	 * @return an empty store with the same columns
	 */
	IAggregateStore spawn(boolean isTransient);

	/**
	 * @param chunkSize the chunk size of the new store
	 * @param isTransient whether the new store is transient
	 * @return an empty store with the same columns
	 */
	IAggregateStore spawn(int chunkSize, boolean isTransient);

	/**
	 * Combines this store with others into a new store.
	 *
	 * @param otherStores the other stores
	 * @param otherToThisPointIndexes for each other store, the row in the new store of each of its rows
	 * @param combinedMeasureNames the measures of the new store
	 * @param combinedColumnsSize the number of rows of the new store
	 * @param aggregateDuplicateAggregates whether a row found in several stores is aggregated (else
	 *        the last one is kept)
	 * @return the new store
	 */
	IAggregateStore combineWith(IAggregateStore[] otherStores, int[][] otherToThisPointIndexes,
			List<String> combinedMeasureNames, int combinedColumnsSize, boolean aggregateDuplicateAggregates);

	/**
	 * Empties the column of a measure.
	 *
	 * @param measureName the measure
	 * @return {@code true} if the store held the measure
	 */
	boolean clearMeasure(String measureName);

	/**
	 * @param capacity the number of rows needed
	 * @return the capacity after growth
	 */
	int ensureCapacity(int capacity);

	/**
	 * Binds a source array to a column, aggregating source values.
	 *
	 * @param source the source values
	 * @param column the column
	 * @return the binding
	 */
	IAggregationBinding bindSource(IArrayReader source, int column);

	/**
	 * Binds a source table, whose columns are named after the source fields, to every column.
	 *
	 * @param source the source table
	 * @return the binding
	 */
	IAggregateStoreBinding bindSource(IColumnarTable source);

	/**
	 * Binds an array of aggregates to a column.
	 *
	 * @param aggregateSource the aggregates
	 * @param column the column
	 * @return the binding
	 */
	IAggregationBinding bindAggregates(IArrayReader aggregateSource, int column);

	/**
	 * Binds a table of aggregates, with the columns of this store, to every column.
	 *
	 * @param aggregateStore the aggregates
	 * @return the binding
	 * @throws IllegalArgumentException if a column of this store is missing from the table
	 */
	IAggregateStoreBinding bindAggregates(IColumnarTable aggregateStore) throws IllegalArgumentException;

	/**
	 * Binds the columns of this store that the other store holds.
	 *
	 * @param aggregateStore the other store
	 * @param bindCount whether the count column is bound
	 * @return the binding
	 */
	IAggregateStoreBinding partialBindAggregates(IAggregateStore aggregateStore, boolean bindCount);

	/**
	 * Binds the columns of this store that the other store holds, count included.
	 *
	 * @param aggregateStore the other store
	 * @return the binding
	 */
	IAggregateStoreBinding partialBindAggregates(IAggregateStore aggregateStore);

	/**
	 * @param row a row
	 * @param column a column
	 * @param value the value to write
	 */
	void write(int row, int column, Object value);

	/**
	 * @param row a row
	 * @param column a column
	 * @param value the value to write
	 */
	void writeBoolean(int row, int column, boolean value);

	/**
	 * @param row a row
	 * @param column a column
	 * @param value the value to write
	 */
	void writeInt(int row, int column, int value);

	/**
	 * @param row a row
	 * @param column a column
	 * @param value the value to write
	 */
	void writeLong(int row, int column, long value);

	/**
	 * @param row a row
	 * @param column a column
	 * @param value the value to write
	 */
	void writeDouble(int row, int column, double value);

	/**
	 * @param row a row
	 * @param column a column
	 * @param value the value to write
	 */
	void writeFloat(int row, int column, float value);

}
