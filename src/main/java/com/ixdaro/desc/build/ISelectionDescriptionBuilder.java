package com.ixdaro.desc.build;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Builder for {@link ISelectionDescription.SelectionDescription}.
 */
public interface ISelectionDescriptionBuilder {

	/**
	 * Sets the base store.
	 *
	 * @param baseStoreName The name of the base store for this selection.<br>
	 */
	NeedsFields fromBaseStore(final String baseStoreName);

	/**
	 * Used after defining the base store of the selection.
	 *
	 * Some methods here can be called multiple times, hence the need to encompass multiple methods in one type,
	 * see {@link NeedsFields}.
	 */
	interface NeedsFields extends CanAddSomeFields, CanAddAllFields {
		// no method, both interfaces are merged
	}

	/**
	 * Can add all reachable fields to the selection.
	 * <p>
	 * Then, field collisions may happen. This occurs when multiple fields with same name (and expectedly different
	 * data) are added to the selection.
	 */
	interface CanAddAllFields {

		/**
		 * Adds all fields reachable from the base store and specifies how to handle potential field collisions.
		 *
		 * @param collisionHandler The handler that decides which field to actually keep in case of collision. Some
		 *                         standard handlers are available {@link FieldsCollisionHandler}
		 */
		HasAllFields withAllReachableFields(final FieldsCollisionHandler collisionHandler) throws IllegalStateException;

		/**
		 * Equivalent to {@link #withAllReachableFields(FieldsCollisionHandler)} with the collision handler
		 * {@link FieldsCollisionHandler#FURTHEST}.
		 */
		default HasAllFields withAllReachableFields() throws IllegalStateException {
			// FURTHEST is the default. It throws IllegalArgumentException when one field name is
			// reachable through two paths where neither contains the other.
			return withAllReachableFields(FieldsCollisionHandler.FURTHEST);
		}

		/**
		 * Adds all fields of the base store to this selection.
		 */
		HasAllFields withAllFields();

	}

	/**
	 * Used after adding some fields with {@link CanAddAllFields}, it is possible to specify other fields.
	 *
	 * <p>
	 * The last added fields may not exclude previously added fields.
	 */
	interface CanAddSomeFields {

		/**
		 * Add a referenced field to this selection. Note that you must add the {@link JoinPath path} that this field
		 * is accessed from. You cannot create intermediate joins on partially added paths.
		 *
		 * @param alias           The alias of the referenced field. <br>
		 *                        The alias to the field must not be null or empty.
		 * @param fieldExpression The field expression.
		 */
		@Deprecated(since = "6.0.0", forRemoval = true)
		default HasSomeFields withField(final String alias, final String fieldExpression) {
			// The legacy string expression is converted to a FieldPath, then handled by the path
			// overload.
			return withField(alias, DeprecatedDatabaseApi.toPath(fieldExpression));
		}

		/**
		 * Add a referenced field to this selection. Note that you must add the {@link JoinPath path} that this field
		 * is accessed from. You cannot create intermediate joins on partially added paths.
		 *
		 * @param alias The alias of the referenced field. <br>
		 *              The alias to the field must not be null or empty.
		 * @param path  The path of the referenced field.
		 */
		HasSomeFields withField(final String alias, final FieldPath path);

		/**
		 * Add a referenced field to this selection.
		 * <p>
		 * This method uses the "implicit" syntax for fields of the base store: fields can be referenced by their names
		 * only if those fields directly belong to the base store.<br>
		 *
		 * @param name The name of the field. The name corresponds to both the reference name and alias of the field.
		 */
		@Deprecated(since = "6.0.0")
		default HasSomeFields withField(final String name) {
			// The name serves as both alias and expression, so this goes through the deprecated
			// string overload and its conversion.
			return withField(name, name);
		}

		/**
		 * Add several referenced fields to this selection.
		 * <p>
		 * This method uses the "implicit" syntax for fields of the base store: fields can be referenced by their names
		 * only if those fields directly belong to the base store.<br>
		 *
		 * @param fields The names of the fields to add, each name is the reference and alias of that same field.
		 */
		@Deprecated(since = "6.0.0", forRemoval = true)
		default HasSomeFields withFields(final String... fields) {
			// An empty array is rejected before fields[0] is read, giving a clear message instead
			// of an index error. A null array throws NullPointerException here.
			if (fields.length == 0) {
				throw new IllegalArgumentException("The provided list of field names should not be empty.");
			}

			// The first field is added on this builder and the rest chain on the returned
			// HasSomeFields. Fields are therefore added in array order, and a repeated name is
			// passed on twice.
			HasSomeFields result = withField(fields[0]);
			for (int i = 1; i < fields.length; i++) {
				result = result.withField(fields[i]);
			}
			return result;
		}

	}

