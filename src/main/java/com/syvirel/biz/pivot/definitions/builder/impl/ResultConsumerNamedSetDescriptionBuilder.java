package com.syvirel.biz.pivot.definitions.builder.impl;

import com.ixdaro.collections.ImmutableMap;
import com.ixdaro.collections.impl.Empty;
import com.syvirel.biz.pivot.definitions.INamedSetDescription;
import com.syvirel.biz.pivot.definitions.builder.ICanStartBuildingNamedSetDescription;
import com.syvirel.biz.pivot.definitions.impl.NamedSetDescription;

import java.util.function.Function;

/**
 * Named set description builder that will return an <b>instance of ParentT</b> when
 * {@link ICanStartBuildingNamedSetDescription.ICanBuild#end()} is called.
 *
 * @param <ParentT> The type of objects to return when {@link ICanStartBuildingNamedSetDescription.ICanBuild#end()} is
 *        called
 */
public class ResultConsumerNamedSetDescriptionBuilder<ParentT> implements
		ICanStartBuildingNamedSetDescription.INamedSetDescriptionBuilder<ParentT>,
		ICanStartBuildingNamedSetDescription.IBuilderWithUniqueName<ParentT>,
		ICanStartBuildingNamedSetDescription.ICanBuild<ParentT> {

	/**
	 * Once built, the {@link INamedSetDescription} will be given to this object.
	 */
	protected final Function<INamedSetDescription, ParentT> resultConsumer;

	/**
	 * Fields are final and every with-method returns a new builder, so an intermediate builder can
	 * be kept and reused as a shared prefix for several named sets.
	 */
	protected final String name;
	protected final String expression;
	protected final String caption;
	protected final String folder;
	protected final ImmutableMap<String, String> properties;
	protected final String description;

	/**
	 * Constructor.
	 *
	 * @param resultConsumer The object that will handle the built {@link INamedSetDescription}.
	 */
	public ResultConsumerNamedSetDescriptionBuilder(final Function<INamedSetDescription, ParentT> resultConsumer) {
		// Properties start as an empty map rather than null, because toNamedSetDescription calls
		// toMap on them unconditionally.
		this(
				resultConsumer,
				null,
				null,
				null,
				null,
				Empty.map(),
				null);
	}

	/**
	 * Constructor.
	 *
	 * @param resultConsumer The object that will handle the built {@link INamedSetDescription}.
	 * @param name The name of the named set
	 * @param expression The MDX expression of the named set
	 * @param caption The caption of the named set
	 * @param folder The folder of the named set
	 * @param properties The properties of the named set
	 * @param description The description of the named set
	 */
	public ResultConsumerNamedSetDescriptionBuilder(
			final Function<INamedSetDescription, ParentT> resultConsumer,
			final String name,
			final String expression,
			final String caption,
			final String folder,
			final ImmutableMap<String, String> properties,
			final String description) {
		// Properties must not be null here, or building fails in toNamedSetDescription.
		super();
		this.resultConsumer = resultConsumer;
		this.name = name;
		this.expression = expression;
		this.caption = caption;
		this.folder = folder;
		this.properties = properties;
		this.description = description;
	}

	/**
	 * @return the {@link NamedSetDescription} instance from the configuration kept by this object
	 */
	protected INamedSetDescription toNamedSetDescription() {
		final var result = new NamedSetDescription();
		// Name and expression are copied even when null; only the optional attributes below are
		// guarded.
		result.setUniqueName(this.name);
		result.setExpression(this.expression);
		// A null caption, folder or description is skipped so the description keeps its own
		// default rather than being overwritten with null.
		if (this.caption != null) result.setCaption(this.caption);
		if (this.folder != null) result.setFolder(this.folder);
		if (this.description != null) result.setDescription(this.description);

		result.setAdditionalProperties(this.properties.toMap());

		return result;
	}

	@Override
	public ICanStartBuildingNamedSetDescription.IBuilderWithUniqueName<ParentT> withName(final String name) {
		// The consumer is carried over unchanged into every derived builder, so end() on any of
		// them reaches the same target.
		return new ResultConsumerNamedSetDescriptionBuilder<>(
				resultConsumer, 
				name,
				this.expression,
				this.caption,
				this.folder,
				this.properties,
				this.description
		);
	}

	@Override
	public ICanStartBuildingNamedSetDescription.ICanBuild<ParentT> withExpression(final String expression) {
		return new ResultConsumerNamedSetDescriptionBuilder<>(
				resultConsumer, 
				this.name,
				expression,
				this.caption,
				this.folder,
				this.properties,
				this.description
		);
	}

	@Override
	public ICanStartBuildingNamedSetDescription.ICanBuild<ParentT> withAdditionalProperty(final String key, final String value) {
		// The new builder holds the map returned by put; later additions build on that map.
		return new ResultConsumerNamedSetDescriptionBuilder<>(
				resultConsumer, 
				this.name,
				this.expression,
				this.caption,
				this.folder,
				this.properties.put(key, value),
				this.description
		);
	}

	@Override
	public ICanStartBuildingNamedSetDescription.ICanBuild<ParentT> withDescription(final String description) {
		return new ResultConsumerNamedSetDescriptionBuilder<>(
				resultConsumer, 
				this.name,
				this.expression,
				this.caption,
				this.folder,
				this.properties,
				description
		);
	}

	@Override
	public ICanStartBuildingNamedSetDescription.ICanBuild<ParentT> withCaption(final String caption) {
		return new ResultConsumerNamedSetDescriptionBuilder<>(
				resultConsumer, 
				this.name,
				this.expression,
				caption,
				this.folder,
				this.properties,
				this.description
		);
	}

	@Override
	public ICanStartBuildingNamedSetDescription.ICanBuild<ParentT> withinFolder(final String folder) {
		return new ResultConsumerNamedSetDescriptionBuilder<>(
				resultConsumer, 
				this.name,
				this.expression,
				this.caption,
				folder,
				this.properties,
				this.description
		);
	}

	/**
	 * Builds a fresh description on each call without involving the consumer.
	 */
	@Override
	public INamedSetDescription build() {
		return toNamedSetDescription();
	}

	/**
	 * Each call builds a new description and hands it to the consumer, returning whatever the
	 * consumer returns.
	 */
	@Override
	public ParentT end() {
		return resultConsumer.apply(toNamedSetDescription());
	}

}
