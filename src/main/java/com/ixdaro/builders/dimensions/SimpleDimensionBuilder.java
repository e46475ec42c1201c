/*
 * Builds one cube dimension as an immutable value: every modifier returns a new
 * SimpleDimensionBuilder. Hierarchy builders started here hold this builder as their parent and
 * report back through addHierarchy. That method appends the hierarchy description and, when one is
 * given, registers an aggregation procedure on the cube builder. Calls that move on to cube-level
 * settings first run end(), which checks the hierarchies for unique names and at most one default.
 * end() then converts the state into an AxisDimensionDescription, adds it to the parent cube
 * builder and forwards the call there. The dimension's visibility at the moment a hierarchy is
 * started is handed down as that hierarchy's initial visibility.
 */
package com.ixdaro.builders.dimensions;

import com.ixdaro.builders.SimpleCubeDescriptionBuilder;
import com.ixdaro.collections.ImmutableList;
import com.ixdaro.collections.ImmutableMap;
import com.ixdaro.desc.build.IAggregatesCacheDescriptionCompleteBuilder;
import com.ixdaro.desc.build.IBuildableAggregateProviderDescriptionBuilder;
import com.ixdaro.desc.build.ICanBuildCubeDescription;
import com.ixdaro.desc.build.IPluginDescriptionBuilder;
import com.ixdaro.desc.build.dimensions.IAnalysisHierarchyBuilder;
import com.ixdaro.desc.build.dimensions.IDimensionBuilder;
import com.ixdaro.desc.build.dimensions.IHierarchyBuilder;
import com.ixdaro.desc.build.distributed.IDataCubeDescriptionBuilder;
import com.syvirel.biz.pivot.context.ICanStartBuildingMdxContext;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.ICanStartBuildingDrillthroughProperties;
import com.syvirel.biz.pivot.context.subcube.ICanStartBuildingSubCubeProperties;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IAnalysisAggregationProcedureDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IHierarchyDescription;
import com.syvirel.biz.pivot.definitions.impl.AxisDimensionDescription;
import com.syvirel.fwk.filtering.ICondition;

/**
 * {@link IDimensionBuilder} Implementation with Immutable semantics
 */
public class SimpleDimensionBuilder implements IDimensionBuilder {

    /** Reference to the parent object */
    protected final SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> parent;
    /** Name of the dimension */
    protected final String name;
    /** Measure groups of the dimension */
    protected final String measureGroups;
    /** Hierarchies of the dimension */
    protected final ImmutableList<IHierarchyDescription> hierarchies;
    /** Dimension properties */
    protected final ImmutableMap<String, String> properties;
    /** Type of the dimension */
    protected final IDimension.DimensionType type;
    /** Whether the dimension is visible */
    protected final boolean visible;

    /**
     * Main constructor
     *
     * @param parent
     *            Reference to the parent object
     * @param name
     *            Name of the dimension
     * @param measureGroups
     *            Measure groups of the dimension
     * @param hierarchies
     *            Hierarchies of the dimension
     * @param type
     *            Type of the dimension
     * @param visible
     *            Whether the dimension is visible
     * @param properties
     *            Dimension properties
     */
    public SimpleDimensionBuilder(
            final SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> parent,
            final String name,
            final String measureGroups,
            final ImmutableList<IHierarchyDescription> hierarchies,
            final IDimension.DimensionType type,
            final boolean visible,
            final ImmutableMap<String, String> properties) {
        super();
        // The constructor stores the arguments as given and validates nothing; all checks are
        // deferred to toAxisDimensionDescription.
        this.parent = parent;
        this.name = name;
        this.measureGroups = measureGroups;
        this.hierarchies = hierarchies;
        this.type = type;
        this.properties = properties;
        this.visible = visible;
    }

    @Override
    public IHierarchyBuilder withHierarchy(final String hierarchyName) {
        // The hierarchy starts with the default folder and default properties and takes this
        // dimension's current visibility. Calling isVisible(false) before withHierarchy therefore
        // makes the hierarchy start hidden, while calling it afterwards does not affect that
        // hierarchy.
        return new SimpleHierarchyBuilder(
                this,
                hierarchyName,
                SimpleCubeDescriptionBuilder.DEFAULT_FOLDER,
                false,
                this.visible,
                null,
                false,
                false,
                SimpleCubeDescriptionBuilder.DEFAULT_PROPERTIES,
                null);
    }

