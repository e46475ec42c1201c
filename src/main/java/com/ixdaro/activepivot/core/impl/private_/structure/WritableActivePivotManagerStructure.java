package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.impl.private_.structure.action.TodoAction;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalPivotSchemaUpdater;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalWritableActivePivotManagerStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.IManagerStructureUpdatePlan;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotSchemaStructureUpdatePlan;
import com.ixdaro.activepivot.core.intf.internal.structure.IWritableActivePivotManagerStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotManagerAction;
import com.ixdaro.database.api.schema.DatabaseEntityResolver;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.commons.api.numa.desc.impl.NumaSelectorFromTableDescription;
import com.ixdaro.database.commons.internal.schema.IPartitioningUpdater;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.IInternalDatabaseSchemaUpdater;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.pivot.structure.impl.PivotSchemaUtil;
import com.selsaren.fwk.services.ConflictException;
import com.selsaren.fwk.services.NotFoundException;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaInstanceDescription;
import com.syvirel.biz.pivot.definitions.ICatalogDescription;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * An editable {@link IWritableActivePivotManagerStructure}
 *
 */
public class WritableActivePivotManagerStructure implements IInternalWritableActivePivotManagerStructure {


    /** The base id */
    private final String name;

    /**
     * Handed to every PivotSchemaUpdater created here and to each spawned immutable structure, so
     * all schemas share one dictionary provider.
     */
    private final IApplicationDictionaryProvider dictionaryProvider;
    /**
     * The set of pivot structure to describe.
     **/
    private final Map<String, PivotSchemaUpdater> structures = new HashMap<>();

    /**
     * Keyed by catalog id; addCatalog rejects an id already present, including ids copied in by
     * the constructor.
     */
    private final Map<String, ICatalogDescription> catalogs = new HashMap<>();

    /**
     * May be null, meaning no database: chooseNumaSelector then does nothing and validate passes a
     * null entity resolver.
     */
    private final IInternalDatabaseSchemaUpdater databaseUpdater;

    /**
     * Flag to know if this updater has been frozen.
     * Once true, the updater is frozen. A new instance should be created
     */
    private boolean frozen = false;

    /**
     * Appended in call order and passed as this same list into ManagerStructureUpdatePlan;
     * protected so subclasses can add their own actions through addAction.
     */
    protected final List<IUpdatePivotManagerAction> actions = new ArrayList<>();

    /**
     * Constructor.
     *
     * @param name
     * base ID of the active pivot description
     * @param dictionaryProvider
     * dictionary set to be used for storing members
     * @param structures
     * previous components of the actual database structure
     * @param catalogs
     * previous catalogs, copied into this structure
     * @param databaseUpdater
     * database synced with the structure, may be null
     */
    public WritableActivePivotManagerStructure(
            String name,
            IApplicationDictionaryProvider dictionaryProvider,
            Map<String, PivotSchemaStructure> structures,
            Map<String, ICatalogDescription> catalogs,
            IDatabaseSchemaUpdater databaseUpdater) {
        this.name = name;
        this.dictionaryProvider = dictionaryProvider;
        // Any non-null updater must implement IInternalDatabaseSchemaUpdater or this cast throws
        // ClassCastException; a null updater passes through the cast unchanged.
        this.databaseUpdater = (IInternalDatabaseSchemaUpdater) databaseUpdater;

        // Every previous schema becomes editable again, sharing this object's dictionary provider
        // and database updater.
        structures.forEach((id, s) -> this.structures.put(id, new PivotSchemaUpdater(s, this.dictionaryProvider, this.databaseUpdater)));
        catalogs.forEach((id, catalog) -> {
            try {
                // Stores the result of clone() rather than the catalog passed in.
                this.catalogs.put(id, catalog.clone());
            } catch (Throwable thrown) {
                // clone() may declare a checked exception that the forEach lambda cannot throw;
                // rethrow lets it escape unwrapped, with its original type.
                throw rethrow(thrown);
            }
        });
    }

    @Override
    public IInternalPivotSchemaUpdater getSchema(final String schemaId) {
        // Returns null for an unknown schema id rather than throwing.
        return this.structures.get(schemaId);
    }

    @Override
    public Collection<String> getSchemaIds() {
        // Read-only view over the live key set, so later addSchema calls show up in it.
        return Collections.unmodifiableSet(this.structures.keySet());
    }

