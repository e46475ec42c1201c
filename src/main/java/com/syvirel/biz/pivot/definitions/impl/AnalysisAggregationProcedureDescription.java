package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.copper.HierarchyIdentifier;
import com.ixdaro.copper.LevelIdentifier;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.selsaren.util.impl.QfsProperties;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IAnalysisAggregationProcedureDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionsDescription;
import com.syvirel.biz.pivot.definitions.IAxisLevelDescription;
import com.syvirel.biz.pivot.definitions.IHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IJoinMeasureDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Description for an analysis aggregation procedure.
 *
 */
public class AnalysisAggregationProcedureDescription implements IAnalysisAggregationProcedureDescription {

	private static final long serialVersionUID = 50800L;

	/**
	 * Defines the procedures type. Used to retrieve the procedure factory.
	 */
	protected String pluginKey;

	/**
	 * Descriptions of the hierarchies handled by the procedure.
	 */
	protected Collection<String> hierarchies;

	/**
	 * Descriptions of the levels needed by the procedure.
	 */
	protected Collection<String> underlyingLevels;

	/**
	 * The join measures.
	 */
	protected Collection<IJoinMeasureDescription> joinMeasures;

	/**
	 * Optional properties to pass to aggregation procedure.
	 */
	protected Properties properties;

	/**
	 * No-args constructor for {@link AnalysisAggregationProcedureDescription}.
	 */
	public AnalysisAggregationProcedureDescription() {
		// The plugin key starts as null and each collection starts as a new, empty, mutable list.
		// The join measures must be non-null here, because the constructor passes them through
		// setJoinMeasures.
		this(null, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new Properties());
	}

	/**
	 * Constructor for {@link AnalysisAggregationProcedureDescription}.
	 *
	 * @param pluginKey the plugin of the procedure factory.
	 * @param listOfHierarchies all handled hierarchies
	 * @param underlyingLevels all underlying levels
	 * @param joinMeasures the join measures
	 * @param properties optional properties to pass to aggregation procedure.
	 */
	public AnalysisAggregationProcedureDescription(
			String pluginKey,
			Collection<String> listOfHierarchies,
			Collection<String> underlyingLevels,
			Collection<IJoinMeasureDescription> joinMeasures,
			Properties properties) {
		this.pluginKey = pluginKey;
		this.hierarchies = listOfHierarchies;
		this.underlyingLevels = underlyingLevels;
		this.properties = properties;
		// Only the join measures are null-checked, through the setter, which throws
		// NullPointerException. The other arguments are stored as given, null included, and no
		// copies are made.
		setJoinMeasures(joinMeasures);
	}

	@Override
	public String getPluginKey() {
		return pluginKey;
	}

	/**
	 * Sets the plugin key of the procedure.
	 * @param pluginKey the plugin of the procedure factory.
	 * @return this
	 */
	public AnalysisAggregationProcedureDescription setPluginKey(String pluginKey) {
		this.pluginKey = Objects.requireNonNull(pluginKey, "Null plugin key provided");
		return this;
	}

	@Override
	public Collection<String> getHandledHierarchies() {
		return hierarchies;
	}

	/**
 	 * Sets the {@link HierarchyIdentifier hierarchies} handled by the procedure.
	 *
	 * @param listOfHiearchies the list of hierarchies
	 * @return this
	 */
	protected AnalysisAggregationProcedureDescription setHandledHierarchies(Collection<String> listOfHiearchies) {
		this.hierarchies = listOfHiearchies;
		return this;
	}

	/**
	 * Sets the {@link HierarchyIdentifier hierarchies} handled by the procedure.
	 *
	 * @param listOfHiearchies the list of hierarchies
	 * @return this
	 */
	public AnalysisAggregationProcedureDescription withHandledHierarchies(Collection<HierarchyIdentifier> listOfHiearchies) {
		// Each identifier is turned into its description string. The result is a new list, so
		// later changes to the argument do not reach this description.
		this.hierarchies = Objects.requireNonNull(
				listOfHiearchies,
				"Null list of  hierarchies provided")
				.stream()
				.map(HierarchyIdentifier::toDescription)
				.collect(Collectors.toList());
		return this;
	}

	@Override
	public Collection<String> getUnderlyingLevels() {

		return underlyingLevels;
	}