    @Override
    public IAnalysisHierarchyBuilder withAnalysisHierarchy(final String pluginKey) {
        // Only the plugin key is given, so the hierarchy name is left to whatever the analysis
        // hierarchy builder defaults to.
        return new SimpleAnalysisHierarchyBuilder(this, pluginKey);
    }

    @Override
    public IAnalysisHierarchyBuilder withAnalysisHierarchy(
            final String hierarchyName, final String pluginKey) {
        // The name is not a constructor argument, so it is applied as a customization that sets it
        // on the hierarchy description.
        return new SimpleAnalysisHierarchyBuilder(this, pluginKey)
                .withCustomizations(
                        hierarchyDescription -> hierarchyDescription.setName(hierarchyName));
    }

    @Override
    public IDimensionBuilder isVisible(final boolean visibility) {
        // Only the dimension flag changes. Hierarchies already added keep the visibility they were
        // built with.
        return new SimpleDimensionBuilder(
                this.parent,
                this.name,
                this.measureGroups,
                this.hierarchies,
                this.type,
                visibility,
                this.properties);
    }

    @Override
    public IHierarchyBuilder withHierarchyOfSameName() {
        // The hierarchy takes the dimension's own name; a dimension "Currency" gets a hierarchy
        // "Currency".
        return this.withHierarchy(this.name);
    }

    @Override
    public IDimensionBuilder withType(final IDimension.DimensionType newType) {
        return new SimpleDimensionBuilder(
                this.parent,
                this.name,
                this.measureGroups,
                this.hierarchies,
                newType,
                this.visible,
                this.properties);
    }

    @Override
    public IDimensionBuilder withMeasureGroups(final String... groups) {
        // The varargs are combined by joinMeasureGroups into the single String field, replacing
        // any earlier groups rather than adding to them.
        return new SimpleDimensionBuilder(
                this.parent,
                this.name,
                SimpleCubeDescriptionBuilder.joinMeasureGroups(groups),
                this.hierarchies,
                this.type,
                this.visible,
                this.properties);
    }

    @Override
    public IDimensionBuilder withDimensionProperty(final String key, final String value) {
        // Dimension properties are String to String, unlike level properties, which accept any
        // Object value.
        return new SimpleDimensionBuilder(
                this.parent,
                this.name,
                this.measureGroups,
                this.hierarchies,
                this.type,
                this.visible,
                this.properties.put(key, value));
    }

    /** Finalize this dimension and add it to {@link #parent} */
    protected SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> end() {
        // Validation happens inside toAxisDimensionDescription. Duplicate or multiple-default
        // hierarchy errors therefore surface at the first forwarding call, not when the
        // hierarchies are added.
        return this.parent.addDimension(this.toAxisDimensionDescription());
    }

    /**
     * Adds a hierarchy description to the hierarchies of this dimension
     *
     * @param desc
     *            Hierarchy description to add
     * @param aggregationProcedure
     *            Optional aggregation procedure requested by the hierarchy. If not null, it is
     *            registered in the parent builder.
     * @return a copy with the given hierarchy added
     */
    protected SimpleDimensionBuilder addHierarchy(
            final IHierarchyDescription desc,
            final IAnalysisAggregationProcedureDescription aggregationProcedure) {
        // register aggregation procedure
        final SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> parent =
                aggregationProcedure != null
                        ? this.parent.addAggregationProcedure(aggregationProcedure)
                        : this.parent;

        // The local parent is used here, not this.parent. Otherwise the parent returned by
        // addAggregationProcedure, which holds the registered procedure, would be dropped.
        return new SimpleDimensionBuilder(
                parent,
                this.name,
                this.measureGroups,
                this.hierarchies.add(desc),
                this.type,
                this.visible,
                this.properties);
    }

