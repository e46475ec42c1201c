package com.ixdaro.dic.provider.impl;

/**
 * How a transaction impacted a dictionary.
 */
public enum ImpactType {

	/** The dictionary was created */
	CREATE,

	/** The content of the dictionary changed */
	CHANGED,

	/** The dictionary was deleted */
	DELETED,

	/** The dictionary was merged into another one */
	MERGED_INTO

}