	/**
	 * Once all fields from a reference path are added, there are some actions left that set the
	 * for the final goal of the builder, namely: build the resulting selection.
	 */
	interface CanUseOtherReferenceOrBuild extends ISelectionDescriptionBuilder.CanBuild, CanUseOtherReference {
		// no method, both interfaces are merged
	}

	/**
	 * Once a field selection has been added, other references can be added.
	 * Note that the resulting query will produce a cartesian product between the base store
	 * and the other added references.
	 */
	interface CanUseOtherReference {
		/**
		 * Varargs convenience: the segments become a JoinPath in the given order.
		 */
		default NeedsFields usingReference(final String... fieldPath) {
			return usingReference(JoinPath.of(fieldPath));
		}

		/**
		 * Allows to sets another reference to be used in the selection to select some more fields.
		 * <br><b>Note that the resulting query will produce a cartesian product between the base store and the other
		 * reference(s).</b>
		 *
		 * @param path The path from the base store
		 */
		NeedsFields usingReference(final JoinPath path);
	}

	/**
	 * The last added field can be aliased.
	 *
	 * @param <T> The return interface for when the method is called
	 */
	interface CanAlias<T> {

		/**
		 * Overrides the default alias of the last added field.
		 *
		 * @param alias A name that shall be unique in the store.
		 * @param field the name of the field that must be renamed
		 * @return the provided builder
		 */
		T withAlias(final String alias, final String field);
	}


	/**
	 * Use to build the selection. Additional fields of the base store can also be excluded
	 * (specified like you did when adding them to this selection).
	 */
	interface CanBuild {

		/**
		 * Excludes these fields from all these fields of the base store reachable through the selection.
		 */
		CanBuild excluding(final String... fields);

		/**
		 * Builds the final {@link ISelectionDescription} which contains alias/field information.
		 */
		ISelectionDescription build();
	}

	/**
	 * Used once all the fields of a reference have been added to this selection or if no fields are 
	 * inside a reference. Can be used to either build the selection OR add more references. Note that 
	 * if a reference is added, you can add more references, but you cannot not add more fields.
	 * 
	 */
	interface HasAllFields extends CanAlias<HasAllFields>, CanUseOtherReferenceOrBuild {

		/**
		 * Excludes these fields from all these fields of this selection.
		 */
		HasAllFields except(final String... fields);

	}

	/**
	 * Some fields are in the selection.<br>
	 * You can add more fields.<br>
	 * You can alias the last field of the selection.<br>
	 * You can build the resulting {@link ISelectionDescription}.<br>
	 * <b>You cannot use all fields of the current reference in the selection anymore.</b>
	 * You can use another reference in the selection, but it would produce errors
	 * at calculation time if you add all of its fields.
	 *
	 */
	interface HasSomeFields extends
			CanAddSomeFields,
			CanAlias<HasSomeFields>,
			ISelectionDescriptionBuilder.CanUseOtherReferenceOrBuild {
	}

	/**
	 * Functional interface (see {@link #handle(Map)}) that defines how an {@link ISelectionDescriptionBuilder} reacts
	 * when it encounters one or more collisions when adding all the fields of the base store.
	 * In this context, collisions occur when several {@link String full field paths} produce the same expected output
	 * field name (resulting alias). Then, the task of this builder is to report the field that should be prioritized
	 * to answer the "Which field should be kept?".
	 *
	 */
	@FunctionalInterface
	interface FieldsCollisionHandler {

		/**
		 * Request to handle the conflict among the input reachableFields. If they cannot be resolved, this method can
		 * throw a {@link IllegalArgumentException}.
		 *
		 * @param allReachableFields A map from a field name to all the full field paths corresponding to it
		 * @return A map from a field name to the unique full field path selected as a consequence to the conflicting
		 * state
		 */
		Map<String, FieldPath> handle(final Map<String, Collection<JoinPath>> allReachableFields);

		/**
		 * Checks that every field is reachable through exactly one path.
		 *
		 * @param allReachableFields A map from a field name to all the full field paths corresponding to it
		 * @return Whether there is no collision among the fields
		 */
		static boolean hasNoCollision(final Map<String, Collection<JoinPath>> allReachableFields) {
			// An empty map counts as collision-free, since allMatch over no elements is true. A
			// field with zero paths counts as a collision, because its size is not 1.
			return allReachableFields.values().stream().allMatch(l -> l.size() == 1);
		}

