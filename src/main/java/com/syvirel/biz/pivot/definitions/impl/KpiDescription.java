package com.syvirel.biz.pivot.definitions.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.IKpiGoalDescription;
import com.syvirel.biz.pivot.definitions.IKpiStatusDescription;
import com.syvirel.biz.pivot.definitions.IKpiTrendDescription;
import com.syvirel.biz.pivot.definitions.IKpiValueDescription;
import com.syvirel.biz.pivot.definitions.builder.ICanStartBuildingKpiDescription;
import com.syvirel.biz.pivot.definitions.builder.impl.ResultConsumerKpiDescriptionBuilder;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Default implementation of {@link IKpiDescription}, storing each KPI property
 * in a map keyed by {@link KpiProperty}.
 *
 */
public class KpiDescription implements IKpiDescription {

	private static final long serialVersionUID = 201502031800L;

	/**
	 * Kpi associated properties
	 *
	 */
	public enum KpiProperty {
		/** Goal of the KPI */
		GOAL,
		/** Status of the KPI */
		STATUS,
		/** Graphic for status */
		STATUS_GRAPHIC,
		/** Trend of the KPI */
		TREND,
		/** Graphic for trend */
		TREND_GRAPHIC,
		/** Weight of the KPI */
		WEIGHT,
		/** Parent of the KPI */
		PARENT_KPI,
		/** Caption of the KPI */
		CAPTION,
		/** Display folder of the KPI */
		DISPLAY_FOLDER,
		/** Measure group of the KPI */
		ASSOCIATED_MEASURE_GROUP,
		/** Name of the KPI */
		NAME,
		/** Description of the KPI */
		DESCRIPTION,
		/** Value of the KPI */
		VALUE,
		/** Value format of the KPI */
		VALUE_FORMAT,
		/** Goal format of the KPI */
		GOAL_FORMAT,
		/** "during" property of the KPI */
		DURING;

		/**
		 * Set of measure properties for the kpi.
		 */
		public final static Set<KpiProperty> MEASURES = Collections
				.unmodifiableSet(EnumSet.of(KpiProperty.VALUE, KpiProperty.GOAL, KpiProperty.STATUS, KpiProperty.TREND, KpiProperty.WEIGHT));

		/**
		 * Returns the name of the property, in lower case (as for measure names)
		 *
		 * @return name of the property, in lower case.
		 */
		public String getName() {
			// Used as the context key in asContext, so renaming an enum constant changes the keys
			// stored in contexts.
			return this.toString().toLowerCase();
		}

		/**
		 * Returns the kpi property based on its name, whatever its case (as for measure names)
		 *
		 * @param name
		 * @return kpi property with the given name
		 * @throws IllegalArgumentException if name does not map to any kpi property
		 */
		public static KpiProperty fromName(String name) throws IllegalArgumentException {
			// Accepts any case because the name is upper-cased before lookup. A null name throws
			// NullPointerException.
			return KpiProperty.valueOf(name.toUpperCase());
		}
	}

	/** Map of kpi properties */
	protected final EnumMap<KpiProperty, String> properties = new EnumMap<>(KpiProperty.class);

	public KpiDescription() {}

	/**
	 * Load a KPI description in a descriptor.
	 *
	 * @param name
	 *            the name of the kpi to load
	 * @param measureGroup
	 *            the measure group name of the kpi
	 * @param parent
	 *            the parent kpi of the kpi
	 * @param caption
	 *            the caption of the kpi
	 * @param description
	 *            the description of the kpi
	 * @param displayFolder
	 *            the display folder of the kpi
	 * @param value
	 *            the main measure referred as the value of the kpi
	 * @param goal
	 *            the goal of the kpi
	 * @param status
	 *            the status of the kpi
	 * @param trend
	 *            the trend of the kpi
	 * @param weight
	 *            the weight of the kpi
	 * @param during
	 *            the alternative end date of the kpi
	 */
	public KpiDescription(String name, String measureGroup, String parent, String caption, String description,
			String displayFolder, IKpiValueDescription value, IKpiGoalDescription goal, IKpiStatusDescription status,
			IKpiTrendDescription trend, String weight, String during) {
		// Name, value, goal, status and trend each accept null and then stay unset. validate later
		// requires the name and the value.
		this.setUniqueName(name);
		this.setMeasureGroup(measureGroup);
		this.setParent(parent);
		this.setCaption(caption);
		this.setDescription(description);
		this.setDisplayFolder(displayFolder);
		this.setValue(value);
		this.setGoal(goal);
		this.setStatus(status);
		this.setTrend(trend);
		this.setWeight(weight);
		this.setDuring(during);
	}