    @Override
    public IActivePivotManagerStructure freeze() {
        ensureNotFrozen();
        // Runs before validation, so the database updater may already hold a new NUMA selector
        // even when validation then fails.
        chooseNumaSelector();
        validate();

        // Set only after validate returns; if validation throws, the structure stays editable and
        // freeze can be retried.
        this.frozen = true;
        return spawnNextStructure();
    }

    /**
     * Spawn a new immutable structure based on this updater's configuration and structure.
     * May be called multiple times and return different structures.
     *
     * @return the next structure to be used, reflecting the addition of this updater.
     */
    private IActivePivotManagerStructure spawnNextStructure() {
        final Map<String, PivotSchemaStructure> rStructures = new HashMap<>();
        // Each editable schema is frozen into a PivotSchemaStructure under the same id; the
        // catalogs map is handed over as is.
        this.structures.forEach((id, s) -> rStructures.put(id, s.freeze()));

        return new com.ixdaro.activepivot.core.impl.private_.structure.ActivePivotManagerStructure(this.name,
                this.dictionaryProvider,
                rStructures,
                this.catalogs);
    }

    /**
     * Analyse the usage of partitioned fields to compute a NUMA selector
     */
    private void chooseNumaSelector() {
        ensureNotFrozen();

        // Without a database there are no stores to choose a selector for.
        if (hasNoDatabase()) {
            return;
        }

        // Updaters that do not handle partitioning are left untouched.
        if (this.databaseUpdater instanceof IPartitioningUpdater) {
            final IPartitioningUpdater partitioningUpdater = (IPartitioningUpdater) this.databaseUpdater;
            // A selector already set is kept; counting only happens when none exists.
            if (partitioningUpdater.hasNumaSelector()) {
                return;
            }

            final Map<String, TObjectIntMap<String>> storeFieldCount = countStoreFields();
            // Only stores that have a partitioning description are considered; counted stores
            // without one are skipped.
            storeFieldCount.forEach((store, fieldsWeight) -> partitioningUpdater.getPartitioningDescription(store).ifPresent(partitioning -> {
                int maxWeight = Integer.MIN_VALUE;
                String fieldWithMaxWeight = null;

                // Picks the partitioning field with the highest usage count; a field never counted
                // reads as the Trove map's no-entry value (0 by default). Strict > keeps the first
                // field on ties: counts a=3, b=3 choose a; a=0, b=2 choose b.
                for (final String f : partitioning.getPartitioningFields()) {
                    final int time = fieldsWeight.get(f);
                    if (time > maxWeight) {
                        maxWeight = time;
                        fieldWithMaxWeight = f;
                    }
                }

                // No selector is set unless some partitioning field was counted at least once:
                // counts x=0, y=0 leave the store unchanged.
                if (maxWeight > 0 && fieldWithMaxWeight != null) {
                    final NumaSelectorFromTableDescription desc = NumaSelectorFromTableDescription
                            .onFields(Collections.singleton(fieldWithMaxWeight));
                    partitioningUpdater.updateNumaSelector(store, desc);
                }
            }));
        }
    }

    /**
     * Groups schemas by the base store of their database selection and adds the counts from
     * PivotSchemaUtil.countBitmap into one map per store. Two schemas on the same base store add
     * to the same map, and schemas without a selection are skipped.
     */
    private Map<String, TObjectIntMap<String>> countStoreFields() {
        final Map<String, TObjectIntMap<String>> storeFieldCount = new HashMap<>();
        this.structures.values()
                .stream()
                .map(PivotSchemaStructure::toDescription)
                .map(IActivePivotSchemaInstanceDescription::getActivePivotSchemaDescription).forEach(schema -> {
                    final ISelectionDescription databaseSelection = schema.getDatabaseSelection();
                    if (databaseSelection != null) {
                        final String baseStore = databaseSelection.getBaseStore();
                        final TObjectIntMap<String> fieldCount =
                                storeFieldCount.computeIfAbsent(baseStore, ignored -> new TObjectIntHashMap<>());
                        PivotSchemaUtil.countBitmap(schema, fieldCount);
                    }
                });
        return storeFieldCount;
    }

