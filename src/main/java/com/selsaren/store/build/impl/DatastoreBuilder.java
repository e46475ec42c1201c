package com.selsaren.store.build.impl;

import com.ixdaro.annotations.InternalApi;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.store.structure.IInternalDatastoreSchemaUpdater;
import com.ixdaro.store.structure.IInternalDatastoreStructure;
import com.ixdaro.store.structure.impl.DatastoreSchemaFactory;
import com.ixdaro.store.structure.impl.DatastoreStructure;
import com.ixdaro.store.structure.impl.DatastoreStructureUtil;
import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IDatastoreSchemaDescriptionPostProcessor;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.multiversion.IEpochManagementPolicy;
import com.selsaren.multiversion.impl.EpochManager;
import com.selsaren.multiversion.impl.KeepLastEpochPolicy;
import com.selsaren.security.IBranchPermissionsManager;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IDatastoreSchemaFactory;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.build.IDatastoreBuilder;
import com.selsaren.store.impl.Datastore;
import com.selsaren.store.selection.IListenersExceptionsHandler;
import com.selsaren.store.selection.impl.LoggingListenersExceptionsHandler;
import com.syvirel.fwk.IClone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Default implementation of {@link IDatastoreBuilder}.
 * <p>
 * Provided with an {@link IDatastoreSchemaDescription}, this class will build an {@link IDatastore}.
 */
@InternalApi(since = "6.0.4")
public class DatastoreBuilder implements IDatastoreBuilder, IClone<DatastoreBuilder> {

	/** Indicated if the schema is built or not. */
	protected boolean isBuilt = false;
	/**
	 * Set by preBuild and never reset except in a clone. Once true, every setter of
	 * BuildableDatastore throws IllegalStateException and preBuild cannot run again.
	 */
	private boolean preBuilt = false;
	protected CreationContext.CreationContextBuilder creationContextBuilder;
	protected CreationContext creationContext;
	@Deprecated(forRemoval = true, since = "5.11")
	protected List<IDatastoreSchemaDescriptionPostProcessor> schemaDescriptionPostProcessors;

	/**
	 * Replaced only through the terminal builder's setListenersExceptionsHandler. The value is
	 * stored as given, without a null check.
	 */
	protected IListenersExceptionsHandler listenersExceptionsHandler = LoggingListenersExceptionsHandler.DEFAULT;
	/**
	 * Initialize by the method {@link #preBuild(IDatastoreSchemaDescription)}
	 * (i.e. called at the very begin of the build process).
	 * Set to null when cloning.
	 */
	private IInternalDatastoreSchemaUpdater schemaUpdater;

	/**
	 * Constructs a default {@link IDatastoreBuilder builder}.
	 */
	public DatastoreBuilder() {
		// Called from the constructor, so an override of createContextBuilder runs before any
		// subclass field is initialised and must not rely on one.
		this.creationContextBuilder = this.createContextBuilder();
	}

	/**
	 *
	 * @return A {@link CreationContext.CreationContextBuilder} instance used to create the {@link CreationContext creation context}.
	 */
	protected CreationContext.CreationContextBuilder createContextBuilder() {
		return CreationContext.builder();
	}

	/**
	 * Start the supplied {@link IAdvancedEpochManager} instance if it is not already running.
	 *
	 * @param em The epoch manager.
	 */
	protected void startEpochManagerIfNeeded(final IAdvancedEpochManager em) {
		// Only an epoch manager that is not yet running is started, so a manager that is already
		// running is not started a second time.
		if (!em.isStarted()) {
			em.start();
		}
	}

	/**
	 * Default implementation of the terminal {@link IBuildableDatastore}.
	 */
	protected static class BuildableDatastore implements IInternalBuildableDatastore {

		/** The {@link DatastoreBuilder} to build the {@link IDatastoreStructure} */
		protected DatastoreBuilder builder;

		/** The {@link IDatastoreSchemaDescription} that will be used in this build */
		protected IDatastoreSchemaDescription schemaDescription;

