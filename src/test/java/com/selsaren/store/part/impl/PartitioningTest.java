package com.selsaren.store.part.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.IntIntFunction;

import gnu.trove.set.TIntSet;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Tests the partitioning of the records and the text form of the partitionings.
 */
public class PartitioningTest {

	/** A record of dictionary positions. */
	private static IArrayReader record(final int... values) {
		return new IArrayReader() {
			@Override
			public Object read(final int position) {
				return values[position];
			}

			@Override
			public int readInt(final int position) {
				return values[position];
			}
		};
	}

	@Test
	public void testCartesianPartitionOfRecords() {
		// Field 0 by value, field 2 modulo 3; field 1 is not a partitioning field.
		final CartesianProductPartitioning partitioning = new CartesianProductPartitioning(
				new int[] {0, 2},
				new IntIntFunction[] {PartitioningUtil.IdentityFunction.INSTANCE, PartitioningUtil.createModuloFunction(3)});

		final int first = partitioning.getPartitionId(record(5, 100, 7));
		// Same value of field 0, and 10 % 3 == 7 % 3: same partition whatever field 1 holds.
		assertEquals(first, partitioning.getPartitionId(record(5, 200, 10)));
		final int second = partitioning.getPartitionId(record(5, 100, 8));
		assertNotEquals(first, second);
		assertEquals(1, partitioning.getMaxPartitionId());
		assertTrue(Arrays.equals(new int[] {5, 1}, partitioning.getPartitionCoordinates(first)));

		// Knowing field 0 only leaves both partitions; knowing both leaves one.
		final TIntSet byValue = partitioning.getPossiblePartitionIds(new int[] {0}, new int[] {5});
		assertEquals(2, byValue.size());
		final TIntSet exact = partitioning.getPossiblePartitionIds(new int[] {0, 2}, new int[] {5, 4});
		assertEquals(1, exact.size());
		assertTrue(exact.contains(first));

		// The reduction to field 2 is a single partitioning, implied by the cartesian one.
		final IPartitioning reduced = partitioning.createReducedPartitioning(new int[] {2});
		assertTrue(reduced instanceof SinglePartitioning);
		assertTrue(reduced.isImpliedBy(partitioning, PartitioningUtil.createIdentityMapping(new int[] {0, 2})));
		assertEquals(1, reduced.getPartitionId(partitioning, PartitioningUtil.createIdentityMapping(new int[] {0, 2}), first));
		// The greatest common partitioning of this one alone keeps the target fields only.
		assertEquals(reduced, PartitioningUtil.getGreatestCommonPartitioning(Arrays.asList(partitioning), new int[] {2}));
	}

	@Test
	public void testGreatestCommonPartitioningOfModulos() {
		final IPartitioning modulo6 = new SinglePartitioning(1, PartitioningUtil.createModuloFunction(6));
		final IPartitioning modulo4 = new SinglePartitioning(1, PartitioningUtil.createModuloFunction(4));
		final IPartitioning common = PartitioningUtil.getGreatestCommonPartitioning(Arrays.asList(modulo6, modulo4), new int[] {1});
		assertEquals(new SinglePartitioning(1, PartitioningUtil.createModuloFunction(2)), common);

		// Coprime modulos share nothing.
		final IPartitioning modulo5 = new SinglePartitioning(1, PartitioningUtil.createModuloFunction(5));
		assertSame(ConstantPartitioning.INSTANCE,
				PartitioningUtil.getGreatestCommonPartitioning(Arrays.asList(modulo4, modulo5), new int[] {1}));
	}

	@Test
	public void testParserRoundTrip() {
		final IPartitioningDescription parsed = PartitioningParser.parsePartitioning("region | hash4(id)");
		assertEquals(Arrays.asList("region", "id"), parsed.getPartitioningFields());
		assertEquals("value(region) | hash4(id)", parsed.toHumanString());
		assertEquals(parsed, PartitioningParser.parsePartitioning(parsed.toHumanString()));

		final IPartitioningDescription multi = PartitioningParser.parsePartitioning("value(region) | hash8(a, b)");
		assertTrue(multi instanceof MultipleFieldsModuloPartitioningDescription);
		assertEquals("value(region) | hash8(a, b)", multi.toHumanString());
		assertEquals(multi, PartitioningParser.parsePartitioning(multi.toHumanString()));

		assertSame(ConstantPartitioningDescription.INSTANCE, PartitioningParser.parsePartitioning(" "));
	}

	@Test
	public void testParserRejectsInvalidText() {
		assertThrows(ConfigurationException.class, () -> PartitioningParser.parsePartitioning("modulo4(id)"));
		assertThrows(ConfigurationException.class, () -> PartitioningParser.parsePartitioning("hash0(id)"));
		assertThrows(ConfigurationException.class, () -> PartitioningParser.parsePartitioning("hash2(a, b) | hash3(c, d)"));
	}

}
