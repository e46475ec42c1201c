/*
 * Checks that a field path splits its names into a join path and a last field, compares both
 * parts, places a join prefix in front of its joins, converts to and from slash-separated
 * expressions, and keeps its value through Java serialization.
 */
package com.ixdaro.database.api.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests how a {@link FieldPath} is parsed, compared and rebased. */
public class FieldPathTest {

	@Test
	public void testLastElementIsTheFieldAndTheOthersTheJoins() {
		// All names but the last form the join path, toBook then toDesk; the last, name, is the
		// field.
		final FieldPath path = FieldPath.of("toBook", "toDesk", "name");

		assertEquals(JoinPath.of("toBook", "toDesk"), path.getPath());
		assertEquals("name", path.getField());
		assertEquals(new FieldPath(JoinPath.of("toBook", "toDesk"), "name"), path);
		assertEquals(new FieldPath(JoinPath.of("toBook", "toDesk"), "name").hashCode(), path.hashCode());
		// A single name is a field reached with no join at all.
		assertEquals(JoinPath.empty(), FieldPath.of("name").getPath());
		// With no names there is no field, so a call with no arguments is refused.
		assertThrows(IllegalArgumentException.class, FieldPath::of);
	}

	@Test
	public void testJoinsAndFieldAreBothCompared() {
		assertNotEquals(FieldPath.of("toBook", "name"), FieldPath.of("toDesk", "name"));
		assertNotEquals(FieldPath.of("toBook", "name"), FieldPath.of("toBook", "id"));
		// The same names split differently are different paths
		assertNotEquals(FieldPath.of("toBook", "name"), FieldPath.of("toBook/name"));
	}

	@Test
	public void testPrefixGoesBeforeTheJoins() {
		// The prefix toBook goes before toDesk, giving toBook, toDesk, name.
		assertEquals(
				FieldPath.of("toBook", "toDesk", "name"),
				FieldPath.of("toDesk", "name").preprend(JoinPath.of("toBook")));
		// The empty prefix leaves the path equal to the original.
		assertEquals(FieldPath.of("name"), FieldPath.of("name").preprend(JoinPath.empty()));
	}

	@Test
	public void testExpressionsRoundTrip() {
		final FieldPath path = FieldPath.of("toBook", "name");

		// The expression joins the join names and the field with slashes.
		assertEquals("toBook/name", DeprecatedDatabaseApi.getExpression(path));
		assertEquals(path, DeprecatedDatabaseApi.toPath("toBook/name"));
		assertEquals(
				List.of(AliasedField.create("toBook/name", path)),
				DeprecatedDatabaseApi.convert(List.of("toBook/name")));
		// The same expression is split the same way, with trades as the base table.
		assertEquals(
				new ReachableField("trades", JoinPath.of("toBook"), "name"),
				DeprecatedDatabaseApi.createReachableFieldFrom("trades", "toBook/name"));
	}

	@Test
	public void testParentPathIsSerialized() throws Exception {
		// getParent drops the last join toDesk, leaving toBook, so the path is toBook then name.
		final FieldPath path = new FieldPath(JoinPath.of("toBook", "toDesk").getParent(), "name");

		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// Writing and reading the path through object streams checks that a join path made by
			// getParent serializes like one built directly.
			out.writeObject(path);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertEquals(FieldPath.of("toBook", "name"), in.readObject());
		}
	}
}
