/*
 * Works as an intern table for partitionings, so that equal partitionings built from provider
 * descriptions, translations, reductions, adaptive choices or greatest-common computations all
 * resolve to one shared instance. Every creation path ends in getExistingPartitioningOrRecord, and
 * fromSession seeds the table with the partitionings of the session's fact views. Adaptation and
 * common-partitioning results are wrapped in snapshots whose field mapping is the identity over
 * the requested fields.
 */
package com.syvirel.biz.pivot.impl;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.selection.IFieldFromSelection;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.pivot.cube.provider.IAggregateProviderBase;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.selsaren.platform.IPlatform;
import com.selsaren.store.ISchemaSelectionSession;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.IPartitioningFormat;
import com.selsaren.store.part.impl.AdaptivePartitioning;
import com.selsaren.store.part.impl.PartitioningUtil;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.biz.pivot.IPartitioningManager;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import gnu.trove.map.TIntIntMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Implementation of the {@link IPartitioningManager}.
 */
public class PartitioningManager implements IPartitioningManager {

	/**
	 * The processor count is read once at class load and is used to size the adaptive partitioning
	 * choice.
	 */
	private static final int CORES = IPlatform.CURRENT_PLATFORM.getProcessorCount();

	/** Map of all the partitionings for the involved fact views. */
	protected final ConcurrentMap<IPartitioning, IPartitioning> existingPartitionings;

	/**
	 * Constructor.
	 */
	public PartitioningManager() {
		// An empty table makes the first partitioning recorded for each equality class the
		// canonical one.
		this(new ConcurrentHashMap<>());
	}

	/**
	 * Constructor with the existing partitionings map.
	 *
	 * @param existingPartitionings existing partitionings
	 */
	public PartitioningManager(final ConcurrentMap<IPartitioning, IPartitioning> existingPartitionings) {
		// The map is used as given, not copied, so whoever passed it sees every partitioning
		// recorded later.
		this.existingPartitionings = existingPartitionings;
	}

	@Override
	public IPartitioning createPartitioning(
			final IPartitioningDescription description,
			final IAggregateProviderBase provider,
			final AggregateProviderCreationContext creationContext) {
		final IHierarchicalMapping hierarchicalMapping = provider.getHierarchicalMapping();
		// The format exposes the provider's fact selection fields by alias, so the description can
		// resolve field names to record positions.
		final ProviderPartitioningFormat format = new ProviderPartitioningFormat(
				"Provider " + provider.getType(),
				hierarchicalMapping);

		// Dictionaries are looked up in the cube view's query result format; a field without one
		// fails with NoSuchElementException naming the field.
		final IPartitioning partitioning = description.toPartitioning(
				format,
				s -> (IWritableDictionary) creationContext.getSelectionSession()
						.getCubeStreamedView()
						.getQueryResultFormat()
						.getDictionary(s)
						.orElseThrow(() -> new NoSuchElementException("Cannot find dictionary for field: " + s)));
		return this.getExistingPartitioningOrRecord(partitioning);
	}

	@Override
	public IPartitioning createTranslatedPartitioning(
			final IPartitioning basePartitioning,
			final TIntIntMap mapping,
			final boolean hideMissingFields) {
		final IPartitioning translatedPartitioning = doCreateTranslatedPartitioning(basePartitioning, mapping,
				hideMissingFields);
		return getExistingPartitioningOrRecord(translatedPartitioning);
	}

	protected IPartitioning doCreateTranslatedPartitioning(
			final IPartitioning basePartitioning,
			final TIntIntMap mapping,
			final boolean hideMissingFields) {
		boolean hasAllBaseFields = true;
		// This stops at the first partitioning field that has no entry in the mapping.
		for (int fieldIdx : basePartitioning.getPartitioningFields()) {
			if (!mapping.containsKey(fieldIdx)) {
				hasAllBaseFields = false;
				break;
			}
		}

		final IPartitioning result;
		// Example: with base fields {0, 3} and mapping {0→5}, field 3 is missing; with
		// hideMissingFields false, the partitioning is reduced to {0} and then translated to field
		// 5.
		if (hasAllBaseFields) {
			// Translate the partitioning fields.
			result = basePartitioning.translate(mapping);
		} else if (hideMissingFields) {
			// Translate the fields and hide those not in the destination format.
			result = basePartitioning.translateAndHide(mapping);
		} else {
			// Reduce the partitioning to the intersection of fields.
			result = basePartitioning.createReducedPartitioning(mapping.keys()).translate(mapping);
		}
		return result;
	}

