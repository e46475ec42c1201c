/*
 * Checks the two empty cases of LeafFilterCompiler: an empty or gives FALSE_BITMAP, which matches
 * no point, and an empty and gives null, which stands for the bitmap that matches every point.
 */
package com.selsaren.pivot.cube.provider.bitmap.impl;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests the filter compilers of the indexed aggregate providers.
 */
public class FilterCompilerTest {

	@Test
	void emptyDisjunctionMatchesNoPointAndEmptyConjunctionEveryPoint() {
		final LeafFilterCompiler compiler = new LeafFilterCompiler();
		final LeafFilterCompiler.LeafConditionCache state = new LeafFilterCompiler.LeafConditionCache(null);

		assertSame(LeafFilterCompiler.FALSE_BITMAP, compiler.or(List.of()).apply(state));
		assertNull(compiler.and(List.of()).apply(state), "the true bitmap");
	}
}
