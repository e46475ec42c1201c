/*
 * Specializes the columnar factory for JDBC sources, whose message identifiers are strings. Each
 * translator request first runs the subclass validation hook. Source column mappings come from the
 * JDBC source when it is an AJDBCSource, and otherwise from the store's record format. They are
 * re-keyed in upper case and cached per topic and store, so lookups through formatColumnName
 * ignore case. jdbcFields and storeFields build ordered name-to-type maps, applying per-topic type
 * overrides before SQL type conversion, and the map-based validate compares their content types.
 */
package com.selsaren.source.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.ITranslator;
import com.selsaren.msg.jdbc.IJDBCSource;
import com.selsaren.msg.jdbc.impl.AJDBCSource;
import com.selsaren.store.IDatastore;
import com.selsaren.store.Types;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.trove.impl.QObjectIntMap;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * The constructor only accepts an IJDBCSource, which the cast in jdbcFields relies on.
 */
public abstract class AJDBCMessageChannelFactory<T> extends AColumnarMessageChannelFactory<String, T> {

    /** Overriding types, by topic and then by upper-case column name */
    protected Map<String, Map<String, Integer>> overridingJdbcTypes = new HashMap<>();

    protected AJDBCMessageChannelFactory(IJDBCSource<T> source, IDatastore datastore) {
        super(source, datastore);
    }

    @Override
    public ITranslator<T, Object[], T> getTranslator(String topic, String store) {
        // Validation runs on every call, including calls where the superclass returns an already
        // cached translator, so a failing check blocks even the cached one.
        validate(topic, store);
        return super.getTranslator(topic, store);
    }

    /**
     * Subclass hook; any exception it throws stops getTranslator before a translator is built or
     * returned.
     */
    protected abstract void validate(String topic, String store);

