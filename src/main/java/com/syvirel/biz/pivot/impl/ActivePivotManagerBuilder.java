package com.syvirel.biz.pivot.impl;

import com.ixdaro.activepivot.core.intf.internal.contribution.IActivePivotFeedingPolicy;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerStructure;
import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.annotations.InternalApi;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.pivot.contribution.impl.ActivePivotFeedingPolicies;
import com.selsaren.logging.MessagesCore;
import com.selsaren.store.ISchemaSelectionSession;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaInstanceDescription;
import com.syvirel.biz.pivot.definitions.ICatalogDescription;
import com.syvirel.fwk.AgentException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.NonNull;

/**
 * Builder of {@link ActivePivotManager} instances from an {@link IActivePivotManagerDescription}.
 */
@InternalApi(since = "6.0.5")
public class ActivePivotManagerBuilder {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = MessagesCore.getLogger(ActivePivotManagerBuilder.class);

	/** The database feeding the manager to create */
	protected IDatabase database;

	/** The manager description */
	protected IActivePivotManagerDescription description;

	/** Context necessary to make the pivot */
	protected CreationContext creationContext;

	/** The feeding policy */
	protected IActivePivotFeedingPolicy feedingPolicy = ActivePivotFeedingPolicies.defaultPolicy();

	/** The manager structure, if one was given */
	private IActivePivotManagerStructure structure;

	/**
	 * Constructor.
	 */
	public ActivePivotManagerBuilder() {
	}

	/**
	 * Constructor.
	 *
	 * @param description The description
	 */
	public ActivePivotManagerBuilder(IActivePivotManagerDescription description) {
		this.description = description;
	}

	public ActivePivotManagerBuilder setDescription(IActivePivotManagerDescription description) {
		this.description = description;
		return this;
	}

	@DeprecatedApi(
			forRemoval = "6.1.0",
			rationale = "PIVOT-6752 To be removed once we start an empty manager.")
	public ActivePivotManagerBuilder setStructure(IActivePivotManagerStructure structure) {
		this.structure = structure;
		// The structure is kept and its description replaces any description set earlier; a later
		// setDescription changes only the description and leaves this structure in place.
		return setDescription(structure.toDescription());
	}

	public ActivePivotManagerBuilder setCreationContext(CreationContext creationContext) {
		this.creationContext = creationContext;
		return this;
	}

	/**
	 * Sets the {@link IDatabase} used to feed the manager created by this builder. This may only be called once,
	 * when a database is already set and another one is provided, an {@link IllegalStateException} is thrown.
	 *
	 * Note that if no schema coming from the database is used, no database needs to be set.
	 */
	public ActivePivotManagerBuilder setDatabase(IDatabase database) {
		// Fails if a database is already set, even when it is the same one. Passing null while
		// none is set is accepted and leaves the builder without a database.
		checkDatabase();
		this.database = database;
		return this;
	}

	protected void checkDatabase() {
		if (database != null) {
			throw new IllegalStateException("Database already set: " + database.getClass().getSimpleName());
		}
	}

	public ActivePivotManagerBuilder setFeedingPolicy(@NonNull IActivePivotFeedingPolicy policy) {
		feedingPolicy = policy;
		return this;
	}

	public ActivePivotManager build() {
		// Description and creation context are mandatory; the database may stay null when no
		// schema reads from it.
		Objects.requireNonNull(description, "No description has been set on the builder.");
		Objects.requireNonNull(creationContext, "No creation context has been set on the builder.");

		// Validation resolves entities through the database when one is set, and with a null
		// resolver otherwise.
		description.validate(database == null ? null : database.getEntityResolver());

		Map<String, IActivePivotSchema> schemas = createSchemas();

		Map<String, ICatalog> catalogs = createCatalogs(description.getCatalogs(), schemas);

		return new ActivePivotManager(
				description.getName(),
				structure,
				schemas,
				catalogs);
	}

	/**
	 * Fully creates the {@link IActivePivotSchema} from the description.
	 *
	 * @return A map of schemas mapped to their schema id.
	 */
	private Map<String, IActivePivotSchema> createSchemas() {
		// Insertion order follows the description, which later decides which schema wins in
		// findPivot.
		final Map<String, IActivePivotSchema> schemas = new LinkedHashMap<>();
		for (final IActivePivotSchemaInstanceDescription sid : description.getSchemas()) {
			final IActivePivotSchema schema = createSchema(sid);
			// Keyed by the built schema's id. A second schema with the same id replaces the first
			// value but keeps the first insertion position.
			schemas.put(schema.getId(), schema);
		}

		validateSchemas(schemas.values());

		return schemas;
	}