		/**
		 * Orders paths by containment: when one path starts with the other, the prefix is the
		 * closer path and compares lower. A null path compares lower than a non-null one. This is
		 * not a total order: two paths where neither starts with the other throw
		 * IllegalArgumentException, which is what makes FURTHEST and CLOSEST fail on diverging
		 * paths. For a path through reference a and one through a then b, FURTHEST keeps the
		 * second and CLOSEST keeps the first.
		 */
		Comparator<JoinPath> PATH_COMPARATOR = (path1, path2) -> {
			if (null == path1) {
				return -1;
			} else if (null == path2) {
				return 1;
			} else if (path1.equals(path2)) {
				return 0;
			} else if (path2.startsWith(path1)) {
				// path1 closer than path2
				return -1;
			} else if (path1.startsWith(path2)) {
				// path2 closer than path1
				return 1;
			} else {
				// not comparable
				throw new IllegalArgumentException("These two paths are not reachable from one another and point to the"
						+ " same field: " + path1 + " and " + path2);
			}
		};

		/**
		 * A field collision handler that automatically detects the furthest path from the base store and keeps only
		 * that one for every colliding field.
		 * <p>
		 * Watch out: this handler relies on the knowledge of the path hierarchy: it assumes that between two fields
		 * pointing to the same name, one must be reachable from the other. It is a concrete example of a graph
		 * structure where there cannot be different paths to the same node (where a node is a field).
		 * <p>
		 * This handler fails ({@link IllegalArgumentException}) if it fails to detect the furthest reference among fields.
		 */
		FieldsCollisionHandler FURTHEST = allReachableFields -> {
			// The result is a HashMap, so its iteration order is not tied to the input map.
			final Map<String, FieldPath> resolvedFields = new HashMap<>();

			for (final var entry : allReachableFields.entrySet()) {
				final var fieldName = entry.getKey();

				try {
					// A single path is returned without calling the comparator. An empty
					// collection makes Collections.max throw NoSuchElementException, which is not
					// caught here.
					final var furthestReference = new FieldPath(
							Collections.max(entry.getValue(), PATH_COMPARATOR),
							fieldName
					);
					resolvedFields.put(fieldName, furthestReference);
				} catch (final IllegalArgumentException e) {
					// Rethrown with the field name and the original exception as cause. The first
					// conflict aborts the whole resolution, so no partial map is returned.
					throw new IllegalArgumentException(
							"Encountered a conflict when trying to find the furthest reference leading to field "
									+ fieldName
									+ ". The FURTHEST "
									+ FieldsCollisionHandler.class.getSimpleName()
									+ " assumes that for every field, if two paths lead to that field, then one must contain the other.",
							e
					);
				}
			}
			return resolvedFields;
		};


		/**
		 * A field collision handler that automatically detects the closest path from the base store and keeps only
		 * that one for every colliding field.
		 * <p>
		 * See {@link #FURTHEST} for details of how the list of collisions is processed to decide which field should be
		 * kept.
		 * It works exactly the other way round for this one.
		 */
		FieldsCollisionHandler CLOSEST = allReachableFields -> {
			final Map<String, FieldPath> resolvedFields = new HashMap<>();

			for (final var entry : allReachableFields.entrySet()) {
				final var fieldName = entry.getKey();

				try {
					// Mirror of FURTHEST using Collections.min. An empty path collection throws
					// NoSuchElementException, which is not caught.
					final var closestReference = new FieldPath(
							Collections.min(entry.getValue(), PATH_COMPARATOR),
							fieldName
					);
					resolvedFields.put(fieldName, closestReference);
				} catch (final IllegalArgumentException e) {
					// Same wrapping as FURTHEST: the first conflicting field ends the resolution,
					// with the cause kept.
					throw new IllegalArgumentException(
							"Encountered a conflict when trying to find the closest reference leading to field "
									+ fieldName
									+ ". The CLOSEST "
									+ FieldsCollisionHandler.class.getSimpleName()
									+ " assumes that for every field, if two paths lead to that field, then one must contain the other.",
							e
					);
				}
			}
			return resolvedFields;
		};


		/**
		 * A field collision handler that automatically checks that there is no collision when several references lead
		 * to the same field. If this situation occurs, then this handler raises an exception.
		 */
		FieldsCollisionHandler NO_COLLISION = (allReachableFields) -> {
			final Map<String, FieldPath> resolvedFields = new HashMap<>();

			for (final var entry : allReachableFields.entrySet()) {
				final var fieldName = entry.getKey();
				final var paths = entry.getValue();
				// Any field reachable through more than one path fails the whole resolution, even
				// when one path contains the other.
				if (paths.size() > 1) {
					// formatted binds only to the last literal, which holds both placeholders.
					throw new IllegalArgumentException(
							"The "
									+ FieldsCollisionHandler.class.getSimpleName()
									+ " NO_COLLISION is supposed to be used when there is no ambiguity for fields and paths, but "
									+ "the field [%s] is found at paths %s.".formatted(fieldName, paths)
					);
				}

				// Exactly one path remains here when the collection is non-empty. An empty
				// collection makes next() throw NoSuchElementException.
				final JoinPath path = paths.iterator().next();
				resolvedFields.put(fieldName, new FieldPath(path, fieldName));
			}

			return resolvedFields;
		};
	}
}
