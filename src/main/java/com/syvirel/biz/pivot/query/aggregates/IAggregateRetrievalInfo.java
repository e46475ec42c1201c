package com.syvirel.biz.pivot.query.aggregates;

import java.io.Serializable;
import java.util.List;

/**
 * Information about an aggregates retrieval.
 *
 *
 */
public interface IAggregateRetrievalInfo extends IRetrievalInfo {

	/**
	 * Wrapper class that describes a {@link ILocation} in a {@link IAggregateRetrievalInfo}
	 */
	public static class RetrievalLocation implements Serializable {

		/**
		 * Serialization version of this wrapper; changing it makes instances serialized with the
		 * old value unreadable.
		 */
		static final long serialVersionUID = 50900L;

		/** Name of the associated dimension. */
		protected final String dimension;

		/**
		 * Name of the associated hierarchy.
		 */
		protected final String hierarchy;

		/** Names of the associated levels. */
		protected final List<String> level;

		protected final List<Object> path;

		/**
		 * The lists are stored as given, not copied, so later changes to the caller's lists show
		 * through the getters.
		 */
		public RetrievalLocation(final String dimension, final String hierarchy, final List<String> level, final List<Object> path) {
			this.dimension = dimension;
			this.hierarchy = hierarchy;
			this.level = level;
			this.path = path;
		}

		/**
		 * Returns the name of the associated dimension.
		 *
		 * @return the dimension name
		 */
		public String getDimension() {
			return dimension;
		}

		/**
		 * Returns the name of the associated {@link IHierarchy hierarchy}.
		 *
		 * @return the hierarchy name
		 */
		public String getHierarchy() {
			return hierarchy;
		}

		/**
		 * Returns the names of the associated levels, the same list passed to the constructor.
		 */
		public List<String> getLevel() {
			return level;
		}

		/**
		 * Returns the list of coordinates.
		 *
		 * @return the list of coordinates
		 */
		public List<Object> getPath() {
			return path;
		}

		/**
		 * For example "dimension : D/hierarchy : H/level : [L]/path  : [x]".
		 */
		@Override
		public String toString() {
			return "dimension : " + dimension + "/hierarchy : " + hierarchy + "/level : " + level + "/path  : " + path;
		}
	}

	/**
	 * Return partitioning.
	 */
	String getPartitioning();

	/**
	 * Return the location of the retrieval.
	 */
	List<RetrievalLocation> getLocation();

	/**
	 * Return the measures.
	 */
	List<String> getMeasures();

	/**
	 * Return the id of the filter of the retrieval.
	 */
	int getFilterId();

	/**
	 * Return the MeasureProvider name of the retrieval.
	 */
	String getMeasureProvider();

	/**
	 * Return the PartialProvider name of the retrieval.
	 */
	String getPartialProviderName();

	/**
	 * Return the underlying data nodes names of the retrieval.
	 *
	 * @return a list containing the underlying data nodes names
	 */
	List<String> getUnderlyingDataNodes();
}
