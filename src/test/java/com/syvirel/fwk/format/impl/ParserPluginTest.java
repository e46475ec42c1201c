/*
 * Gets parsers from the Registry by key and checks their results and their errors. Scalar keys
 * parse trimmed text, and date keys carry their pattern in brackets after the type. Vector keys
 * may add a size and a separator. Every failure is an IxdaRoParsingException whose type and
 * annotations give its cause.
 */
package com.syvirel.fwk.format.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.ixdaro.fwk.IxdaRoParsingException.ParsingErrorType;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IParser;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests the parsers of the literal types, found in the {@link Registry} under their keys.
 */
public class ParserPluginTest {

	/** @return The parser registered under the key */
	private static IParser<?> parser(String key) {
		// A key with no registered parser gives null, as the unknown date type shows.
		return Registry.getPluginValue(IParser.class, key);
	}

	@Test
	public void testScalars() {
		// Spaces around the number are ignored.
		assertEquals(12, parser("int").parse(" 12 "));
		assertEquals(1.5d, parser("double").parse("1.5"));
		// Empty text gives null rather than an error.
		assertNull(parser("long").parse(""));
		// "1.5" is not an int: the error is FORMAT, and its first annotation is the type key.
		final IxdaRoParsingException e = assertThrows(IxdaRoParsingException.class, () -> parser("int").parse("1.5"));
		assertEquals(ParsingErrorType.FORMAT, e.getType());
		assertEquals("int", e.getAnnotations()[0]);
	}

	@Test
	public void testDatesWithPatterns() {
		assertEquals(LocalDate.of(2024, 3, 1), parser("localDate[yyyy-MM-dd]").parse("2024-03-01"));
		// The same date is read from text in another layout, since the pattern comes from the key.
		assertEquals(LocalDate.of(2024, 3, 1), parser("localDate[dd/MM/yyyy]").parse("01/03/2024"));
		assertEquals(LocalDateTime.of(2024, 3, 1, 10, 30), parser("localDateTime[yyyy-MM-dd[[]['T']HH:mm[:ss][.SSS]]]").parse("2024-03-01T10:30"));
		// The time is optional in the registered patterns: a date alone is at the start of its day
		assertEquals(LocalDateTime.of(2024, 3, 1, 0, 0), parser("localDateTime[yyyy-MM-dd[[]['T']HH:mm[:ss][.SSS]]]").parse("2024-03-01"));
		// With no time and no zone in the text, the result is the start of the day in the system
		// default zone.
		assertEquals(LocalDate.of(2024, 3, 1).atStartOfDay(ZoneId.systemDefault()),
				parser("zonedDateTime[yyyy-MM-dd['T'][[]HH:mm[:ss][.SSS]][XXX]['['VV']']]").parse("2024-03-01"));
		// The text does not fit the pattern of the key, which gives DATE_FORMAT rather than
		// FORMAT.
		final IxdaRoParsingException e = assertThrows(IxdaRoParsingException.class, () -> parser("date[yyyyMMdd]").parse("2024-03-01"));
		assertEquals(ParsingErrorType.DATE_FORMAT, e.getType());
		// A pattern does not make an unknown type valid: the lookup gives null and throws nothing.
		assertNull(parser("unknown[yyyy]"));
	}

	@Test
	public void testVectors() {
		// With no separator in the key, the elements are split on semicolons.
		assertArrayEquals(new double[] { 1, 2.5 }, (double[]) parser("double[]").parse("1;2.5"));
		// [3] is the expected size and [,] the separator.
		assertArrayEquals(new int[] { 1, 2, 3 }, (int[]) parser("int[3][,]").parse("1,2,3"));

		final IxdaRoParsingException size = assertThrows(IxdaRoParsingException.class, () -> parser("int[2][,]").parse("1,2,3"));
		assertEquals(ParsingErrorType.VECTOR_SIZE, size.getType());
		// The annotations are the expected size, then the size found.
		assertEquals(List.of(2, 3), List.of(size.getAnnotations()));

		final IxdaRoParsingException element = assertThrows(IxdaRoParsingException.class, () -> parser("long[]").parse("1;x;3"));
		assertEquals(ParsingErrorType.VECTOR_FORMAT, element.getType());
		// The annotations are the element type, the index of the bad element counted from 0, then
		// its text.
		assertEquals(List.of("long", 1, "x"), List.of(element.getAnnotations()));
	}

}
