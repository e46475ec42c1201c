/*
 * Converts drillthrough properties to and from flat string entries under the drillthrough key.
 * encode writes only the non-null fields, each through a StringMapRepositoryAdapter scoped to that
 * key. decode returns null when the adapter reports nothing to decode; otherwise it rebuilds a
 * DrillthroughProperties field by field and leaves absent entries unset. Lists are flattened and
 * expanded by the adapter, column and column-set descriptions travel as their plugin keys only,
 * and behaviors travel as enum names. getAvailableProperties builds, once and lazily, a map from
 * each full property name to a description of its allowed values.
 */
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.drillthrough.ICalculatedDrillthroughColumn;
import com.syvirel.biz.pivot.context.drillthrough.ICalculatedDrillthroughColumnSet;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties.DrillthroughBehavior;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughProperties;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnSetDescription;
import com.syvirel.biz.pivot.definitions.impl.CalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.definitions.impl.CalculatedDrillthroughColumnSetDescription;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 
 * Translator used to extract the drillthrough properties
 * 
 */
public class DrillthroughPropertiesTranslator extends MultipleContextValueTranslator<IDrillthroughProperties> {

	/**
	 * Shared instance that the default translator plugin registers; the constructor stays public,
	 * so other instances, each with its own lazy cache, can still be made.
	 */
	public static final DrillthroughPropertiesTranslator INSTANCE = new DrillthroughPropertiesTranslator();
	/**
	 * As a compile-time constant, KEY is already usable when INSTANCE, declared above it, is
	 * constructed; it must not contain '.', which ContextValueAdapter rejects.
	 */
	public static final String KEY = "drillthrough";
	/**
	 * These suffixes are appended to KEY and '.' in computeAvailableProperties, and encode and
	 * decode pass them to the adapter scoped to KEY.
	 */
	public static final String HIDDEN_COLUMNS = "hiddencolumns";
	public static final String CALCULATED_COLUMNS = "calculatedcolumns";
	public static final String CALCULATED_COLUMN_SET = "calculatedcolumnsets";
	public static final String MAX_ROWS = "maxrows";
	public static final String BEHAVIOR = "behavior";
	public static final String UNKNOWN_COLUMN_BEHAVIOR = "unknowncolumnbehavior";
	public static final String IGNORE_QUERIED_MEASURE = "ignorequeriedmeasure";

	/** Lazily computed cache of the available properties, guarded by double-checked locking. */
	protected volatile Map<String, String> availableProperties;

	public DrillthroughPropertiesTranslator() {
		super(KEY);
	}

	@Override
	public Class<IDrillthroughProperties> getContextInterface() {
		return IDrillthroughProperties.class;
	}

	@Override
	public void encode(IDrillthroughProperties value, Map<String, String> repository) {
		// Fields left null are not written, so decoding this output leaves them unset rather than
		// cleared.
		final StringMapRepositoryAdapter codec = new StringMapRepositoryAdapter(this.key, repository);

		List<String> hiddenColumns = value.getHiddenColumns();
		if (hiddenColumns != null) {
			codec.putInRepository(HIDDEN_COLUMNS, codec.flattenList(hiddenColumns));
		}

		List<ICalculatedDrillthroughColumnDescription> calculatedColumns = value.getCalculatedColumns();
		if (calculatedColumns != null) {
			// Only each description's plugin key is written, and decode rebuilds a description
			// from that key alone, so only the key survives a round trip.
			List<String> calculatedColumnsPluginKeys = new LinkedList<String>();
			for (ICalculatedDrillthroughColumnDescription pd : calculatedColumns) {
				calculatedColumnsPluginKeys.add(pd.getPluginKey());
			}

			codec.putInRepository(CALCULATED_COLUMNS, codec.flattenList(calculatedColumnsPluginKeys));
		}

		List<ICalculatedDrillthroughColumnSetDescription> calculatedColumnSets = value.getCalculatedColumnSets();
		if (calculatedColumnSets != null) {
			List<String> calculatedColumnSetPluginKeys = new LinkedList<String>();
			for (ICalculatedDrillthroughColumnSetDescription pd : calculatedColumnSets) {
				calculatedColumnSetPluginKeys.add(pd.getPluginKey());
			}

			codec.putInRepository(CALCULATED_COLUMN_SET, codec.flattenList(calculatedColumnSetPluginKeys));
		}

		Integer maxRows = value.getMaxRows();
		if (maxRows != null) {
			codec.putInRepository(MAX_ROWS, maxRows.intValue());
		}

		DrillthroughBehavior behavior = value.getBehavior();
		if (behavior != null) {
			// Written as the enum constant name so that decode can map it back with
			// DrillthroughBehavior.valueOf.
			codec.putInRepository(BEHAVIOR, behavior.name());
		}

		DrillthroughBehavior unknownColumnBehavior = value.getUnknownColumnBehavior();
		if (unknownColumnBehavior != null) {
			codec.putInRepository(UNKNOWN_COLUMN_BEHAVIOR, unknownColumnBehavior.name());
		}

		Boolean ignoreQueriedMeasure = value.getIgnoreQueriedMeasure();
		if (ignoreQueriedMeasure != null) {
			codec.putInRepository(IGNORE_QUERIED_MEASURE, ignoreQueriedMeasure.booleanValue());
		}

	}

