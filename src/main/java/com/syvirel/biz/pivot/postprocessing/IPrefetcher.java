package com.syvirel.biz.pivot.postprocessing;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;

import java.util.Collection;

/**
 * Prefetchers can be registered to a {@link IPostProcessor} as dependencies. They compute the
 * requests to execute before post processors are computed for the query specified
 * by a {@link ILocation}.
 *
 * 
 */
@FunctionalInterface
public interface IPrefetcher<CONTEXT> {

	/** Default name of the prefetcher */
	public static final String DEFAULT_NAME = null;


    /**
     * @param location Location a given {@link IPostProcessor} will be
     * 								evaluated on.
     * @param filter The filter to apply on the cellset.
     * @return A set of prefetches to call before issuing the final prefetch by
     * 								post processing the underlying values.
     */
	Collection<? extends IPrefetchRequest<CONTEXT>> computePrefetches(ILocation location, ICubeFilter filter);

	/**
	 * @return Name of the prefetcher.
	 */
	default String getName() { return DEFAULT_NAME; }

	/**
	 * Convenience method to wrap a prefetcher into one that reports the given name.
	 *
	 * @param name name of the returned prefetcher
	 * @param prefetcher prefetcher to delegate the computation to
	 * @return A prefetcher delegating to the given one and whose {@link #getName()} returns the given name.
	 */
	static <CONTEXT> IPrefetcher<CONTEXT> name(String name, IPrefetcher<CONTEXT> prefetcher) {
		// The wrapper only changes the reported name and passes computePrefetches straight
		// through. Neither argument is checked, so a null prefetcher fails only on the first
		// computation.
		return new IPrefetcher<CONTEXT>() {

			@Override
			public Collection<? extends IPrefetchRequest<CONTEXT>> computePrefetches(ILocation location, ICubeFilter filter) {
				return prefetcher.computePrefetches(location, filter);
			}

			@Override
			public String getName() {
				// A null name is returned as is, which equals DEFAULT_NAME.
				return name;
			}
		};
	}
}