    /**
     * Validates compatibility of JDBC fields and store original fields.
     * @param jdbcFields : JDBC source content type and type
     * @param storeFields : store fields content type and type
     * @throws IxdaRoRuntimeException
     */
    protected void validate(LinkedHashMap<String, Integer> jdbcFields,
            LinkedHashMap<String, Integer> storeFields, String topic, String store) throws IxdaRoRuntimeException {
        // only check for original store fields
        for (Map.Entry<String, Integer> storeEntry : storeFields.entrySet()) {
            // jdbcFields stores upper-case keys, so the store name is upper-cased to match; for
            // example, store field "price" finds JDBC column "PRICE".
            String storeFieldName = storeEntry.getKey();
            Integer jdbcType = jdbcFields.get(storeFieldName.toUpperCase());
            if (jdbcType != null) {
                // Only the content types returned by Types.getContentType are compared, not the
                // raw type values.
                final int jdbcContentType = Types.getContentType(jdbcType);
                final Integer storeType = storeEntry.getValue();
                final int storeContentType = Types.getContentType(storeType);
                if (jdbcContentType != storeContentType) {
                    throw new IxdaRoRuntimeException(
                            "Type incompatible for field " + storeFieldName + " between the source "
                                    + Types.toString(jdbcType) + "(int value " + jdbcType + ") and the record format "
                                    + Types.toString(storeType) + " (int value " + storeType + ").");
                }
            } else if (this.logger.isLoggable(Level.WARNING)) {
                // This branch only runs when WARNING is loggable, because its only effect is a
                // warning.
                final List<IColumnCalculator<T>> overridingColumns
                    = this.calculatedColumns.get(new TopicStore(topic, store));
                // field has not been found in source, check if it can be calculated from source fields.
                if (overridingColumns == null) {
                    this.logger.log(Level.WARNING, "Field " + storeFieldName + " has not been found in the source");
                } else {
                    boolean found = false;
                    for (IColumnCalculator<T> cc : overridingColumns) {
                        // Calculated columns are matched by exact, case-sensitive name, unlike the
                        // upper-cased JDBC lookup above.
                        if (cc.getColumnName().equals(storeFieldName)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        this.logger.log(Level.WARNING, "Field " + storeFieldName + " has not been found in the source");
                    }
                }
            }
        }

    }

    @Override
    protected TObjectIntMap<String> getSourceColumnMapping(AStoreMessageChannelFactory.TopicStore topicStore) {
        // A cached mapping is returned directly, so the source is asked and the warning is logged
        // only on a cache miss.
        TObjectIntMap<String> mapping = this.sourceColumnsMap.get(topicStore);
        if (mapping == null) {
            if (this.source instanceof AJDBCSource<?>) {
                final AJDBCSource<?> s = (AJDBCSource<?>) this.source;
                // The source's index-to-name mapping is inverted into a name-to-index map, where
                // missing names read as NO_ENTRY_VALUE.
                mapping = QObjectIntMap.intStringMaptoTObjectIntMap(s.getColumnsMapping(topicStore.topic), NO_ENTRY_VALUE);
            } else {
                this.logger.warning("Source " + this.source.getName() + " does not declare its format (column names <-> indexes mapping) for topic " + topicStore.topic
                        + ". Mapping will be guessed to be the same as what is declared in the datastore for store " + topicStore.store);
                mapping = this.getDatastoreColumnMapping(topicStore.store);
            }

            // Keys are rebuilt in upper case so that lookups with formatColumnName match. If two
            // names differ only by case, the later one overwrites the earlier. The map's no-entry
            // value is NO_ENTRY_VALUE, which callers compare against.
            final TObjectIntMap<String> columnNameMap = new TObjectIntHashMap<String>(mapping.size(), .5f, NO_ENTRY_VALUE);
            for (String entry : mapping.keySet()) {
                final int index = mapping.get(entry);
                columnNameMap.put(entry.toUpperCase(), index);
            }
            mapping = columnNameMap;
            // Concurrent first calls may each build a mapping; the last put wins, and the results
            // have the same content.
            this.sourceColumnsMap.put(topicStore, mapping);
        }

        return mapping;
    }

    @Override
    protected String formatColumnName(String columnName) {
        // Must stay in step with the upper-case keys built by getSourceColumnMapping and
        // jdbcFields.
        return columnName.toUpperCase();
    }

    protected LinkedHashMap<String, Integer> jdbcFields(String topic) {
        final LinkedHashMap<String, Integer> result = new LinkedHashMap<String, Integer>();
        // The LinkedHashMap keeps the source metadata's column order.
        final LinkedHashMap<String, Integer> jdbcMetadata = ((IJDBCSource<?>) this.source).getMetaData(topic);
        Map<String, Integer> jdbcOverrides = null;
        if (!this.overridingJdbcTypes.isEmpty()) {
            jdbcOverrides = this.overridingJdbcTypes.get(topic);
        }
        for (Map.Entry<String, Integer> jdbcEntry : jdbcMetadata.entrySet()) {
            final String name = jdbcEntry.getKey().toUpperCase();
            final Integer jdbcType = jdbcEntry.getValue();
            final int type;
            // Override keys are upper case, as setOverridingType stores them. An override is used
            // as is and skips convertJDBCType, so a column whose SQL type would be rejected there
            // can still pass if it is overridden.
            if (jdbcOverrides != null && jdbcOverrides.get(name) != null) {
                type = jdbcOverrides.get(name);
            } else {
                type = convertJDBCType(jdbcType);
            }
            result.put(name, type);
        }
        return result;
    }

    protected LinkedHashMap<String, Integer> storeFields(IRecordFormat recordFormat) {
        final LinkedHashMap<String, Integer> result = new LinkedHashMap<String, Integer>();
        // Entries follow field index order, keeping the original store names and their case.
        for (int j = 0; j < recordFormat.getFieldCount(); j++) {
            final int type = recordFormat.getType(j);
            final String name = recordFormat.getFieldName(j);
            result.put(name, type);
        }
        return result;
    }

    /**
     * Set the overriding content type of a field
     * @param topic name of the topic
     * @param columnName name of the column
     * @param contentType a content type
     */
    public void setOverridingContentType(String topic, String columnName, int contentType) {
        // Turns a bare content type into a full datastore type with a fixed set of flags, then
        // records it as an override.
        final int type = com.selsaren.store.Types.createType(contentType, false, true, true, false, false);
        setOverridingType(topic, columnName, type);
    }

    /**
     * Set the overriding type of a field
     * @param topic name of the topic
     * @param columnName name of the column
     * @param type a datastore type
     */
    public void setOverridingType(String topic, String columnName, int type) {
        Map<String, Integer> map = this.overridingJdbcTypes.get(topic);
        // The first override for a topic creates its map, and the put below registers it.
        if (map == null) {
            map = new HashMap<String, Integer>();
        }
        // Upper-cased so it matches the keys built in jdbcFields whatever case the caller uses.
        map.put(columnName.toUpperCase(), type);
        this.overridingJdbcTypes.put(topic, map);
    }

    protected int convertJDBCType(Integer jdbcType) {
        // The Integer is unboxed for the switch.
        switch (jdbcType) {
        case java.sql.Types.LONGNVARCHAR:
        case java.sql.Types.NCHAR:
        case java.sql.Types.NVARCHAR:
        case java.sql.Types.LONGVARCHAR:
        case java.sql.Types.CHAR:
        case java.sql.Types.VARCHAR:
            return Types.TYPE_STRING_NULLABLE;
        case java.sql.Types.ROWID:
        case java.sql.Types.LONGVARBINARY:
        case java.sql.Types.VARBINARY:
        case java.sql.Types.BINARY:
        case java.sql.Types.NULL:
        case java.sql.Types.DATALINK:
        // Binary, date, time, large-object and structured SQL types are all passed through as
        // generic objects.
        case java.sql.Types.DATE:
        case java.sql.Types.TIME:
        case java.sql.Types.TIMESTAMP:
        case java.sql.Types.OTHER:
        case java.sql.Types.JAVA_OBJECT:
        case java.sql.Types.DISTINCT:
        case java.sql.Types.STRUCT:
        case java.sql.Types.BLOB:
        case java.sql.Types.CLOB:
        case java.sql.Types.REF:
        case java.sql.Types.SQLXML:
        case java.sql.Types.NCLOB:
            return Types.TYPE_OBJECT;
        case java.sql.Types.BIT:
        case java.sql.Types.BOOLEAN:
            return Types.TYPE_BOOLEAN;
        case java.sql.Types.TINYINT:
        case java.sql.Types.INTEGER:
        case java.sql.Types.SMALLINT:
            return Types.TYPE_INT_NULLABLE;
        case java.sql.Types.BIGINT:
            return Types.TYPE_LONG_NULLABLE;
        case java.sql.Types.NUMERIC:
        case java.sql.Types.DECIMAL:
        // SQL FLOAT is grouped with DOUBLE as a double, while REAL alone maps to a float.
        case java.sql.Types.FLOAT:
        case java.sql.Types.DOUBLE:
            return Types.TYPE_DOUBLE_NULLABLE;
        case java.sql.Types.REAL:
            return Types.TYPE_FLOAT_NULLABLE;
        case java.sql.Types.ARRAY:
            return Types.TYPE_OBJECT_ARRAY;
        default:
            // Any code not listed above, such as the time-zone variants of TIME and TIMESTAMP,
            // ends here unless it was overridden.
            throw new IxdaRoRuntimeException("JDBC type " + jdbcType + " cannot be converted.");
        }
    }
}
