package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.ixdaro.annotations.InternalApi;
import com.selsaren.pivot.util.impl.ACartesianProductMultiIterator;
import com.selsaren.util.ResettableIterator;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;

import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * The role of this iterator is to provide the members belonging to each hierarchy of the list. When
 * an iterator is exhausted, it goes back to the first element(the iterator is reset), a step
 * further down in the iteration is accomplished on the next iterator.
 * </p>
 * For example, if we have k hierarchies of {h1[N11, .., N1p], ..., hk[Nk1, .., Nkp]} where Nxy is the
 * yth leaf of the hierarchy hx with p leaves, the iterator returned will go through all the possible
 * combinations {h1.N1i1, h2.N2i2, ..., hk.Nkik} with i(n) the index of the chosen
 * leaves for hierarchy hn, and for each hierarchies in the list.
 * 
 * 
 */
@InternalApi(since = "6.0.5")
public class MultiHierarchyIterator extends ACartesianProductMultiIterator<IAxisMember[], IAxisMember> implements ResettableIterator<IAxisMember[]>  {

	/** the hierarchies on which we iterate. */
	protected final List<? extends IAxisHierarchy> hierarchies;
	
	/** The paths we iterate from. */
	protected final List<Object[]> paths;

	/** Buffer used to compute the next element, we are trying to avoid instantiating. */
	protected final IAxisMember[] valuesBuffer;

	/**
	 * Constructor.
	 * 
	 * @param hierarchies the hierarchies on which we iterate
	 * @param paths the paths we iterate from, one per hierarchy
	 */
	public MultiHierarchyIterator(List<? extends IAxisHierarchy> hierarchies, List<Object[]> paths) {
		// There is one sub-iterator per hierarchy.
		super(hierarchies.size());

		// paths is read by the same index as hierarchies; the size check runs only when assertions
		// are enabled.
		assert hierarchies.size() == paths.size();

		this.hierarchies = hierarchies;
		this.paths = paths;
		this.valuesBuffer = createCurrentValuesArray(this.numIterators);

		// Called only after hierarchies and paths are assigned, because createIterator reads both.
		init();
	}


	@Override
	public void reset() {
		init();
	}

	@Override
	protected IAxisMember[] createCurrentValuesArray(int length) {
		return new IAxisMember[length];
	}

	@Override
	public IAxisMember[] next() {
		// The same buffer is returned on every call, so callers must copy it before calling next()
		// again if they keep it.
		IAxisMember[] values = this.valuesBuffer;

		// The copy is taken before moveToNext(), which advances currentValues to the next
		// combination.
		System.arraycopy(this.currentValues,0,values,0,this.numIterators);

		this.hasNext = moveToNext();

		return values;
	}

	@Override
	protected Iterator<? extends IAxisMember> createIterator(int idx) {
		return this.hierarchies.get(idx).membersIterator(this.paths.get(idx));
	}

}
