package com.selsaren.pivot.cube.provider.impl;

import com.ixdaro.copper.ProviderCoordinate;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.logging.MessagesCore;
import com.selsaren.multiversion.impl.TransactionalBase;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IAggregateProvider;
import com.selsaren.pivot.cube.provider.IAggregateProviderBase;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.vector.impl.Vectors;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureLevel;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMultiVersionMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.SimpleMeasuresProvider;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.logging.Logger;

import javax.annotation.Nullable;

/**
 * Base implementation for aggregate providers.<br>
 * Handle the synchronization on the cube structure versions.
 *
 */
public abstract class AAggregateProviderBase
		extends TransactionalBase<ISquashableAggregateProviderVersion>
		implements IAggregateProviderBase {

	/**
	 * 1 << 20 is 1,048,576, the number of bytes in one megabyte.
	 */
	protected static final int MB = 1 << 20;

	/** Size of fact table partitions built and searched by query processors */
	public static final String CHUNK_SIZE = "chunkSize";

	/** Size of blocks in vectors. */
	public static final String VECTOR_BLOCK_SIZE = "vectorsBlockSize";

	/**
	 * Property key only; this class never reads it.
	 */
	public static final String REBUILD_LIMIT = "rebuildLimit";

	/** String property to indicate to print fine timings or not */
	public static final String PRINT_TIMINGS = "printTimings";

	/** the logger */
	protected static final Logger logger = MessagesCore.getLogger(AAggregateProviderBase.class);

	/** Default value for the maximum size of chunk in the query engine. */
	protected static final int DEFAULT_CHUNK_SIZE = Chunks.DEFAULT_CHUNK_SIZE;

	/** Default block size when vectorizing member values during vectorized query execution */
	public static final int DEFAULT_VECTOR_BLOCK_SIZE = Vectors.DEFAULT_BLOCK_SIZE;

	/** Unique id */
	protected final long id;

	/** The provider coordinates */
	protected final ProviderCoordinate coordinate;

	/** the properties to configure the aggregate provider */
	protected final Properties properties;

	/** Designated measure hierarchy */
	protected final IMultiVersionMeasureHierarchy measureHierarchy;

	/** All measure names requested by the definition */
	protected final Collection<String> definedMeasureNames;

	/** List of aggregated measures that can be processed by this aggregate provider */
	protected final List<IAggregatedMeasure<?, ?>> measures;

	/** the measure provider */
	protected final IMeasuresProvider measuresProvider;

	/** Hierarchical mapping */
	protected final IHierarchicalMapping mapping;

	/** List of hierarchies in the mapping */
	protected final List<? extends IMultiVersionHierarchy> mvHierarchies;

	/** Boolean indicating if the provider has to print the timings or not */
	public final boolean printTimings;

	/**
	 * Null means no contribution filter, so callers must check before applying it.
	 */
	@Nullable
	protected final Predicate<IRecordReader> contributionFilter;

	/** The {@link IActivePivotContext}. */
	protected final IActivePivotContext context;

	/**
	 * Constructor
	 *
	 * @param coordinate the {@link ProviderCoordinate} to configure the aggregate provider
	 * @param mapping the {@link IHierarchicalMapping}
	 * @param mvHierarchies the multi-version hierarchies
	 * @param measures the (optional) names of the measures (can be null: all existing measures are selected)
	 * @param properties the optional properties to configure the aggregate provider
	 * @param contributionFilter the (nullable) contribution filter
	 * @param activePivotContext the active pivot context
	 */
	protected AAggregateProviderBase(
			final ProviderCoordinate coordinate,
			final IHierarchicalMapping mapping,
			final List<? extends IMultiVersionHierarchy> mvHierarchies,
			final Collection<String> measures,
			final Properties properties,
			@Nullable final Predicate<IRecordReader> contributionFilter,
			final IActivePivotContext activePivotContext
	) {
		super();
		// Each new provider draws a fresh id from the shared generator; the rewriting constructor
		// keeps the id it is given instead.
		this.id = IAggregateProvider.ID_GENERATOR.getAsLong();
		this.coordinate = coordinate;
		// Precondition: the first hierarchy in the list must be the measure hierarchy, otherwise
		// this cast throws a ClassCastException.
		this.measureHierarchy = (IMultiVersionMeasureHierarchy) mvHierarchies.get(0);
		// A null properties argument becomes an empty Properties, so the property lookups below
		// never see null.
		this.properties = Objects.requireNonNullElseGet(properties, Properties::new);
		this.mapping = mapping;

		final List<? extends IHierarchyInfo> hierarchiesFromMapping = mapping.getHierarchies();
		// Equal sizes are taken to mean the list already matches the mapping, and it is kept as
		// given; only the counts are compared here, not the contents.
		if (hierarchiesFromMapping.size() == mvHierarchies.size()) {
			this.mvHierarchies = mvHierarchies;
		}
		else {
			// Otherwise only the hierarchies known to the mapping are kept, in their original
			// order. Example: five hierarchies with three of them in the mapping leave a list of
			// three.
			final List<IMultiVersionHierarchy> restrictedMvHierarchies = new ArrayList<>(mvHierarchies.size());
			for (final IMultiVersionHierarchy mvHier : mvHierarchies) {
				if (hierarchiesFromMapping.contains(mvHier.getHierarchyInfo())) {
					restrictedMvHierarchies.add(mvHier);
				}
			}
			this.mvHierarchies = restrictedMvHierarchies;
		}
		// Kept as given, including null, which selects all measures.
		this.definedMeasureNames = measures;
		// Must run after measureHierarchy is set, because the measure list is read from its
		// levels.
		this.measures = buildAggregatedMeasureList(this.definedMeasureNames);
		this.measuresProvider = new SimpleMeasuresProvider(MeasuresUtil.indexMeasuresByName(this.measures));
		// Only "true" (case-insensitive) enables timings; an absent key or any other value
		// disables them.
		this.printTimings = Boolean.parseBoolean(this.properties.getProperty(PRINT_TIMINGS, "false"));
		this.contributionFilter = contributionFilter;
		this.context = activePivotContext;
	}

	/**
	 * Constructor (mainly used for rewriting)
	 *
	 * @param id the id
	 * @param coordinate the {@link ProviderCoordinate} to configure the aggregate provider
	 * @param measureHierarchy the measure hierarchies
	 * @param properties the optional properties to configure the aggregate provider
	 * @param mapping the {@link IHierarchicalMapping}
	 * @param mvHierarchies the multi-version hierarchies
	 * @param definedMeasureNames the original measureNames
	 * @param measures the measures
	 * @param measureProvider the measureProvider
	 * @param printTimings true to print timings
	 * @param contributionFilter the (nullable) contribution filter
	 * @param context the active pivot context
	 */
	protected AAggregateProviderBase(
			long id,
			final ProviderCoordinate coordinate,
			final IMultiVersionMeasureHierarchy measureHierarchy,
			final Properties properties,
			final IHierarchicalMapping mapping,
			final List<? extends IMultiVersionHierarchy> mvHierarchies,
			final Collection<String> definedMeasureNames,
			final List<IAggregatedMeasure<?, ?>> measures,
			final IMeasuresProvider measureProvider,
			final boolean printTimings,
			@Nullable final Predicate<IRecordReader> contributionFilter,
			final IActivePivotContext context
	) {
		super();
		this.id = id;
		this.coordinate = coordinate;
		this.measureHierarchy = measureHierarchy;
		// Unlike the main constructor, null properties are not replaced with an empty Properties
		// here.
		this.properties = properties;
		this.mapping = mapping;
		this.mvHierarchies = mvHierarchies;
		this.definedMeasureNames = definedMeasureNames;
		this.measures = measures;
		this.measuresProvider = measureProvider;
		this.printTimings = printTimings;
		this.contributionFilter = contributionFilter;
		this.context = context;
	}

	/**
	 * Build the list of aggregated measures from the definition.
	 *
	 * @param measureNames the names of the measure
	 * @return the {@link IAggregatedMeasure} list.
	 */
	protected List<IAggregatedMeasure<?, ?>> buildAggregatedMeasureList(final Collection<String> measureNames) {
		final List<IAggregatedMeasure<?, ?>> measures = new ArrayList<>();
		// The raw-type double cast reinterprets the level list as measure levels without a type
		// check.
		for (final IMeasureLevel level : (List<IMeasureLevel>) (List) this.measureHierarchy.getLevels()) {
			// Select relevant measures from those provided by the level.
			for (final IMember member : level.getMembers()) {
				// A null name collection selects every member; otherwise a member is kept only if
				// its exact name is listed.
				final boolean isIncluded = (measureNames == null) || measureNames.contains(member.getName());
				// Members that are not aggregated measures, or that a subclass rejects, are
				// skipped without any error.
				if (isIncluded && member instanceof IAggregatedMeasure<?, ?> && isSupportedMeasure((IAggregatedMeasure<?, ?>) member)) {
					measures.add((IAggregatedMeasure<?, ?>) member);
				}
			}
		}
		return measures;
	}

	/**
	 * Check if a {@link IAggregatedMeasure} can handled this instance
	 *
	 * @param measureMember the {@link IAggregatedMeasure} to check
	 * @return true if this {@link IAggregatedMeasure} is supported
	 */
	protected boolean isSupportedMeasure(IAggregatedMeasure<?, ?> measureMember) {
		// Accepts every measure by default; subclasses override this to restrict the set.
		return true;
	}

	public long getId() {
		return this.id;
	}

	@Override
	public ProviderCoordinate getProviderCoordinate() {
		return this.coordinate;
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return this.mapping;
	}

	public Properties getProperties() {
		return this.properties;
	}

	@Override
	public List<? extends IHierarchyVersion> getLatestHierarchies() {
		// A new list of the most recent hierarchy versions is built on each call, so it reflects
		// hierarchy state at call time only.
		final List<IHierarchyVersion> result = new ArrayList<>(this.mvHierarchies.size());
		for (final IMultiVersionHierarchy d : this.mvHierarchies) {
			result.add(d.getMostRecentVersion());
		}
		return result;
	}

	/** @return the {@link IActivePivotContext} */
	@Override
	public IActivePivotContext getContext() {
		return this.context;
	}

	@Nullable
	public Predicate<IRecordReader> getContributionFilter() {
		return this.contributionFilter;
	}
}
