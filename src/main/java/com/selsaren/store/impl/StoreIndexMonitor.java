/*
 * Exposes the dictionaries of the store fields in fieldIds as management children, fetching each
 * one from the dictionary provider by field index. Several fields are grouped by field name, while
 * a single field is exposed directly.
 */
package com.selsaren.store.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.jmx.JmxChildren;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.record.impl.IDictionaryProvider;

import gnu.trove.list.TIntList;

import java.util.HashMap;
import java.util.Map;

public class StoreIndexMonitor {

	protected final TIntList fieldIds;
	protected final IStoreMetadata storeMetadata;
	protected final IDictionaryProvider storeDictionaries;

	public StoreIndexMonitor(final TIntList fieldIds, final IStoreMetadata storeMetadata, final IDictionaryProvider storeDictionaries) {
		this.fieldIds = fieldIds;
		this.storeMetadata = storeMetadata;
		this.storeDictionaries = storeDictionaries;
	}

	protected IDictionary<?> getDictionary(final int index) {
		return this.storeDictionaries.getDictionary(index);
	}

	@JmxChildren
	public Map<String, Object> getChildren() {
		final Map<String, Object> children = new HashMap<>();
		// With two or more ids the dictionaries are nested in one map keyed by field name;
		// otherwise fieldIds must hold at least one id, because position 0 is read.
		if (this.fieldIds.size() > 1) {
			final Map<String, Object> fieldDictionaries = new HashMap<>();
			this.fieldIds.forEach(fieldId -> {
				fieldDictionaries.put(this.storeMetadata.getStoreFormat().getRecordFormat().getFieldName(fieldId),
						getDictionary(fieldId));
				// Returning true tells the Trove forEach to go on, so every id is visited.
				return true;
			});
			children.put("Field dictionaries", fieldDictionaries);
		} else {
			final int fid = this.fieldIds.get(0);
			children.put("Field dictionary", getDictionary(fid));
		}

		return children;
	}
}
