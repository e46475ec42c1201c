/*
 * Collects MDX context settings in an immutable fluent builder and turns them into an IMdxContext,
 * either returned directly by build() or handed to a result consumer by end(). Each configuration
 * method copies all twenty fields into a new ResultConsumerMdxContextBuilder with one field
 * replaced, so earlier instances stay unchanged and the unchanged collections are shared by
 * reference between them. toMdxContext() is the single conversion point: it copies the immutable
 * collections into the plain forms the context setters take. The nested
 * DefaultMemberOnHierarchyDescriber gathers a hierarchy and member path, then registers them
 * through addDefaultMember as soon as any builder method is called on it. Calculated members,
 * named sets and KPIs can also be described through nested builders whose consumer is the matching
 * single-item add method.
 */
package com.syvirel.biz.pivot.context.impl;

import com.ixdaro.collections.ImmutableList;
import com.ixdaro.collections.ImmutableMap;
import com.ixdaro.collections.impl.Empty;
import com.selsaren.pivot.util.impl.MdxNamingUtil;
import com.syvirel.biz.pivot.context.ICanStartBuildingMdxContext;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.INamedSetDescription;
import com.syvirel.biz.pivot.definitions.builder.ICanStartBuildingCalculatedMember;
import com.syvirel.biz.pivot.definitions.builder.ICanStartBuildingKpiDescription;
import com.syvirel.biz.pivot.definitions.builder.ICanStartBuildingNamedSetDescription;
import com.syvirel.biz.pivot.definitions.builder.impl.ResultConsumerCalculatedMemberDescriptionBuilder;
import com.syvirel.biz.pivot.definitions.builder.impl.ResultConsumerKpiDescriptionBuilder;
import com.syvirel.biz.pivot.definitions.builder.impl.ResultConsumerNamedSetDescriptionBuilder;

import java.util.function.Function;

/**
 * Immutable implementation of {@link ICanStartBuildingMdxContext.IMdxContextBuilder}.
 *
 * <p>This implementation is immutable: any call to a configuration method
 * will return a new instance of a {@link ResultConsumerMdxContextBuilder}.
 *
 * @param <ParentT> type of the parent object
 */
public class ResultConsumerMdxContextBuilder<ParentT> implements ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> {

    /**
     * Applied only by end(); build() never calls it. Every copy-on-write method passes it on
     * unchanged, so all builders derived from one root feed the same consumer.
     */
    protected final Function<IMdxContext, ParentT> resultConsumer;
    /**
     * Boxed so that null can mean never configured; the public constructor starts it at null and
     * lightCrossJoin() is the only method that changes it.
     */
    protected final Boolean lightCrossJoinEnabled;
    /**
     * Formatter keys are stored exactly as given to withFormatter(), with no unique-name
     * conversion, unlike the two visibility override maps.
     */
    protected final ImmutableMap<String, String> memberFormatters;
    /**
     * Null until withCubeFormatter() is called with a value; toMdxContext() skips setCubeFormatter
     * while it is null.
     */
    protected final String cubeFormatter;
    /**
     * Maps a hierarchy name to a member path, one string per path segment; only addDefaultMember()
     * puts entries into it.
     */
    protected final ImmutableMap<String, ImmutableList<String>> defaultMembers;
    /**
     * Keyed by MdxNamingUtil.hierarchyUniqueName(dimension, hierarchy), so callers pass plain
     * dimension and hierarchy names and the map holds the derived unique name.
     */
    protected final ImmutableMap<String, Boolean> hierarchyVisibilityOverrides;
    /**
     * Keyed by MdxNamingUtil.dimensionUniqueName(dimension) rather than by the raw dimension name.
     */
    protected final ImmutableMap<String, Boolean> dimensionVisibilityOverrides;
    /**
     * Measure name to alias, keyed by the raw measure name passed to withMeasureAlias().
     */
    protected final ImmutableMap<String, String> measureAliases;
    /**
     * Null means no limit was configured through this builder; withAxisPositionLimit() boxes its
     * int, so once set, no configuration method can return it to null.
     */
    protected final Integer axisPositionLimit;
    /**
     * Same null-until-set rule as axisPositionLimit; only withResultLimit() changes it.
     */
    protected final Integer resultLimit;
    /**
     * This flag and the four below follow one rule: null from the public constructor, replaced by
     * the boxed argument of their single setter method, and passed to the context as is, null
     * included.
     */
    protected final Boolean caseSensitiveEnabled;
    protected final Boolean invalidMembersIgnored;
    protected final Boolean aggressiveFormulaEvaluationEnabled;
    /**
     * Holds the negated sense: true means compilation is disabled, matching
     * setDisableMdxCompilation in toMdxContext(), so do not invert it when wiring a new option.
     */
    protected final Boolean mdxCompilationDisabled;
    protected final Boolean memberNamePathStyleEnabled;
    /**
     * Level names appended by hideSubtotal(), kept in call order.
     */
    protected final ImmutableList<String> hiddenSubtotals;
    /**
     * Appended in call order by withCalculatedMember and withCalculatedMembers; the nested-builder
     * variant also ends in the single-item method.
     */
    protected final ImmutableList<ICalculatedMemberDescription> calculatedMembers;
    /**
     * Filled like calculatedMembers, through withNamedSet, withNamedSets or the nested named-set
     * builder.
     */
    protected final ImmutableList<INamedSetDescription> namedSets;
    /**
     * Filled like calculatedMembers, through withKpi, withKpis or the nested KPI builder.
     */
    protected final ImmutableList<IKpiDescription> kpis;
    /**
     * Free-form key and value pairs, turned into a java.util.Properties by toMdxContext().
     */
    protected final ImmutableMap<String, String> properties;

