package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.agg.IGenericAggregationFunction;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IJoinMeasure;
import com.syvirel.biz.pivot.definitions.IJoinMeasureDescription;
import com.syvirel.fwk.types.impl.VariableExtendedPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Default implementation of the {@link IJoinMeasure} interface.
 */
public class JoinAggregatedMeasure<I, A> extends AAggregatedMeasure<I, A> implements IJoinMeasure<I, A>	{

	/** serialVersionUID */
	private static final long serialVersionUID = 60000L;

	/** The field targeted by this measure. */
	protected final ReachableField field;

	/**
	 * Constructs a JoinAggregatedMeasure with the given member description.
	 *
	 * @param description the measure description
	 * @param valueType the type of the measure
	 */
	public JoinAggregatedMeasure(IJoinMeasureDescription description, int valueType) {
		// The aggregation comes from the pre-processed aggregation key and is cast to
		// IAggregationFunction. Properties can only be set once the delegated constructor has
		// returned.
		this(description.getName(),
				description.getFieldPath(),
				valueType,
				(IAggregationFunction) IGenericAggregationFunction.getFunction(description.getPreProcessedAggregation()),
				description.getFolder(),
				description.getFormatter(),
				description.getGroup(),
				description.isVisible(),
				description.getStore());
		setProperties(description.getProperties());
	}

	/**
	 * Constructs a JoinAggregatedMeasure.

	 * @param measureName the name of the measure
	 * @param fieldPath the path of the field
	 * @param valueType the type of the measure
	 * @param function underlying aggregation function for each measure
	 * @param folder the folder for UIs
	 * @param formatter the default formatter
	 * @param measureGroup the group the measure belongs to : 1st level of folder
	 * @param visible the visibility of the measure to aggregate providers clients
	 * @param store the store targeted by this measure
	 */
	public JoinAggregatedMeasure(String measureName, FieldPath fieldPath, int valueType, IAggregationFunction function,
			String folder, String formatter, String measureGroup, boolean visible, String store) {
		// The handler keys depend on the store and the function key. They are computed statically
		// because the super call must come first, before any field is set.
		super(measureName, valueType, function, folder, formatter, measureGroup, visible,  computeContinuousQueryHandlerKeys(store, function.key().toString()));
		this.field = new ReachableField(store, fieldPath);
	}

	@Override
	public JoinAggregatedMeasure<I, A> clone() {

		final JoinAggregatedMeasure<I, A> clonedMeasure = new JoinAggregatedMeasure<>(
				this.getName(),
				this.getFieldPath(),
				this.getDataType(),
				this.getAggregationFunction(),
				this.getFolder(),
				this.getDefaultFormatter(),
				this.getGroup(),
				this.isVisible(), 
				this.getStore());

		// Despite its name this is the original object. It is copied with Properties.clone so the
		// two measures never share one mutable table. A null value leaves the clone's properties
		// unset.
		final Properties propertiesCopy = this.getProperties();

		if (propertiesCopy != null) {
			clonedMeasure.setProperties((Properties) propertiesCopy.clone());
		}

		clonedMeasure.setLevelInfo(this.getLevelInfo());

		return clonedMeasure;

	}

	@Override
	public String getStore() {
		// The store is the base store of the reachable field, not a separately stored value.
		return this.field.getBaseStore();
	}

	private FieldPath getFieldPath() {
		return field.toFieldPath();
	}

	@Override
	public String getAggregationOnField() {
		// Built from the field expression, not a stored name, e.g. expression "price" with key
		// "SUM" gives "price.SUM".
		return getFieldName() + "." + aggregationFunction.key();
	}

	/**
	 * Compute the continuous query handler keys for join aggregated measures
	 */
	public static List<String> computeContinuousQueryHandlerKeys(String store, String aggregationFunction) {
		// Always one STORE_TICK key for the store. "STORED" is added for every function except
		// SINGLE_VALUE. For example "SUM" gives two keys and "SINGLE_VALUE" gives one.
		List<String> continuousQueryHandlerKeys = new ArrayList<String>();
		continuousQueryHandlerKeys.add(VariableExtendedPlugin.createVariablePluginKey("STORE_TICK", store));
		if (!"SINGLE_VALUE".equals(aggregationFunction)) {
			continuousQueryHandlerKeys.add("STORED");
		}
		return continuousQueryHandlerKeys;
	}

	@Override
	public String getFieldName() {
		return DeprecatedDatabaseApi.getExpression(getFieldPath());
	}

}
