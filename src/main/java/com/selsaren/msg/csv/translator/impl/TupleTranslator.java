package com.selsaren.msg.csv.translator.impl;

import com.selsaren.msg.csv.ILineReader;
import com.selsaren.msg.impl.ATuplizer;

/**
 * Translates the lines of CSV files into tuples.
 */
public class TupleTranslator extends ATuplizer<ILineReader> {
	// The columns are computed by the column calculators
}
