package com.selsaren.bitmap.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIterator;
import com.selsaren.dic.impl.ColumnarIntegerArrayDictionary;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests the matching of the points of a point index against patterns of sets of values.
 */
public class LeafBitmapMatcherTest {

	@Test
	public void testMatchSetsOfValues() {
		// Two levels, in chunks of 4 rows: rows 0 to 5 hold these points.
		final ColumnarIntegerArrayDictionary points = new ColumnarIntegerArrayDictionary(2, 4, true);
		final int[][] coordinates = {{1, 5}, {2, 5}, {3, 5}, {1, 6}, {2, 7}, {3, 6}};
		for (final int[] point : coordinates) {
			points.map(point);
		}
		final LeafBitmapMatcher matcher = new LeafBitmapMatcher(2, points);

		// The first level selects among all the rows, the second one among the selected rows.
		assertEquals(List.of(0, 1, 4), rows(matcher.matchBitmap(new int[][] {{1, 2}, {5, 7}})));
		// A level holding the wild-card matches every row, whatever its other values.
		assertEquals(List.of(0, 1, 2), rows(matcher.matchBitmap(new int[][] {{3, -1}, {5}})));
		assertEquals(List.of(), rows(matcher.matchBitmap(new int[][] {{1}, {7, 8}})));
	}

	private static List<Integer> rows(final IBitmap bitmap) {
		final List<Integer> rows = new ArrayList<>();
		final IBitmapIterator iterator = bitmap.getIterator();
		while (iterator.hasNext()) {
			rows.add(iterator.next());
		}
		return rows;
	}

}
