/*
 * Converts query parameter values into objects that a JDBC PreparedStatement can bind for
 * Transact-SQL, then hands that conversion, a type map and the default timeout to the shared JDBC
 * preparator base. Values JDBC already accepts pass through unchanged. ZonedDateTime and Instant
 * become java.sql.Timestamp and are declared as Types.TIMESTAMP.
 */
package com.ixdaro.database.transactsql.private_.query;

import com.ixdaro.database.sql.internal.jdbc.query.AJdbcStatementPreparator;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Map;

/**
 * Statement preparator for Transact-SQL, binding {@link ZonedDateTime} and {@link Instant} values
 * as SQL timestamps.
 */
public class TransactSqlStatementPreparator extends AJdbcStatementPreparator {

    /**
     * Package-private, so only code in this package creates instances; the timeout goes straight
     * to the base class.
     */
    TransactSqlStatementPreparator(Duration externalDatabaseDefaultTimeout) {
        super(
                TransactSqlStatementPreparator::toSqlObject,
                Map.of(
                        ZonedDateTime.class,
                        Types.TIMESTAMP,
                        Instant.class,
                        Types.TIMESTAMP),
                externalDatabaseDefaultTimeout);
    }

    /**
     * Query tags are ignored, and the statement comes back exactly as it was given.
     */
    @Override
    protected PreparedStatement completeStatement(
            PreparedStatement statement, Map<String, String> queryTags) {
        return statement;
    }

    /**
     * Any unlisted type, such as java.util.UUID, reaches the last branch and throws. A null
     * argument also ends there, where obj.getClass() throws NullPointerException.
     */
    private static Object toSqlObject(Object obj) {
        if (obj instanceof Number
                || obj instanceof Boolean
                || obj instanceof String
                || obj instanceof LocalDate
                || obj instanceof LocalTime
                || obj instanceof LocalDateTime
                || obj instanceof Date
                || obj instanceof Time
                || obj instanceof Timestamp) {
            return obj;
        } else if (obj instanceof ZonedDateTime) {
            final ZonedDateTime zonedDateTime = (ZonedDateTime) obj;
            // The Timestamp is built from the instant, so the time zone is not kept.
            return Timestamp.from(zonedDateTime.toInstant());
        } else if (obj instanceof Instant) {
            // The Instant converts directly. Timestamp.from throws IllegalArgumentException when
            // the instant is too large to express in milliseconds.
            return Timestamp.from((Instant) obj);
        } else {
            throw new IllegalArgumentException(
                    "Condition cannot convert object to SQL, unsupported type:" + obj.getClass());
        }
    }
}
