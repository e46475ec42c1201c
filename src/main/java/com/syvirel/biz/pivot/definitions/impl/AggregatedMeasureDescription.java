package com.syvirel.biz.pivot.definitions.impl;

import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.util.impl.QfsProperties;
import com.selsaren.util.impl.QfsToStringBuilder;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IAggregatedMeasureDescription;
import com.syvirel.fwk.Registry;

import java.util.Properties;

/**
 * <p>
 * Aggregated measure description.
 *
 */
public class AggregatedMeasureDescription extends MeasureMemberDescription implements IAggregatedMeasureDescription {

    /** Serial Version UID */
    private static final long serialVersionUID = 7557961451240207815L;

    /** Default name of aggregation service plug-in */
    public static final String DEFAULT_AGGREGATION_FUNCTIONS_PLUGINKEY = "SUM";

    /** Key of the aggregation function plug-in (default value set to {@link AggregatedMeasureDescription#DEFAULT_AGGREGATION_FUNCTIONS_PLUGINKEY}). */
    protected String aggregationFunctionsPluginKey = DEFAULT_AGGREGATION_FUNCTIONS_PLUGINKEY;

    /** The name of the aggregated field */
    protected String field;

    /** Properties */
    protected Properties properties;

    /**
     * Constructor using both measureName and fieldName. MeasureName is field name combined with
     * aggregationFunctionsPluginKey separated by "."
     *
     * @param field The name of the field to aggregate
     * @param agg The name of the aggregation service plug-in to use
     */
    public AggregatedMeasureDescription(String field, String agg) {
        // The name is the field and key joined by ".", e.g. "pnl" and "SUM" give "pnl.SUM".
        this(field + "." + agg, field, agg);
    }

    /**
     * Constructor using both measureName and fieldName.
     *
     * @param name The name of the measure
     * @param field The name of field to aggregate
     * @param aggregationFunctionsPluginKey The name of the aggregation service plug-in to use
     */
    public AggregatedMeasureDescription(String name, String field, String aggregationFunctionsPluginKey) {
        // The key is assigned as given, so a null argument replaces the SUM default and is later
        // rejected by validate.
        super(name);
        this.field = field;
        this.aggregationFunctionsPluginKey = aggregationFunctionsPluginKey;
    }

    /**
     * Default constructor.
     */
    public AggregatedMeasureDescription() {
        // Keeps the SUM default key; the field and name stay null until set.
        super();
    }

    /**
     * Returns the measure name.
     *
     * If the name was not already specified its default value (field + "." +
     * aggregationFunctionsPluginKey) is returned.
     *
     * @return the name
     */
    @Override
    public String getName() {
        // The derived name is rebuilt on every call, so it follows later changes to field or key
        // until setName stores one. With no field it reads "null.SUM".
        if (name == null) {
            return field + "." + aggregationFunctionsPluginKey;
        } else {
            return name;
        }
    }

    /**
     * Sets the measure name.
     *
     * @param name the name to set.
     */
    @Override
    public AggregatedMeasureDescription setName(String name) {
        return (AggregatedMeasureDescription) super.setName(name);
    }

    @Override
    public String getPreProcessedAggregation() {
        return aggregationFunctionsPluginKey;
    }

    @Override
    public AggregatedMeasureDescription setPreProcessedAggregation(String aggregationFunctionsPluginKeys) {
        this.aggregationFunctionsPluginKey = aggregationFunctionsPluginKeys;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFieldName() {
        return field;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AggregatedMeasureDescription setFieldName(String fieldName) {
        this.field = fieldName;
        return this;
    }

    @Override
    public AggregatedMeasureDescription setProperties(Properties properties) {
        this.properties = properties;
        return this;
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    @Override
    public void validate(Object... parameters) throws DescriptionException {
        super.validate(parameters);

        // The field must be present before the key is checked.
        if (null == field) {
            throw new DescriptionException("The measure field must not be null.");
        }

        if (null == aggregationFunctionsPluginKey) {
            // getName may return the derived name here when none was set.
            throw new DescriptionException("Invalid measure description with id=" + getName() + ": The aggregation function must not be null.");
        }

        // The key must be registered as an IGenericAggregationFunction plug-in; the message lists
        // all valid keys.
        if (!(Registry.getPlugin(IGenericAggregationFunction.class).isValid(aggregationFunctionsPluginKey))) {
            throw new DescriptionException("Invalid measure description with id=" + getName() + ": The aggregation function '" + aggregationFunctionsPluginKey + "' is not valid.\n Valid aggregation functions: "
                    + Registry.getPlugin(IGenericAggregationFunction.class).keys());
        }
    }

    @Override
    public AggregatedMeasureDescription clone() {
        AggregatedMeasureDescription clone = (AggregatedMeasureDescription) super.clone();
        // Only the properties are replaced; the other fields keep what super.clone produced.
        clone.properties = QfsProperties.clone(properties);

        return clone;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // This mixes key, field and properties with prime 31, the same three members equals
        // compares after super.equals.
        result = prime * result + ((aggregationFunctionsPluginKey == null) ? 0 : aggregationFunctionsPluginKey.hashCode());
        result = prime * result + ((field == null) ? 0 : field.hashCode());
        result = prime * result + ((properties == null) ? 0 : properties.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AggregatedMeasureDescription other = (AggregatedMeasureDescription) obj;
        if (aggregationFunctionsPluginKey == null) {
            if (other.aggregationFunctionsPluginKey != null) {
                return false;
            }
        } else if (!aggregationFunctionsPluginKey.equals(other.aggregationFunctionsPluginKey)) {
            return false;
        }
        if (field == null) {
            if (other.field != null) {
                return false;
            }
        } else if (!field.equals(other.field)) {
            return false;
        }
        if (properties == null) {
            if (other.properties != null) {
                return false;
            }
        } else if (!properties.equals(other.properties)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // This shows the stored name, which may be null while getName returns the derived one.
        return QfsToStringBuilder.describe(this).append("name", name).append("field", field).append("aggregationFunctionsPluginKey", aggregationFunctionsPluginKey).toString();
    }
}
