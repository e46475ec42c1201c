/*
 * Holds measure members in one level. The constructor adds the contributors count and update
 * timestamp native measures when the caller did not supply them. It rejects a same-named member
 * that is not an AggregatedMeasure with the same function key, then builds the single level
 * through the registry. Merging combines another measure hierarchy's members by name, either
 * replacing or keeping existing ones, and rebuilds the level. Member lookups, statistics and
 * rewriting all read whichever level the latest initializeLevel call stored.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.pivot.internal.structure.IPivotBaseTreeRewriting;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.ixdaro.type.StandardTypes;
import com.selsaren.fwk.services.InternalServiceException;
import com.selsaren.logging.MessagesCore;
import com.selsaren.monitoring.memory.IOnHeapMemoryQuantifier;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.pivot.hierarchy.IMeasureHierarchyCollector;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.AHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.impl.LevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureLevel;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.fwk.Registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default implementation of a measure hierarchy
 * <p>
 * A measure hierarchy contains only one level.
 * <p>
 */
public class MeasureHierarchy extends AHierarchy implements IMeasureHierarchy,
		IMeasureHierarchyCollector, IPivotBaseTreeRewriting<MeasureHierarchy> {

	/** UID */
	private static final long serialVersionUID = -19901075977L;
	static final Logger LOGGER = MessagesCore.getLogger(MeasureHierarchy.class);
	/**
	 * The level of this hierarchy
	 */
	protected IMeasureLevel level;

	/**
	 * Constructor for the MeasureHierarchy.
	 * <p>
	 *
	 * @param hierarchyInfo The hierarchy information
	 * @param members The members of the hierarchy
	 */
	public MeasureHierarchy(IHierarchyInfo hierarchyInfo, Collection<? extends IMeasureMember> members) {
		super(hierarchyInfo);
		final List<IAggregatedMeasure<?, ?>> nonDefinedNativeMeasures = new LinkedList<>();
		// Each native measure is returned only when no member has its name; a conflicting
		// same-named member throws instead.
		final AggregatedMeasure<?, ?> contributorsCount = enforceNativeMeasure(members, new ContributorsCountMeasure());
		final AggregatedMeasure<?, ?> updateTimestamp = enforceNativeMeasure(members, new UpdateTimestampMeasure());
		if (contributorsCount != null)
			nonDefinedNativeMeasures.add(contributorsCount);
		if (updateTimestamp != null)
			nonDefinedNativeMeasures.add(updateTimestamp);
		// The caller's members come first, then the missing natives in a fixed order, e.g.
		// [pnl.SUM] becomes pnl.SUM, the contributors count, then the update timestamp measure.
		final List<IMeasureMember> allMembers = new ArrayList<>();
		for (final IMeasureMember member : members) {
			allMembers.add(member);
		}
		for (final IAggregatedMeasure<?, ?> undefNativeMeasure : nonDefinedNativeMeasures) {
			allMembers.add(undefNativeMeasure);
		}
		initializeLevel(allMembers);
	}

	/**
	 * Initialize the level
	 *
	 * @param members The members of the hierarchy
	 */
	protected void initializeLevel(final List<? extends IMeasureMember> members) {
		// The level is named MeasuresLevel with ordinal 0, has no selection field and holds
		// object-typed members.
		final ILevelInfo levelInfo = LevelInfo.builder(
				"MeasuresLevel", 0, getHierarchyInfo())
				.withoutSelectionField()
				.dataType(StandardTypes.OBJECT)
				.classificationType(ILevelInfo.ClassificationType.STANDARD)
				.levelType(ILevelInfo.LevelType.REGULAR).build();
		// The level is replaced wholesale; merges build a new member list and call this again
		// rather than editing the previous level.
		this.level = Registry.create(IMeasureLevel.class, levelInfo, members);
	}

	/**
	 * If not already added with the same aggregation function, add natives measures.
	 *
	 * @param members origin members
	 * @param measure native measure
	 * @return added native measure or null if already added
	 */
	protected AggregatedMeasure<?, ?> enforceNativeMeasure(final Collection<? extends IMeasureMember> members, AggregatedMeasure<?, ?> measure) {
		// Every member is scanned, so each same-named entry must be an AggregatedMeasure with the
		// same function key, or an IxdaRoRuntimeException is thrown. Names must match exactly.
		boolean found = false;
		// Scanning continues after a match, so a later conflicting entry with the same name still
		// throws.
		for (final IMeasureMember measureMember : members) {
			if (measureMember.getName().equals(measure.getName())) {
				if (measureMember instanceof AggregatedMeasure) {
					final AggregatedMeasure<?, ?> aggregatedMeasureMember = (AggregatedMeasure<?, ?>) measureMember;
					// Functions are compared by key equality only, not by instance.
					if (aggregatedMeasureMember.getAggregationFunction().key().equals(measure.getAggregationFunction().key())) {
						found = true;
					} else
						throw new IxdaRoRuntimeException(measure.getName() + " is a native aggregated measure for ActivePivot, the aggregation should be '" + measure.getAggregationOnField() + "' instead of " + aggregatedMeasureMember.getAggregationOnField());
				} else
					throw new IxdaRoRuntimeException(measure.getName() + " is a native aggregated measure for ActivePivot, you should define it as aggregated.");
			}
		}
		// Null tells the constructor the native measure is already supplied and must not be
		// appended.
		return found ? null : measure;
	}

	/**
	 * A null hierarchy is a no-op; any hierarchy that HierarchiesUtil does not recognise as the
	 * measure hierarchy throws.
	 */
	public void merge(final IHierarchy hierarchyToMerge, final List<IMember> added, final List<IMember> removed, final boolean addedTakePrecedence) throws MergeException {
		if (hierarchyToMerge == null) {
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINER, "null is not the measures hierarchy");
			}
			return;
		} else if (!HierarchiesUtil.isMeasureHierarchy(hierarchyToMerge)) {
			throw new IxdaRoRuntimeException(hierarchyToMerge + " is not the measure hierarchy");
		}
		// The other hierarchy's members are copied into a new list before merging.
		final List<IMeasureMember> membersToMerge = new ArrayList<>(((IMeasureHierarchy) hierarchyToMerge).retrieveMembers());
		mergeMembers(membersToMerge, added, removed, addedTakePrecedence);
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINER, "Added members " + this.level.getMembers());
		}
	}

	@Override
	public void merge(final IHierarchy hierarchyToMerge) throws MergeException {
		// The short form records neither added nor removed members and keeps existing members on a
		// name clash.
		merge(hierarchyToMerge, null, null, false);
	}

	/**
	 * Merge members
	 *
	 * @param membersToMerge IMeasureMemberSet to add in members
	 * @param added List to store measures to be added (if null, no storage)
	 * @param removed List to store the measures replaced by added ones (if null, no storage)
	 * @param addedTakePrecedence Whether the members that will be added will replace the old ones (if two measures has the same name)
	 */
	protected void mergeMembers(final List<? extends IMeasureMember> membersToMerge, final List<IMember> added, final List<IMember> removed, final boolean addedTakePrecedence) {
		// Name lookups run against the members present before the merge, so entries of
		// membersToMerge are never matched against each other.
		final List<? extends IMeasureMember> availableMembers = this.level.getMembers();
		final List<IMeasureMember> mergedMeasureMembers = new ArrayList<>(availableMembers);

		for (final IMeasureMember memberToMerge : membersToMerge) {
			final IMeasureMember currentMember = MeasuresUtil.getMemberNamed(availableMembers, memberToMerge.getName());
			IMeasureMember memberToAdd;

			// Example: existing [a, b], merging [b2, c] where b2 is named like b. With precedence,
			// the result is [a, b2, c], added gets [b2, c] and removed gets [b]. Without
			// precedence, the result is [a, b, c] and added gets [c].
			if (addedTakePrecedence) {
				memberToAdd = memberToMerge;
				// When no member has that name, remove(null) returns false, so nothing is recorded
				// as removed.
				if (mergedMeasureMembers.remove(currentMember) && removed != null) {
					removed.add(currentMember);
				}
			} else if (currentMember == null) {
				memberToAdd = memberToMerge;
			} else {
				memberToAdd = null;// do not override
			}
			if (memberToAdd != null) {
				mergedMeasureMembers.add(memberToAdd);
				if (added != null) {
					added.add(memberToMerge);
				}
			}
		}
		// Rebuilds the level from the merged list, which keeps the original order with
		// replacements appended at the end.
		initializeLevel(mergedMeasureMembers);
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers()	{
		return this.retrieveMembers(0);
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(final int depth) {
		// Only depth 0 exists; any greater depth yields null rather than an empty list.
		if (depth > 0) {
			return null;
		}

		return this.level.getMembers();
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(final Object[] objectPath) {
		if (objectPath == null) {
			//If the path is null, we can't retrieve anything
			throw new IllegalArgumentException("The path to the measure hierarchy's members cannot be null. To retrieve all the measure members, use retrieveMembers() or retrieveMembers(0)");
		}

		if (objectPath.length != 1) {
			//Only paths of length one are supported, as we're
			//searching for individual member in the measure hierarchy.
			return Collections.emptyList();
		}

		final List<? extends IMeasureMember> allMeasures = this.level.getMembers();
		final Object discriminator = objectPath[0];

		if (discriminator == null) {
			//Asking for null means asking for all the members of the hierarchy
			return allMeasures;
		}

		// A collection selects several members by name in the collection's order, skipping names
		// that match nothing.
		if (discriminator instanceof Collection<?>) {
			final Collection<?> col = (Collection<?>) discriminator;
			final List<IMeasureMember> membersToReturn = new ArrayList<>(col.size());

			for (final Object disc : col) {
				final IMeasureMember measureMember = MeasuresUtil.getMemberNamed(allMeasures, disc);
				if (measureMember != null) {
					membersToReturn.add(measureMember);
				}
			}

			return membersToReturn;
		}

		// Any other non-null object is looked up as a single member name.
		final IMeasureMember measureMember = MeasuresUtil.getMemberNamed(allMeasures, discriminator);
		if (measureMember == null) {
			return Collections.emptyList();
		}

		return Collections.singletonList(measureMember);
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(final String[] stringPath) {
		// The cast lets string paths follow the same null, length and discriminator rules as
		// object paths.
		return retrieveMembers((Object[]) stringPath);
	}

	@Override
	public Iterator<? extends IMeasureMember> membersIterator(final int depth) {
		return retrieveMembers(depth).iterator();
	}

	@Override
	public Iterator<? extends IMeasureMember> membersIterator(final Object[] objectPath) {
		return retrieveMembers(objectPath).iterator();
	}

	@Override
	public Iterator<? extends IMeasureMember> membersIterator(final String[] stringPath) {
		return retrieveMembers(stringPath).iterator();
	}

	@Override
	public List<? extends IMeasureLevel> getLevels() {
		// The hierarchy always exposes exactly the one level.
		return Collections.singletonList(this.level);
	}

	@Override
	public Properties getProperties() {
		// Properties belong to the hierarchy info, not to this object.
		return hierarchyInfo.getProperties();
	}

	@Override
	public IMeasureHierarchy cloneWithMembers(final List<? extends IMember> members) {
		if (members != null && !members.isEmpty()) {
			throw new UnsupportedOperationException();
		}
		return null;
	}

	@Override
	public boolean isEmpty() {
		// Delegates to the static helper, which treats a null or empty member list as empty.
		return isEmpty(this);
	}

	/**
	 * Whether the given hierarchy is empty.
	 *
	 * @param hierarchy Hierarchy to check
	 * @return Whether the given hierarchy is empty.
	 */
	protected static boolean isEmpty(final IMeasureHierarchy hierarchy) {
		final List<? extends IMember> measures = hierarchy.retrieveMembers();
		if (null != measures && !measures.isEmpty()) {
			return false;
		}
		return true;
	}

	@Override
	public void contributeMember(final Object[] memberPath, final long contributionCount) throws ContributionException {
		// Do nothing
	}

	/**
	 * Builds a three-node statistic chain: Hierarchy (id Measures) containing Level (id
	 * MeasuresLevel) containing the Members node.
	 */
	public IMemoryStatistic getMemoryStatistic(IMeasureHierarchyVersion version) {
		IMemoryStatistic memberStat = getMembersMemoryStatistic(version);
		IMemoryStatistic levelStat = new DefaultMemoryStatistic.Builder()
				.withName("Level")
				.withCreatorClasses(this.getClass())
				.withAttribute("id", "MeasuresLevel")
				.withChild(memberStat)
				.build();
		IMemoryStatistic hierarchyStat = new DefaultMemoryStatistic.Builder()
				.withName("Hierarchy")
				.withCreatorClasses(this.getClass())
				.withAttribute("id", "Measures")
				.withChild(levelStat)
				.build();
		return hierarchyStat;
	}

	protected IMemoryStatistic getMembersMemoryStatistic(IMeasureHierarchyVersion version) {
		// The quantifier is looked up under the key MEASURE_HIERARCHY_MEMBER; when no plugin value
		// is found, an InternalServiceException is thrown instead of returning a partial
		// statistic.
		@SuppressWarnings("unchecked")
		IOnHeapMemoryQuantifier<IMeasureHierarchyVersion> pluginValue = Registry.
				getPlugin(IOnHeapMemoryQuantifier.class).
				valueOf("MEASURE_HIERARCHY_MEMBER");

		if (pluginValue != null) {
			// The footprint comes from the quantifier applied to the given version, and
			// memberCount is the size of the single level's member list.
			long onHeapPrint = pluginValue.computeStatistics(version);
			IMemoryStatistic curStat = new DefaultMemoryStatistic.Builder().
					withName("Members").
					withCreatorClasses(this.getClass())
					.withMemoryFootPrint(0L, onHeapPrint)
					.withAttribute("memberCount", getLevels().get(0).getMembers().size())
					.build();
			return curStat;
		} else {
			throw new InternalServiceException("Cannot find a plugin value for "
					+ IOnHeapMemoryQuantifier.class.getSimpleName() + " with the key " +
					"MEASURE_HIERARCHY_MEMBER" + ". This is required to compute memory statistics " +
					"for the Measures Hierarchy.");
		}
	}
	
	@Override
	public MeasureHierarchy rewriteBase(PivotMultiVersionRewriteContext context) {
		// Standard measure dimension and hierarchy info are rebuilt rather than reusing this
		// instance's, and the new members pass through the constructor, so missing native measures
		// are added again.
		final IDimensionInfo measureDimensionInfo = HierarchiesUtil.buildMeasureDimensionInfo();
		final IHierarchyInfo measureHierarchyInfo = HierarchiesUtil.buildMeasureHierarchyInfo(measureDimensionInfo);
		final List<IMeasureMember> measureMembers = context.getNewMeasureMembers();
		return new MeasureHierarchy(measureHierarchyInfo, measureMembers);
	}
}
