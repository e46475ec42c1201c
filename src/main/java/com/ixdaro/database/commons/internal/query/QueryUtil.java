/*
 * Holds static checks used around query execution: isFeeding reads a query's tags, two guards
 * validate get-by-key input and output, and behaviorOnGetByKeyQuery applies the configured
 * get-by-key policy. Nothing is stored between calls, so the methods can be called in any order.
 */
package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings;
import com.ixdaro.database.commons.internal.settings.DirectQueryBaseSettings;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

public class QueryUtil {

	private QueryUtil() {
		// Prevent instantiation
	}

	/**
	 * Return true if the query is feeding an {@link IAggregateProvider}.
	 *
	 * @param queryTags A map containing tag keys and their corresponding values
	 *
	 * @return boolean true if the query is feeding an {@link IAggregateProvider}.
	 */
	public static boolean isFeeding(@Nullable Map<String, String> queryTags) {
		// A null tag map is treated like a map without the tag, so the answer is false rather than
		// an exception.
		if(queryTags == null) {
			return false;
		}
		final String category = queryTags.get("category");
		// Only an exact, case-sensitive match of the category tag counts; a missing tag gives
		// false.
		return category != null && category.equals("aggregate_provider_feeding");
	}

	public static void ensureKeyIsOfRightSize(final int actualSize, final int expectedSize) {
		// For example, a key of 2 values against a table with 3 key fields throws with "Expected
		// 3, was 2".
		if (actualSize != expectedSize) {
			throw new IllegalArgumentException("The size of key provided to the query does not match the number of key"
					+ " fields in the queried table. Expected " + expectedSize + ", was " + actualSize);
		}
	}

	public static void ensureGetByKeyQueryHasNoMoreResult(boolean hasNext) {
		// The caller passes whether the result still has rows after the first one was taken, so
		// true means a second matching row exists.
		if (hasNext) {
			throw new IxdaRoRuntimeException("Get-by-key query has more than 1 result");
		}
	}

	public static void behaviorOnGetByKeyQuery(
			Logger logger,
			DatabaseId databaseId,
			GetByKeyQuery query,
			IDirectQueryBaseSettings.GetByKeyBehavior behavior
	) {
		// ALLOW returns before the message is built. The switch below therefore only sees WARN,
		// FORBIDDEN or other variants, and ALLOW never reaches its default branch.
		if (behavior.equals(IDirectQueryBaseSettings.GetByKeyBehavior.ALLOW)) {
			return;
		}
		final String queryPerformedMessage = "A Get-by-key query is being performed on an external database."
				+ "\n\tQuery: " + query
				+ "\n\tDatabase: " + databaseId;
		switch (behavior) {
			case WARN:
				logger.log(Level.WARNING, queryPerformedMessage);
				break;
			// FORBIDDEN throws instead of breaking, so the query is stopped before it runs.
			case FORBIDDEN:
				throw new IxdaRoRuntimeException(queryPerformedMessage
						+ "\n\tGet-by-key queries are not allowed through DirectQuery. See "
						+ DirectQueryBaseSettings.class.getSimpleName() + "#"
						+ IDirectQueryBaseSettings.GetByKeyBehavior.class.getSimpleName()
						+ " for more details");
			default:
				throw new IxdaRoRuntimeException("Illegal enum variant " + behavior);
		}
	}

}
