package com.syvirel.biz.pivot.impl;

import com.ixdaro.activepivot.core.intf.internal.contribution.IActivePivotFeedingPolicy;
import com.ixdaro.activepivot.core.intf.internal.contribution.IDataContributor;
import com.ixdaro.activepivot.core.intf.internal.contribution.ISelectionMappingBuilder;
import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.annotations.InternalApi;
import com.ixdaro.copper.recast.ISchemaSelectionSessionHolder;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.pivot.contribution.impl.DistributedDataContributor;
import com.ixdaro.pivot.private_.source.ISelectionMapping;
import com.ixdaro.pivot.private_.source.impl.SelectionMappingContributor;
import com.selsaren.store.ISchemaSelectionSession;
import com.selsaren.util.impl.QfsProperties;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.IPartitioningManager;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.IAnalysisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IEpochDimensionDescription;
import com.syvirel.biz.pivot.definitions.IFilterDescription;
import com.syvirel.biz.pivot.definitions.IHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IPartialProviderDefinition;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;
import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;
import com.syvirel.biz.pivot.source.impl.SchemaSelectionSessionHolder;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.util.MessageUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;

/**
 * Root class to build an {@link ActivePivotSchema}, local or distributed.
 */
@InternalApi(since = "6.0.5")
public class ActivePivotSchemaBuilder {

	/** Providers for which the cached data is refreshed every time the selection is refreshed */
	public static final Collection<String> PROVIDERS_WITH_CACHED_DATA = Set.of(
			"BITMAP",
			"LEAF"
	);

	/** Database of this schema. Can be null for pending builders on distributed leaf nodes. */
	protected IDatabase database;
	/** Creation context */
	protected final CreationContext creationContext;
	/** Schema id */
	protected final String schemaId;
	/** Schema description */
	protected final IActivePivotSchemaDescription description;
	/** Feeding policy */
	protected final IActivePivotFeedingPolicy feedingPolicy;

	/**
	 * Constructor.
	 * @param database database to build
	 * @param creationContext creation context
	 * @param schemaId id of the schema to build
	 * @param description schema description according to which to build the schema
	 * @param feedingPolicy feeding policy
	 */
	public ActivePivotSchemaBuilder(
			IDatabase database,
			@NonNull CreationContext creationContext,
			String schemaId,
			IActivePivotSchemaDescription description,
			IActivePivotFeedingPolicy feedingPolicy) {
		this.database = database;
		this.creationContext = creationContext;
		this.schemaId = schemaId;
		this.description = description;
		this.feedingPolicy = feedingPolicy;
	}

	/**
	 * Build the schema
	 * @return {@link ActivePivotSchema}, local or distributed. Schema type is based on the
	 * schema description distribution scheme
	 */
	public ActivePivotSchema build() {
		// Stays an immutable empty map when the database is not used, so a schema with only
		// distributed pivots is built with no local containers and a null session holder.
		Map<String, ActivePivotContainer> activePivots = Collections.emptyMap();
		ISchemaSelectionSessionHolder sessionHolder = null;
		// True when there are local pivots, and also when there are no pivots of either kind, so
		// an empty schema still builds a selection and a session.
		if (willUseDatabase(description)) {
			// The database may be null on pending builders for distributed leaf nodes, so this
			// fails here with a clear message instead of failing later inside the selection
			// mapping.
			Objects.requireNonNull(database, "No database has been set on the builder.");
			var selectionDescription = description.getDatabaseSelection();
			var selectionMapping = createSchemaSelectionMapping(selectionDescription);
			var session = createSession(selectionMapping);
			// Insertion order follows the order of the instance descriptions, and the schema
			// receives the pivots in that order.
			activePivots = new LinkedHashMap<>();
			// The session must exist before the partitioning manager and the holder, since both
			// are derived from it.
			var partitioningManager = PartitioningManager.fromSession(session);
			sessionHolder = new SchemaSelectionSessionHolder(selectionDescription, session);
			for(var instanceDescription: description.getActivePivotInstanceDescriptions()) {
				var containerBuilder = new ActivePivotContainerBuilder(
						instanceDescription,
						session,
						creationContext,
						partitioningManager);
				activePivots.put(
						instanceDescription.getId(),
						containerBuilder.build());
			}
		}
		// The cast holds only if the factory registered for the schema key produces an
		// ActivePivotSchema; any other type fails here with a ClassCastException.
		return (ActivePivotSchema) createActivePivotSchema(sessionHolder, activePivots);
	}