	/**
	 * Copy constructor
	 * 
	 * @param source the source KPI
	 */
	public KpiDescription(IKpiDescription source) {
		// Each source getter may return null, which leaves that property unset. The properties are
		// copied through the interface, so any source implementation works.
		this.setUniqueName(source.getUniqueName());
		this.setMeasureGroup(source.getMeasureGroup());
		this.setParent(source.getParent());
		this.setCaption(source.getCaption());
		this.setDescription(source.getDescription());
		this.setDisplayFolder(source.getDisplayFolder());
		this.setValue(source.getValue());
		this.setGoal(source.getGoal());
		this.setStatus(source.getStatus());
		this.setTrend(source.getTrend());
		this.setWeight(source.getWeight());
		this.setDuring(source.getDuring());
	}

	/**
	 * Utility builder to create a KPI
	 * 
	 * <pre>
	 * KpiDescription.builder().withUniqueName("NetPosition")
	 * .withMeasureGroup("Trades")
	 * .withValue(KpiValueDescription.builder().withExpression("[Measures].[contributors.COUNT]").withFormatString("###0.0%").build())
	 * .withGoal(KpiGoalDescription.builder().withExpression("10000000").withFormatString("###0.0%").build())
	 * .build()
	 * </pre>
	 */
	public static ICanStartBuildingKpiDescription.IKpiDescriptionBuilder<IKpiDescription> builder() {
		return new ResultConsumerKpiDescriptionBuilder<>(Function.identity());
	}

	@Override
	public KpiDescription clone() {
		// The copy constructor builds a new property map, so the clone shares no map with this
		// instance.
		return new KpiDescription(this);
	}

	/**
	 * Load a KPI child property
	 *
	 * @param property
	 *            the property to load
	 * @return the mdx expression bound to that property for that kpi
	 */
	public String get(KpiProperty property) {
		return properties.get(property);
	}

	@Override
	public String getMeasureGroup() {
		return properties.get(KpiProperty.ASSOCIATED_MEASURE_GROUP);
	}

	@Override
	public String getUniqueName() {
		return properties.get(KpiProperty.NAME);
	}

	@Override
	public String getCaption() {
		return properties.get(KpiProperty.CAPTION);
	}

	@Override
	public String getDescription() {
		return properties.get(KpiProperty.DESCRIPTION);
	}

	@Override
	public String getDisplayFolder() {
		return properties.get(KpiProperty.DISPLAY_FOLDER);
	}

	@Override
	public IKpiValueDescription getValue() {
		// Each call builds a new description object. Changing the returned object does not change
		// this KPI; pass it back to setValue instead. The format may be null when only the
		// expression was set.
		if (properties.containsKey(KpiProperty.VALUE)) {
			return new KpiValueDescription(properties.get(KpiProperty.VALUE), properties.get(KpiProperty.VALUE_FORMAT));
		} else {
			return null;
		}
	}

	@Override
	public IKpiGoalDescription getGoal() {
		if (properties.containsKey(KpiProperty.GOAL)) {
			return new KpiGoalDescription(properties.get(KpiProperty.GOAL), properties.get(KpiProperty.GOAL_FORMAT));
		} else {
			return null;
		}
	}

	@Override
	public IKpiStatusDescription getStatus() {
		if (properties.containsKey(KpiProperty.STATUS)) {
			return new KpiStatusDescription(properties.get(KpiProperty.STATUS),
					properties.get(KpiProperty.STATUS_GRAPHIC));
		} else {
			return null;
		}
	}

	@Override
	public IKpiTrendDescription getTrend() {
		if (properties.containsKey(KpiProperty.TREND)) {
			return new KpiTrendDescription(properties.get(KpiProperty.TREND), properties.get(KpiProperty.TREND_GRAPHIC));
		} else {
			return null;
		}
	}

	@Override
	public String getParent() {
		return properties.get(KpiProperty.PARENT_KPI);
	}

	@Override
	public String getWeight() {
		return properties.get(KpiProperty.WEIGHT);
	}

	@Override
	public String getDuring() {
		return properties.get(KpiProperty.DURING);
	}