    /** Creates a new {@link ResultConsumerMdxContextBuilder}.
     *
     * @param resultConsumer the function that takes an MDX context, and returns the object
     *                       returned by {@link #end()}.
     */
    public ResultConsumerMdxContextBuilder(Function<IMdxContext, ParentT> resultConsumer) {
        // Starts with nothing configured: boxed flags, limits and cubeFormatter are null, while
        // every collection is empty rather than null, which toMdxContext() relies on when it calls
        // toMap(), toList() and toProperties() without null checks.
        this(
                resultConsumer,
                null,
                Empty.map(),
                null,
                Empty.map(),
                Empty.map(),
                Empty.map(),
                Empty.map(),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                Empty.list(),
                Empty.list(),
                Empty.list(),
                Empty.list(),
                Empty.map()
        );
    }

    /**
     * Full-state constructor that every copy-on-write method calls with one argument changed; the
     * order of arguments matches the field order. Collections must be non-null, since
     * toMdxContext() dereferences each one, and they are kept by reference, not copied.
     */
    public ResultConsumerMdxContextBuilder(
            Function<IMdxContext, ParentT> resultConsumer,
            Boolean lightCrossJoinEnabled,
            ImmutableMap<String, String> memberFormatters,
            String cubeFormatter,
            ImmutableMap<String, ImmutableList<String>> defaultMembers,
            ImmutableMap<String, Boolean> hierarchyVisibilityOverrides,
            ImmutableMap<String, Boolean> dimensionVisibilityOverrides,
            ImmutableMap<String, String> measureAliases,
            Integer axisPositionLimit,
            Integer resultLimit,
            Boolean caseSensitiveEnabled,
            Boolean invalidMembersIgnored,
            Boolean aggressiveFormulaEvaluationEnabled,
            Boolean mdxCompilationDisabled,
            Boolean memberNamePathStyleEnabled,
            ImmutableList<String> hiddenSubtotals,
            ImmutableList<ICalculatedMemberDescription> calculatedMembers,
            ImmutableList<INamedSetDescription> namedSets,
            ImmutableList<IKpiDescription> kpis,
            ImmutableMap<String, String> properties
    ) {
        this.resultConsumer = resultConsumer;
        this.lightCrossJoinEnabled = lightCrossJoinEnabled;
        this.memberFormatters = memberFormatters;
        this.cubeFormatter = cubeFormatter;
        this.defaultMembers = defaultMembers;
        this.hierarchyVisibilityOverrides = hierarchyVisibilityOverrides;
        this.dimensionVisibilityOverrides = dimensionVisibilityOverrides;
        this.measureAliases = measureAliases;
        this.axisPositionLimit = axisPositionLimit;
        this.resultLimit = resultLimit;
        this.caseSensitiveEnabled = caseSensitiveEnabled;
        this.invalidMembersIgnored = invalidMembersIgnored;
        this.aggressiveFormulaEvaluationEnabled = aggressiveFormulaEvaluationEnabled;
        this.mdxCompilationDisabled = mdxCompilationDisabled;
        this.memberNamePathStyleEnabled = memberNamePathStyleEnabled;
        this.hiddenSubtotals = hiddenSubtotals;
        this.calculatedMembers = calculatedMembers;
        this.namedSets = namedSets;
        this.kpis = kpis;
        this.properties = properties;
    }

