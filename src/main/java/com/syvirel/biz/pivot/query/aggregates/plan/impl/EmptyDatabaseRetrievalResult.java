/*
 * Stands in for a retrieval result that holds no data. It reports itself empty and has no
 * aggregate store. Measure removal succeeds without changing anything. Queries compile to an
 * object whose iteration never calls its procedure. Every cell read and measure-id lookup throws
 * UnsupportedOperationException with one shared message, so reads only work through isEmpty()
 * checks or compiled queries. The inner compiled query hands back the enclosing instance as its
 * full result.
 */
package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.IDatabaseRetrievalResult;

/**
 * Empty result ({@code null} database)
 */
public class EmptyDatabaseRetrievalResult extends ADatabaseRetrievalResult {
	
	/** Message of the exceptions thrown by the read operations */
	private final static String ERROR_MSG = "This database retrieval is empty and not supporting read operations";
	
	/**
	 * Constructor
	 * @param result External result
	 */
	public EmptyDatabaseRetrievalResult(final ExternalDatabaseRetrieval.ExternalAggregator result) {
		// The external result goes to the base class unchanged; nothing is read from it here.
		super(result);
	}
	
	@Override
	public boolean isEmpty() {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.query.aggregates.plan.impl.ADatabaseRetrievalResult#getStore()
	 */
	@Override
	public IPointAggregateStore getStore() {
		// Returns null rather than an empty store, so callers that use the store must handle null.
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.query.aggregates.plan.impl.ADatabaseRetrievalResult#removeMeasure(com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember, int)
	 */
	@Override
	public boolean removeMeasure(IMeasureMember measure, int aggregatedMeasureIndex) {
		// Returns true for any measure and index without changing state, since there is nothing to
		// remove.
		return true;
	}
	
	@Override
	public int getMeasureId(String nativeMeasureName) {
		throw new UnsupportedOperationException(ERROR_MSG);
	}
	
	@Override
	public ICompiledQuery compileQuery(String[] fields, String[] targetFields) {
		// Ignores fields and targetFields, so any field names compile; a new query object is built
		// on each call.
		return new CompiledQueryOnEmptyResult();
	}
	
	@Override
	public boolean isNull(int row, int extendedColumnId) {
		// Row reads fail with an exception instead of returning a default value.
		throw new UnsupportedOperationException(ERROR_MSG);
	}

	@Override
	public Object read(int row, int extendedColumnId) {
		throw new UnsupportedOperationException(ERROR_MSG);
	}

	@Override
	public boolean readBoolean(int row, int extendedColumnId) {
		throw new UnsupportedOperationException(ERROR_MSG);
	}

	@Override
	public int readInt(int row, int extendedColumnId) {
		throw new UnsupportedOperationException(ERROR_MSG);
	}

	@Override
	public long readLong(int row, int extendedColumnId) {
		throw new UnsupportedOperationException(ERROR_MSG);
	}

	@Override
	public double readDouble(int row, int extendedColumnId) {
		throw new UnsupportedOperationException(ERROR_MSG);
	}

	@Override
	public float readFloat(int row, int extendedColumnId) {
		throw new UnsupportedOperationException(ERROR_MSG);
	}
	
	@Override
	public String toString() {
		return "EMPTY";
	}
	
	
	/**
	 * Empty query
	 */
	protected class CompiledQueryOnEmptyResult implements ICompiledQuery {
		
		/* (non-Javadoc)
		 * @see com.syvirel.biz.pivot.query.aggregates.IDatabaseRetrievalResult.ICompiledQuery#getFullResult()
		 */
		@Override
		public IDatabaseRetrievalResult getFullResult() {
			// Returns the enclosing instance, so a query compiled here reports this same empty
			// result as its full result.
			return EmptyDatabaseRetrievalResult.this;
		}
		
		/**
		 * Neither forEach overload calls proc, so a query over this result visits zero rows
		 * whatever the parameters.
		 */
		@Override
		public void forEach(Object[] parameters, ICompiledQueryProcedure proc) {
			// NOOP
		}
		
		@Override
		public void forEach(int[] parameters, ICompiledQueryProcedure proc) {
			// NOOP
		}
		
	}

}
