package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.query.ISqlNamingStrategy;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;

/**
 * Standard implementation of {@link ISqlNamingStrategy}.
 *
 * <ul>
 * <li>Quote characters with <code>"</code>.</li>
 * <li>Quote database, schema and identifiers with <code>"</code>.</li>
 * </ul>
 *
 */
public class StandardNamingStrategy implements ISqlNamingStrategy {
	
	public static final char SQL_QUOTE = '"';
	/**
	 * Shared stateless instance. The private constructor prevents any other instance from being
	 * created.
	 */
	public static final StandardNamingStrategy INSTANCE = new StandardNamingStrategy();
	
	private StandardNamingStrategy() {}
	/**
	 * Method that sanitize the given String by escaping its quote characters by doubling it according to the SQL
	 * standards.<br>
	 * Uses the double quote " as the quote character.
	 *
	 * @param text
	 *            to sanitize (not <code>null</code>).
	 * @return a sanitized string where all quote characters are doubled.
	 */
	@Override
	public String sanitize(final String text) {
		// Doubles each double quote, so a"b becomes a""b. Other characters are left unchanged.
		return text.replace("" + SQL_QUOTE, "" + SQL_QUOTE + SQL_QUOTE);
	}

	/**
	 * Method that quote an identifier String by escaping its quote characters and emitting surrounding quotes.
	 *
	 * @param identifier
	 *            to quote (not <code>null</code>).
	 * @return the quoted identifier.
	 */
	@Override
	public String quoteIdentifier(final String identifier) {
		return quoteIdentifier(identifier, new StringBuilder()).toString();
	}

	/**
	 * Method that quote an identifier String by escaping its quote characters and emitting surrounding quotes.
	 *
	 * @param identifier
	 *            to quote in the StringBuilder (not <code>null</code>)
	 * @param sb
	 *            StringBuilder where to append the quoted identifier
	 * @return The StringBuilder containing the quoted identifier.
	 */
	private static StringBuilder quoteIdentifier(final String identifier, final StringBuilder sb) {
		// Applies the same escaping as sanitize and adds surrounding quotes, so my"col becomes
		// "my""col".
		return sb.append(SQL_QUOTE)
				.append(identifier.replace("" + SQL_QUOTE, "" + SQL_QUOTE + SQL_QUOTE))
				.append(SQL_QUOTE);
	}
	@Override
	public NamedExternalTable toNamedExternalTable(final SqlTableId tableId) {
		final StringBuilder tableName = new StringBuilder();
		// A null catalog or schema is skipped, so the name has one to three dot-separated parts.
		// For example, catalog cat, schema sch and table t give "cat"."sch"."t".
		if (tableId.getCatalog() != null) {
			quoteIdentifier(tableId.getCatalog(), tableName).append('.');
		}
		if (tableId.getSchema() != null) {
			quoteIdentifier(tableId.getSchema(), tableName).append('.');
		}
		quoteIdentifier(tableId.getTableName(), tableName);
		// The raw unquoted parts are kept alongside the quoted full name.
		return new NamedExternalTable(
				tableName.toString(),
				tableId.getCatalog(),
				tableId.getSchema(),
				tableId.getTableName());
	}

	/** Escapes the special characters of a name so that it matches literally within a SQL LIKE operator. */
	@Override
	public String identifierAsPattern(String identifier) {
		// Puts a backslash before each _, % and backslash, so a_b% becomes a\_b\%. This assumes
		// backslash is the LIKE escape character.
		return identifier.replaceAll("([_%\\\\])", "\\\\$1");
	}
}