    /**
     * Builds a fresh MdxContext from the current fields on each call, so two calls give two
     * independent contexts and later builder copies never alter a context already built.
     */
    protected IMdxContext toMdxContext() {
        final MdxContext result = new MdxContext();

        // Boxed values go straight to the setters, null included; cubeFormatter is the only field
        // guarded by a null check.
        result.setLightCrossJoinEnabled(lightCrossJoinEnabled);
        result.setFormatters(memberFormatters.toMap());
        // A null cubeFormatter leaves whatever the new MdxContext already holds instead of
        // overwriting it with null.
        if (cubeFormatter != null) {
            result.setCubeFormatter(cubeFormatter);
        }
        // Each ImmutableList value is converted with toList() before the outer map is converted,
        // so the context gets plain collections at both levels; for example an entry H mapped to
        // the path [A, B] arrives as H mapped to a list holding A then B.
        result.setDefaultMembers(defaultMembers.mapValues((k, v) -> v.toList()).toMap());
        // Both visibility maps are handed over keyed by the unique names computed when the
        // overrides were recorded.
        result.setHierarchyVisibilities(hierarchyVisibilityOverrides.toMap());
        result.setDimensionVisibilities(dimensionVisibilityOverrides.toMap());
        result.setMeasureAliases(measureAliases.toMap());
        // Both limits may be null here when withAxisPositionLimit or withResultLimit was never
        // called.
        result.setAxisPositionLimit(axisPositionLimit);
        result.setResultLimit(resultLimit);
        result.setCaseSensitive(caseSensitiveEnabled);
        result.setIgnoreInvalidMembers(invalidMembersIgnored);
        // The compilation flag is set before aggressive evaluation, the reverse of the field
        // order; each setter receives its own field only.
        result.setDisableMdxCompilation(mdxCompilationDisabled);
        result.setAggressiveFormulaEvaluation(aggressiveFormulaEvaluationEnabled);
        result.setMemberNamePathStyleEnabled(memberNamePathStyleEnabled);
        // The four lists keep the order in which items were added through the chained calls.
        result.setHiddenSubtotals(hiddenSubtotals.toList());
        result.setCalculatedMembers(calculatedMembers.toList());
        result.setNamedSets(namedSets.toList());
        result.setKpis(kpis.toList());
        // toProperties() turns the string map into a java.util.Properties, the form
        // setAdditionalProperties takes.
        result.setAdditionalProperties(properties.toProperties());

        return result;
    }

    /**
     * Returns the context without involving resultConsumer; this builder stays usable and can be
     * built again or branched further afterwards.
     */
    @Override
    public IMdxContext build() {
        return toMdxContext();
    }

    /**
     * Builds a new context and returns whatever resultConsumer makes of it; when the consumer is a
     * method reference to a parent builder's add method, end() yields that parent's next state.
     */
    @Override
    public ParentT end() {
        return resultConsumer.apply(toMdxContext());
    }

    /**
     * Copy-on-write: returns a new builder with only lightCrossJoinEnabled replaced and leaves
     * this instance untouched, so one stored reference can be branched into several
     * configurations.
     */
    @Override
    public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> lightCrossJoin(boolean lightCrossJoinEnabled) {
        return new ResultConsumerMdxContextBuilder<>(
                resultConsumer,
                lightCrossJoinEnabled,
                memberFormatters,
                cubeFormatter,
                defaultMembers,
                hierarchyVisibilityOverrides,
                dimensionVisibilityOverrides,
                measureAliases,
                axisPositionLimit,
                resultLimit,
                caseSensitiveEnabled,
                invalidMembersIgnored,
                aggressiveFormulaEvaluationEnabled,
                mdxCompilationDisabled,
                memberNamePathStyleEnabled,
                hiddenSubtotals,
                calculatedMembers,
                namedSets,
                kpis,
                properties
        );
    }

    /**
     * Turns the two names into MdxNamingUtil.hierarchyUniqueName(dimension, hierarchy) before
     * storing, so the map key is that unique name, not either raw argument; every other field is
     * carried over unchanged.
     */
    @Override
    public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> overrideHierarchyVisibility(String dimension, String hierarchy, boolean visibility) {
        return new ResultConsumerMdxContextBuilder<>(
                resultConsumer,
                lightCrossJoinEnabled,
                memberFormatters,
                cubeFormatter,
                defaultMembers,
                hierarchyVisibilityOverrides.put(MdxNamingUtil.hierarchyUniqueName(dimension, hierarchy), visibility),
                dimensionVisibilityOverrides,
                measureAliases,
                axisPositionLimit,
                resultLimit,
                caseSensitiveEnabled,
                invalidMembersIgnored,
                aggressiveFormulaEvaluationEnabled,
                mdxCompilationDisabled,
                memberNamePathStyleEnabled,
                hiddenSubtotals,
                calculatedMembers,
                namedSets,
                kpis,
                properties
        );
    }

    /**
     * Stores the visibility under MdxNamingUtil.dimensionUniqueName(dimension), the same
     * unique-name keying used for hierarchy overrides.
     */
    @Override
    public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> overrideDimensionVisibility(String dimension, boolean visibility) {
        return new ResultConsumerMdxContextBuilder<>(
                resultConsumer,
                lightCrossJoinEnabled,
                memberFormatters,
                cubeFormatter,
                defaultMembers,
                hierarchyVisibilityOverrides,
                dimensionVisibilityOverrides.put(MdxNamingUtil.dimensionUniqueName(dimension), visibility),
                measureAliases,
                axisPositionLimit,
                resultLimit,
                caseSensitiveEnabled,
                invalidMembersIgnored,
                aggressiveFormulaEvaluationEnabled,
                mdxCompilationDisabled,
                memberNamePathStyleEnabled,
                hiddenSubtotals,
                calculatedMembers,
                namedSets,
                kpis,
                properties
        );
    }

