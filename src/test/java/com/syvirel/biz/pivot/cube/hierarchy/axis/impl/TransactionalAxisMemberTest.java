/*
 * Checks how TransactionalAxisMember reports leaf status, contributor counts and emptiness, and
 * what its clone copies. Each member is built on a proxy level info whose ordinal gives its depth.
 * The tests link a child under its parent themselves by putting it in the parent's children map,
 * then read the results through the member's own getters and lookups.
 */
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import java.lang.reflect.Proxy;
import org.junit.jupiter.api.Test;

/**
 * Tests the counts, emptiness and copies of {@link TransactionalAxisMember}.
 */
public class TransactionalAxisMemberTest {

	/** A level info giving only its ordinal, the depth of its members. */
	private static ILevelInfo level(int ordinal) {
		// The proxy answers getOrdinal and hashCode with the ordinal, and equals by identity. Any
		// other method gets a string such as "level1", so a level info made here suits only
		// methods whose result can be a String.
		return (ILevelInfo) Proxy.newProxyInstance(ILevelInfo.class.getClassLoader(), new Class<?>[] { ILevelInfo.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getOrdinal":
						return ordinal;
					case "hashCode":
						return ordinal;
					case "equals":
						return proxy == args[0];
					default:
						return "level" + ordinal;
					}
				});
	}

	@Test
	public void testMergedCountsDecideEmptiness() {
		final TransactionalAxisMember parent = new TransactionalAxisMember("EU", "EU", level(0), null, 1);
		final TransactionalAxisMember leaf = new TransactionalAxisMember("FR", "FR", level(1), parent, 1);
		final TransactionalAxisMember source = new TransactionalAxisMember("FR", "FR", level(1), null, 1);
		// The child is keyed by its discriminator, "FR", which is the key that the lookups at 66
		// and 73 use.
		parent.children.put(leaf.getDiscriminator(), leaf);
		// The source carries 3 contributors, which the merge at 48 hands to the leaf.
		source.contributorsCount = 3;

		assertTrue(leaf.isLeaf());
		assertFalse(parent.isLeaf());
		// Before any merge, the parent with its one child already reads as empty.
		assertTrue(parent.isEmpty());

		// With the last argument false, the source's contributors are added. The same call with
		// true, below, takes them away again.
		leaf.mergeLeafMemberValues(null, null, source, false);
		assertEquals(3, leaf.getContributorsCount());
		// Once the leaf gains contributors, the parent no longer reads as empty, so a parent's
		// emptiness follows its leaves.
		assertFalse(parent.isEmpty());

		// Removing the contributions empties the leaf, and so its parent
		leaf.mergeLeafMemberValues(null, null, source, true);
		assertTrue(leaf.isEmpty());
		assertTrue(parent.isEmpty());
	}

	@Test
	public void testCloneCopiesTheSubtree() {
		final TransactionalAxisMember parent = new TransactionalAxisMember("EU", "EU", level(0), null, 1);
		final TransactionalAxisMember leaf = new TransactionalAxisMember("FR", "FR", level(1), parent, 1);
		// A count of 2 is set on the original so that the clone's copy of it can be checked at 69.
		leaf.contributorsCount = 2;
		parent.children.put(leaf.getDiscriminator(), leaf);

		final TransactionalAxisMember clone = parent.clone();
		final TransactionalAxisMember leafClone = (TransactionalAxisMember) clone.getChildren().get("FR");
		assertNotSame(leaf, leafClone);
		// The cloned leaf's parent must be the cloned parent, not the original.
		assertSame(clone, leafClone.getParent());
		assertEquals(2, leafClone.getContributorsCount());

		// Zeroing the clone's count must leave the original at 2. The original parent must also
		// still hold its own leaf under "FR".
		leafClone.contributorsCount = 0;
		assertEquals(2, leaf.getContributorsCount());
		assertSame(leaf, parent.retrieveChild("FR"));
	}

}