	/**
	 * Set the measure bound to a kpi child property
	 *
	 * @param property
	 *            the kpi child property to modify
	 * @param value
	 *            the MDX expression of the measure to set
	 */
	public void set(KpiProperty property, String value) {
		// A null value removes the entry instead of storing it. The map therefore never holds null
		// values, which hashCode and the getters' containsKey checks rely on.
		if (value != null) {
			properties.put(property, value);
		} else {
			properties.remove(property);
		}
	}

	/**
	 * Set the measure group of the kpi
	 *
	 * @param measureGroup
	 *            the measure group of the kpi
	 */
	public void setMeasureGroup(String measureGroup) {
		this.set(KpiProperty.ASSOCIATED_MEASURE_GROUP, measureGroup);
	}

	/**
	 * Set the caption of the kpi
	 *
	 * @param caption
	 *            the caption of the kpi
	 */
	public void setCaption(String caption) {
		this.set(KpiProperty.CAPTION, caption);
	}

	/**
	 * Set the description of the kpi
	 *
	 * @param description
	 *            the description of the kpi
	 */
	public void setDescription(String description) {
		this.set(KpiProperty.DESCRIPTION, description);
	}

	/**
	 * Set the display folder of the kpi
	 *
	 * @param displayFolder
	 *            the display folder of the kpi
	 */
	public void setDisplayFolder(String displayFolder) {
		this.set(KpiProperty.DISPLAY_FOLDER, displayFolder);
	}

	/**
	 * Set the parent kpi of the kpi
	 *
	 * @param parent
	 *            the parent kpi of the kpi
	 */
	public void setParent(String parent) {
		this.set(KpiProperty.PARENT_KPI, parent);
	}

	/**
	 * Set the weight measure of the kpi
	 *
	 * @param weightMeasure
	 *            the weight measure of the kpi
	 */
	public void setWeight(String weightMeasure) {
		this.set(KpiProperty.WEIGHT, weightMeasure);
	}

	/**
	 * Set the name of the kpi
	 *
	 * @param name
	 *            the name of the kpi
	 */
	public void setUniqueName(String name) {
		this.set(KpiProperty.NAME, name);
	}

	/**
	 * Set the value measure and the format string of the kpi value
	 *
	 * @param value
	 *            the KPI value (mdx expression and format string)
	 */
	public void setValue(IKpiValueDescription value) {
		// The expression and its format are written or cleared together. A null value also drops
		// any previously set format.
		if (value != null) {
			this.set(KpiProperty.VALUE, value.getExpression());
			this.set(KpiProperty.VALUE_FORMAT, value.getFormatString());
		} else {
			this.set(KpiProperty.VALUE, null);
			this.set(KpiProperty.VALUE_FORMAT, null);
		}
	}

	/**
	 * Set the goal measure, and the format string of the goal
	 *
	 * @param goal
	 *            the KPI goal (mdx expression and format string)
	 */
	public void setGoal(IKpiGoalDescription goal) {
		// The goal expression and its format are always updated as a pair, like the value.
		if (goal != null) {
			this.set(KpiProperty.GOAL, goal.getExpression());
			this.set(KpiProperty.GOAL_FORMAT, goal.getFormatString());
		} else {
			this.set(KpiProperty.GOAL, null);
			this.set(KpiProperty.GOAL_FORMAT, null);
		}
	}

	/**
	 * Set the status measure, and the graphic related to the status
	 *
	 * @param status
	 *            the KPI status
	 */
	public void setStatus(IKpiStatusDescription status) {
		// The status expression and its graphic are set or cleared together.
		if (status != null) {
			this.set(KpiProperty.STATUS, status.getExpression());
			this.set(KpiProperty.STATUS_GRAPHIC, status.getGraphic());
		} else {
			this.set(KpiProperty.STATUS, null);
			this.set(KpiProperty.STATUS_GRAPHIC, null);
		}
	}

	/**
	 * Set the trend measure, and the graphic related to the trend
	 *
	 * @param trend
	 *            the KPI trend
	 */
	public void setTrend(IKpiTrendDescription trend) {
		// The trend expression and its graphic are set or cleared together.
		if (trend != null) {
			this.set(KpiProperty.TREND, trend.getExpression());
			this.set(KpiProperty.TREND_GRAPHIC, trend.getGraphic());
		} else {
			this.set(KpiProperty.TREND, null);
			this.set(KpiProperty.TREND_GRAPHIC, null);
		}
	}

	/**
	 * Set the "during" property of the kpi
	 *
	 * @param during
	 *            the dimension hierarchy string of the alternative end date of the kpi
	 */
	public void setDuring(String during) {
		this.set(KpiProperty.DURING, during);
	}


