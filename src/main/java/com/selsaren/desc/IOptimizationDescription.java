package com.selsaren.desc;

import java.util.List;

/**
 * Interface for describing a particular optimization.
 * 
 */
public interface IOptimizationDescription {

	/**
	 * Type of the optimization.
	 * 
	 */
	public static enum Optimization {
		/** Index optimization. */
		SECONDARY_INDEX(true),
		/** Unique index properties */
		UNIQUE_INDEX(true);

		/**
		 * Both constants pass true, so every optimization kind currently requires dictionarized
		 * fields.
		 */
		private final boolean requireDictionary;

		private Optimization(boolean requireDictionary) {
			this.requireDictionary = requireDictionary;
		}

		/**
		 * @return true if the optimization requires the fields in its {@link IOptimizationDescription index description} to be dictionarized.
		 */
		public boolean requireDictionary() {
			return this.requireDictionary;
		}
	}

	/**
	 * @return The ordered list of field names to optimize
	 */
	List<String> getFieldsNames();

	/**
	 * @return The type of optimization
	 */
	Optimization getType();
}
