/*
 * Integer constants used as search cost weights, plus a default efficiency of zero.
 */
package com.selsaren.chunk;

public interface ISearchCost {
	public static final int SEARCH_COST_REVERT = 1;
	public static final int SEARCH_COST_REVERT_MULTIPLE = 6;
	public static final int ALL_PARTITION_MATCH_COST = 20;
	public static final int SEARCH_COST_SCAN_PRIMITIVE = 10;
	/**
	 * Scan costs rise from primitive 10 to object 1,000, then to swapped primitive 100,000 and
	 * swapped object 1,000,000.
	 */
	public static final int SEARCH_COST_SCAN_OBJECT = 1_000;
	public static final int SEARCH_COST_SCAN_CONDITION = 10_000;
	public static final int SEARCH_COST_CHECK_CONDITION = 10_000;
	
	public static final int SEARCH_COST_SCAN_SWAPPED_PRIMITIVE = 100_000;

	public static final int SEARCH_COST_SCAN_SWAPPED_OBJECT = 1_000_000; 

	/**
	 * Default efficiency.
	 */
	public static final int SEARCH_EFFICIENCY_DEFAULT = 0;

}