    /**
     * Adds one formatter entry under the raw key; unlike the visibility overrides, no name
     * conversion takes place.
     */
    @Override
    public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> withFormatter(String key, String value) {
        return new ResultConsumerMdxContextBuilder<>(
                resultConsumer,
                lightCrossJoinEnabled,
                memberFormatters.put(key, value),
                cubeFormatter,
                defaultMembers,
                hierarchyVisibilityOverrides,
                dimensionVisibilityOverrides,
                measureAliases,
                axisPositionLimit,
                resultLimit,
                caseSensitiveEnabled,
                invalidMembersIgnored,
                aggressiveFormulaEvaluationEnabled,
                mdxCompilationDisabled,
                memberNamePathStyleEnabled,
                hiddenSubtotals,
                calculatedMembers,
                namedSets,
                kpis,
                properties
        );
    }

    /**
     * Replaces cubeFormatter; passing null puts the builder back into the state in which
     * toMdxContext() skips setCubeFormatter.
     */
    @Override
    public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> withCubeFormatter(String formatter) {
        return new ResultConsumerMdxContextBuilder<>(
                resultConsumer,
                lightCrossJoinEnabled,
                memberFormatters,
                formatter,
                defaultMembers,
                hierarchyVisibilityOverrides,
                dimensionVisibilityOverrides,
                measureAliases,
                axisPositionLimit,
                resultLimit,
                caseSensitiveEnabled,
                invalidMembersIgnored,
                aggressiveFormulaEvaluationEnabled,
                mdxCompilationDisabled,
                memberNamePathStyleEnabled,
                hiddenSubtotals,
                calculatedMembers,
                namedSets,
                kpis,
                properties
        );
    }

    /**
     * Starts a default-member description bound to this builder snapshot; nothing is recorded
     * until a builder method is called on the returned describer, which then calls
     * addDefaultMember.
     */
    @Override
    public ICanStartBuildingMdxContext.IDefiningDefaultMember<ParentT> withDefaultMember() {
        return new DefaultMemberOnHierarchyDescriber<>(this);
    }

    /**
     * Entry point for DefaultMemberOnHierarchyDescriber; the hierarchy is stored as given, with no
     * unique-name conversion, and is null when onHierarchy() was never called.
     */
    protected ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> addDefaultMember(String hierarchy, ImmutableList<String> memberPath) {
        return new ResultConsumerMdxContextBuilder<>(
                resultConsumer,
                lightCrossJoinEnabled,
                memberFormatters,
                cubeFormatter,
                defaultMembers.put(hierarchy, memberPath),
                hierarchyVisibilityOverrides,
                dimensionVisibilityOverrides,
                measureAliases,
                axisPositionLimit,
                resultLimit,
                caseSensitiveEnabled,
                invalidMembersIgnored,
                aggressiveFormulaEvaluationEnabled,
                mdxCompilationDisabled,
                memberNamePathStyleEnabled,
                hiddenSubtotals,
                calculatedMembers,
                namedSets,
                kpis,
                properties
        );
    }

    /**
     * The alias is stored under the raw measure name, with no unique-name conversion.
     */
    @Override
    public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> withMeasureAlias(String measureName, String measureAlias) {
        return new ResultConsumerMdxContextBuilder<>(
                resultConsumer,
                lightCrossJoinEnabled,
                memberFormatters,
                cubeFormatter,
                defaultMembers,
                hierarchyVisibilityOverrides,
                dimensionVisibilityOverrides,
                measureAliases.put(measureName, measureAlias),
                axisPositionLimit,
                resultLimit,
                caseSensitiveEnabled,
                invalidMembersIgnored,
                aggressiveFormulaEvaluationEnabled,
                mdxCompilationDisabled,
                memberNamePathStyleEnabled,
                hiddenSubtotals,
                calculatedMembers,
                namedSets,
                kpis,
                properties
        );
    }

    /**
     * The int argument is boxed into the Integer field with no range check, so zero or negative
     * values are stored as given.
     */
    @Override
    public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> withAxisPositionLimit(int axisPositionLimit) {
        return new ResultConsumerMdxContextBuilder<>(
                resultConsumer,
                lightCrossJoinEnabled,
                memberFormatters,
                cubeFormatter,
                defaultMembers,
                hierarchyVisibilityOverrides,
                dimensionVisibilityOverrides,
                measureAliases,
                axisPositionLimit,
                resultLimit,
                caseSensitiveEnabled,
                invalidMembersIgnored,
                aggressiveFormulaEvaluationEnabled,
                mdxCompilationDisabled,
                memberNamePathStyleEnabled,
                hiddenSubtotals,
                calculatedMembers,
                namedSets,
                kpis,
                properties
        );
    }

    /**
     * Same pattern as withAxisPositionLimit: boxed, unchecked, and replacing any earlier value.
     */
    @Override
    public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> withResultLimit(int resultLimit) {
        return new ResultConsumerMdxContextBuilder<>(
                resultConsumer,
                lightCrossJoinEnabled,
                memberFormatters,
                cubeFormatter,
                defaultMembers,
                hierarchyVisibilityOverrides,
                dimensionVisibilityOverrides,
                measureAliases,
                axisPositionLimit,
                resultLimit,
                caseSensitiveEnabled,
                invalidMembersIgnored,
                aggressiveFormulaEvaluationEnabled,
                mdxCompilationDisabled,
                memberNamePathStyleEnabled,
                hiddenSubtotals,
                calculatedMembers,
                namedSets,
                kpis,
                properties
        );
    }