		/**
		 * Constructor.
		 *
		 * @param builder the {@code DatastoreBuilder} used to create whole new builders
		 * @param schemaDescription the {@code IDatastoreSchemaDescription} used to create
		 *                          the datastore schema
		 */
		public BuildableDatastore(DatastoreBuilder builder, IDatastoreSchemaDescription schemaDescription) {
			// The builder is shared, not copied. Every setter mutates this DatastoreBuilder, and
			// all terminal builders created from it share its preBuilt and isBuilt flags, so only
			// one of them can build.
			this.builder = builder;
			this.schemaDescription = schemaDescription;
		}

		@Override
		public IBuildableDatastore addSchemaDescriptionPostProcessors(IDatastoreSchemaDescriptionPostProcessor... pps) {
			throwIfPreBuilt();
			this.builder.internalAddSchemaDescriptionPostProcessor(pps);
			return this;
		}

		@Override
		public IBuildableDatastore setEpochManagementPolicy(IEpochManagementPolicy policy) {
			throwIfPreBuilt();
			// Each call wraps the policy in a new EpochManager. The policy is therefore never
			// attached to a manager passed to setEpochManager.
			this.builder.creationContextBuilder.epochManager(new EpochManager(policy));
			return this;
		}

		@Override
		public IBuildableDatastore setEpochManager(IAdvancedEpochManager epochManager) {
			throwIfPreBuilt();
			this.builder.creationContextBuilder.epochManager(epochManager);
			return this;
		}

		@Override
		public IBuildableDatastore setBranchPermissionsManager(
				final IBranchPermissionsManager branchPermissionsManager) {
			throwIfPreBuilt();
			this.builder.creationContextBuilder.branchPermissionsManager(branchPermissionsManager);
			return this;
		}

		@Override
		public final IBuildableDatastore setCreationContext(CreationContext creationContext) {
			throwIfPreBuilt();
			this.builder.creationContextBuilder.applyBuildingOperations(creationContext);
			return this;
		}

		@Override
		public IBuildableDatastore setListenersExceptionsHandler(
				IListenersExceptionsHandler listenersExceptionsHandler) {
			throwIfPreBuilt();
			this.builder.internalSetListenersExceptionsHandler(listenersExceptionsHandler);
			return this;
		}

		@Override
		public IDatabaseSchemaUpdater preBuild() {
			// The returned updater is the one that build() later freezes. Changes made to it
			// before build() end up in the datastore schema.
			return this.builder.preBuild(this.schemaDescription);
		}

		@Override
		public IDatastore build() {
			// Calling preBuild() and then build() is valid because preBuild runs here only if it
			// has not run yet. A second build() fails in createSchema.
			if (!this.builder.preBuilt) {
				preBuild();
			}
			final IMultiVersionDatastoreSchema schema = this.builder.createSchema();
			return this.builder.createDatastore(schema);
		}

		@Override
		public BuildableDatastore clone() {
			final BuildableDatastore clone;
			try {
				clone = (BuildableDatastore) super.clone();
			} catch (CloneNotSupportedException ex) {
				throw new IxdaRoRuntimeException(ex);
			}
			// The clone gets its own builder, with its flags reset. The schema description is
			// shared by reference.
			clone.builder = this.builder.clone();
			clone.schemaDescription = this.schemaDescription;
			return clone;
		}

		private void throwIfPreBuilt() {
			// This checks the shared builder's flag, so pre-building any terminal builder from the
			// same DatastoreBuilder locks all of them.
			if (this.builder.preBuilt) {
				throw new IllegalStateException("No more changes are allowed");
			}
		}

	}

	/**
	 * Extension of {@link IDatastoreBuilder.IBuildableDatastore}
	 * with an extra capability.
	 *
	 * @since 6.0.5
	 */
	@InternalApi(since = "6.0.5")
	public interface IInternalBuildableDatastore extends IBuildableDatastore {
		/**
		 * First step of {@link IDatastoreBuilder.IBuildableDatastore#build()}.
		 * Expose the hidden {@link IDatabaseSchemaUpdater} that represent the schema under building.
		 *
		 * @return the updater
		 */
		IDatabaseSchemaUpdater preBuild();
	}

