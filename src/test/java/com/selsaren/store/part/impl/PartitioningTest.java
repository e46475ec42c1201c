package com.selsaren.store.part.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.IPartitioningFormat;
import com.selsaren.store.part.IPartitioningFunctionDescription;
import com.selsaren.store.part.IntIntFunction;

import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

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

	/** A format of the given fields, at record indexes 0, 1, ... */
	private static IPartitioningFormat format(final String... names) {
		return new IPartitioningFormat() {
			@Override
			public int[] getAvailableFields() {
				return IntStream.range(0, names.length).toArray();
			}

			@Override
			public List<String> getAvailableFieldNames() {
				return Arrays.asList(names);
			}

			@Override
			public int getRecordFieldIndex(final String fieldName) {
				return Arrays.asList(names).indexOf(fieldName);
			}

			@Override
			public String getName() {
				return "format";
			}
		};
	}

	/** A node with a modulo on several fields, its lists changeable as the builder gives them. */
	private static PartitioningNodeWithMultiFieldModuloDescription multiModuloNode(
			final List<String> fields, final List<String> moduloFields, final boolean overKey, final Map<Object, PartitioningNodeDescription> children) {
		final List<IPartitioningFunctionDescription> functions = new ArrayList<>();
		fields.forEach(field -> functions.add(IdentityFunctionDescription.INSTANCE));
		return new PartitioningNodeWithMultiFieldModuloDescription(new ArrayList<>(fields), functions,
				new MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription(moduloFields, 4), overKey, children);
	}

	@Test
	public void testDecisionFieldStaysFirstBeforeSingleModuloField() {
		// Decision field d is at record index 2, the single modulo field x at index 0.
		final PartitioningNodeWithMultiFieldModuloDescription root = multiModuloNode(List.of("d"), List.of("x"), false,
				Map.of("A", new PartitioningNodeDescription(new ArrayList<>(), new ArrayList<>(), Map.of())));
		final APartitioningNode node = root.toPartitioning(format("x", "y", "d"), field -> new Dictionary<>(), Set.of());
		assertArrayEquals(new int[] {2, 0}, node.fields);
	}

	@Test
	public void testRepeatedBuildsOfMultipleModuloNode() {
		final IPartitioningFormat format = format("x", "y", "d");
		// A single modulo field, and a modulo over the key fields left to the node.
		for (final PartitioningNodeWithMultiFieldModuloDescription root : List.of(
				multiModuloNode(List.of("d"), List.of("x"), false, Map.of()),
				multiModuloNode(List.of(), List.of(), true, Map.of()))) {
			final APartitioningNode first = root.toPartitioning(format, field -> new Dictionary<>(), Set.of());
			assertArrayEquals(first.fields, root.toPartitioning(format, field -> new Dictionary<>(), Set.of()).fields);
		}
	}

	@Test
	public void testHumanStringOfMultipleModuloNodeWithoutDecisionField() {
		assertEquals("hash4(a, b)", new HierarchicalPartitioningDescription(multiModuloNode(List.of(), List.of("a", "b"), false, Map.of())).toHumanString());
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