    private void validate() {
        // The whole manager description is validated against a resolver over the current database
        // schema, or against null when there is no updater or no current schema.
        final IActivePivotManagerDescription desc = toDescription();
        final IDatabaseSchema schema = this.databaseUpdater == null ? null : this.databaseUpdater.getCurrentSchema();
        desc.validate(schema == null ? null : new DatabaseEntityResolver<>(schema));

        // Next, every measure of every cube in every schema that names a formatter must resolve
        // through MdxContextUtil in the default locale; a null formatter throws NotFoundException
        // naming the measure, the cube and the formatter.
        desc.getSchemas()
            .stream()
            .map(IActivePivotSchemaInstanceDescription::getActivePivotSchemaDescription)
            .flatMap(s -> s.getActivePivotInstanceDescriptions().stream())
            .forEach(p -> {
                final List<IMeasureMemberDescription> measures =
                        p.getActivePivotDescription().getMeasuresDescription().getValues();
                measures.forEach(m -> {
                    if (m.getFormatter() != null
                            && null == MdxContextUtil.createFormatter(m.getFormatter(), Locale.getDefault())) {
                        throw new NotFoundException(String.format(
                                "Unknown formatter for the %s measure in %s cube: %s",
                                m.getName(),
                                p.getId(),
                                m.getFormatter()));
                    }
                });
            });
    }

    @Override
    public IWritableActivePivotManagerStructure edit(IDatabaseSchemaUpdater databaseSchema) {
        // Always throws: an editable structure cannot be edited again; edits start from an
        // immutable structure.
        throw new IllegalStateException("This is already an editable structure");
    }

    @Override
    public void addSchema(IActivePivotSchemaInstanceDescription instanceDesc) {
        ensureNotFrozen();

        final String schemaId = instanceDesc.getId();
        // A duplicate schema id throws ConflictException before anything is stored or recorded.
        if (this.structures.containsKey(schemaId)) {
            throw new ConflictException(schemaId);
        }

        final PivotSchemaUpdater structure = new PivotSchemaUpdater(
                instanceDesc, this.dictionaryProvider, this.databaseUpdater);
        this.structures.put(schemaId, structure);
        addAction("TODO add schema");
    }

    @Override
    public void addCatalog(ICatalogDescription cat) {
        ensureNotFrozen();

        // A duplicate catalog id throws ConflictException and leaves the map unchanged.
        if (this.catalogs.containsKey(cat.getId())) {
            throw new ConflictException(cat.getId());
        }

        // Unlike the constructor, a catalog added here is stored as given, without clone().
        this.catalogs.put(cat.getId(), cat);
        addAction("TODO add catalog");
    }

    @Override
    public IManagerStructureUpdatePlan buildPlan() {
        // May be called more than once: the first call freezes, with its NUMA choice and
        // validation, and later calls only spawn a fresh immutable structure. A first call with
        // invalid content throws before any plan is built.
        final IActivePivotManagerStructure newStructure = this.frozen ? spawnNextStructure() : freeze();
        // One plan per schema, keyed by schema id, from each schema updater's own buildPlan.
        final Map<String, IPivotSchemaStructureUpdatePlan> plans =
                this.structures.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().buildPlan()));
        return new ManagerStructureUpdatePlan(newStructure, this.actions, plans);
    }

    @Override
    public IActivePivotManagerDescription toDescription() {
        // Builds the description from the editable schemas and catalogs through the immutable
        // structure's static helper, so both classes describe themselves the same way.
        return com.ixdaro.activepivot.core.impl.private_.structure.ActivePivotManagerStructure.toDescription(this.name, this.structures, this.catalogs);
    }

    /**
     * Guard for every mutator; it throws once freeze has succeeded.
     */
    protected void ensureNotFrozen() {
        if (this.frozen) {
            throw new IllegalStateException("Contribution after building the plan is forbidden");
        }
    }

    protected void ensureFrozen() {
        if (!this.frozen) {
            throw new IllegalStateException("The structure should be frozen");
        }
    }

    protected void addAction(String action) {
        // The RuntimeException is created, not thrown; it only carries the text and a stack trace
        // of the calling site.
        addAction(new TodoAction(new RuntimeException(action)));
    }

    protected void addAction(IUpdatePivotManagerAction action) {
        // Actions cannot be added after freezing, so a built plan never gains actions later.
        ensureNotFrozen();
        this.actions.add(action);
    }

    private boolean hasNoDatabase() {
        return null == this.databaseUpdater;
    }

    /**
     * Rethrows the given throwable as is, without declaring it, even when it is checked.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(...), and the method
        // never returns normally.
        throw (T) thrown;
    }
}
