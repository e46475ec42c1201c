/*
 * Checks that a parsing error on one element of a vector cell becomes an anomaly naming the line,
 * the column index and name, and the failing element, not its position inside the vector.
 */
package com.ixdaro.msg.csv.reporting.anomaly.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.ixdaro.fwk.IxdaRoParsingException.ParsingErrorType;

import org.junit.jupiter.api.Test;

/**
 * Tests the anomalies made from the parsing errors of a CSV column.
 */
public class ACsvAnomalyTest {

	@Test
	public void testVectorElementErrorReportsTheColumnOfTheVector() {
		final IxdaRoParsingException e = new IxdaRoParsingException(ParsingErrorType.VECTOR_FORMAT,
				"Cannot parse the element 2 of the vector 1;2;x as double", null, "double", 2, "x");
		assertEquals("Line 4, column 3 (prices): cannot parse 'x' as double",
				ACsvAnomaly.createFromException(e, 4, 3, "prices", "1;2;x").toString());
	}

}