    /**
     * Flag methods like this one replace the earlier value, so caseSensitive(true) followed by
     * caseSensitive(false) leaves false.
     */
    @Override
    public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> caseSensitive(boolean caseSensitiveEnabled) {
        return new ResultConsumerMdxContextBuilder<>(
                resultConsumer,
                lightCrossJoinEnabled,
                memberFormatters,
                cubeFormatter,
                defaultMembers,
                hierarchyVisibilityOverrides,
                dimensionVisibilityOverrides,
                measureAliases,
                axisPositionLimit,
                resultLimit,
                caseSensitiveEnabled,
                invalidMembersIgnored,
                aggressiveFormulaEvaluationEnabled,
                mdxCompilationDisabled,
                memberNamePathStyleEnabled,
                hiddenSubtotals,
                calculatedMembers,
                namedSets,
                kpis,
                properties
        );
    }

    /**
     * Stored as a boxed flag and later passed to setIgnoreInvalidMembers.
     */
    @Override
    public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> ignoreInvalidMembers(boolean invalidMembersIgnored) {
        return new ResultConsumerMdxContextBuilder<>(
                resultConsumer,
                lightCrossJoinEnabled,
                memberFormatters,
                cubeFormatter,
                defaultMembers,
                hierarchyVisibilityOverrides,
                dimensionVisibilityOverrides,
                measureAliases,
                axisPositionLimit,
                resultLimit,
                caseSensitiveEnabled,
                invalidMembersIgnored,
                aggressiveFormulaEvaluationEnabled,
                mdxCompilationDisabled,
                memberNamePathStyleEnabled,
                hiddenSubtotals,
                calculatedMembers,
                namedSets,
                kpis,
                properties
        );
    }

    /**
     * Stored as a boxed flag and later passed to setAggressiveFormulaEvaluation.
     */
    @Override
    public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> aggressiveFormulaEvaluation(boolean aggressiveFormulaEvaluationEnabled) {
        return new ResultConsumerMdxContextBuilder<>(
                resultConsumer,
                lightCrossJoinEnabled,
                memberFormatters,
                cubeFormatter,
                defaultMembers,
                hierarchyVisibilityOverrides,
                dimensionVisibilityOverrides,
                measureAliases,
                axisPositionLimit,
                resultLimit,
                caseSensitiveEnabled,
                invalidMembersIgnored,
                aggressiveFormulaEvaluationEnabled,
                mdxCompilationDisabled,
                memberNamePathStyleEnabled,
                hiddenSubtotals,
                calculatedMembers,
                namedSets,
                kpis,
                properties
        );
    }

    /**
     * Passing true disables compilation; the field keeps that negated sense all the way to
     * setDisableMdxCompilation.
     */
    @Override
    public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> disableMdxCompilation(boolean mdxCompilationDisabled) {
        return new ResultConsumerMdxContextBuilder<>(
                resultConsumer,
                lightCrossJoinEnabled,
                memberFormatters,
                cubeFormatter,
                defaultMembers,
                hierarchyVisibilityOverrides,
                dimensionVisibilityOverrides,
                measureAliases,
                axisPositionLimit,
                resultLimit,
                caseSensitiveEnabled,
                invalidMembersIgnored,
                aggressiveFormulaEvaluationEnabled,
                mdxCompilationDisabled,
                memberNamePathStyleEnabled,
                hiddenSubtotals,
                calculatedMembers,
                namedSets,
                kpis,
                properties
        );
    }

    /**
     * Stored as a boxed flag and later passed to setMemberNamePathStyleEnabled.
     */
    @Override
    public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> memberNamePathStyle(boolean memberNamePathStyleEnabled) {
        return new ResultConsumerMdxContextBuilder<>(
                resultConsumer,
                lightCrossJoinEnabled,
                memberFormatters,
                cubeFormatter,
                defaultMembers,
                hierarchyVisibilityOverrides,
                dimensionVisibilityOverrides,
                measureAliases,
                axisPositionLimit,
                resultLimit,
                caseSensitiveEnabled,
                invalidMembersIgnored,
                aggressiveFormulaEvaluationEnabled,
                mdxCompilationDisabled,
                memberNamePathStyleEnabled,
                hiddenSubtotals,
                calculatedMembers,
                namedSets,
                kpis,
                properties
        );
    }

    /**
     * Appends the level to hiddenSubtotals; repeated calls add to the list rather than replace it.
     */
    @Override
    public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> hideSubtotal(String level) {
        return new ResultConsumerMdxContextBuilder<>(
                resultConsumer,
                lightCrossJoinEnabled,
                memberFormatters,
                cubeFormatter,
                defaultMembers,
                hierarchyVisibilityOverrides,
                dimensionVisibilityOverrides,
                measureAliases,
                axisPositionLimit,
                resultLimit,
                caseSensitiveEnabled,
                invalidMembersIgnored,
                aggressiveFormulaEvaluationEnabled,
                mdxCompilationDisabled,
                memberNamePathStyleEnabled,
                hiddenSubtotals.add(level),
                calculatedMembers,
                namedSets,
                kpis,
                properties
        );
    }

