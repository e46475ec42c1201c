package com.syvirel.biz.pivot.cellset;

import com.selsaren.pivot.agg.IAggregateStore;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

import java.util.Collection;

/**
 * {@link ICellSet Cell set} that keeps a pointer to the {@link IAggregateStore aggregate store} of
 * the {@link IDatastoreVersion datastore} that generated it and to its scope list, so that any
 * calculation due to a modification to this store only impacts this result.
 *
 *
 */
public interface IScopedCellSet extends ICellSet {

	/**
	 * Get the pointer to the {@link IAggregateStore aggregate store} of the {@link IDatastoreVersion
	 * datastore} that generated this result.
	 *
	 * @return the pointer to the {@link IAggregateStore aggregate store}.
	 */
	IAggregateStore getAggregates();

	/**
	 * Gets all of the locations composing the union of the given scope. It is still a definite part of
	 * the current table.
	 *
	 * @param scope
	 *            the scope to union
	 * @param measures
	 *            the measure to fetch. If one of the measure is absent from this cellset, a empty value
	 *            will be set in the returned array
	 * @return n+1 array, where n is the number of locations composing the given scope. Each array
	 *         contains the location and the measure values.
	 */
	ICellSet getPartialCellSet(Collection<ILocation> scope, Collection<String> measures);

	/**
	 * Creates a new {@link IDirectCellSetWriter direct cell set writer} that write direct chunk cell
	 * id.
	 *
	 * @param initialValue
	 *            a {@link ILocation location} which is not ensured to exist in this {@link IScopedCellSet}.
	 * @param chunk
	 *            the {@link IAggregateStore chunk} on which direct cell ids values will be written.
	 * @return a {@link IDirectCellSetWriter direct cell set writer} ready for use.
	 */
	IDirectCellSetWriter createDirectCellSetWriter(ILocation initialValue, IAggregateStore chunk);

	/**
	 * Create a {@link IBufferedCellSetWriter buffered cell set writer} that writes buffered
	 * {@link ICellSet} write updates for the requested measure.
	 * <p>
	 * When the writer is flushed, all the modification done will be made visible by the cellset.
	 *
	 * @param initialValue
	 *            A location which is not ensured to exist in this {@link IScopedCellSet}.
	 * @param measureName
	 *            The measure to fetch.
	 * @return the writer
	 * @exception NoSuchFieldError
	 *                if the <code>measureName</code> is unknown.
	 * @exception NullPointerException
	 *                if <code>measureName == null</code> or if <code>location == null</code>
	 * @exception NullPointerException
	 *                if a required {@link ILevel} from the desired measure is missing in the
	 *                initialValue.
	 */
	IBufferedCellSetWriter createBufferedCellSetWriter(ILocation initialValue, String measureName);

	/**
	 * Visits all the locations involved in the given scope, which consists in locations of underlying
	 * hierarchies of this cellset.
	 * <p>
	 * Some parts of the scope may not be valid if they have been invalidated by a
	 * {@link IDatastoreVersion datastore} modification part of a transaction. If this case, it still
	 * produces a retrieval finest location but it is ignored (not matched by a
	 * <tt>forEachLocation</tt> on this cellset).
	 *
	 * @param visitor
	 *            the visitor callback
	 * @param scope
	 *            the scope of the visit
	 * @exception NullPointerException
	 *                if <code>visitor == null</code>.
	 */
	void forEachLocation(ILocationProcedure visitor, ILocation scope);

	/**
	 * @param scope
	 *            the desired scope
	 * @return the count of distinct locations in the given filter
	 */
	int getLocationCount(ILocation scope);
}
