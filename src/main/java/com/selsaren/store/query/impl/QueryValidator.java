package com.selsaren.store.query.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.selsaren.condition.ICondition;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.query.IQuery;
import com.selsaren.store.query.IQueryVisitor;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.InvalidQueryException;

/**
 * Validates queries against a datastore schema.
 *
 */
public class QueryValidator implements IQueryVisitor<Void> {
  /**
   * The datastore schema on which the query is validated (necessary for end to end validations,
   * i.e. checking that a field actually exists in a store of the datastore...)
   */
  protected final IDatastoreSchemaMetadata schema;

  /**
   * Constructor.
   *
   * @param schema The datastore schema on which the query is validated (necessary for end to end
   *     validations, i.e. checking that a field actually exists in a store of the datastore...).
   */
  public QueryValidator(IDatastoreSchemaMetadata schema) {
    this.schema = schema;
  }

  @Override
  public Void visit(IRecordQuery recordQuery) {
    // Condition errors are checked first. If any exist, the exception is thrown before selected
    // fields are resolved.
    InvalidQueryExceptionBuilder exceptionBuilder = visitQuery(recordQuery);
    // exceptionBuilder contains the errors on the condition. If conditions are not valid, the
    // calculation of selectedFields errors is not necessary.
    throwIfInvalid(exceptionBuilder);

    String baseStore = recordQuery.getStoreName();
    // check the selection
    for (AliasedField field : recordQuery.getSelectedFields()) {
      // Any exception while resolving a selected field is recorded as an invalid result path, not
      // rethrown. All bad fields are collected before one exception is thrown.
      try {
        SchemaHelper.resolve(schema, new ReachableField(baseStore, field.getFieldPath()));
      } catch (Exception e) {
        exceptionBuilder.addInvalidResultPath(field);
      }
    }
    throwIfInvalid(exceptionBuilder);
    return null;
  }

  /**
   * Perform validation that applies on both queries and filters. This includes for example
   * validation of condition objects.
   *
   * @param conditionQuery The filter or query.
   * @return the builder holding the validation errors found
   */
  public InvalidQueryExceptionBuilder visitQuery(IQuery conditionQuery) {

    // Shared by queries and filters; this checks only the store name and the condition.
    String baseStore = conditionQuery.getStoreName();

    InvalidQueryExceptionBuilder exceptionBuilder =
        new InvalidQueryExceptionBuilder(baseStore, schema);

    // check the filtering condition
    ICondition condition = conditionQuery.getCondition();

    validateCondition(baseStore, exceptionBuilder, condition);

    return exceptionBuilder;
  }

  public void validateCondition(
      final String baseStore,
      final InvalidQueryExceptionBuilder exceptionBuilder,
      final ICondition condition) {
    // A null condition is reported with error code 1 instead of throwing here, so the caller
    // decides when to fail.
    if (condition == null) {
      // error code for a null condition
      exceptionBuilder.addErrorCode(1);
    } else {
      validateNonNullCondition(exceptionBuilder, condition, baseStore);
    }
  }

  /**
   * Validates a non null condition.
   *
   * @param exceptionBuilder the builder of the final exception
   * @param condition the condition to be validated
   * @param baseStoreName the name of the base store of this condition
   */
  protected void validateNonNullCondition(
      InvalidQueryExceptionBuilder exceptionBuilder, ICondition condition, String baseStoreName) {
    for (FieldPath fieldPath : condition.getFieldPaths()) {
      // A null path is recorded under a placeholder path so it still shows up in the error.
      if (fieldPath == null) {
        // Field path object can be null at runtime which is why we are making a provision of test
        // thus the suppression of sonar warning
        exceptionBuilder.addInvalidSelectionPath(
            FieldPath.of("[NULL PATH]")); // NOSONAR - edge case of malformed query
      } else {
        ReachableField field = new ReachableField(baseStoreName, fieldPath);
        IStoreMetadata store = SchemaHelper.getStoreMetadata(this.schema, field);
        // An unknown store and a missing field each record the path. The second check requires a
        // store, so a path is recorded at most once.
        if (store == null) {
          exceptionBuilder.addInvalidSelectionPath(fieldPath);
        }
        String fieldName = field.getFieldName();
        if (store != null && store.getFieldIndex(fieldName) < 0) {
          exceptionBuilder.addInvalidSelectionPath(fieldPath);
        }
      }
    }
  }

  /**
   * Throw the exception if valid, using the given exception.
   *
   * @param builder exception with all errors.
   * @throws InvalidQueryException if validation errors exist
   */
  protected void throwIfInvalid(InvalidQueryExceptionBuilder builder)
      throws InvalidQueryException {
    // Throws only when at least one error was collected; an empty builder passes silently.
    if (builder.containsErrors()) {
      throw builder.buildException();
    }
  }
}
