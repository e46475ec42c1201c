/*
 * Describes a measure read from a joined store: the store name, the value's field path, a
 * pre-aggregation key that defaults to SUM, a level-to-field mapping, a join type, an optional
 * default value and properties. The setters store values without checks; validate enforces the
 * required parts afterwards and, when given a schema resolver, confirms that the field exists in
 * the store. When no explicit name is set, getName derives one from the field path and the key,
 * and the validation messages use that derived name.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.copper.LevelIdentifier;
import com.ixdaro.copper.LevelToField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.fwk.services.NotFoundException;
import com.selsaren.util.impl.QfsProperties;
import com.selsaren.util.impl.QfsToStringBuilder;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IJoinMeasureDescription;
import com.syvirel.fwk.Registry;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

public class JoinMeasureDescription extends MeasureMemberDescription implements IJoinMeasureDescription {

	private static final long serialVersionUID = 60000L;

	/** Description of the pre-aggregation function that generates the aggregates */
	protected String aggregationFunctionsPluginKey = "SUM";

	/** State related to the POJO and column it is on **/
	protected Properties properties;
	protected Object defaultValue;
	protected boolean defaultValueDefined;
	protected String store;
	protected Collection<LevelToField> mapping;
	protected String joinType;
	protected FieldPath fieldPath;

	@Override
	public Collection<LevelToField> getMappingToCube() {
		return mapping;
	}

	@Override
	public Map<LevelIdentifier, FieldPath> getMapping() {

		// Each LevelToField becomes one entry keyed by its level, and the result is unmodifiable;
		// setMapping must have been called first, because mapping is dereferenced directly.
		return mapping.stream()
				.collect(
						Collectors.toUnmodifiableMap(
								LevelToField::getLevel,
								LevelToField::getField,
								(a, b) -> {
									// This merge function runs only when two entries share a
									// level; for example, a level mapped to two fields makes the
									// whole call fail instead of picking one of them.
									throw new IllegalStateException(
											"This deprecated method cannot be used some levels point to different fields. "
													+ "Use the new method #getMappingToCube() instead. Mapping: " + this.mapping
									);
								}
						)
				);
	}

	@Override
	public String getName() {
		if (this.name == null) {
			// With no explicit name, the name is the field path's expression, then '.', then the
			// aggregation key; a path whose expression is price, with the default key, gives
			// price.SUM.
			return DeprecatedDatabaseApi.getExpression(fieldPath) + "." + aggregationFunctionsPluginKey;
		} else {
			return super.getName();
		}
	}

	/**
	 * @param mapping {@link LevelIdentifier} to {@link FieldPath}. Only for deprecated APIs.
	 * @return this
	 * @deprecated use #setMapping(Collection) instead.
	 */
	@DeprecatedApi(forRemoval = "6.1.0")
	@Deprecated(since = "6.0.3", forRemoval = true)
	public JoinMeasureDescription setMapping(Map<LevelIdentifier, FieldPath> mapping) {
		// Map keys are unique, so the resulting set never holds two entries for one level, and
		// getMapping on it cannot reach its duplicate-level error.
		return this.setMapping(
				mapping.entrySet().stream().map(e->new LevelToField(e.getKey(), e.getValue())).collect(Collectors.toSet())
		);
	}
	public JoinMeasureDescription setMapping(Collection<LevelToField> mapping) {
		this.mapping = mapping;
		return this;
	}

	public JoinMeasureDescription setStore(String store) {
		this.store = store;
		return this;
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {

		super.validate(parameters);

		// This is checked before the messages below call getName, which builds the name from
		// fieldPath when none is set.
		if (fieldPath == null) {
			throw new DescriptionException("The measure field path must not be null");
		}

		if (aggregationFunctionsPluginKey == null) {
			throw new DescriptionException(
					"Invalid measure description with id=" + getName() + ": The aggregation function must not be null.");
		} else if (!Registry.getPlugin(IGenericAggregationFunction.class).isValid(aggregationFunctionsPluginKey)) {
			throw new DescriptionException("Invalid measure description with id="
					+ getName()
					+ ": The aggregation function '"
					+ Registry.getPlugin(IGenericAggregationFunction.class).keys());
		}

		if (store == null) {
			throw new DescriptionException("Store not defined for " + this);
		}

		// When the first parameter yields no resolver, validation ends after the structural checks
		// and the field's presence in the store is not verified.
		final IDatabaseSchemaEntityResolver databaseResolver = (IDatabaseSchemaEntityResolver) this.getValidationParameter(parameters, 0);
		if (databaseResolver != null) {
			this.checkJoinLevel(databaseResolver);
		}
	}

	protected void checkJoinLevel(final IDatabaseSchemaEntityResolver databaseResolver) {
		final ReachableField field = new ReachableField(store, getFieldPath());
		try {
			databaseResolver.getField(field);
		} catch (final NotFoundException e) {
			// NotFoundException is rethrown as DescriptionException with the original as its
			// cause, so callers see only the description error type.
			throw new DescriptionException("Invalid field " + field + " used as measure in " + getName(), e);
		}
	}


	@Override
	public JoinMeasureDescription clone() {
		// Only properties is replaced after super.clone; mapping, fieldPath and defaultValue keep
		// whatever super.clone put in them.
		final JoinMeasureDescription clone = (JoinMeasureDescription) super.clone();
		clone.properties = QfsProperties.clone(this.properties);
		return clone;
	}


	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), this.defaultValueDefined, this.properties, this.defaultValue, this.store, this.fieldPath, this.mapping, this.joinType);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!super.equals(o)) return false;
		// This runs only after super.equals returned true; the class check guards the cast, so a
		// subclass instance never equals this class.
		if (getClass() != o.getClass()) return false;
		JoinMeasureDescription that = (JoinMeasureDescription) o;
		return this.defaultValueDefined == that.defaultValueDefined && Objects.equals(this.defaultValue, that.defaultValue) && Objects.equals(this.properties, that.properties) && Objects.equals(this.store, that.store) && Objects.equals(this.fieldPath, that.fieldPath) && Objects.equals(this.mapping, that.mapping) && Objects.equals(this.joinType, that.joinType);
	}

	@Override
	public String toString() {
		// name is printed from the raw field, so an unnamed measure shows null here rather than
		// its derived getName value.
		QfsToStringBuilder builder = new QfsToStringBuilder(this);
		builder.append("name", this.name);
		builder.append("fieldPath", this.fieldPath);
		builder.append("store", this.store);
		builder.append("aggregationFunctionsPluginKey", this.aggregationFunctionsPluginKey);
		return builder.toString();
	}


	@Override
	public JoinMeasureDescription setName(String name) {
		return (JoinMeasureDescription) super.setName(name);
	}

	@Override
	public JoinMeasureDescription setVisible(Boolean isVisible) {
		return (JoinMeasureDescription) super.setVisible(isVisible);
	}

	@Override
	public String getPreProcessedAggregation() {
		return aggregationFunctionsPluginKey;
	}

	public JoinMeasureDescription setFieldPath(FieldPath fieldPath) {
		this.fieldPath = fieldPath;
		return this;
	}

	@Override
	public JoinMeasureDescription setPreProcessedAggregation(String aggregationFunctionsPluginKeys) {
		this.aggregationFunctionsPluginKey = aggregationFunctionsPluginKeys;
		return this;
	}

	@Override
	public JoinMeasureDescription setProperties(Properties properties) {
		this.properties = properties;
		return this;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public boolean isDefaultValueDefined() {
		return this.defaultValueDefined;
	}

	public void setDefaultValue(Object value) {
		this.defaultValue = value;
		// The flag is set even when value is null, so a null default still counts as defined, and
		// nothing shown clears the flag again.
		this.defaultValueDefined = true;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public String getStore() {
		return store;
	}

	public void setJoinType(String joinType) {
		this.joinType = joinType;
	}

	@Override
	public String getJoinType() {
		return joinType;
	}

	@Override
	public FieldPath getFieldPath() {
		return fieldPath;
	}
}
