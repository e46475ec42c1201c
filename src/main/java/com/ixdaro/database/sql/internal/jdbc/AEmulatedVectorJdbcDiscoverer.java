/*
 * Extends JDBC table discovery with emulated vector fields. It runs the parent's column
 * collection, then passes the resulting list to Vectorizer along with the configuration's
 * settings.
 */
package com.ixdaro.database.sql.internal.jdbc;

import com.ixdaro.database.commons.api.settings.IDirectQueryEmulatedVectorSettings;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.query.ISqlNamingStrategy;
import com.ixdaro.database.sql.internal.schema.IExternalColumn;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.Vectorizer;

import java.sql.SQLException;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Jdbc discoverer with vector support emulation.
 */
public abstract class AEmulatedVectorJdbcDiscoverer extends AJdbcDiscoverer {

	protected AEmulatedVectorJdbcDiscoverer(
			IJdbcConfiguration config,
			BiFunction<String, ExternalFieldDescriptor, IExternalColumn> externalColumnConstructor,
			ISqlNamingStrategy namingStrategy) {
		super(config, externalColumnConstructor, namingStrategy);
	}

	@Override
	protected List<ISqlFieldDescription> collectFields(SqlTableId tableId) throws SQLException {
		// The parent already throws for a table that is missing or has no columns, so Vectorizer
		// only sees a non-empty list.
		final List<ISqlFieldDescription> fields = super.collectFields(tableId);
		// The cast requires the configuration's settings to implement
		// IDirectQueryEmulatedVectorSettings, otherwise it throws ClassCastException. The same
		// list is returned afterwards, so any vectorization must modify it in place.
		Vectorizer.autoVectorizeFieldsIfEnabled(
				fields, (IDirectQueryEmulatedVectorSettings) getConfig().getSettings());
		return fields;
	}
}