    /**
     * Adds one entry to properties, which toMdxContext() turns into a java.util.Properties.
     */
    @Override
    public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> withAdditionalProperty(String key, String value) {
        return new ResultConsumerMdxContextBuilder<>(
                resultConsumer,
                lightCrossJoinEnabled,
                memberFormatters,
                cubeFormatter,
                defaultMembers,
                hierarchyVisibilityOverrides,
                dimensionVisibilityOverrides,
                measureAliases,
                axisPositionLimit,
                resultLimit,
                caseSensitiveEnabled,
                invalidMembersIgnored,
                aggressiveFormulaEvaluationEnabled,
                mdxCompilationDisabled,
                memberNamePathStyleEnabled,
                hiddenSubtotals,
                calculatedMembers,
                namedSets,
                kpis,
                properties.put(key, value)
        );
    }

    /**
     * Appends one finished description; this method is also the consumer that the nested builder
     * from withCalculatedMember() calls when it ends.
     */
    @Override
    public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> withCalculatedMember(ICalculatedMemberDescription calculatedMember) {
        return new ResultConsumerMdxContextBuilder<>(
                resultConsumer,
                lightCrossJoinEnabled,
                memberFormatters,
                cubeFormatter,
                defaultMembers,
                hierarchyVisibilityOverrides,
                dimensionVisibilityOverrides,
                measureAliases,
                axisPositionLimit,
                resultLimit,
                caseSensitiveEnabled,
                invalidMembersIgnored,
                aggressiveFormulaEvaluationEnabled,
                mdxCompilationDisabled,
                memberNamePathStyleEnabled,
                hiddenSubtotals,
                calculatedMembers.add(calculatedMember),
                namedSets,
                kpis,
                properties
        );
    }

    /**
     * Returns a nested builder whose result goes to this::withCalculatedMember, so finishing it
     * yields a new context builder derived from this snapshot, not from any builder created in
     * between.
     */
    @Override
    public ICanStartBuildingCalculatedMember.ICalculatedMemberDescriptionBuilder<ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT>> withCalculatedMember() {
        return new ResultConsumerCalculatedMemberDescriptionBuilder<>(this::withCalculatedMember);
    }

    /**
     * The varargs parameter shadows the field, so this.calculatedMembers names the existing list;
     * the given items are appended in array order, and a call with no arguments returns a copy
     * with the same members.
     */
    @Override
    public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> withCalculatedMembers(ICalculatedMemberDescription... calculatedMembers) {
        return new ResultConsumerMdxContextBuilder<>(
                resultConsumer,
                lightCrossJoinEnabled,
                memberFormatters,
                cubeFormatter,
                defaultMembers,
                hierarchyVisibilityOverrides,
                dimensionVisibilityOverrides,
                measureAliases,
                axisPositionLimit,
                resultLimit,
                caseSensitiveEnabled,
                invalidMembersIgnored,
                aggressiveFormulaEvaluationEnabled,
                mdxCompilationDisabled,
                memberNamePathStyleEnabled,
                hiddenSubtotals,
                this.calculatedMembers.addAll(calculatedMembers),
                namedSets,
                kpis,
                properties
        );
    }

    /**
     * Appends one finished description; it is also the consumer of the nested builder returned by
     * withNamedSet().
     */
    @Override
    public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> withNamedSet(INamedSetDescription namedSet) {
        return new ResultConsumerMdxContextBuilder<>(
                resultConsumer,
                lightCrossJoinEnabled,
                memberFormatters,
                cubeFormatter,
                defaultMembers,
                hierarchyVisibilityOverrides,
                dimensionVisibilityOverrides,
                measureAliases,
                axisPositionLimit,
                resultLimit,
                caseSensitiveEnabled,
                invalidMembersIgnored,
                aggressiveFormulaEvaluationEnabled,
                mdxCompilationDisabled,
                memberNamePathStyleEnabled,
                hiddenSubtotals,
                calculatedMembers,
                namedSets.add(namedSet),
                kpis,
                properties
        );
    }

    /**
     * The nested builder ends by calling this::withNamedSet on this snapshot, giving a new context
     * builder that holds the added named set.
     */
    @Override
    public ICanStartBuildingNamedSetDescription.INamedSetDescriptionBuilder<ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT>> withNamedSet() {
        return new ResultConsumerNamedSetDescriptionBuilder<>(this::withNamedSet);
    }

    /**
     * As in withCalculatedMembers, this.namedSets names the field because the parameter shadows
     * it; items are appended in array order.
     */
    @Override
    public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> withNamedSets(INamedSetDescription... namedSets) {
        return new ResultConsumerMdxContextBuilder<>(
                resultConsumer,
                lightCrossJoinEnabled,
                memberFormatters,
                cubeFormatter,
                defaultMembers,
                hierarchyVisibilityOverrides,
                dimensionVisibilityOverrides,
                measureAliases,
                axisPositionLimit,
                resultLimit,
                caseSensitiveEnabled,
                invalidMembersIgnored,
                aggressiveFormulaEvaluationEnabled,
                mdxCompilationDisabled,
                memberNamePathStyleEnabled,
                hiddenSubtotals,
                calculatedMembers,
                this.namedSets.addAll(namedSets),
                kpis,
                properties
        );
    }