	/**
	 * Create a session to use.
	 * @param selectionMapping the selection mapping of the schema
	 * @return the session created by the feeding policy
	 */
	private ISchemaSelectionSession createSession(ISelectionMapping selectionMapping) {
		return feedingPolicy.createSession(database, description, selectionMapping);
	}

	/**
	 * @param description schema description
	 * @return <code>true</code> if the schema has local pivots or no distributed pivots,
	 * <code>false</code> otherwise.
	 */
	protected static boolean willUseDatabase(IActivePivotSchemaDescription description) {
		// For example, 0 local and 0 distributed pivots gives true, 1 local and 2 distributed
		// gives true, and 0 local and 2 distributed gives false.
		return !description.getActivePivotInstanceDescriptions().isEmpty()
				|| description.getDistributedActivePivotInstanceDescriptions().isEmpty();
	}

	/**
	 * Create a local or a distributed {@link IActivePivotSchema} from the given description
	 * @param selectionSessionHolder Selection session holder to use
	 * @param activePivots Pivots of the schema
	 * @return a new {@link IActivePivotSchema}
	 */
	protected IActivePivotSchema createActivePivotSchema(
			ISchemaSelectionSessionHolder selectionSessionHolder,
			Map<String, ActivePivotContainer> activePivots) {
		// Distribution mode? creates local or distributed schema
		final List<? extends IDistributedActivePivotInstanceDescription> distributionDescriptions =
				description.getDistributedActivePivotInstanceDescriptions();
		// A null list of distributed descriptions is treated like an empty one and yields a local
		// schema.
		final boolean useDistribution = distributionDescriptions != null
				&& !distributionDescriptions.isEmpty();

		if(!useDistribution) {
			// BRANCH - Create local schema
			// Create data contributor
			final IDataContributor dataContributor = createDataContributor(selectionSessionHolder);
			final IActivePivotSchema pivotSchema = ActivePivotSchemaExtendedPlugin.createSchema(
					schemaId,
					activePivots,
					selectionSessionHolder,
					this.feedingPolicy,
					this.creationContext.getEpochCreator());
			// The contributor is given its schema before binding, so the schema is never bound to
			// a contributor that has no schema.
			dataContributor.setSchema(pivotSchema);
			// Bind the contributor to the schema if needed
			IDataContributor.IDataContributorAware.bindIfNeeded(pivotSchema, dataContributor);
			return pivotSchema;
		}

		// Create a distributed schema
		final IActivePivotSchema pivotSchema = ActivePivotSchemaExtendedPlugin.createDistributedSchema(
				schemaId,
				activePivots,
				distributionDescriptions,
				selectionSessionHolder,
				this.creationContext.getEpochCreator(),
				this.creationContext.getBranchPermissionsManager());
		final IDataContributor dataContributor;
		// With both local and distributed pivots, a local contributor is fed from the session.
		// Without local pivots, willUseDatabase was false, the session holder is null, and a
		// DistributedDataContributor is used without setSchema.
		if(this.description.getActivePivotInstanceDescriptions() != null
				&& !this.description.getActivePivotInstanceDescriptions().isEmpty()) {
			// BRANCH - Create local contributor
			dataContributor = createDataContributor(selectionSessionHolder);
			dataContributor.setSchema(pivotSchema);
		} else {
			// BRANCH - Create default distribution bridge
			dataContributor = createDistributedDataContributor();
		}
		// Bind the contributor to the schema if needed
		IDataContributor.IDataContributorAware.bindIfNeeded(pivotSchema, dataContributor);
		return pivotSchema;
	}

