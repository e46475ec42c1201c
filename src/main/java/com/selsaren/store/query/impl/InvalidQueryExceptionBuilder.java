package com.selsaren.store.query.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.query.InvalidQueryException;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Class collecting all the paths of invalid selections and results.
 *
 */
public class InvalidQueryExceptionBuilder {

	/** The schema path where all invalid paths start. */
	protected final String pathStart;
	/** Meta data of the datastore on which this exception was thrown. */
	protected final IDatastoreSchemaMetadata schema;
	/** Paths of selected fields that failed resolution */
	protected final Collection<FieldPath> selectionPaths;
	/** Paths of result fields that failed resolution */
	protected final Collection<AliasedField> resultPaths;
	/** Error codes to transfer to the generated exception */
	protected int errorCodes;

	/**
	 * Constructor.
	 *
	 * @param schema the datastore schema metadata on which the exception was thrown.
	 * @param baseStore the base store of the query that raised the exception.
	 */
	public InvalidQueryExceptionBuilder(String baseStore, IDatastoreSchemaMetadata schema) {
		// Codes are summed as they are added. The builder reports errors when any path has been
		// collected or the sum is non-zero.
		this.errorCodes = 0;
		// The base store name is stored as the start of every invalid path.
		this.pathStart = baseStore;
		this.schema = schema;
		this.selectionPaths = new LinkedList<>();
		this.resultPaths = new LinkedList<>();
	}

	/**
	 * Adds an invalid selection path.
	 * @param path the {@link FieldPath} that failed resolution.
	 */
	public void addInvalidSelectionPath(FieldPath path) {
		selectionPaths.add(path);
	}

	/**
	 * Adds an invalid result field.
	 * @param field any result field.
	 */
	public void addInvalidResultPath(AliasedField field) {
		resultPaths.add(field);
	}

	/**
	 * Returns true if the current builder contains errors that should be raised as an exception.
	 * Returns false otherwise.
	 */
	public boolean containsErrors() {
		// The result is true as soon as one result path, one selection path, or a non-zero code
		// sum has been collected.
		return !this.resultPaths.isEmpty() || !this.selectionPaths.isEmpty() || this.errorCodes != 0;
	}

	/**
	 * Adds an error code to be transferred to the constructed exception.
	 * @param code the code to be added to the previously added error codes
	 */
	public void addErrorCode(int code) {
		// Codes are added arithmetically rather than combined bitwise.
		this.errorCodes += code;
	}

	/**
	 * Builds the relevant {@link InvalidQueryException}.
	 */
	public InvalidQueryException buildException() {
		return new InvalidQueryException(schema, pathStart, selectionPaths, resultPaths, errorCodes);
	}
}
