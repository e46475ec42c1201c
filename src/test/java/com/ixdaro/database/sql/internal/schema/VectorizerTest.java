/*
 * Checks how vectorizeFields rewrites a mutable list of single-column field descriptions in place.
 * It merges columns named by a prefix and an index into one array field. The grouping is by a
 * separator such as "_", or by an explicit list of prefixes. The field helper builds non-null
 * columns of a table "t" whose column name equals the field name, so names can be compared before
 * and after.
 */
package com.ixdaro.database.sql.internal.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Tests the gathering of indexed columns into vector fields.
 */
public class VectorizerTest {

	private static ISqlFieldDescription field(final String name, final IFieldType type) {
		final IExternalColumn column = new IExternalColumn() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public boolean isNullable() {
				return false;
			}
		};
		return SingleColumnFieldDescription.builder().tableName("t").name(name).externalColumn(column).type(type).build();
	}

	private static List<String> names(final List<ISqlFieldDescription> fields) {
		return fields.stream().map(ISqlFieldDescription::getName).collect(Collectors.toList());
	}

	@Test
	public void testColumnsGatheredInIndexOrderAtThePlaceOfTheFirst() {
		// An ArrayList is needed because vectorizeFields replaces entries of the list, and List.of
		// would be immutable.
		final List<ISqlFieldDescription> fields = new ArrayList<>(List.of(
				field("id", StandardTypes.INTEGER),
				field("pnl_1", StandardTypes.DOUBLE),
				field("pnl_0", StandardTypes.DOUBLE),
				field("desk", StandardTypes.STRING),
				field("risk_0", StandardTypes.DOUBLE)));

		// With separator "_", pnl_1 and pnl_0 share the prefix "pnl" and form one group, while
		// risk_0 stands alone.
		Vectorizer.vectorizeFields(fields, "_");

		// A single indexed column stays a scalar field.
		assertEquals(List.of("id", "pnl", "desk", "risk_0"), names(fields));
		// The vector takes index 1, where pnl_1 stood, because pnl_1 comes first in the list even
		// though its index is higher.
		final ISqlFieldDescription vector = fields.get(1);
		assertTrue(vector instanceof IMultiColumnVectorFieldDescription);
		assertTrue(vector.getType().isArray());
		// The columns of the vector are ordered by their index, 0 then 1, not by their order in
		// the list.
		assertEquals(
				List.of("pnl_0", "pnl_1"),
				vector.getExternalColumns().stream().map(IExternalColumn::getName).collect(Collectors.toList()));
	}

	@Test
	public void testOnlyTheGivenPrefixesAreGathered() {
		final List<ISqlFieldDescription> fields = new ArrayList<>(List.of(
				field("a0", StandardTypes.DOUBLE),
				field("a1", StandardTypes.DOUBLE),
				field("b0", StandardTypes.DOUBLE),
				field("b1", StandardTypes.DOUBLE)));

		// Only the prefix "b" is gathered, so a0 and a1 stay separate scalar fields although they
		// would form a group.
		Vectorizer.vectorizeFields(fields, List.of("b"));

		assertEquals(List.of("a0", "a1", "b"), names(fields));
	}

	@Test
	public void testColumnsOfDifferentTypesAreRejected() {
		final List<ISqlFieldDescription> fields = new ArrayList<>(List.of(
				field("v_0", StandardTypes.DOUBLE),
				field("v_1", StandardTypes.STRING)));

		// v_0 is DOUBLE and v_1 is STRING, so one array type cannot hold both and the call throws.
		assertThrows(IllegalArgumentException.class, () -> Vectorizer.vectorizeFields(fields, "_"));
	}
}
