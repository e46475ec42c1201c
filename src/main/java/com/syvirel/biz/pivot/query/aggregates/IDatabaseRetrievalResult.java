package com.syvirel.biz.pivot.query.aggregates;

import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.selsaren.chunk.ITable;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.record.IRecordFormat;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.List;

/**
 * Interface representing the result of an external DB query during execution of an AggregateRetrieval.
 */
public interface IDatabaseRetrievalResult extends ITable {

	boolean isEmpty();

	IPointAggregateStore getStore();

	IDictionary<Object> getFieldDictionary(String field);

	/**
	 * Returns the list of field in the order of the table.
	 *
	 * @return the list of field in the order of the table
	 */
	List<String> getFields();

	IRecordFormat getRecordFormat();

	/**
	 * Removes the measure from the {@link IDatabaseRetrievalResult#getFields list of fields}.
	 *
	 * @param measure The measure to remove
	 * @param id The tuple id
	 *
	 * @return <code>true</code> if the measure was removed, <code>false</code> if it could not be found.
	 */
	boolean removeMeasure(IMeasureMember measure, int id);

	int getMeasureId(String measureName);

	/**
	 * Compiled once, then run per point; forEach accepts the point as objects or as ints.
	 */
	public interface ICompiledQuery {
		IDatabaseRetrievalResult getFullResult();
		void forEach(final Object[] point, final ICompiledQueryProcedure procedure);
		void forEach(final int[] point, final ICompiledQueryProcedure procedure);
	}

	@FunctionalInterface
	public interface ICompiledQueryProcedure {
		/**
		 * Called with a filtered result, a row in it and the location's measure ids.
		 */
		boolean accept(IDatabaseRetrievalResult filteredResult, int row, final int[] locationMeasuresIds);
	}

	/**
	 * queryFields are the point fields; aggregatedFields are the values read.
	 */
	ICompiledQuery compileQuery(String[] queryFields, String[] aggregatedFields);
}
