package com.syvirel.fwk.logging.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.syvirel.fwk.logging.IQueryTiming;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Class to deliver a timing result of a datastore query.
 */
@Data
public class DatastoreQueryTiming implements IQueryTiming {

    /** Timing type for a datastore query execution */
    public static final String TYPE = "Datastore query execution";

    /** Epoch id used when the query runs inside a transaction */
    public static final long IN_TRANSACTION_EPOCH_ID = -1;

    /** TimingType of the result type */
    protected String type;

    // --- START OF QUERY EXECUTION SPECIFIC FIELDS ---

    /** The log type of the timing. */
    public final String logType = "queryTiming";

    /** Details about the query. */
    protected Map<String, Object> details = null;

    /** Name of the store that was queried */
    private String storeName;

    /** List of selected fields */
    private List<JsonSelectionField> selectedFields;

    /** The condition of the query */
    private String condition;

    /** Maximum number of rows returned */
    private int resultLimit;

    /** Time to compile the query */
    private long compilationTime;

    /** Time to execute the query */
    protected long executionTime;

    /** true to set it automatic detection of outer references in the query. */
    protected boolean autoDetectOuterReference;

    /** Forced outer references in the query, specified as a map [store -> fields]. */
    protected Map<String, Set<String>> forcedOuterReferences;

    /** true to run the query synchronously on the current thread, false to run it in a different thread. */
    protected boolean onCurrentThread;

    /** Epoch id. */
    protected long epochId = IN_TRANSACTION_EPOCH_ID;

    /** Whether the query is real-time. */
    protected boolean isRealtime = false;

    // --- END OF QUERY EXECUTION SPECIFIC FIELDS ---

    /**
     * Constructor.
     */
    public DatastoreQueryTiming() {
        // type is a field of this class because it implements IQueryTiming directly rather than
        // extending ATiming.
        this.type = TYPE;
    }

    /**
     * Wraps each AliasedField in a JsonSelectionField and stores an unmodifiable list. A null list
     * throws from stream(), and later changes to the input list are not reflected here.
     */
    public void setFields(List<AliasedField> fields){
        this.setSelectedFields(fields.stream().map(JsonSelectionField::new).collect(Collectors.toUnmodifiableList()));
    }

    @Data
    @NoArgsConstructor
    public static class JsonSelectionField {
        protected String alias;

        protected String expression;

        public JsonSelectionField(final String alias, final String expression){
            this.alias = alias;
            this.expression = expression;
        }

        public JsonSelectionField(final AliasedField field){
            // The alias is copied as is, while the expression text comes from
            // DeprecatedDatabaseApi.
            this(field.getAlias(), DeprecatedDatabaseApi.getExpression(field));
        }
    }
}
