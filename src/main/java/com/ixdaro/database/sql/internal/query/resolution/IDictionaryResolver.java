/*
 * Looks up a writable dictionary for a field; fromVersion backs the lookup with a data version.
 */
package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.selsaren.dic.IWritableDictionary;

/**
 * A resolver to get {@link IWritableDictionary} from its {@link ReachableField}.
 */
public interface IDictionaryResolver {

	IWritableDictionary<Object> getDictionary(final ReachableField field);

	static IDictionaryResolver fromVersion(final ASqlDataVersion version) {
		// A field with no dictionary in the version yields null instead of an empty Optional, so
		// callers must check for null.
		return field -> (IWritableDictionary) version.resolveDictionary(field)
				.orElse(null);
	}

}