	@JsonIgnore
	public Set<Map.Entry<KpiProperty, String>> getProperties() {
		final Set<Map.Entry<KpiProperty, String>> entries = new HashSet<>();
		for (final KpiProperty property : KpiProperty.values()) {
			// Lists every property, including unset ones with a null value: always 16 entries, in
			// a set with no defined order.
			entries.add(new AbstractMap.SimpleEntry<>(property, properties.get(property)));
		}
		return entries;
	}

	@JsonIgnore
	public Set<Map.Entry<KpiProperty, String>> getDefinedProperties() {
		// Returns a live view of the backing map. Removing entries through it changes this KPI.
		return properties.entrySet();
	}

	/**
	 * Returns the defined properties whose names would also be a measure name
	 * (as a copy, not a live view)
	 *
	 * @return measure properties
	 */
	@JsonIgnore
	public Set<Map.Entry<KpiProperty, String>> getMeasureProperties() {
		final Set<Map.Entry<KpiProperty, String>> entries = new HashSet<>();
		// Only measure properties that are set are copied. Formats and graphics are never
		// included.
		for (final KpiProperty property : KpiProperty.MEASURES) {
			final String value = properties.get(property);
			if (value != null) {
				entries.add(new AbstractMap.SimpleEntry<>(property, value));
			}
		}
		return entries;
	}


	@Override
	public String toString() {
		return String.format("%s (%s)", getUniqueName(), properties);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// EnumMap iterates in declaration order and only values are mixed in. For example, a KPI
		// with only NAME="a" hashes to 31 * 1 + 97 = 128. Equal maps always hash alike.
		for (final Map.Entry<KpiProperty, String> entry : getDefinedProperties()) {
			result = prime * result + entry.getValue().hashCode();
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final KpiDescription other = (KpiDescription) obj;
		// EnumMap equality compares every stored key and value. Because nulls are never stored, an
		// unset property and a property cleared with null compare the same.
		return this.properties.equals(other.properties);
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		// The name is checked before the value. A KPI missing both reports the name.
		if (this.getUniqueName() == null) {
			throw new DescriptionException("Name is a required property of a KPI. Given: " + this);
		}

		final IKpiValueDescription value = this.getValue();
		if (value == null) {
			throw new DescriptionException("Value is a required property of a KPI. Given: " + this);
		}
		// The value's own checks receive the same validation parameters. Goal, status and trend
		// are not validated here.
		value.validate(parameters);
	}

	// ---------- Conversion to/from Context

	/**
	 * Transform a regular {@link IKpiDescription kpi} into a map used as context value. This does a one to many conversion from a
	 * KPI description to context values: each defined property is stored under the key given by {@link KpiProperty#getName()}.
	 *
	 * @param description
	 *            the kpi description to convert
	 * @return the values associated to the kpi and its properties
	 */
	public static Map<String, String> asContext(final IKpiDescription description) {
		// If the kpi is a KpiDescription, use the map to enumerate properties
		final KpiDescription localDescription = description instanceof KpiDescription ?
				(KpiDescription) description :
				new KpiDescription(description);

		// Sized for every property, 16, since at most one context entry exists per property.
		final Map<String, String> mapping = new HashMap<String, String>(KpiProperty.values().length);
		for (final Map.Entry<KpiProperty, String> entry : localDescription.getDefinedProperties()) {
			// Keys are the lower-case enum names, for example ASSOCIATED_MEASURE_GROUP becomes
			// "associated_measure_group". fromContext reverses this.
			mapping.put(entry.getKey().getName(), entry.getValue());
		}
		return mapping;
	}

	/**
	 * Transform a map context value into a kpi. Each key is mapped to its kpi property through
	 * {@link KpiProperty#fromName(String)}.
	 *
	 * @param description
	 *            the map defining the kpi properties
	 * @return the kpi description corresponding to the given map
	 * @throws IllegalArgumentException if a key does not map to any kpi property
	 */
	public static KpiDescription fromContext(final Map<String, String> description) {
		final KpiDescription kpi = new KpiDescription();
		for (final Map.Entry<String, String> entry : description.entrySet()) {
			// Keys match in any case. A null value leaves that property unset. An unknown key
			// throws IllegalArgumentException from valueOf, and any properties set so far are
			// discarded along with the KPI.
			kpi.set(KpiProperty.fromName(entry.getKey()), entry.getValue());
		}
		return kpi;
	}

}
