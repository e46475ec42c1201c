package com.selsaren.msg.impl;

/**
 * Translates the rows of JDBC result sets into tuples.
 */
public class JDBCTuplizer extends ATuplizer<QfsResultSetRow> {
	// The columns are computed by the column calculators
}
