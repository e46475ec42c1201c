package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.ixdaro.concurrent.locks.impl.NonReentrantLock;
import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.platform.IPlatform;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.IDatabaseRetrievalResult;
import com.syvirel.biz.pivot.query.aggregates.ISubPointIntegerArrayIndex;
import com.syvirel.biz.pivot.query.aggregates.impl.SubPointIntegerArrayDictionaryIndex;
import com.syvirel.biz.pivot.query.aggregates.impl.SubPointIntegerArrayDictionaryIndexFromList;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

/**
 * Result of a database retrieval, backed by a point aggregate store.
 *
 *
 */
public class DatabaseRetrievalResult extends ADatabaseRetrievalResult {

	/** The global pool for index builds. */
	protected static final ExecutorService indexBuildPool = Executors.newFixedThreadPool(
			PropertyRegistry.getInteger(
					IxdaRoProperty.COPPER_JOIN_INDEX_PARALLELISM,
					Math.max(2, Math.min(8, IPlatform.CURRENT_PLATFORM.getProcessorCount()/2))));

	/** The locks used to ensure exclusive access to the maps of precomputed dictionary indexes .*/
	protected final Map<List<String>, Lock> lockMap = new ConcurrentHashMap<>();

	/** The actual store containing the query result */
	protected final IPointAggregateStore store;

	/** The cache of dictionary indices built for this retrieval. */
	final Map<List<Integer>, ISubPointIntegerArrayIndex> pointDicCache;

	/**
	 * Constructor
	 *
	 * @param result
	 */
	public DatabaseRetrievalResult(final ExternalDatabaseRetrieval.ExternalAggregator result, final IPointAggregateStore store, Map<List<Integer>, ISubPointIntegerArrayIndex> pointDicCache) {
		// pointDicCache is stored as given and filled by compileQuery, so any other holder of the
		// same map sees the indexes built here.
		super(result);
		this.store = store;
		this.pointDicCache = pointDicCache;
	}

	@Override
	public IPointAggregateStore getStore() {
		return this.store;
	}

	@Override
	public boolean isEmpty() {
		// Always returns false. The non-empty store is checked only when assertions are enabled.
		assert this.store.getPoints().size() > 0;
		return false;
	}

	/**
	 * Computes the index of the given fields (in the current result), and retrieves the corresponding dictionaries.
	 *
	 * @param fields
	 * @return the corresponding indexes and dictionaries
	 */
	protected IPair<int[], IDictionary<Object>[]> getFieldsIndexesAndDictionaries(final String[] fields) {
		final int numFields = fields.length;
		final int[] fieldIdxs = new int[numFields];
		@SuppressWarnings("unchecked")
		final IDictionary<Object>[] fieldDictionaries = new IDictionary[numFields];
		for (int i = 0; i < numFields; i++) {
			final String fieldName = fields[i];
			// A field missing from the result gives -1. Only the assertion catches it.
			fieldIdxs[i] = this.result.getFields().indexOf(fieldName);
			assert fieldIdxs[i] >= 0;
			fieldDictionaries[i] = getFieldDictionary(fieldName);
		}

		return new Pair<>(fieldIdxs, fieldDictionaries);
	}

	@Override
	public IDatabaseRetrievalResult.ICompiledQuery compileQuery(String[] parameterFields, String[] returnedFields) {
		final IPair<int[], IDictionary<Object>[]> parameterPair = getFieldsIndexesAndDictionaries(parameterFields);
		final IPair<int[], IDictionary<Object>[]> resultPair = getFieldsIndexesAndDictionaries(returnedFields);

		final List<String> fieldsList = Arrays.asList(parameterFields);
		// One lock per list of parameter field names. The same list is indexed only once, while
		// different lists can be indexed concurrently.
		final Lock lock = lockMap.computeIfAbsent(fieldsList, pf -> new NonReentrantLock());

		final List<Integer> paramList = Arrays
				.stream(parameterPair.getLeft())
				.boxed()
				.collect(Collectors.toList());

		/* Maximum number of points indexed by a single index-building task.
		 * The minimum provide value should be 1: otherwise there is no way to obtain indexes for a query. */
		final int maxIndexBuildSize = PropertyRegistry.getInteger(IxdaRoProperty.EXTERNAL_RETRIEVAL_MAX_SIZE_PROPERTY, 65536);
		// Defaults to 65536. A value of 0 or less is caught only when assertions are enabled.
		assert maxIndexBuildSize > 0 : "Invalid provided value for index building size";

		// Ensure we have exclusive access to the dictionary index map.
		lock.lock();
		try {
			// Checked and filled under the lock, so two compilations on the same fields do not
			// both build the index.
			if(!pointDicCache.containsKey(paramList)) {
				pointDicCache.put(paramList, buildIndexWithOptim(this, parameterPair.getLeft(), maxIndexBuildSize));
			}
		} finally {
			lock.unlock();
		}

		return new CompiledDatastoreRetrievalResultQuery(this, this.store, parameterPair.getLeft(), parameterPair.getRight(), resultPair.getLeft(), resultPair.getRight(), pointDicCache);
	}