	/**
	 * Sets the {@link LevelIdentifier levels} needed by the procedure.
	 *
	 * @param listOfLevelIdentifiers the list of levels
	 * @return this
	 */
	public AnalysisAggregationProcedureDescription withUnderlyingLevels(Collection<LevelIdentifier> listOfLevelIdentifiers) {

		// Same conversion as for the hierarchies. A null argument throws NullPointerException
		// before anything is stored.
		this.underlyingLevels = Objects.requireNonNull(listOfLevelIdentifiers,
				"Null list of levels provided")
				.stream()
				.map(LevelIdentifier::toDescription)
				.collect(Collectors.toList());

		return this;
	}

	/**
	 * Sets the {@link LevelIdentifier levels} needed by the procedure.
	 *
	 * @param listOfLevelIdentifiers the list of levels
	 * @return this
	 */
	protected AnalysisAggregationProcedureDescription setUnderlyingLevels(Collection<String> listOfLevelIdentifiers) {
		this.underlyingLevels = listOfLevelIdentifiers;
		return this;
	}

	@Override
	public Collection<IJoinMeasureDescription> getJoinMeasures() {
		return joinMeasures;
	}

	/**
	 * Sets the join measures descriptions.
	 *
	 * @param joinMeasures the list of join measures
	 * @return this
	 */
	public AnalysisAggregationProcedureDescription setJoinMeasures(Collection<IJoinMeasureDescription> joinMeasures) {
		this.joinMeasures = Objects.requireNonNull(joinMeasures, "Null list of measures provided");
		return this;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	/**
	 * Sets the properties to pass to aggregation procedure.
	 *
	 * @param properties the properties
	 * @return this
	 */
	public AnalysisAggregationProcedureDescription setProperties(Properties properties) {
		this.properties = Objects.requireNonNull(properties, "Null properties provided");
		return this;
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {

		// Parameters are positional: index 0 holds the dimensions description and index 1 the
		// database schema resolver. Either one may be null. When the dimensions are null, the
		// hierarchy and level checks are skipped.
		final IAxisDimensionsDescription dimensionDescription = (IAxisDimensionsDescription) getValidationParameter(parameters, 0);
		final IDatabaseSchemaEntityResolver databaseResolver = (IDatabaseSchemaEntityResolver) getValidationParameter(parameters, 1);

		// Check the proper plugin key is used to build a procedure
		IAnalysisAggregationProcedure.IFactory.getFactory(pluginKey);

		// check the hierarchies handles by aggregation procedures are correct
		if (hierarchies != null && !hierarchies.isEmpty() && dimensionDescription != null) {
			checkHandledHierarchies(dimensionDescription);
		}

		if (underlyingLevels != null && !underlyingLevels.isEmpty() && dimensionDescription != null) {
			checkUnderlyingLevels(dimensionDescription);
		}

		// Check join measures
		if (joinMeasures != null && !joinMeasures.isEmpty()) {
			for(final IJoinMeasureDescription measure : this.joinMeasures) {
				 // The resolver is handed to each join measure as is, even when it is null.
				 measure.validate(databaseResolver);
			}
		}
	}

	/**
	 * Checks every handled hierarchy before throwing, so one exception lists all the missing ones.
	 * Each name is matched by dimension name, then by hierarchy name. Only the first dimension
	 * with a matching name is searched.
	 */
	protected void checkHandledHierarchies(IAxisDimensionsDescription dimensionDescription) throws DescriptionException {
		final Collection<HierarchyIdentifier> missingHierarchies = new ArrayList<>();

		for (final String specification : hierarchies) {
			final HierarchyIdentifier coordinate = HierarchyIdentifier.fromDescription(specification);

			final Optional<IAxisDimensionDescription> dimension = dimensionDescription
					.getValues()
					.stream()
					.filter(d -> d.getName().equals(coordinate.dimension))
					.findFirst();

			final Optional<IHierarchyDescription> hierarchy = dimension.flatMap(d -> d
					.getHierarchies()
					.stream()
					.filter(h -> h.getName().equals(coordinate.hierarchy))
					.findFirst());

			if(!hierarchy.isPresent()) {
				missingHierarchies.add(coordinate);
			}
		}

		// some hierarchies handled by he procedure are missing
		if(!missingHierarchies.isEmpty()) {
			throw new DescriptionException(
					"Some hierarchies defined by procedure " + this + " are not present in the ActivePivot: " + missingHierarchies);
		}
	}

	protected void checkUnderlyingLevels(IAxisDimensionsDescription dimensionDescription) throws DescriptionException {
		// Parsed into a set only to test whether a level's parent hierarchy is handled.
		final Collection<HierarchyIdentifier> handledHierarchies = hierarchies
				.stream()
				.map(HierarchyIdentifier::fromDescription)
				.collect(Collectors.toSet());

		// Hash sets, so a coordinate listed several times appears once in each report. This relies
		// on LevelIdentifier equality.
		final Collection<LevelIdentifier> levels = new HashSet<>();
		final Collection<LevelIdentifier> selfDependencies = new HashSet<>();
		final Collection<LevelIdentifier> missingLevels = new HashSet<>();
		final Collection<LevelIdentifier> duplicates = new HashSet<>();

		for (final String specification : underlyingLevels) {
			final LevelIdentifier coordinate = LevelIdentifier.fromDescription(specification);

			// levels should not depend on the hierarchies handled by the procedure
			if (handledHierarchies.contains(coordinate.parent)) {
				selfDependencies.add(coordinate);
			}

			final Optional<IAxisDimensionDescription> dimension = dimensionDescription.getValues()
					.stream()
					.filter(d -> d.getName().equals(coordinate.parent.dimension))
					.findFirst();

			final Optional<IHierarchyDescription> hierarchy = dimension.flatMap(d -> d
					.getHierarchies()
					.stream()
					.filter(h -> h.getName().equals(coordinate.parent.hierarchy))
					.findFirst());

			final Optional<? extends IAxisLevelDescription> level = hierarchy.flatMap(h -> h.getLevels()
					.stream()
					.filter(l -> l.getLevelName().equals(coordinate.level))
					.findFirst());

			if (level.isPresent()) {
				// Only levels that exist can be reported as duplicates. A missing level listed
				// twice is reported once, as missing.
				if (!levels.add(coordinate)) {
					duplicates.add(coordinate);
				}
			} else {
				missingLevels.add(coordinate);
			}
		}

		// some levels handled by the procedure should not depend on its handled hierarchies
		if(!selfDependencies.isEmpty()) {
			// Errors are reported in a fixed order: self-dependencies, then missing levels, then
			// duplicates. Only the first non-empty group is thrown.
			throw new DescriptionException(
					"Some underlying levels defined by procedure "
							+ this
							+ " refers to the hierarchies handled by the procedure: " + selfDependencies);
		}

		// some underlying levels are missing
		if(!missingLevels.isEmpty()) {
			throw new DescriptionException(
					"Some underlying levels defined by procedure " + this + " are not present in the ActivePivot: " + missingLevels);
		}

		// some underlying levels are defined multiple times
		if (!duplicates.isEmpty()) {
			throw new DescriptionException(
					"Some underlying levels defined multiple times by procedure " + this + ": " + duplicates);
		}
	}

	@Override
	public AnalysisAggregationProcedureDescription clone() {
		// Both lists are copied and each join measure is cloned. The hierarchies, underlying
		// levels and join measures must be non-null here, or this throws NullPointerException.
		return new AnalysisAggregationProcedureDescription(
				this.pluginKey,
				new ArrayList<>(hierarchies),
				new ArrayList<>(underlyingLevels),
				joinMeasures.stream().map(IJoinMeasureDescription::clone).collect(Collectors.toCollection(ArrayList::new)),
				QfsProperties.clone(properties));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		AnalysisAggregationProcedureDescription that = (AnalysisAggregationProcedureDescription) o;

		if (!Objects.equals(pluginKey, that.pluginKey)) {
			return false;
		}

		// Collections are compared with their own equals. For lists, this means the order of
		// entries matters.
		if (!hierarchies.equals(that.hierarchies)) {
			return false;
		}

		if (!underlyingLevels.equals(that.underlyingLevels)) {
			return false;
		}

		if (!properties.equals(that.properties)) {
			return false;
		}

		return joinMeasures.equals(that.joinMeasures);
	}

	@Override
	public int hashCode() {
		int result = Objects.hashCode(pluginKey);
		// Uses the same fields as equals, so equal descriptions hash alike.
		result = 31 * result + hierarchies.hashCode();
		result = 31 * result + underlyingLevels.hashCode();
		result = 31 * result + joinMeasures.hashCode();
		result = 31 * result + properties.hashCode();
		return result;
	}

	@Override
	public String toString() {
		// Only the plugin key is shown. This text goes into the validation error messages above.
		return "AnalysisAggregationProcedureDescription(pluginKey=" + this.getPluginKey() +")";
	}
}