	@Override
	public IPartitioningSnapshot adaptPartitioningToFields(IPartitioningSnapshot partitioningSnapshot,
			int[] requestedFields,
			boolean force) {
		// NONE is matched by identity and passed through unchanged.
		if (partitioningSnapshot == PartitioningSnapshot.NONE)
			return PartitioningSnapshot.NONE;
		final IPartitioning basePartitioning = partitioningSnapshot.getAlgorithm();

		// Adaptive partitioning
		if (AdaptivePartitioning.isAdaptivePartitioning(basePartitioning)) {
			final AdaptivePartitioning adaptivePartitioning = (AdaptivePartitioning) basePartitioning;
			// For an adaptive partitioning, the first concrete single partitioning that fits the
			// requested fields for this core count is taken and interned.
			IPartitioning adaptivePart = adaptivePartitioning
					.getFirstRealSinglePartitioning(requestedFields, CORES);
			return PartitioningSnapshot.from(
					this.getExistingPartitioningOrRecord(adaptivePart),
					CORES - 1);
		}

		final IPartitioning output;
		// With requested fields {1, 2, 4}, a base on {2} is reused, while a base on {2, 5} is
		// reduced; force always reduces. The assertion expects a reused base to have been recorded
		// earlier, for example through fromSession.
		if (!force && QfsArrays.containsAll(requestedFields, basePartitioning.getPartitioningFields())) {
			// The field already partitioned
			assert this.existingPartitionings.containsKey(basePartitioning);
			output = basePartitioning;
		} else {
			// Reduce the partitioning
			IPartitioning adaptedPartitioning = basePartitioning.createReducedPartitioning(requestedFields);
			output = getExistingPartitioningOrRecord(adaptedPartitioning);
		}
		// Each requested field maps to itself, so {1, 2, 4} gives 1→1, 2→2, 4→4.
		final TIntIntMap mapping = PartitioningUtil.createIdentityMapping(requestedFields);
		return PartitioningSnapshot.from(output, mapping, partitioningSnapshot);
	}

	@Override
	public IPartitioningSnapshot computeGreatestPartitioning(
			final Collection<? extends IPartitioningSnapshot> partitioningSnapshots,
			final int[] partitioningFields) {
		// At least two non-null snapshots are expected; this is checked only when assertions are
		// enabled.
		assert partitioningSnapshots.size() >= 2 : "Not enough partitionings provided: " + partitioningSnapshots;
		assert partitioningSnapshots.stream().noneMatch(Objects::isNull) : "Null partitioning provided: "
				+ partitioningSnapshots;

		final List<IPartitioning> partitionings = partitioningSnapshots.stream()
				.map(IPartitioningSnapshot::getAlgorithm)
				.collect(Collectors.toList());

		// The common partitioning is restricted to the given fields, interned, and then wrapped
		// with every input snapshot.
		final IPartitioning common = PartitioningUtil.getGreatestCommonPartitioning(
				partitionings,
				partitioningFields);
		final IPartitioning result = this.getExistingPartitioningOrRecord(common);
		final TIntIntMap mapping = PartitioningUtil.createIdentityMapping(partitioningFields);
		return PartitioningSnapshot.from(result, mapping, partitioningSnapshots);
	}

	protected IPartitioning getExistingPartitioningOrRecord(final IPartitioning partitioning) {
		// computeIfAbsent with identity stores the first partitioning as its own value and returns
		// that stored instance for any later equal one; this depends on IPartitioning's equals and
		// hashCode.
		return this.existingPartitionings.computeIfAbsent(partitioning, Function.identity());
	}

	/**
	 * Creates a new instance of {@link IPartitioningManager} already initialized with the partitionings coming from the given
	 * session.
	 * 
	 * @param session the session to build the partitioning manager from.
	 * @return the new {@link IPartitioningManager}.
	 */
	public static PartitioningManager fromSession(final ISchemaSelectionSession session) {
		// Add all the existing partitionings of the fact tables.
		final ConcurrentMap<IPartitioning, IPartitioning> partitionings = session.getSelectionMapping().getPivotNames().stream()
				.map(session.getSelectionMapping()::getFactViewId)
				.map(session::getStream)
				.map(IStreamedView::getPartitioning)
				.distinct()
				.collect(Collectors.toConcurrentMap(Function.identity(), Function.identity()));

		// Duplicates are removed first because Collectors.toConcurrentMap throws
		// IllegalStateException on a repeated key.
		return new PartitioningManager(partitionings);
	}

	/**
	 * Provides fields that the provider used as a selection.
	 */
	protected static class ProviderPartitioningFormat implements IPartitioningFormat {

		protected final String providerName;
		protected final Map<String, IFieldFromSelection> fields;

		public ProviderPartitioningFormat(String providerName, IHierarchicalMapping mapping) {
			this.providerName = providerName;
			// After distinct, two different fields sharing one alias would still make toMap throw
			// IllegalStateException.
			this.fields = mapping.getFactSelectionFields().stream()
					.distinct()
					.collect(Collectors.toMap(IFieldFromSelection::getAlias, Function.identity()));
		}

		@Override
		public String getName() {
			return providerName;
		}

		@Override
		public int[] getAvailableFields() {
			// Positions follow the map's iteration order, not the order of the selection fields.
			return fields.values().stream().mapToInt(IFieldFromSelection::getPosition).toArray();
		}

		@Override
		public int getRecordFieldIndex(String fieldName) {
			// An unknown field name fails with a NullPointerException whose message names the
			// field and the provider.
			return this.getField(fieldName).getPosition();
		}

		private IFieldFromSelection getField(String fieldName) {
			return Objects.requireNonNull(
					fields.get(fieldName),
					() -> "Field " + fieldName + " does not refer to a dictionary field present in the provider " + providerName);
		}

		@Override
		public List<String> getAvailableFieldNames() {
			// Returns an unmodifiable snapshot of the aliases, so later map changes are not
			// reflected.
			return List.copyOf(fields.keySet());
		}

	}

	private static boolean isConcurrentDictionary(final IWritableDictionary<?> dictionary) {
		// True only when the dictionary supports both concurrent reads and concurrent writes.
		return dictionary.supportConcurrentReads() && dictionary.supportConcurrentWrites();
	}
}