    /**
     * Appends one finished description; it is also the consumer of the nested builder returned by
     * withKpi().
     */
    @Override
    public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> withKpi(IKpiDescription kpi) {
        return new ResultConsumerMdxContextBuilder<>(
                resultConsumer,
                lightCrossJoinEnabled,
                memberFormatters,
                cubeFormatter,
                defaultMembers,
                hierarchyVisibilityOverrides,
                dimensionVisibilityOverrides,
                measureAliases,
                axisPositionLimit,
                resultLimit,
                caseSensitiveEnabled,
                invalidMembersIgnored,
                aggressiveFormulaEvaluationEnabled,
                mdxCompilationDisabled,
                memberNamePathStyleEnabled,
                hiddenSubtotals,
                calculatedMembers,
                namedSets,
                kpis.add(kpi),
                properties
        );
    }

    /**
     * The nested builder ends by calling this::withKpi on this snapshot, giving a new context
     * builder that holds the added KPI.
     */
    @Override
    public ICanStartBuildingKpiDescription.IKpiDescriptionBuilder<ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT>> withKpi() {
        return new ResultConsumerKpiDescriptionBuilder<>(this::withKpi);
    }

    /**
     * this.kpis names the field, shadowed by the varargs parameter; the given KPIs are appended in
     * array order.
     */
    @Override
    public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> withKpis(IKpiDescription... kpis) {
        return new ResultConsumerMdxContextBuilder<>(
                resultConsumer,
                lightCrossJoinEnabled,
                memberFormatters,
                cubeFormatter,
                defaultMembers,
                hierarchyVisibilityOverrides,
                dimensionVisibilityOverrides,
                measureAliases,
                axisPositionLimit,
                resultLimit,
                caseSensitiveEnabled,
                invalidMembersIgnored,
                aggressiveFormulaEvaluationEnabled,
                mdxCompilationDisabled,
                memberNamePathStyleEnabled,
                hiddenSubtotals,
                calculatedMembers,
                namedSets,
                this.kpis.addAll(kpis),
                properties
        );
    }

    /**
     * Two-stage helper for default members: onHierarchy and withMemberPath return new describers
     * with the hierarchy or path updated, and every other builder method first turns the
     * description into a new parent builder through addDefaultMember, then calls the same method
     * on it.
     */
    protected static class DefaultMemberOnHierarchyDescriber<ParentT> implements ICanStartBuildingMdxContext.IDefiningDefaultMember<ParentT>, ICanStartBuildingMdxContext.IDefiningDefaultMemberOnHierarchy<ParentT> {
        /**
         * The snapshot captured by withDefaultMember(); it is never modified, and each
         * registration copies from it.
         */
        protected final ResultConsumerMdxContextBuilder<ParentT> mdxContextBuilder;
        /**
         * Null until onHierarchy() is called; a second onHierarchy() replaces it and keeps the
         * path collected so far.
         */
        protected final String hierarchy;
        /**
         * Path segments in the order withMemberPath() was called; for example
         * withMemberPath("A").withMemberPath("B") gives the list [A, B].
         */
        protected final ImmutableList<String> memberPath;

        /**
         * Entry state: no hierarchy and an empty path.
         */
        public DefaultMemberOnHierarchyDescriber(ResultConsumerMdxContextBuilder<ParentT> mdxContextBuilder) {
            this(mdxContextBuilder, null, Empty.list());
        }
        public DefaultMemberOnHierarchyDescriber(ResultConsumerMdxContextBuilder<ParentT> mdxContextBuilder, String hierarchy, ImmutableList<String> memberPath) {
            this.mdxContextBuilder = mdxContextBuilder;
            this.hierarchy = hierarchy;
            this.memberPath = memberPath;
        }

        /**
         * Returns a copy with the hierarchy set; the path built so far is kept, so onHierarchy and
         * withMemberPath may be called in either order.
         */
        @Override
        public ICanStartBuildingMdxContext.IDefiningDefaultMemberOnHierarchy<ParentT> onHierarchy(String hierarchy) {
            return new DefaultMemberOnHierarchyDescriber<>(mdxContextBuilder, hierarchy, memberPath);
        }

        /**
         * Appends one segment rather than splitting a whole path string; each call returns a new
         * describer and leaves this one as it was.
         */
        @Override
        public ICanStartBuildingMdxContext.IDefiningDefaultMemberOnHierarchy<ParentT> withMemberPath(String memberPath) {
            return new DefaultMemberOnHierarchyDescriber<>(mdxContextBuilder, hierarchy, this.memberPath.add(memberPath));
        }

        /** Returns the parent builder with the default member described so far registered. */
        protected ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> mdxContextBuilder() {
            // Each call builds a new parent builder from the captured snapshot, so calling two
            // methods on the same describer registers the default member separately in two
            // independent builders.
            return mdxContextBuilder.addDefaultMember(hierarchy, memberPath);
        }

