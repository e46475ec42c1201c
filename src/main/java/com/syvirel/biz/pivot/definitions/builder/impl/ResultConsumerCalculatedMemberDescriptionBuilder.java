/*
 * Builds a calculated member description without ever changing a builder: each with-step copies
 * the ordered map of settings into a new builder that has one more keyed setter. The settings are
 * lambdas keyed by field name, or by "property:" plus the property key. Setting a key again drops
 * its old entry and appends the new one at the end. Both build() and end() replay every setting,
 * in order, onto a new CalculatedMemberDescription. end() also passes that description to the
 * consumer and returns what the consumer returns.
 */
package com.syvirel.biz.pivot.definitions.builder.impl;

import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.builder.ICanStartBuildingCalculatedMember;
import com.syvirel.biz.pivot.definitions.impl.CalculatedMemberDescription;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Builder of {@link ICalculatedMemberDescription}, handing the built description to a consumer on
 * {@link #end()}. Each step returns a new builder, leaving this one unchanged.
 *
 * @param <ParentT> the type returned by the consumer
 */
public class ResultConsumerCalculatedMemberDescriptionBuilder<ParentT> implements
		ICanStartBuildingCalculatedMember.ICalculatedMemberDescriptionBuilder<ParentT>,
		ICanStartBuildingCalculatedMember.IBuilderWithUniqueName<ParentT>,
		ICanStartBuildingCalculatedMember.ICanBuild<ParentT> {

	/** Receives the built description. */
	protected final Function<ICalculatedMemberDescription, ParentT> resultConsumer;

	/** The settings applied to the description, in order. */
	protected final Map<String, Consumer<CalculatedMemberDescription>> settings;

	/**
	 * @param resultConsumer receives the built description
	 */
	public ResultConsumerCalculatedMemberDescriptionBuilder(final Function<ICalculatedMemberDescription, ParentT> resultConsumer) {
		// Starts with an empty LinkedHashMap, whose insertion order is what lets the settings be
		// replayed later in the order they were given.
		this(resultConsumer, new LinkedHashMap<>());
	}

	/**
	 * Private because the map passed in belongs to the new builder and is never changed
	 * afterwards; this is what keeps every earlier builder in the chain valid.
	 */
	private ResultConsumerCalculatedMemberDescriptionBuilder(
			final Function<ICalculatedMemberDescription, ParentT> resultConsumer,
			final Map<String, Consumer<CalculatedMemberDescription>> settings) {
		this.resultConsumer = resultConsumer;
		this.settings = settings;
	}

	/**
	 * @param key the setting, a later setting of the same key replacing the former
	 * @param setting how it is applied
	 * @return a new builder with the setting
	 */
	protected ResultConsumerCalculatedMemberDescriptionBuilder<ParentT> with(
			final String key,
			final Consumer<CalculatedMemberDescription> setting) {
		// Works on a copy because other builders derived from this one may hold the same map, and
		// changing it would alter their results too.
		final Map<String, Consumer<CalculatedMemberDescription>> newSettings = new LinkedHashMap<>(settings);
		// Removing the key before putting it moves the key to the end, whereas a plain put on an
		// existing key keeps its old place in a LinkedHashMap. For example, with name then caption
		// set, setting name again gives the order caption, name, so the newer name setter runs
		// last.
		newSettings.remove(key);
		newSettings.put(key, setting);
		return new ResultConsumerCalculatedMemberDescriptionBuilder<>(resultConsumer, newSettings);
	}

	/**
	 * @return a new description with all the settings, applied in the order they were given
	 */
	protected ICalculatedMemberDescription toCalculatedMemberDescription() {
		final CalculatedMemberDescription result = new CalculatedMemberDescription();
		// Each setter is applied to a fresh description, so descriptions built earlier are not
		// affected by settings added to later builders.
		settings.values().forEach(s -> s.accept(result));
		return result;
	}

	@Override
	public ICanStartBuildingCalculatedMember.IBuilderWithUniqueName<ParentT> withName(final String name) {
		return with("name", d -> d.setUniqueName(name));
	}

	@Override
	public ICanStartBuildingCalculatedMember.ICanBuild<ParentT> withExpression(final String expression) {
		return with("expression", d -> d.setExpression(expression));
	}

	@Override
	public ICanStartBuildingCalculatedMember.ICanBuild<ParentT> withinFolder(final String folder) {
		return with("folder", d -> d.setFolder(folder));
	}

	@Override
	public ICanStartBuildingCalculatedMember.ICanBuild<ParentT> withCaption(final String caption) {
		return with("caption", d -> d.setCaption(caption));
	}

	@Override
	public ICanStartBuildingCalculatedMember.ICanBuild<ParentT> withSolveOrder(final int solveOrder) {
		return with("solveOrder", d -> d.setSolveOrder(solveOrder));
	}

	@Override
	public ICanStartBuildingCalculatedMember.ICanBuild<ParentT> withAdditionalProperty(final String key, final String value) {
		// The prefix gives each property key its own entry, so two different property keys are
		// both kept and a repeated key replaces the earlier one. It also keeps a property called
		// "name" from replacing the unique-name setting.
		return with("property:" + key, d -> d.setProperty(key, value));
	}

	@Override
	public ICanStartBuildingCalculatedMember.ICanBuild<ParentT> withBackColor(final String backColor) {
		return with("backColor", d -> d.setBackColorExpression(backColor));
	}

	@Override
	public ICanStartBuildingCalculatedMember.ICanBuild<ParentT> withDescription(final String description) {
		return with("description", d -> d.setDescription(description));
	}

	@Override
	public ICanStartBuildingCalculatedMember.ICanBuild<ParentT> withFontFlags(final String fontFlags) {
		return with("fontFlags", d -> d.setFontFlagsExpression(fontFlags));
	}

	@Override
	public ICanStartBuildingCalculatedMember.ICanBuild<ParentT> withFontName(final String fontName) {
		return with("fontName", d -> d.setFontNameExpression(fontName));
	}

	@Override
	public ICanStartBuildingCalculatedMember.ICanBuild<ParentT> withFontSize(final String fontSize) {
		return with("fontSize", d -> d.setFontSizeExpression(fontSize));
	}

	@Override
	public ICanStartBuildingCalculatedMember.ICanBuild<ParentT> withForeColor(final String foreColor) {
		return with("foreColor", d -> d.setForeColorExpression(foreColor));
	}

	@Override
	public ICanStartBuildingCalculatedMember.ICanBuild<ParentT> withFormatString(final String formatString) {
		return with("formatString", d -> d.setFormatStringExpression(formatString));
	}

	@Override
	public ICanStartBuildingCalculatedMember.ICanBuild<ParentT> visible(final boolean visible) {
		return with("visible", d -> d.setVisible(visible));
	}

	@Override
	public ICanStartBuildingCalculatedMember.ICanBuild<ParentT> withCompanion(final String companion) {
		return with("companion", d -> d.setCompanion(companion));
	}

	@Override
	public ICalculatedMemberDescription build() {
		return toCalculatedMemberDescription();
	}

	@Override
	public ParentT end() {
		// Each call builds a new description, so calling end() twice hands the consumer two
		// distinct objects.
		return resultConsumer.apply(toCalculatedMemberDescription());
	}

}
