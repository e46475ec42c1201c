package com.syvirel.biz.pivot.definitions.impl;

import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.util.impl.QfsProperties;
import com.selsaren.util.impl.QfsToStringBuilder;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IAdvancedAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IPropertiesDefinition;
import com.syvirel.fwk.Registry;

import java.util.Arrays;
import java.util.Objects;
import java.util.Properties;
import java.util.StringJoiner;

/**
 * <p>
 * Advanced aggregated measure description.
 *
 */
public class AdvancedAggregatedMeasureDescription extends MeasureMemberDescription implements IAdvancedAggregatedMeasureDescription {
	
    /** Serial Version UID */
	private static final long serialVersionUID = 50900L;

    /** Names of the aggregated fields. */
	protected String[] fields;

    /** Properties */
	protected Properties properties;

    /** Plug-in key of the pre-processed aggregation function. */
	protected String aggregationFunctionsPluginKey;


	/**
	 * Constructs an {@link AdvancedAggregatedMeasureDescription} with a default measure name.
	 * <p>
	 * The measure name is built from the {@link #getFieldNames()} with the {@link #getPreProcessedAggregation()}
	 * as an extension. A Slash character (/) as a separator is used between each fields.
	 *
	 * @param fields Names of the aggregated fields
	 * @param properties Properties.
	 * @param aggregationFunctionPluginKey The aggregation function used for the pre-processed aggregation.
	 */
	public AdvancedAggregatedMeasureDescription(String[] fields, Properties properties, String aggregationFunctionPluginKey) {
		this.fields = fields;
		this.properties = properties;
		this.aggregationFunctionsPluginKey = aggregationFunctionPluginKey;
		// The name is the fields joined by "/" with "." and the plug-in key appended, e.g. fields
		// {"pnl", "qty"} and key "SUM" give "pnl/qty.SUM". An empty array gives ".SUM", and a null
		// array throws from Arrays.stream.
		StringJoiner measureDesc = new StringJoiner("/", "", "." + this.aggregationFunctionsPluginKey);
		Arrays.stream(this.fields).forEach(measureDesc::add);
		// The name is fixed here from the key given at construction, so a later
		// setPreProcessedAggregation call does not rename the measure.
		this.name = measureDesc.toString();
	}

	/**
	 * Constructs an {@link AdvancedAggregatedMeasureDescription}.
	 *
	 * @param measureName the measure name.
	 * @param fields Names of the aggregated fields
	 * @param properties Properties.
	 * @param aggregationFunctionPluginKey The aggregation function used for the pre-processed aggregation.
	 */
	public AdvancedAggregatedMeasureDescription(String measureName, String[] fields, Properties properties, String aggregationFunctionPluginKey) {
		super(measureName);
		this.fields = fields;
		this.properties = properties;
		this.aggregationFunctionsPluginKey = aggregationFunctionPluginKey;
	}

	/**
	 * Default constructor.
	 */
	public AdvancedAggregatedMeasureDescription() {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public AdvancedAggregatedMeasureDescription setName(String name) {
		return (AdvancedAggregatedMeasureDescription) super.setName(name);
	}

	@Override
	public IAdvancedAggregatedMeasureDescription setPreProcessedAggregation(String aggregationFunctionPluginKey) {
		this.aggregationFunctionsPluginKey = aggregationFunctionPluginKey;
		return this;
	}

	@Override
	public AdvancedAggregatedMeasureDescription setFieldNames(String[] fieldNames) {
		this.fields = fieldNames;
		return this;
	}

	@Override
	public String[] getFieldNames() {
		return fields;
	}

	@Override
	public String getPreProcessedAggregation() {
		return aggregationFunctionsPluginKey;
	}

	@Override
	public IPropertiesDefinition setProperties(Properties properties) {
		this.properties=properties;

		return this;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public AdvancedAggregatedMeasureDescription clone() {
		AdvancedAggregatedMeasureDescription clone = (AdvancedAggregatedMeasureDescription) super.clone();
		// The properties and the fields array are copied so the clone is independent.
		clone.properties = QfsProperties.clone(properties);
		clone.fields = fields == null ? null : fields.clone();

		return clone;
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		super.validate(parameters); // name validation

		// The checks run in order (fields, null key, registry lookup), so the first failing rule
		// is the one reported.
		if (null == fields || 0 == fields.length) {
			throw new DescriptionException("The measure fields must not be null or an empty array.");
		}

		if (null == aggregationFunctionsPluginKey) {
			throw new DescriptionException(
					"Invalid measure description with id=" + getName() + ": The aggregation function must not be null.");
		}

		// The key must be registered as an IGenericAggregationFunction plug-in; the message lists
		// every registered key to help correct it.
		if (!Registry.getPlugin(IGenericAggregationFunction.class).isValid(aggregationFunctionsPluginKey)) {
			throw new DescriptionException(
					"Invalid measure description with id=" + getName() + ": The aggregation function '" + aggregationFunctionsPluginKey
							+ "' is not valid.\n Valid aggregation functions: "
							+ Registry.getPlugin(IGenericAggregationFunction.class).keys());
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		AdvancedAggregatedMeasureDescription that = (AdvancedAggregatedMeasureDescription) o;
		// Fields are compared by content, matching Arrays.hashCode in hashCode, so equal
		// descriptions hash alike.
		return Arrays.equals(fields, that.fields) &&
				Objects.equals(properties, that.properties) &&
				Objects.equals(aggregationFunctionsPluginKey, that.aggregationFunctionsPluginKey);
	}

	@Override
	public int hashCode() {
		int result = Objects.hash(super.hashCode(), properties, aggregationFunctionsPluginKey);
		result = 31 * result + Arrays.hashCode(fields);
		return result;
	}

	@Override
	public String toString() {
		// Properties are not part of the text.
		return QfsToStringBuilder.describe(this)
				.append("name", name)
				.append("fields", fields == null ? null : Arrays.asList(fields))
				.append("aggregationFunctionsPluginKey", aggregationFunctionsPluginKey)
				.toString();
	}
}