        /**
         * Registers the default member first, so the built context includes it in its
         * default-member map.
         */
        @Override
        public IMdxContext build() {
            return mdxContextBuilder().build();
        }

        /**
         * Registers, then ends, so resultConsumer receives a context that includes this default
         * member.
         */
        @Override
        public ParentT end() {
            return mdxContextBuilder().end();
        }

        /**
         * This and each method below follow one pattern: register the description, then forward
         * the call with its arguments unchanged to the resulting builder.
         */
        @Override
        public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> lightCrossJoin(boolean lightCrossJoinEnabled) {
            return mdxContextBuilder().lightCrossJoin(lightCrossJoinEnabled);
        }

        @Override
        public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> withFormatter(String key, String value) {
            return mdxContextBuilder().withFormatter(key, value);
        }

        @Override
        public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> withCubeFormatter(String formatter) {
            return mdxContextBuilder().withCubeFormatter(formatter);
        }

        @Override
        public ICanStartBuildingMdxContext.IDefiningDefaultMember<ParentT> withDefaultMember() {
            // Registers the current description and starts another one on the new parent builder,
            // which lets several default members be chained.
            return mdxContextBuilder().withDefaultMember();
        }

        @Override
        public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> withMeasureAlias(String measureName, String measureAlias) {
            return mdxContextBuilder().withMeasureAlias(measureName, measureAlias);
        }

        @Override
        public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> withAxisPositionLimit(int axisPositionLimit) {
            return mdxContextBuilder().withAxisPositionLimit(axisPositionLimit);
        }

        @Override
        public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> withResultLimit(int resultLimit) {
            return mdxContextBuilder().withResultLimit(resultLimit);
        }

        @Override
        public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> caseSensitive(boolean caseSensitiveEnabled) {
            return mdxContextBuilder().caseSensitive(caseSensitiveEnabled);
        }

        @Override
        public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> ignoreInvalidMembers(boolean invalidMembersIgnored) {
            return mdxContextBuilder().ignoreInvalidMembers(invalidMembersIgnored);
        }

        @Override
        public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> aggressiveFormulaEvaluation(boolean aggressiveFormulaEvaluationEnabled) {
            return mdxContextBuilder().aggressiveFormulaEvaluation(aggressiveFormulaEvaluationEnabled);
        }

        @Override
        public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> disableMdxCompilation(boolean mdxCompilationDisabled) {
            return mdxContextBuilder().disableMdxCompilation(mdxCompilationDisabled);
        }

        @Override
        public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> memberNamePathStyle(boolean memberNamePathStyleEnabled) {
            return mdxContextBuilder().memberNamePathStyle(memberNamePathStyleEnabled);
        }

        @Override
        public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> hideSubtotal(String level) {
            return mdxContextBuilder().hideSubtotal(level);
        }

        @Override
        public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> withCalculatedMember(ICalculatedMemberDescription calculatedMember) {
            return mdxContextBuilder().withCalculatedMember(calculatedMember);
        }

        @Override
        public ICanStartBuildingCalculatedMember.ICalculatedMemberDescriptionBuilder<ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT>> withCalculatedMember() {
            // The nested builder is bound to the builder that already holds the default member, so
            // its end() result keeps that member too.
            return mdxContextBuilder().withCalculatedMember();
        }

        @Override
        public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> withCalculatedMembers(ICalculatedMemberDescription... calculatedMembers) {
            return mdxContextBuilder().withCalculatedMembers(calculatedMembers);
        }

        @Override
        public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> withNamedSet(INamedSetDescription namedSet) {
            return mdxContextBuilder().withNamedSet(namedSet);
        }

        @Override
        public ICanStartBuildingNamedSetDescription.INamedSetDescriptionBuilder<ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT>> withNamedSet() {
            // Like withCalculatedMember(), the nested builder is created on the parent that
            // already holds this default member.
            return mdxContextBuilder().withNamedSet();
        }

        @Override
        public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> withNamedSets(INamedSetDescription... namedSets) {
            return mdxContextBuilder().withNamedSets(namedSets);
        }

        @Override
        public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> withKpi(IKpiDescription kpi) {
            return mdxContextBuilder().withKpi(kpi);
        }

        @Override
        public ICanStartBuildingKpiDescription.IKpiDescriptionBuilder<ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT>> withKpi() {
            // Like the other nested builders, this one is created on the parent that already holds
            // this default member.
            return mdxContextBuilder().withKpi();
        }

        @Override
        public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> withKpis(IKpiDescription... kpis) {
            return mdxContextBuilder().withKpis(kpis);
        }

        /**
         * The return type is the plain context builder, so after this call the chain continues on
         * ResultConsumerMdxContextBuilder, not on the describer.
         */
        @Override
        public ICanStartBuildingMdxContext.IMdxContextBuilder<ParentT> withAdditionalProperty(String key, String value) {
            return mdxContextBuilder().withAdditionalProperty(key, value);
        }
    }
}
