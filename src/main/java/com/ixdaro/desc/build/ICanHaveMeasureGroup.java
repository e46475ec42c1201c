package com.ixdaro.desc.build;

/**
 * Builder allowing the creation of groups of measure, to be displayed separately in a client application.
 *
 * @param <BuilderT> type of the builder after adding the measure groups
 */
public interface ICanHaveMeasureGroup<BuilderT> {

	/**
	 * A visual grouping for displaying several measures together in a client application.
	 *
	 * @param measureGroups the measure groups
	 * @return the current builder with the measure groups added
	 */
	BuilderT withMeasureGroups(String... measureGroups) throws IllegalArgumentException;
}