	/**
	 * Create data contributor
	 * @param selectionSessionHolder Selection session holder to use
	 * @return a new data contributor
	 */
	protected IDataContributor createDataContributor(ISchemaSelectionSessionHolder selectionSessionHolder) {
		return feedingPolicy.createDataContributor(
				selectionSessionHolder,
				shallConsiderBranches(description)
		);
	}

	/**
	 * Detect whether a data contributor must be able to fetch the base store branch of processed rows. It should
	 * be the case if one of the input schema leverages the epoch dimension.
	 * @param description The pivot schema description to inspect
	 * @return Whether a contributor must be able to fetch the base store branch.
	 */
	public static boolean shallConsiderBranches(IActivePivotSchemaDescription description) {
		// Only local pivot descriptions are inspected, and an empty list gives false. Each local
		// pivot must have an epoch dimension description, or the final step throws a
		// NullPointerException.
		return description.getActivePivotInstanceDescriptions()
				.stream()
				.map(IActivePivotInstanceDescription::getActivePivotDescription)
				.map(IActivePivotDescription::getEpochDimensionDescription)
				.anyMatch(IEpochDimensionDescription::isEnabled);
	}

	/**
	 * Create distributed data contributor
	 * @return a new data contributor
	 */
	private DistributedDataContributor createDistributedDataContributor() {
		return new DistributedDataContributor();
	}

	/**
	 * Validates pivot conditions and fetches them
	 * @param description The schema description
	 * @return The map of cube conditions
	 * @throws IxdaRoRuntimeException if a conditions is invalid
	 */
	public static Map<String, ICondition> getAndValidatePivotConditions(
			IActivePivotSchemaDescription description) {
		// A HashMap is used because a cube without a filter maps to a null condition. A duplicate
		// cube id keeps only the last condition.
		final Map<String, ICondition> conditions = new HashMap<>();
		for (final IActivePivotInstanceDescription desc : description.getActivePivotInstanceDescriptions()) {
			try {
				final var cond = Optional.ofNullable(desc.getFilterDescription())
						.map(IFilterDescription::getCondition)
						.orElse(null);
				final String cubeName = desc.getId();
				conditions.put(cubeName, cond);
			} catch (RuntimeException e) {
				// Any runtime failure while reading a condition is rethrown with the cube id, so
				// the failing cube can be identified.
				throw new IxdaRoRuntimeException(MessageUtil.formMessage("Error with cube {0}", desc.getId()), e);
			}
		}
		return conditions;
	}

	/**
	 * Create the selection mapping for the given selection description.
	 *
	 * @param selectionDescription The selection which has to be mapped
	 * @return The selection mapping to create partial providers
	 * @throws IxdaRoRuntimeException if a pivot condition is invalid
	 */
	protected ISelectionMapping createSchemaSelectionMapping(ISelectionDescription selectionDescription) {
		final var builder = createSelectionMappingBuilder(selectionDescription);
		// Conditions are read before the mapping is built, so one failing cube condition aborts
		// the whole schema build.
		final Map<String, ICondition> conditions = getAndValidatePivotConditions(description);
		// The database must be non-null here; this call also runs on the pending builder path
		// through createSelectionMappingBuilder.
		return new SelectionMappingContributor(selectionDescription, builder, conditions, database.getEntityResolver())
				.createSelectionMapping(description, Collections.emptyMap());
	}

	public ISelectionMappingBuilder createSelectionMappingBuilder(ISelectionDescription selectionDescription) {
		return feedingPolicy.createMappingBuilder(selectionDescription, database.getEntityResolver());
	}

	/**
	 * @param hierarchy the hierarchy description
	 * @return true if the given hierarchy is associated with a field of the base store.
	 */
	public static boolean isLinkedToBaseStore(final IHierarchyDescription hierarchy) {
		// A hierarchy that is not an analysis hierarchy always counts as linked to the base store.
		if (!hierarchy.isAnalysisHierarchyDescription()) {
			return true;
		}
		// Check if from Store
		final var isFromStoreHierarchy = isFromStore((IAnalysisHierarchyDescription) hierarchy);
		return !isFromStoreHierarchy;
	}