	/*--- Retrieval contract ---*/

	@Override
	public boolean removeMeasure(IMeasureMember measure, int partition) {
		final boolean clearResult = this.result.clearMeasure(measure, partition);
		final boolean clearStore = this.store.getAggregates().clearMeasure(measure.getName());
		// The result and the store must agree on whether the measure was cleared.
		assert clearResult == clearStore;
		return clearResult;
	}

	@Override
	public int getMeasureId(String measure) {
		return this.store.getAggregates().getMeasureColumnIndex(measure);
	}

	@Override
	public boolean isNull(int row, int column) {
		return this.store.getAggregates().isNull(row, column);
	}

	@Override
	public Object read(int row, int column) {
		return this.store.getAggregates().read(row, column);
	}

	@Override
	public boolean readBoolean(int row, int column) {
		return this.store.getAggregates().readBoolean(row, column);
	}

	@Override
	public int readInt(int row, int column) {
		return this.store.getAggregates().readInt(row, column);
	}

	@Override
	public long readLong(int row, int column) {
		return this.store.getAggregates().readLong(row, column);
	}

	@Override
	public double readDouble(int row, int column) {
		return this.store.getAggregates().readDouble(row, column);
	}

	@Override
	public float readFloat(int row, int column) {
		return this.store.getAggregates().readFloat(row, column);
	}

	@Override
	public String toString() {
		final String empty = "EMPTY";
		// Compute the actual point keys
		final IFixedLengthIntegerArrayDictionary points = this.store.getPoints();
		final int size = points.size();

		// A store with no points prints "EMPTY".
		if (size == 0) {
			return empty;
		}
		
		final StringBuilder b = new StringBuilder();
		final List<String> fields = this.result.getPointFields();
		for (int p = 0; p < size; p++) {
			for (int f = 0; f < fields.size(); f++) {
				final int c = points.readCoordinate(p, f);
				final String field = fields.get(f);
				final Object v = getFieldDictionary(field).read(c);
				b.append(field).append(':').append(v);
				if (f < fields.size() - 1) {
					b.append(", ");
				}
			}
			b.append(System.lineSeparator());
		}

		return b.toString();
	}
	
	/**
	 * Builds the index on the given parameters, splitting the build in parallel tasks of at most {@code maxSize} points
	 * when the result is larger than {@code maxSize}.
	 */
	protected static ISubPointIntegerArrayIndex buildIndexWithOptim(final DatabaseRetrievalResult retrievalResult,
			final int[] params,
			final int maxSize) {
		final List<SubPointIntegerArrayDictionaryIndex> indexList = new ArrayList<>();
		final List<Callable<SubPointIntegerArrayDictionaryIndex>> taskList = new ArrayList<>();
		
		final ISubPointIntegerArrayIndex result ;
		final int retrivalResultSize = retrievalResult.store.getPoints().size();
		if(retrivalResultSize <= maxSize) {
			result = SubPointIntegerArrayDictionaryIndex.buildIndex(retrievalResult.store.getPoints(), params);
		}else {
			// For example, 100000 points with a max size of 65536 give 100000/65536+1 = 2 tasks.
			// 131072 points give 3.
			int nbTasks = retrivalResultSize/maxSize +1;
			for(int i=0; i<nbTasks; i++) {
				final int finalI = i;
				taskList.add( () -> 
						SubPointIntegerArrayDictionaryIndexFromList.buildSubIndex(retrievalResult.store.getPoints(), params,  finalI, maxSize));
			}
			final List<Future<SubPointIntegerArrayDictionaryIndex>> futures;
			try {
				// invokeAll waits for every task and returns the futures in task order, so
				// indexList keeps the task order.
				futures =  indexBuildPool.invokeAll(taskList);
			} catch (InterruptedException e) {
				throw new IxdaRoRuntimeException(e);
			}

			futures.forEach(f -> {
				try {
					indexList.add(f.get());
				} catch (InterruptedException | ExecutionException e) {
					// A failure in any sub-index build is rethrown as an
					// IxdaRoRuntimeException, and no partial index is returned.
					throw new IxdaRoRuntimeException(e);
				}
			});

			result = new SubPointIntegerArrayDictionaryIndexFromList(indexList.toArray(new SubPointIntegerArrayDictionaryIndex[0]));
		}
		return result;
	}

}
