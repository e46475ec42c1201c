/*
 * Holds only the logger family name used for NUMA selector descriptions.
 */
package com.selsaren.store.part;

public interface INumaSelectorDescription {

	/** Logger Family  */
	static final String LOG_FAMILY = "com.ixdaro.description.numa";

}