    /**
     * Ensure that at most one hierarchy is marked as the default hierarchy of the dimension
     *
     * @param hierarchies
     *            The hierarchies to check
     * @param parentDimension
     *            The name of the dimension containing the hierarchies. Only used to build a nice
     *            exception message
     * @throws IllegalArgumentException
     *             when there is more than one hierarchy defined as the default for this dimension
     */
    protected static void ensureSingleDefaultHierarchy(
            final ImmutableList<IHierarchyDescription> hierarchies, final String parentDimension)
            throws IllegalArgumentException {
        // Hierarchies are selected by their own default flag. For example, A (default), B and C
        // (default) give two matches, so the exception names both. A dimension with no default
        // hierarchy passes.
        final ImmutableList<IHierarchyDescription> defaultHierarchies =
                hierarchies.filter(h -> h.isDefaultHierarchy());
        // Exactly one default hierarchy, or none, is accepted.
        if (defaultHierarchies.size() > 1) {
            throw new IllegalArgumentException(
                    "Dimension "
                            + parentDimension
                            + " contains multiple hierarchies that try to be the default hierarchy: "
                            + defaultHierarchies.join(", ")
                            + ". Choose only one default hierarchy per dimension.");
        }
    }

    /** @return An equivalent {@link IAxisDimensionDescription} */
    protected IAxisDimensionDescription toAxisDimensionDescription() {
        // check for duplicates
        SimpleCubeDescriptionBuilder.ensureNoDuplicateName(
                hierarchies.map(h -> h.getName()), "hierarchies", "Dimension " + name);
        // check that there is only one default hierarchy
        ensureSingleDefaultHierarchy(this.hierarchies, this.name);

        // Both checks above run before construction, so an invalid dimension never reaches the
        // parent. The hierarchy names passed to ensureNoDuplicateName come from each description's
        // getName.
        final AxisDimensionDescription result =
                new AxisDimensionDescription(this.name, this.hierarchies.toList());
        // The measure groups are stored as the joined string produced by withMeasureGroups, or as
        // the value originally passed in.
        result.setMeasureGroups(this.measureGroups);
        result.setVisible(this.visible);
        result.setDimensionType(this.type);
        // An empty property map is skipped, leaving the description's properties at their initial
        // state.
        if (this.properties.isNotEmpty()) {
            result.setProperties(this.properties.toProperties());
        }

        return result;
    }

    /**
     * The remaining methods close the dimension through end() and forward the call to the cube
     * builder. Only the two withAggregateProvider overloads are public; the others are protected.
     */
    public IBuildableAggregateProviderDescriptionBuilder.AggregateProviderBuilder<IActivePivotInstanceDescription>
            withAggregateProvider() {
        return this.end().withAggregateProvider();
    }

    public SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> withAggregateProvider(
            final IAggregateProviderDefinition definition) {
        return this.end().withAggregateProvider(definition);
    }

    /**
     * The plugin builder returned here belongs to the cube builder, so the dimension is already
     * recorded by the time it is configured.
     */
    protected IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>>
            withDrillthroughExecutor() {
        return this.end().withDrillthroughExecutor();
    }

    protected IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>>
            withQueryExecutor() {
        return this.end().withQueryExecutor();
    }

    protected IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>>
            withAggregatesContinuousQueryEngine() {
        return this.end().withAggregatesContinuousQueryEngine();
    }

    protected IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<IActivePivotInstanceDescription>
            withAggregatesCache() {
        return this.end().withAggregatesCache();
    }

    protected ICanBuildCubeDescription<IActivePivotInstanceDescription>
            withoutAutoFactlessHierarchies() {
        return this.end().withoutAutoFactlessHierarchies();
    }

    protected ICanBuildCubeDescription<IActivePivotInstanceDescription> withDefaultMeasures(
            final String... measures) {
        return this.end().withDefaultMeasures(measures);
    }

    protected ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValue(
            final IContextValue value) {
        return this.end().withSharedContextValue(value);
    }

    protected ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValues(
            final IContextValue... values) {
        return this.end().withSharedContextValues(values);
    }

    protected ICanStartBuildingMdxContext.IMdxContextBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>>
            withSharedMdxContext() {
        return this.end().withSharedMdxContext();
    }

    protected ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>>
            withSharedDrillthroughProperties() {
        return this.end().withSharedDrillthroughProperties();
    }

    protected ICanStartBuildingSubCubeProperties.IEmptyBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>>
            withSharedSubCubeProperties() {
        return this.end().withSharedSubCubeProperties();
    }

    protected ICanBuildCubeDescription<IActivePivotInstanceDescription> withFilter(
            final ICondition condition) {
        return this.end().withFilter(condition);
    }

    /**
     * This is the last forwarding method; like the others, it adds this dimension before switching
     * to the data cube builder.
     */
    protected IDataCubeDescriptionBuilder asDataCube() {
        return this.end().asDataCube();
    }
}
