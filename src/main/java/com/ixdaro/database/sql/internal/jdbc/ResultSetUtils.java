package com.ixdaro.database.sql.internal.jdbc;

import com.ixdaro.database.sql.internal.jdbc.query.IResultSetReaderFactory;
import com.ixdaro.database.sql.internal.jdbc.query.IResultSetReaderFactory.NullitySyncState;
import com.ixdaro.database.sql.internal.jdbc.reader.ASingleResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.DoubleArrayVectorResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.LongArrayVectorResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.ToStringNotEmptyResultSetReader;
import com.ixdaro.type.IFieldType;
import com.selsaren.store.ExtendedContentType;
import com.syvirel.fwk.util.MessageUtil;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Utility class for {@link IResultSetReader}
 *
 */
public class ResultSetUtils {

    private ResultSetUtils() {
        // Utility class
    }

    /**
     * Take as a parameter an already built {@link ASingleResultSetReader} given by this identifier to build the appropriate {@link IResultSetReader}
     * <p>
     * When local and external nullability is disynced then the final {@link IResultSetReader} will have to manually handle nullability
     *
     * @param externalFieldDesc
     *      {@link ExternalFieldDescriptor} of the corresponding {@link java.sql.ResultSet}
     *      Useful for the nullability information
     * @param type
     *      {@link IFieldType} of the corresponding table type
     * @param reader
     *      {@link ASingleResultSetReader} built by default
     *
     * @return
     *      The {@link IResultSetReader} appropriately modified to handle nullability
     */
    public static IResultSetReader wrapReaderWithNullHandling(
        final ExternalFieldDescriptor externalFieldDesc,
        final IFieldType type,
        final ASingleResultSetReader reader) {
        // For null handling (DESYNC = external field and field from table have different nullability)
        final NullitySyncState nullityStateSync = ResultSetUtils.resolveNullitySyncState(externalFieldDesc, type);
        // The four states come from resolveNullitySyncState; only states where the database can
        // return NULL get a wrapper.
        switch (nullityStateSync) {
            case SYNC_NULL:
                // Both sides accept null, so the reader is wrapped by the factory for a nullable
                // field of this type.
                return IResultSetReaderFactory.wrapAsNullable(type, reader);
            case DESYNC_NULL_EXTERNAL:
                // The database column may return NULL but the local field does not accept it, so
                // NULL has to be converted to the type default.
                return IResultSetReaderFactory.wrapToConvertNullToDefault(type, reader);
            // Neither side accepts null: the reader is kept as is, except for string and object
            // fields that refuse empty strings.
            case SYNC_NOT_NULL:
                // Handling a special case on the column type
                if (ExtendedContentType.STRING == type.getContentType() || ExtendedContentType.OBJECT == type.getContentType()) {
                    // Also checking for empty string
                    if (!type.supportsEmptyString()) {
                        // The wrapper receives the field default value so it has something to use
                        // in place of an empty string.
                        return new ToStringNotEmptyResultSetReader(reader, type.getDefaultValue());
                    } else {
                        return reader;
                    }
                } else {
                    return reader;
                }
            // Only the local field accepts null, so the database never returns NULL and no
            // conversion is needed; the default branch also returns the plain reader.
            case DESYNC_NULL_LOCAL:
            default:
                return reader;
        }
    }

    /**
     * Kind of utility class responsible for providing an appropriate state in order to treat nullability in the appropriate way between local and external
     * @param externalType
     *      External type i.e. {@link ExternalFieldDescriptor} coming from the database
     * @return
     *      The correct {@link NullitySyncState} to represent the kind of nullability synchronization/disynchronization that is happening
     */
    public static NullitySyncState resolveNullitySyncState(final ExternalFieldDescriptor externalType, final IFieldType type) {
        // Four outcomes, for example external nullable and local not nullable gives
        // DESYNC_NULL_EXTERNAL, local nullable only gives DESYNC_NULL_LOCAL.
        final boolean nullExternal = externalType.isNullable();
        final boolean nullLocal = type.isNullable();

        if(nullExternal == nullLocal) {
            // Identical nullability settings
            return nullExternal ? NullitySyncState.SYNC_NULL : NullitySyncState.SYNC_NOT_NULL;
        } else {
            // Disynced interpretation of nullability
            return nullExternal ? NullitySyncState.DESYNC_NULL_EXTERNAL : NullitySyncState.DESYNC_NULL_LOCAL;
        }
    }

    /**
     * Generate the appropriate {@link IResultSetReader} for the given indices and the type
     * Allows to execute more efficiently queries by planning ahead the execution
     *
     * @param columnIndices
     *      {@link List} of {@link Integer} which indicate the column of the {@link java.sql.ResultSet} where we want to fetch from
     * @param type
     *      {@link IFieldType} of the field to read
     */
    public static IResultSetReader getMultipleResultSetReader(final List<Integer> columnIndices, final IFieldType type) {
        // Shift all indices to be in JDBC indexing scheme (beginning at 1 instead of 0)
        final List<Integer> jdbcIndices = columnIndices
                .stream()
                .map(i -> i + 1)
                .collect(Collectors.toUnmodifiableList());
        // Only long and double vectors can be assembled from several columns; indices [0, 1, 2]
        // read JDBC columns 1, 2 and 3 into one vector.
        switch (type.getContentType()) {
            case LONG_ARRAY:
                return new LongArrayVectorResultSetReader(jdbcIndices);
            case DOUBLE_ARRAY:
                return new DoubleArrayVectorResultSetReader(jdbcIndices);
            case BOOLEAN:
            case INTEGER:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case STRING:
            case OBJECT:
                // Scalar types are a caller error and raise IllegalArgumentException; any other
                // content type raises UnsupportedOperationException instead.
                final String message = MessageUtil.formMessage(
                        "Type {0} must be an array",
                        type);
                throw new IllegalArgumentException(message);
            default:
                throw new UnsupportedOperationException("Arrays of type " + type + " is not supported");
        }
    }

}