	@Override
	public IDrillthroughProperties decode(Map<String, String> repository) {
		final StringMapRepositoryAdapter codec = new StringMapRepositoryAdapter(this.key, repository);

		// A null result here is what ContextValueAdapter.decode treats as no value for this
		// translator and skips.
		if (!codec.needToDecode()) {
			return null;
		}

		DrillthroughProperties dp = new DrillthroughProperties();

		// ------------------------------------
		// Handle hidden columns
		// ------------------------------------
		String hiddenColumnsFlat = codec.getString(HIDDEN_COLUMNS);
		if (hiddenColumnsFlat != null) {
			// An empty string maps straight to an empty list without going through expandList, so
			// a present but empty entry yields an empty list, while an absent entry leaves the
			// field null.
			if (hiddenColumnsFlat.isEmpty()) {
				dp.setHiddenColumns(Collections.<String> emptyList());
			} else {
				dp.setHiddenColumns(codec.expandList(hiddenColumnsFlat));
			}
		}

		// ------------------------------------
		// Handle calculated columns
		// ------------------------------------
		String calculatedColumnsFlat = codec.getString(CALCULATED_COLUMNS);
		if (calculatedColumnsFlat != null) {
			List<ICalculatedDrillthroughColumnDescription> calculatedColumns = new LinkedList<ICalculatedDrillthroughColumnDescription>();
			// The same empty-string rule as for hidden columns applies here, and each expanded key
			// becomes a new description built from that plugin key.
			if (!calculatedColumnsFlat.isEmpty()) {
				final List<String> expandList = codec.expandList(calculatedColumnsFlat);
				for (String s : expandList) {
					calculatedColumns.add(new CalculatedDrillthroughColumnDescription(s));
				}
			}
			dp.setCalculatedColumns(calculatedColumns);
		}

		// ------------------------------------
		// Handle calculated column sets
		// ------------------------------------
		final String calculatedColumnSetsFlat = codec.getString(CALCULATED_COLUMN_SET);
		if (calculatedColumnSetsFlat != null) {
			List<ICalculatedDrillthroughColumnSetDescription> calculatedColumnSets = new LinkedList<ICalculatedDrillthroughColumnSetDescription>();
			if (!calculatedColumnSetsFlat.isEmpty()) {
				final List<String> expandList = codec.expandList(calculatedColumnSetsFlat);
				for (String s : expandList) {
					calculatedColumnSets.add(new CalculatedDrillthroughColumnSetDescription(s));
				}
			}

			dp.setCalculatedColumnSets(calculatedColumnSets);
		}

		Integer maxRows = codec.getInteger(MAX_ROWS);
		if (maxRows != null) {
			dp.setMaxRows(maxRows);
		}

		String behavior = codec.getString(BEHAVIOR);
		if (behavior != null) {
			// valueOf throws IllegalArgumentException for a name that is not a
			// DrillthroughBehavior constant, and this method does not catch it.
			dp.setBehavior(DrillthroughBehavior.valueOf(behavior));
		}

		String unknownColumnBehavior = codec.getString(UNKNOWN_COLUMN_BEHAVIOR);
		if (unknownColumnBehavior != null) {
			dp.setUnknownColumnBehavior(DrillthroughBehavior.valueOf(unknownColumnBehavior));
		}

		Boolean ignoreQueriedMeasure = codec.getBoolean(IGNORE_QUERIED_MEASURE);
		if (ignoreQueriedMeasure != null) {
			dp.setIgnoreQueriedMeasure(ignoreQueriedMeasure);
		}

		return dp;
	}

	@Override
	public Map<String, String> getAvailableProperties() {
		// Thread-safety : Double Checked
		if (null == this.availableProperties) {
			// This is double-checked locking: the volatile field makes a map published by one
			// thread fully visible to the others, and the second null check under the lock stops
			// two threads from both computing it.
			synchronized (this) {
				if (null == this.availableProperties) {
					this.availableProperties = computeAvailableProperties();
				}
			}
		}
		return availableProperties;
	}

	protected Map<String, String> computeAvailableProperties() {
		final Map<String, String> properties = new HashMap<String, String>();
		// Each entry maps a full name, e.g. "drillthrough" + "." + "maxrows" =
		// "drillthrough.maxrows", to a description of its allowed values: a type tag, ALL, or text
		// computed by ContextValueTranslatorUtil for the plugin interfaces or the behavior enum.
		final String prefix = KEY + ".";
		properties.put(prefix + HIDDEN_COLUMNS, "ALL");
		properties.put(prefix + CALCULATED_COLUMNS, ContextValueTranslatorUtil.computeExtendedPluginValueKeys(ICalculatedDrillthroughColumn.class));
		properties.put(prefix + CALCULATED_COLUMN_SET, ContextValueTranslatorUtil.computeExtendedPluginValueKeys(ICalculatedDrillthroughColumnSet.class));
		properties.put(prefix + MAX_ROWS, "INTEGER");
		properties.put(prefix + BEHAVIOR, ContextValueTranslatorUtil.computeEnumKeys(DrillthroughBehavior.class));
		properties.put(prefix + UNKNOWN_COLUMN_BEHAVIOR, ContextValueTranslatorUtil.computeEnumKeys(DrillthroughBehavior.class));
		properties.put(prefix + IGNORE_QUERIED_MEASURE, "BOOL");
		return properties;
	}
}
