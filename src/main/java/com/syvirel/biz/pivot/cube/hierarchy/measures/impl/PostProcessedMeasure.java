package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.ixdaro.fwk.IxdaRoException;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.util.impl.EnvTest;
import com.selsaren.util.impl.QfsProperties;
import com.syvirel.biz.pivot.context.IAsOfEpoch;
import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessorCreationContext;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.postprocessing.UnknownUnderlyingMeasureException;
import com.syvirel.biz.pivot.query.IQueryCache;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.fwk.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Implementation of {@link IPostProcessedMeasure}.
 * <p>
 * The set of {@link #contextDependencies} is filled from the {@link IPostProcessor} during the
 * initialization of the measure.
 * <p>
 * A PostProcessedMeasure is the combination of:
 * <ol>
 * <li>
 * A post-processor plugin key, so the post-processor may be created from the Registry</li>
 * <li>
 * Various other properties which define the behavior</li>
 * </ol>
 *
 */
public class PostProcessedMeasure extends AMeasureMember implements IPostProcessedMeasure {

	/** Serial version UID */
	private static final long serialVersionUID = 60000L;

	/** The dependencies needed by the measure */
	protected Set<Class<? extends IContextValue>> contextDependencies;

	/** Name of the post processor */
	protected final String postProcessorName;

	/** Output type of the post-processor, -1 until initialized */
	protected int mutableDataType = -1;

	protected final String postProcessorPluginKey;

	/**
	 * Non-null only between prepareInit and a successful init. Being transient, it is null after
	 * deserialization, so init then returns at once.
	 */
	private transient PostProcessorInitializer postProcessorInitializer;

	/**
	 * Constructor.
	 *
	 * @param postProcessor the {@link IPostProcessor} instance
	 * @param props The properties that will be passed at initialization stage.
	 */
	public PostProcessedMeasure(IPostProcessor postProcessor, Properties props) {
		this(postProcessor.getName(), postProcessor.getType(), null, null, null, true);
		// Properties must be set before safeInit, because init hands them to the post-processor.
		setProperties(props);
		prepareInit(postProcessor); // see further call to safeInit()
		safeInit(this);
	}

	/**
	 * Constructor.
	 *
	 */
	public PostProcessedMeasure(
			final String name,
			final String postProcessorPluginKey,
			final String folder,
			final String formatter,
			final String group,
			final boolean visible) {
		// The data type is passed as -1; init replaces it with the post-processor's output type.
		super(name, -1, folder, formatter, group, visible, null);
		this.postProcessorName = name;
		this.postProcessorPluginKey = postProcessorPluginKey;
	}

	@Override
	public void prepareInit(IPostProcessor postProcessor) {
		postProcessorInitializer = new PostProcessorInitializer(postProcessor);
	}

	@Override
	public void init() throws IxdaRoException {
		// Init also returns here when prepareInit was never called. In that case getDataType keeps
		// returning -1.
		if (postProcessorInitializer == null) {
			// Already initialized
			return;
		}
		// A stored UnknownUnderlyingMeasureException is rethrown without retrying. Any other
		// failure lets the next call try again.
		postProcessorInitializer.checkAndThrowIfPreviousFailure();
		try {
			IPostProcessor postProcessor = postProcessorInitializer.getInitPostProcessor();
			postProcessor.init(QfsProperties.clone(properties));
			// Infer data type
			mutableDataType = postProcessor.getOutputType();
			// A clone that already carries copied dependencies and handler keys skips recomputing
			// them.
			if (contextDependencies == null && continuousQueryHandlerKeys == null) {
				initContextDependencies(postProcessor);
				initContinuousQueryHandlerKeys(postProcessor);
			}
			// Init phase done
			postProcessorInitializer = null;
		} catch (Exception e) {
			// Only this exception type is remembered, which makes every later init fail fast.
			if (e instanceof UnknownUnderlyingMeasureException) {
				postProcessorInitializer.completeExceptionally((UnknownUnderlyingMeasureException) e);
			}
			// reset fields
			contextDependencies = null;
			// Both fields are cleared so that the lazy getters call init again.
			continuousQueryHandlerKeys = null;
			throw e;
		}
	}

	protected void initContextDependencies(IPostProcessor postProcessor)
			throws IxdaRoRuntimeException {
		// The four default dependencies are always present, and the post-processor's own are added
		// to them.
		this.contextDependencies = new HashSet<>();
		// add the default context dependencies
		this.contextDependencies.add(ISubCubeProperties.class);
		this.contextDependencies.add(ICubeFilter.class);
		this.contextDependencies.add(IAsOfEpoch.class);
		this.contextDependencies.add(IBranch.class);
		// get and add PP's context dependencies
		Set<Class<? extends IContextValue>> postProcessorDependencies = postProcessor.getContextDependencies();
		if (postProcessorDependencies != null) {
			this.contextDependencies.addAll(postProcessorDependencies);
		}
		// Checked after merging, so a post-processor that declares IQueryCache makes init fail.
		if (this.contextDependencies.contains(IQueryCache.class)) {
			throw new IxdaRoRuntimeException(
					"Measure " + this.getName() + " exposes a forbidden dependency to the query cache");
		}
	}

	protected void initContinuousQueryHandlerKeys(IPostProcessor postProcessor) {
		// get PP's continuous query handler keys
		final Set<String> handlerKeys = postProcessor.getContinuousQueryHandlerKeys();
		if (handlerKeys != null && !handlerKeys.isEmpty()) {
			this.continuousQueryHandlerKeys = new ArrayList<>(handlerKeys);
		} else {
			// A non-null empty list marks the keys as initialized, so the getter does not re-run
			// init.
			this.continuousQueryHandlerKeys = Collections.emptyList();
		}
	}

	/**
	 * Safe initializes a measure: checked exceptions are rethrown as non-checked exceptions.
	 *
	 * @param measure the measure to init
	 * @throws IxdaRoRuntimeException if an error occurs
	 */
	protected static final void safeInit(PostProcessedMeasure measure) {
		try {
			measure.init();
		} catch (final IxdaRoException ex) {
			throw new IxdaRoRuntimeException(ex);
		}
	}

	@Override
	public IPostProcessor createPostProcessor(IPostProcessorCreationContext postProcessorCreationContext)
			{
		final IFactoryValue<IPostProcessor> factoryValue = (IFactoryValue) Registry.getExtendedPlugin(IPostProcessor.class)
				.valueOf(postProcessorPluginKey);

		// An unknown plugin key fails with an IllegalArgumentException naming both the measure and
		// the key.
		if (factoryValue == null) {
			throw new IllegalArgumentException(
					MessageUtil.formMessage("ERROR on measure {0}: the post-processor with key {1} is not defined in the Registry.",
							name, postProcessorPluginKey));
		}

		return factoryValue.create(postProcessorName, postProcessorCreationContext);
	}

	@Override
	public String getPostProcessorType() {
		return this.postProcessorPluginKey;
	}

	@Override
	public List<String> getContinuousQueryHandlerKeys() {
		if (this.continuousQueryHandlerKeys == null) {
			// The lazy getters run init on first access and surface checked failures as
			// IxdaRoRuntimeException.
			this.safeInit(this);
		}

		return super.getContinuousQueryHandlerKeys();
	}

	@Override
	public Set<Class<? extends IContextValue>> getContextDependencies() {
		if (this.contextDependencies == null) {
			this.safeInit(this);
		}
		return this.contextDependencies;
	}

	@Override
	public int getDataType() {
		if (mutableDataType == -1) {
			this.safeInit(this);
		}
		return mutableDataType;
	}

	  /**
	   * Should only be used for testing purposes
	   *
	   * @param dataType the new dataType for the measure.
	   */
	public void setDataType(int dataType) {
	    // Throws when called outside tests.
	    EnvTest.ensureCalledWithinTests();
	    this.mutableDataType = dataType;
	  }

	@Override
	public PostProcessedMeasure clone() {
		// The clone gets no post-processor, so prepareInit must be called on it before its init
		// does anything.
		PostProcessedMeasure clone = new PostProcessedMeasure(
				this.postProcessorName,
				this.postProcessorPluginKey,
				this.getFolder(),
				this.getDefaultFormatter(),
				this.getGroup(),
				this.isVisible());
		clone.setProperties(this.getProperties());
		// Init info propagation
		clone.setLevelInfo(this.getLevelInfo());
		clone.contextDependencies = this.contextDependencies != null
				? new HashSet<>(this.contextDependencies) : null;
		clone.continuousQueryHandlerKeys = this.continuousQueryHandlerKeys != null
				? new ArrayList<>(this.continuousQueryHandlerKeys) : null;
		return clone;
	}

	private static class PostProcessorInitializer {

		protected IPostProcessor initPostProcessor;
		protected UnknownUnderlyingMeasureException contextInitializationException;

		public PostProcessorInitializer(IPostProcessor postProcessor) {
			this.initPostProcessor = postProcessor;
		}

		protected void checkAndThrowIfPreviousFailure() throws UnknownUnderlyingMeasureException {
			if (contextInitializationException != null) {
				throw contextInitializationException;
			}
		}

		protected IPostProcessor getInitPostProcessor() {
			return this.initPostProcessor;
		}

		protected void completeExceptionally(UnknownUnderlyingMeasureException e) {
			this.contextInitializationException = e;
		}
	}

}
