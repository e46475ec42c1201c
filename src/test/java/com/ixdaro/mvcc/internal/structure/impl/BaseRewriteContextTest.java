/*
 * Checks that a base may be registered twice while unchanged, that registering it after updateBase
 * throws IllegalStateException, and that getNextBase then returns what the update function
 * produced.
 */
package com.ixdaro.mvcc.internal.structure.impl;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Tests the mapping of the bases to their rewritten forms.
 */
public class BaseRewriteContextTest {

	@Test
	public void testRegisteringAnUpdatedBaseAgainKeepsItsRewrittenForm() {
		final BaseRewriteContext context = new BaseRewriteContext();
		final Object base = new Object();
		final Object rewritten = new Object();
		context.registerBase(base);
		context.registerBase(base);
		context.updateBase(base, b -> rewritten);
		assertThrows(IllegalStateException.class, () -> context.registerBase(base));
		assertSame(rewritten, context.getNextBase(base));
	}

}
