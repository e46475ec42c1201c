package com.selsaren.pivot.util.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.type.IFieldType;
import com.selsaren.store.TypeValues;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IWritableRecord;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.util.impl.EnvTest;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IAdvancedAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IAxisLevelDescription;
import com.syvirel.biz.pivot.definitions.IHierarchyDescription;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.Registry;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Record format whose fields are the expressions of {@link IProperty properties}.
 * <p>
 *
 * The properties are either given directly, or built from the aggregated measures,
 * the advanced aggregated measures and the axis levels of a pivot description.
 * <p>
 * Only the field names, the field count and the defaults are supported.
 *
 * @deprecated Unused internally, will be removed.
 */
@Deprecated(since = "6.0.6", forRemoval = true)
@DeprecatedApi(forRemoval = "6.1.0", rationale = "Unused internally. Will be removed as part of the next minor, to prevent API breaking changes.")
public class PropertiesRecordFormat implements IRecordFormat {

	/**
	 * Instances cannot actually be serialised, because writeExternal and readExternal always
	 * throw.
	 */
	private static final long serialVersionUID = 201709151411L;

	/** List of field names */
	protected List<String> fieldNames;

	/** Map of native properties, by measure or level name */
	protected Map<String, IProperty> nativePropertiesMap;

	/**
	 * Creates a {@link PropertiesRecordFormat}.
	 * @param pivotDescription the {@link IActivePivotDescription} from which the {@link PropertiesRecordFormat} is built.
	 */
	public PropertiesRecordFormat(IActivePivotDescription pivotDescription) {
		EnvTest.ensureCalledWithinTests();
		// The map is built first because the field names are derived from it.
		this.nativePropertiesMap = createNativePropertiesMap(pivotDescription);
		this.fieldNames = getFieldNames(this.nativePropertiesMap);
	}

	/**
	 * Creates a {@link PropertiesRecordFormat}.
	 * @param introspectingProperties A list of {@link IProperty} from which the {@link PropertiesRecordFormat} is built.
	 */
	public PropertiesRecordFormat(IProperty[] introspectingProperties) {
		EnvTest.ensureCalledWithinTests();
		// This constructor leaves nativePropertiesMap null. It also keeps the array order and any
		// duplicate expressions, unlike the description constructor.
		fieldNames = Stream.of(introspectingProperties).map(IProperty::getExpression).collect(Collectors.toList());
	}

	@Override
	public List<String> getFieldNames() {
		return fieldNames;
	}

	/**
	 * @param nativePropertiesMap the native properties, by measure or level name
	 * @return the sorted, distinct expressions of the native properties
	 */
	protected List<String> getFieldNames(Map<String, IProperty> nativePropertiesMap) {
		// Fields come out in sorted expression order, not declaration order. Properties sharing an
		// expression give a single field, so getFieldCount can be lower than the map size.
		return nativePropertiesMap
			.values()
			.stream()
			.map(IProperty::getExpression)
			.sorted()
			.distinct()
			.collect(Collectors.toList());
	}

	/**
	 * @param pivotDescription the description of the pivot
	 * @return Map of (measure or level name, Property)
	 */
	protected Map<String, IProperty> createNativePropertiesMap(IActivePivotDescription pivotDescription) {

		// measure or level name and native property.
		Map<String, IProperty> fieldNamesAndNativeProperties = new HashMap<>();

		// Get native properties (aggregations).
		for (IAggregatedMeasureDescription measure : pivotDescription.getMeasuresDescription().getAggregatedMeasuresDescription()) {
			final IProperty nativeProperty = Registry.create(IProperty.class, measure.getName(), measure.getFieldName());
			fieldNamesAndNativeProperties.put(measure.getName(), nativeProperty);
		}

		// Get native properties (advanced aggregations).
		for (IAdvancedAggregatedMeasureDescription measure : pivotDescription.getMeasuresDescription().getAdvancedAggregatedMeasuresDescription()) {
			final IProperty nativeProperty = Registry.create(IProperty.class, measure.getName(), measure.getFieldNames());
			fieldNamesAndNativeProperties.put(measure.getName(), nativeProperty);
		}

		// Levels properties
		for (final IAxisDimensionDescription dimension : pivotDescription.getAxisDimensions().getValues()) {
			for (final IHierarchyDescription hierarchy : dimension.getHierarchies()) {
				for (final IAxisLevelDescription level : hierarchy.getLevels()) {
					final IProperty nativeProperty = Registry.create(IProperty.class, level.getLevelName(), level.getSelectionField());
					fieldNamesAndNativeProperties.put(level.getLevelName(), nativeProperty);
				}
			}
		}

		return fieldNamesAndNativeProperties;
	}

	/**
	 * @return The native properties of the measures and levels, mapped by their names.
	 */
	public Map<String, IProperty> getPropertiesMap() {
		// This returns the internal map, not a copy. It is null when the format was built from a
		// property array.
		return nativePropertiesMap;
	}

	@Override
	public int getFieldCount() {
		return fieldNames.size();
	}

	@Override
	public String getFieldName(int fieldIndex) {
		// Out-of-range indexes throw IndexOutOfBoundsException from List.get.
		return fieldNames.get(fieldIndex);
	}

	@Override
	public Object getDefault(int fieldIndex) {
		// Every field shares one default, whatever the index.
		return TypeValues.GLOBAL_DEFAULT_OBJECT;
	}

	@Override
	public boolean useDefault(int fieldIndex, Object value) {
		// Only null is replaced by the default.
		return value == null;
	}

	/**
	 * Types, writing defaults, record creation and index lookup by name are unsupported and always
	 * throw.
	 */
	@Override
	public Class<?> getContentClass(int fieldIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeDefault(IWritableRecord record, int fieldIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int writeDefault(IWritableRecordBlock<?> records, int fieldIndex, int[] rowMask, int numRows) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IFieldType getFieldType(int fieldIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getType(int fieldIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IWritableRecord newRecord() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IRecord newRecord(Object... tuple) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getFieldIndex(String fieldName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		throw new UnsupportedOperationException();
	}

}