	/**
	 * @param hierarchy the analysis hierarchy description
	 * @return true if the hierarchy is an "Axis" hierarchy with a "storeName" property.
	 */
	public static boolean isFromStore(IAnalysisHierarchyDescription hierarchy) {
		// Both tests must pass: the plugin key must equal "Axis" and the "storeName" property must
		// be set. Either one alone gives false.
		return "Axis".equals(hierarchy.getPluginKey()) && null != QfsProperties.getProperty(hierarchy.getProperties(), "storeName");
	}

	/**
	 * Collects the fields used as NON leaf levels of the provider.
	 *
	 * @param partialProviderDef the definition of the partial provider.
	 * @param pivotDescription the pivot description to read dimension mapping.
	 * @param selectionDescription The selection mapping description.
	 * @return the list of fields used as levels of the provider.
	 * @deprecated Internal method.
	 */
	@Deprecated
	@DeprecatedApi(forRemoval = "6.0.1", rationale = "Internal method.")
	public static List<AliasedField> collectHierarchyFields(
			IPartialProviderDefinition partialProviderDef,
			IActivePivotDescription pivotDescription,
			final ISelectionDescription selectionDescription) {
		return SelectionMappingContributor.collectHierarchyFields(
				partialProviderDef,
				pivotDescription,
				selectionDescription);
	}

	/**
	 * Collects the fields needed to filter out unwanted values.
	 *
	 * @param partialProviderDef the definition of the partial provider.
	 * @param pivotDescription the pivot description to read dimension mapping.
	 * @param selectionDescription The selection mapping description.
	 * @return the Map of fields needed to filter out unwanted values associated with their excluded value(s).
	 * @deprecated Internal method.
	 */
	@Deprecated
	@DeprecatedApi(forRemoval = "6.0.1", rationale = "Internal method.")
	public static Map<AliasedField, Object> collectFilterFields(
			IPartialProviderDefinition partialProviderDef,
			IActivePivotDescription pivotDescription,
			final ISelectionDescription selectionDescription) {
		return SelectionMappingContributor.collectFilterFields(
				partialProviderDef,
				pivotDescription,
				selectionDescription);
	}

	/**
	 * Builder of an {@linkplain ActivePivotContainer active pivot}.
	 */
	public static class ActivePivotContainerBuilder {

		protected final IActivePivotInstanceDescription instanceDescription;
		protected final ISchemaSelectionSession schemaSelectionSession;
		protected final CreationContext creationContext;
		protected final IPartitioningManager partitionManager;

		protected ActivePivotContainerBuilder(
				IActivePivotInstanceDescription instanceDescription,
				ISchemaSelectionSession schemaSelectionSession,
				CreationContext creationContext,
				IPartitioningManager partitionManager) {
			super();
			this.instanceDescription = instanceDescription;
			this.schemaSelectionSession = schemaSelectionSession;
			this.creationContext = creationContext;
			this.partitionManager = partitionManager;
		}

		/**
		 * The dictionary domain is looked up by pivot id with get-or-create, so containers built
		 * for the same pivot id share one domain.
		 */
		public ActivePivotContainer build() {
			return ActivePivotContainer.create(
					instanceDescription,
					this.schemaSelectionSession,
					this.creationContext.getEpochManager(),
					this.partitionManager,
					this.creationContext.getClock(),
					this.creationContext.getBranchPermissionsManager(),
					this.creationContext.getDictionaryProvider().getOrCreateDictionaryDomain(
							buildPivotDomainName(this.instanceDescription.getId())));
		}
	}

	/**
	 * Builds the name for the application dictionary domain of a pivot.
	 *
	 * @param pivotId the id of the pivot.
	 * @return the built name.
	 */
	public static String buildPivotDomainName(String pivotId) {
		// Every pivot domain name is made from the same "PIVOT" prefix and the pivot id, so the id
		// alone tells domains apart.
		return IApplicationDictionaryProvider.createSpecificDomainName(
				"PIVOT",
				pivotId);
	}
}