	@Override
	public DatastoreBuilder clone() {
		final DatastoreBuilder clone;
		try {
			clone = (DatastoreBuilder) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new IxdaRoRuntimeException(ex);
		}
		clone.isBuilt = false;
		// The list is copied so that post-processors added to the clone do not reach the original.
		// The post-processors themselves are shared.
		clone.schemaDescriptionPostProcessors = this.schemaDescriptionPostProcessors != null
				? new ArrayList<>(this.schemaDescriptionPostProcessors) : null;
		clone.creationContextBuilder = clone.createContextBuilder();
		clone.creationContextBuilder.applyBuildingOperations(this.creationContextBuilder.build());
		clone.preBuilt = false;
		clone.schemaUpdater = null;// the schema under building is not cloned
		return clone;
	}

	/**
	 * Main method to use internally to build the {@link IMultiVersionDatastoreSchema datastore schema}.
	 *
	 * @return the newly built {@link IMultiVersionDatastoreSchema datastore schema}
	 */
	protected synchronized IMultiVersionDatastoreSchema createSchema() {
		// Synchronized together with this check, so that of two concurrent builds only one passes.
		// The other throws.
		if (this.isBuilt)
			throw new IxdaRoRuntimeException("The datastore has already been built");
		this.isBuilt = true;
		// Depends on preBuild having run, because creationContext and schemaUpdater are only
		// assigned there.
		startEpochManagerIfNeeded(this.creationContext.getEpochManager());
		// Freezing the updater fixes the structure. Any change made through the updater returned
		// by preBuild must happen before this point.
		return createSchemaFactory(this.schemaUpdater.freeze(), this.creationContext, this.listenersExceptionsHandler).createDatastoreSchema();
	}

	protected IDatabaseSchemaUpdater preBuild(final IDatastoreSchemaDescription schemaDescription) {
		if (this.preBuilt) {
			throw new IllegalStateException("This method should only be called once");
		}
		// The flag is set before post-processing. If a post-processor throws, the builder stays
		// locked and cannot be pre-built again.
		this.preBuilt = true;
		// The context is fixed here. createSchema and createDatastore both use this instance, not
		// the builder.
		this.creationContext = this.creationContextBuilder.build();
		// Post-processors run in insertion order, and each one receives the previous one's output.
		// With none registered, the description is used unchanged.
		final IDatastoreSchemaDescription postProcessedDescription = applyPostProcessors(schemaDescription);
		this.schemaUpdater = getUpdater(postProcessedDescription, creationContext.getDictionaryProvider());
		return this.schemaUpdater;
	}

	/**
	 * Create the schema updater for the given description, using a dictionary domain
	 * specific to a newly generated database id.
	 *
	 * @param datastoreDescription  the desired {@link IDatastoreSchemaDescription}
	 * @param dictionaryProvider    the desired {@link IApplicationDictionaryProvider}
	 * @return a new {@link IInternalDatastoreSchemaUpdater}
	 */
	private IInternalDatastoreSchemaUpdater getUpdater(
			final IDatastoreSchemaDescription datastoreDescription,
			final IApplicationDictionaryProvider dictionaryProvider){
		// A fresh database id is generated on every call, so each datastore gets its own
		// dictionary domain, named from "DATASTORE" and that id.
		final String databaseId = DatastoreStructure.generateDatabaseId().getId();
		return DatastoreStructureUtil.getUpdater(datastoreDescription,
				dictionaryProvider.getOrCreateDictionaryDomain(IApplicationDictionaryProvider.createSpecificDomainName("DATASTORE", databaseId)),
				databaseId);
	}

	@Override
	public IBuildableDatastore setSchemaDescription(
			final IDatastoreSchemaDescription datastoreSchemaDescription) {
		// Each call returns a new terminal builder around this same instance. It is not a copy.
		return new BuildableDatastore(this, datastoreSchemaDescription);
	}

	@Override
	public IDatastoreBuilder addSchemaDescriptionPostProcessors(IDatastoreSchemaDescriptionPostProcessor... postProcessors) {
		internalAddSchemaDescriptionPostProcessor(postProcessors);
		return this;
	}

