package com.syvirel.biz.pivot.definitions.builder.impl;

import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.IKpiGoalDescription;
import com.syvirel.biz.pivot.definitions.IKpiStatusDescription;
import com.syvirel.biz.pivot.definitions.IKpiTrendDescription;
import com.syvirel.biz.pivot.definitions.IKpiValueDescription;
import com.syvirel.biz.pivot.definitions.builder.ICanStartBuildingKpiDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiDescription;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Builder of {@link IKpiDescription}, handing the built description to a consumer on
 * {@link #end()}. Each step returns a new builder, leaving this one unchanged.
 *
 * @param <ParentT> the type returned by the consumer
 */
public class ResultConsumerKpiDescriptionBuilder<ParentT> implements
		ICanStartBuildingKpiDescription.IKpiDescriptionBuilder<ParentT>,
		ICanStartBuildingKpiDescription.IBuilderWithName<ParentT>,
		ICanStartBuildingKpiDescription.ICanBuild<ParentT> {

	/** Receives the built description. */
	protected final Function<IKpiDescription, ParentT> resultConsumer;

	/** The settings applied to the description, in the order they were given. */
	protected final Map<String, Consumer<KpiDescription>> settings;

	/**
	 * @param resultConsumer receives the built description
	 */
	public ResultConsumerKpiDescriptionBuilder(final Function<IKpiDescription, ParentT> resultConsumer) {
		this(resultConsumer, new LinkedHashMap<>());
	}

	private ResultConsumerKpiDescriptionBuilder(
			final Function<IKpiDescription, ParentT> resultConsumer,
			final Map<String, Consumer<KpiDescription>> settings) {
		this.resultConsumer = resultConsumer;
		this.settings = settings;
	}

	/**
	 * @param key the setting, a later setting of the same key replacing the former
	 * @param setting how it is applied
	 * @return a new builder with the setting
	 */
	protected ResultConsumerKpiDescriptionBuilder<ParentT> with(final String key, final Consumer<KpiDescription> setting) {
		final Map<String, Consumer<KpiDescription>> newSettings = new LinkedHashMap<>(settings);
		newSettings.remove(key);
		newSettings.put(key, setting);
		return new ResultConsumerKpiDescriptionBuilder<>(resultConsumer, newSettings);
	}

	/**
	 * @return a new description with all the settings
	 */
	protected IKpiDescription toKpiDescription() {
		final KpiDescription result = new KpiDescription();
		settings.values().forEach(s -> s.accept(result));
		return result;
	}

	@Override
	public ICanStartBuildingKpiDescription.IBuilderWithName<ParentT> withName(final String name) {
		return with("name", d -> d.setUniqueName(name));
	}

	@Override
	public ICanStartBuildingKpiDescription.ICanBuild<ParentT> withValue(final IKpiValueDescription value) {
		return with("value", d -> d.setValue(value));
	}

	/**
	 * A KPI belongs to at most one measure group.
	 *
	 * @throws IllegalArgumentException if several measure groups are given
	 */
	@Override
	public ICanStartBuildingKpiDescription.ICanBuild<ParentT> withMeasureGroups(final String... measureGroups)
			throws IllegalArgumentException {
		if (measureGroups != null && measureGroups.length > 1) {
			throw new IllegalArgumentException("A KPI belongs to at most one measure group, got " + measureGroups.length);
		}
		final String group = measureGroups == null || measureGroups.length == 0 ? null : measureGroups[0];
		return with("measureGroup", d -> d.setMeasureGroup(group));
	}

	@Override
	public ICanStartBuildingKpiDescription.ICanBuild<ParentT> withCaption(final String caption) {
		return with("caption", d -> d.setCaption(caption));
	}

	@Override
	public ICanStartBuildingKpiDescription.ICanBuild<ParentT> withParent(final String parent) {
		return with("parent", d -> d.setParent(parent));
	}

	@Override
	public ICanStartBuildingKpiDescription.ICanBuild<ParentT> withDescription(final String description) {
		return with("description", d -> d.setDescription(description));
	}

	@Override
	public ICanStartBuildingKpiDescription.ICanBuild<ParentT> withDisplayFolder(final String displayFolder) {
		return with("displayFolder", d -> d.setDisplayFolder(displayFolder));
	}

	@Override
	public ICanStartBuildingKpiDescription.ICanBuild<ParentT> withGoal(final IKpiGoalDescription goal) {
		return with("goal", d -> d.setGoal(goal));
	}

	@Override
	public ICanStartBuildingKpiDescription.ICanBuild<ParentT> withStatus(final IKpiStatusDescription status) {
		return with("status", d -> d.setStatus(status));
	}

	@Override
	public ICanStartBuildingKpiDescription.ICanBuild<ParentT> withTrend(final IKpiTrendDescription trend) {
		return with("trend", d -> d.setTrend(trend));
	}

	@Override
	public ICanStartBuildingKpiDescription.ICanBuild<ParentT> withWeight(final String weight) {
		return with("weight", d -> d.setWeight(weight));
	}

	@Override
	public ICanStartBuildingKpiDescription.ICanBuild<ParentT> withDuring(final String during) {
		return with("during", d -> d.setDuring(during));
	}

	@Override
	public IKpiDescription build() {
		return toKpiDescription();
	}

	@Override
	public ParentT end() {
		return resultConsumer.apply(toKpiDescription());
	}

}