	/**
	 * Validates that all previously built schemas are coherent.
	 *
	 * @param values to validate.
	 */
	private void validateSchemas(final Collection<IActivePivotSchema> values) {
		// Schemas without a selection session are skipped, so zero or one distinct database
		// passes. Two schemas over different databases make the size 2 and fail.
		final int distinctDatabase =
				values.stream()
						.map(s -> s.getSchemaSelectionSession())
						.filter(Objects::nonNull)
						.map(ISchemaSelectionSession::getInternalDatabase)
						.collect(Collectors.toSet())
						.size();

		if (distinctDatabase > 1) {
			throw new IllegalStateException(
					"Schemas managed by the same manager must have the same database");
		}
	}

	private IActivePivotSchema createSchema(
			final IActivePivotSchemaInstanceDescription schemaDescription) {
		final ActivePivotSchemaBuilder schemaBuilder =
				createSchemaBuilder(
						schemaDescription.getId(), schemaDescription.getActivePivotSchemaDescription());
		return schemaBuilder.build();
	}

	/**
	 * Creates the catalogs.
	 */
	private static Map<String, ICatalog> createCatalogs(
			final Collection<? extends ICatalogDescription> catalogDescriptions,
			final Map<String, IActivePivotSchema> schemas) {
		final LinkedHashMap<String, ICatalog> catalogs = new LinkedHashMap<>();

		for (final ICatalogDescription cd : catalogDescriptions) {
			// Duplicate ids are only warned about. The later catalog replaces the earlier one,
			// keeping the earlier insertion position.
			if (catalogs.containsKey(cd.getId())) {
				LOGGER.log(Level.WARNING, "There are at least 2 catalogs with same id {0}. Only one is managed.", cd.getId());
			}

			final LinkedHashMap<String, IMultiVersionActivePivot> pivots = new LinkedHashMap<>();
			for (final String pivotId : cd.getActivePivotIds()) {
				final IMultiVersionActivePivot pivot = findPivot(cd, schemas, pivotId);
				// Unknown pivot ids are dropped after the warning in findPivot; the catalog is
				// still created, possibly with no pivots.
				if (pivot != null) {
					pivots.put(pivotId, pivot);
				}
			}

			catalogs.put(cd.getId(), new Catalog(cd.getId(), pivots));
		}

		return catalogs;
	}

	/**
	 * Finds in which schema the multi version active pivot is contained.
	 *
	 * @param catalogDescription description of the catalog, used diagnostic
	 * @param schemas the schemas to search
	 * @param pivotId the id of the cube to find
	 * @return the AP instance or null if not found.
	 */
	private static IMultiVersionActivePivot findPivot(
			final ICatalogDescription catalogDescription,
			final Map<String, IActivePivotSchema> schemas,
			final String pivotId) {
		// The first schema in description order that holds the id wins if several do.
		for (final IActivePivotSchema schema : schemas.values()) {
			final IMultiVersionActivePivot pivot = schema.retrieveActivePivot(pivotId);
			if (pivot != null) {
				return pivot;
			}
		}

		LOGGER.log(
				Level.WARNING,
				"Catalog {0}: The activepivot instance {1} is not contained is the manager.",
				new Object[] {catalogDescription.getId(), pivotId});

		return null;
	}

	public IActivePivotManager buildAndStart() throws AgentException {
		IActivePivotManager manager = build();
		// The manager is initialised with null properties before being started.
		manager.init(null);
		manager.start();
		return manager;
	}

	/**
	 * Creates the builder used in {@link ActivePivotSchema} creation.
	 *
	 * @param schemaId the id of the schema to create
	 * @param schemaDesc the description of the schema
	 */
	protected ActivePivotSchemaBuilder createSchemaBuilder(
			final String schemaId, final IActivePivotSchemaDescription schemaDesc) {
		// Every schema builder gets the same database, creation context and feeding policy.
		final ActivePivotSchemaBuilder schemaBuilder =
				new ActivePivotSchemaBuilder(database, creationContext, schemaId, schemaDesc, feedingPolicy);
		return schemaBuilder;
	}

	public IDatabase getDatabase() {
		return database;
	}

	public IActivePivotFeedingPolicy getFeedingPolicy() {
		return feedingPolicy;
	}
}