	@Override
	public IDatastoreBuilder setEpochManagementPolicy(IEpochManagementPolicy epochManagementPolicy) {
		this.creationContextBuilder.epochManager(new EpochManager(epochManagementPolicy));
		return this;
	}

	@Override
	public IDatastoreBuilder setEpochManager(IAdvancedEpochManager epochManager) {
		this.creationContextBuilder.epochManager(epochManager);
		return this;
	}

	@Override
	public IDatastoreBuilder setBranchPermissionsManager(final IBranchPermissionsManager branchPermissionsManager) {
		this.creationContextBuilder.branchPermissionsManager(branchPermissionsManager);
		return this;
	}

	@Override
	public final IDatastoreBuilder setCreationContext(CreationContext creationContext) {
		this.creationContextBuilder.applyBuildingOperations(creationContext);
		return this;
	}

	protected void internalSetListenersExceptionsHandler(IListenersExceptionsHandler listenersExceptionsHandler) {
		this.listenersExceptionsHandler = listenersExceptionsHandler;
	}

	/**
	 * The list is created on first use, so null keeps meaning "no post-processors". An empty
	 * varargs call adds nothing, while a null array throws NullPointerException from
	 * Arrays.asList.
	 */
	protected void internalAddSchemaDescriptionPostProcessor(IDatastoreSchemaDescriptionPostProcessor... postProcessors) {
		if (this.schemaDescriptionPostProcessors == null) {
			this.schemaDescriptionPostProcessors = new LinkedList<>();
		}
		this.schemaDescriptionPostProcessors.addAll(Arrays.asList(postProcessors));
	}

	protected void internalSetSchemaDescriptionPostProcessors(
			List<IDatastoreSchemaDescriptionPostProcessor> descriptionPostProcessors) {
		// The given list itself is stored, not a copy. Null disables post-processing.
		this.schemaDescriptionPostProcessors = descriptionPostProcessors;
	}

	protected IDatastoreSchemaDescription applyPostProcessors(IDatastoreSchemaDescription schemaDescription) {
		IDatastoreSchemaDescription postProcessedDescription = schemaDescription;
		if (this.schemaDescriptionPostProcessors != null) {
			for (IDatastoreSchemaDescriptionPostProcessor postProcessor : this.schemaDescriptionPostProcessors) {
				postProcessedDescription = postProcessor.process(postProcessedDescription);
			}

		}
		return postProcessedDescription;
	}


	/**
	 * Returns the default {@link IEpochManagementPolicy}.
	 *
	 * @return default {@link IEpochManagementPolicy}
	 */
	protected IEpochManagementPolicy getDefaultEpochManagementPolicy() {
		return new KeepLastEpochPolicy();
	}


	/**
	 * Create the {@link IDatastore} built by this builder instance.
	 *
	 * @param schema
	 * 			  the {@link IMultiVersionDatastoreSchema} used in the full {@link IDatastore}.
	 * @return the build {@link IDatastore datastore}.
	 */
	protected IDatastore createDatastore(IMultiVersionDatastoreSchema schema) {
		// Uses the context fixed by preBuild, the same one passed to the schema factory.
		return new Datastore(schema, creationContext);
	}

	/**
	 * Create the {@link IDatastoreSchemaFactory} used to create the datastore schema built by this builder instance.
	 *
	 * @param datastoreStructure
	 * 			  the {@link IInternalDatastoreStructure} used in the schema
	 * @param creationContext
	 * 			the {@link CreationContext} to apply on each datastore store.
	 * @param listenersExceptionsHandler
	 * 			  the {@link IListenersExceptionsHandler} instance to use in case of
	 * 			  exception thrown in a live listener.
	 * @return the {@link IDatastoreSchemaFactory} used to build the full datastore schema.
	 */
	protected IDatastoreSchemaFactory createSchemaFactory(final IInternalDatastoreStructure datastoreStructure,
	                                                      final CreationContext creationContext,
	                                                      final IListenersExceptionsHandler listenersExceptionsHandler) {
		return new DatastoreSchemaFactory(datastoreStructure, creationContext, listenersExceptionsHandler);
	}

}
