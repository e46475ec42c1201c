package com.selsaren.msg.impl;

import com.selsaren.msg.KeyValueEntry;

/**
 * Translates the entries of key-value stores into tuples.
 */
public class KeyValueTuplizer extends ATuplizer<KeyValueEntry<?>> {
	// The columns are computed by the column calculators
}
