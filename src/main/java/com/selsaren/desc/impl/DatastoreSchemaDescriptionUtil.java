package com.selsaren.desc.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Utility methods related to {@link IDatastoreSchemaDescription}.
 */
public class DatastoreSchemaDescriptionUtil {

	protected static final String PATH_SPLIT_PATTERN = DeprecatedDatabaseApi.PATH_SPLIT_PATTERN;

	/**
	 * Creates a path from an array of joins ant the last field
	 *
	 * @param elements Path elements
	 * @return The path
	 */
	@Deprecated(forRemoval = true)
	@DeprecatedApi(forRemoval = "6.1.0")
	public static FieldPath createPath(String... elements) {
		return FieldPath.of(elements);
	}

	/**
	 * Transforms a stringPath to a {@link FieldPath}. The splitting is done through the split pattern.
	 *
	 * <p>
	 * <strong>WARNING:</strong> if you are looking to preserve object paths and/or reference directives, it is highly
	 * recommended to build paths differently than by using this method. Please use the appropriate {@link FieldPath}
	 * constructors instead.
	 *
	 * @see #splitPath(String)
	 * @param fieldExpression to transform
	 * @return the path.
	 * @deprecated These paths generation and managing utilities have moved to a dedicated internal package.
	 * See {@link DeprecatedDatabaseApi} for a replacement API.
	 */
	@Deprecated(forRemoval = false)
	public static FieldPath toPath(final String fieldExpression) {
		return FieldPath.of(splitPath(fieldExpression));
	}

	/**
	 * Splits the string path at each {@link #PATH_SPLIT_PATTERN} into an array of string
	 *
	 * @param stringPath The path to split.
	 * @return The array of string representing the split path.
	 */
	public static String[] splitPath(final String stringPath){
		// A limit of -1 keeps trailing empty elements, so a path ending in the separator yields an
		// empty last element instead of dropping it.
		return stringPath.split(PATH_SPLIT_PATTERN, -1);
	}

	/**
	 * Gets all the fields reachable from a starting base store (and an optional reference path) in a datastore schema
	 * description.
	 *
	 * @param datastoreDescription The description of the datastore.
	 * @param baseStore The base store from which to look for reachable fields.
	 * @param referencePath The optional reference path to the base store from which to look for reachable fields.
	 * @return The reachable field names, each with the reference paths leading to it.
	 */
	public static Map<String, Collection<JoinPath>> getAllReachableFields(
			final IDatastoreSchemaDescription datastoreDescription,
			final String baseStore,
			final JoinPath referencePath) throws IllegalStateException {
		Map<String, Collection<JoinPath>> fields = new HashMap<>();
		// Each field name maps to every join path reaching a store with a field of that name; a
		// name present on several reachable stores collects several paths.
		addAllReachableFields(datastoreDescription, baseStore, referencePath == null ? JoinPath.empty() : referencePath, fields);
		return fields;
	}

	private static void addAllReachableFields(
			final IDatastoreSchemaDescription datastoreDescription,
			final String baseStoreName,
			final JoinPath refPath,
			final Map<String, Collection<JoinPath>> fields) throws IllegalStateException {
		final IStoreDescription store = getStore(datastoreDescription, baseStoreName, refPath);
		for (final IFieldDescription field : store.getFields()) {
			fields.computeIfAbsent(field.getName(), __ -> new ArrayList<>()).add(refPath);
		}
		// Traversal is depth-first; a store reachable through two different references is visited
		// once per path, adding its fields again under each path.
		for (final IReferenceDescription ref : getOutgoingReferences(datastoreDescription, store.getName())) {
			addAllReachableFields(
					datastoreDescription,
					baseStoreName,
					refPath.append(ref.getName()),
					fields);
		}
	}

	/**
	 * Get the store referenced by a path
	 *
	 * @param datastoreDescription The datastore description
	 * @param baseStoreName The base store name
	 * @param referencePath The reference path
	 * @return the referenced store
	 */
	public static IStoreDescription getStore(
			final IDatastoreSchemaDescription datastoreDescription,
			final String baseStoreName,
			final JoinPath referencePath) {
		// The base store is looked up first, so an unknown base store fails even with a null or
		// empty path.
		final IStoreDescription baseStore = getStore(datastoreDescription, baseStoreName);
		String storeName = baseStore.getName();
		if (referencePath != null) {
			for (final String ref : referencePath) {
				// Each reference must be owned by the store reached so far; a reference that
				// exists but starts from another store throws rather than being followed.
				storeName = assertOwnerStore(getReference(datastoreDescription, ref), storeName).getTargetStore();
			}
		}
		return getStore(datastoreDescription, storeName);
	}

	/**
	 * Returns the store with name {@code storeName}. Throws an exception if this store does not exist.
	 *
	 * @param storeName Store name
	 * @return the store with name {@code storeName}.
	 * @throws IllegalArgumentException if this store does not exist.
	 */
	public static IStoreDescription getStore(IDatastoreSchemaDescription datastoreDescription,
			final String storeName) throws IllegalArgumentException {
		// Linear scan in collection order; with duplicate store names the first match wins.
		return datastoreDescription.getStoreDescriptions().stream()
				.filter(s -> storeName.equals(s.getName()))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Unknown store " + storeName));
	}

	/**
	 * @param refName Name of the reference.
	 * @return the reference with name {@code refName}.
	 * @throws IllegalArgumentException If this reference does not exist.
	 */
	protected static IReferenceDescription getReference(IDatastoreSchemaDescription datastoreDescription,
			final String refName) throws IllegalArgumentException {
		// Same rule as stores: the first reference with this name wins.
		return datastoreDescription.getReferenceDescriptions().stream()
				.filter(r -> refName.equals(r.getName()))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Unknown reference " + refName));
	}

	/**
	 * Returns the {@link IReferenceDescription references} owned by the store with name {@code storeName}.
	 *
	 * @param storeName The store name.
	 * @return The {@link IReferenceDescription references} owned by the store with name {@code storeName}.
	 */
	protected static Set<? extends IReferenceDescription> getOutgoingReferences(
			IDatastoreSchemaDescription datastoreDescription,
			final String storeName) {
		// Returned as a set, so the order of outgoing references is not kept.
		return datastoreDescription.getReferenceDescriptions().stream()
				.filter(r -> storeName.equals(r.getOwnerStore()))
				.collect(Collectors.toSet());
	}

	/**
	 * Checks that {@code ownerStoreName} is the owner store of {@code referenceDescription}.
	 *
	 * @param referenceDescription Reference
	 * @param ownerStoreName The name of the expected owner store
	 * @return {@code referenceDescription} if its owner store is {@code ownerStoreName}
	 * @throws IllegalArgumentException if its owner store is not {@code ownerStoreName}
	 */
	protected static IReferenceDescription assertOwnerStore(
			final IReferenceDescription referenceDescription,
			final String ownerStoreName) throws IllegalArgumentException {

		if (!ownerStoreName.equals(referenceDescription.getOwnerStore())) {
			throw new IllegalArgumentException(
					"Reference "
							+ referenceDescription.getName()
							+ " owner store is "
							+ referenceDescription.getOwnerStore()
							+ " but expected "
							+ ownerStoreName);
		}
		return referenceDescription;
	}
}
