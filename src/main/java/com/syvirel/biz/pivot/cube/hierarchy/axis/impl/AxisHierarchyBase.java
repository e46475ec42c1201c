package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.copper.LevelIdentifier;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.ixdaro.type.IFieldType;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.hierarchy.IAxisHierarchyCollector;
import com.selsaren.pivot.util.impl.IndentedStringBuilder;
import com.selsaren.util.IRangeUnion.Range;
import com.selsaren.util.impl.RangeUtil;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.ITransactionalAxisMember;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Base class for local axis hierarchies
 *
 */
public class AxisHierarchyBase extends AAxisHierarchyBase {

	private static final Logger LOGGER = Logger.getLogger(AxisHierarchyBase.class.getName());

	/** Property of the hierarchy to specify if an unknown member must be automatically added (default = never). */
	public static final String AUTO_CONTRIBUTE_UNKNOWN_MEMBER_PROPERTY = "AUTO_CONTRIBUTE_UNKNOWN_MEMBER";
	/** The unknown member is always added. */
	public static final String AUTO_CONTRIBUTE_UNKNOWN_MEMBER_ALWAYS = "always";
	/**
	 * The unknown member will be added (and removed) only if the hierarchy would otherwise be empty.
	 */
	public static final String AUTO_CONTRIBUTE_UNKNOWN_MEMBER_IF_EMPTY = "ifEmpty";
	/** The unknown member is never added. */
	public static final String AUTO_CONTRIBUTE_UNKNOWN_MEMBER_NEVER = "never";

	/** Root member of this hierarchy */
	protected MultiVersionAxisMember rootAxisMember;

	/** Indicates if this hierarchy contains any autocontribution */
	protected boolean hasAutoContribution = false;
	/** Strategy for adding/removing the UnknownMember of the hierarchy */
	protected final String autoContributeStrategy;

	/**
	 * Constructor
	 * 
	 * @param hierarchyInfo
	 *            Hierarchy information
	 * @param levels
	 *            Levels information (ordered)
	 * @param levelDictionaries
	 *            Level dictionaries
	 */
	public AxisHierarchyBase(
			final IHierarchyInfo hierarchyInfo,
			final List<? extends ILevelInfo> levels,
			final IWritableDictionary<Object>[] levelDictionaries) {
		super(hierarchyInfo, levelDictionaries);

		assert
			!hierarchyInfo.isVirtual();

		// The strategy is read before initializeLevels runs.
		this.autoContributeStrategy = getAutoContributeStrategy(hierarchyInfo);

		initializeLevels(levels, true);
	}

	/**
	 * Extracts the auto-contribute strategy from the properties of the hierarchy.
	 * 
	 * @param info the hierarchy
	 * @return the strategy
	 */
	protected String getAutoContributeStrategy(final IHierarchyInfo info) {
		// With no properties the strategy is "never". The value is not validated here.
		final Properties props = info.getProperties();
		if(null == props) {
			return AUTO_CONTRIBUTE_UNKNOWN_MEMBER_NEVER;
		}
		return props.getProperty(AUTO_CONTRIBUTE_UNKNOWN_MEMBER_PROPERTY, AUTO_CONTRIBUTE_UNKNOWN_MEMBER_NEVER);
	}

	protected void initializeLevels(final List<? extends ILevelInfo> levels, final boolean buildLevels) {
		// With null or empty levels nothing is set up, rootAxisMember included.
		if (levels == null || levels.isEmpty()) {
			return;
		}

		this.levelInfos = new ArrayList<>(levels);

		if(buildLevels) {
			// When buildLevels is false, this.levels is left as it was and only levelInfos is
			// replaced.
			final IFactoryValue<ILevel> levelFactory = Registry.getExtendedPluginValue(ILevel.class, "Axis");
			final List<ILevel> list = new ArrayList<>(levels.size());
			for (final ILevelInfo info : levels) {
				list.add(levelFactory.create(info));
			}
			this.levels = list;
		}

		assert
			this.mdxLeafMemberCount == null
			: "No hasMdxLeafMember should have been defined.";

		// One counter and one range array per level. Only the deepest level starts with MDX leaf
		// members, with count 1 and range [0, MAX]; other levels start with empty arrays, never
		// null.
		this.mdxLeafMemberCount = new int[levels.size()];
		this.hasMdxLeafMember = new AtomicReferenceArray<>(new Range[levels.size()][0]);
		this.mdxLeafMemberCount[levels.size() - 1] = 1;
		this.hasMdxLeafMember.set(levels.size() - 1, new Range[] { new Range(0L, Long.MAX_VALUE) });
		// The root gets the level-0 comparator because it orders the first-level members.
		this.rootAxisMember = new MultiVersionRootAxisMember(getHierarchyInfo(),
				levelInfos.get(0).getComparator(),
				levels.size() - 1);
	}

	/**
	 * @return Axis member factory for this hierarchy
	 */
	protected MultiVersionAxisMemberFactory createMemberFactory() {

		return new MultiVersionAxisMemberFactory(
				rootAxisMember,
				getLevelInfo());
	}

	@Override
	public IMultiVersionAxisMember getRootMember() {
		return rootAxisMember;
	}

	@Override
	public Iterator<? extends IAxisMember> membersIterator(final Predicate<IMultiVersionAxisMember> epochPredicate, final int depth) {
		// A negative depth yields only the root's underlying member.
		if (depth < 0) {
			return Collections.singletonList(rootAxisMember.getUnderlying()).iterator();
		} else {
			return new MembersFromObjectPathIterator(epochPredicate, new Object[depth + 1]);
		}
	}

	@Override
	public Iterator<? extends IAxisMember> membersIterator(Predicate<IMultiVersionAxisMember> epochPredicate, String[] stringPath){
		return new MembersFromStringPathIterator(epochPredicate, stringPath);
	}

	@Override
	public Iterator<? extends IAxisMember> membersIterator(Predicate<IMultiVersionAxisMember> epochPredicate, Object[] objectPath) {
		return new MembersFromObjectPathIterator(epochPredicate, objectPath);
	}

	@Override
	public Iterator<? extends IAxisMember> reverseMembersIterator(Predicate<IMultiVersionAxisMember> epochPredicate, Object[] objectPath){
		// Only child enumeration is reversed; lookups by discriminator are unchanged.
		return new MembersFromObjectPathIterator(epochPredicate, objectPath){
			@Override
			protected Iterator<? extends IMultiVersionAxisMember> getChildren(IMultiVersionAxisMember parent) {
				return parent.getReverseChildrenIterator();
			}
		};
	}

	@Override
	public IAxisMember getDefaultMember(Predicate<IMultiVersionAxisMember> epochPredicate) {
		// Only first-level members accepted by the predicate are considered, in children order.
		final Iterator<MultiVersionAxisMember> it = multiVersionIterator(rootAxisMember.children.values().iterator(), epochPredicate);
		if(!it.hasNext()) {
			return null;
		}
		final MultiVersionAxisMember firstMvMember = it.next();
		final IAxisMember firstMember = firstMvMember.getUnderlying();

		final ILevelInfo info = firstMember.getLevelInfo();
		// Skip the auto-contributed unknown member when another member exists.
		if(firstMvMember.contributorsCount == 1L
				&& autoContributeStrategy.equals(AUTO_CONTRIBUTE_UNKNOWN_MEMBER_ALWAYS)
				&& firstMember.getDiscriminator().equals(info.getUnknownMemberDiscriminator())) {
			// The unknown member is still returned when it is the only member.
			if(it.hasNext()) {
				return it.next().getUnderlying();
			} else {
				return firstMember;
			}
		}
		return firstMember;
	}

	/**
	 * Iterator over the members matching an object path.
	 */
	class MembersFromObjectPathIterator
	extends AAxisHierarchyIterator.AMembersFromObjectPathIterator<IAxisMember, IMultiVersionAxisMember> {

		/** Context epoch predicate */
		protected final Predicate<IMultiVersionAxisMember> epochPredicate;

		public MembersFromObjectPathIterator(final Predicate<IMultiVersionAxisMember> epochPredicate, Object[] objectPath) {
			super(objectPath);
			this.epochPredicate = epochPredicate;
			// init() is called after epochPredicate is set, since wrapIterator reads that field.
			init();
		}

		@Override
		protected IMultiVersionAxisMember[] createCurrentValuesArray(final int length) {
			return new IMultiVersionAxisMember[length];
		}

		@Override
		protected Iterator<? extends IMultiVersionAxisMember> wrapIterator(Iterator<? extends IMultiVersionAxisMember> it) {
			return multiVersionIterator(it, epochPredicate);
		}

		@Override
		protected IMultiVersionAxisMember getRootMember() {
			return rootAxisMember;
		}

		@Override
		protected IAxisMember getMember(IMultiVersionAxisMember value) {
			return value.getUnderlying();
		}

		@Override
		protected Iterator<? extends IMultiVersionAxisMember> getChildren(final IMultiVersionAxisMember parent) {
			return parent.getChildrenIterator();
		}

		@Override
		protected IMultiVersionAxisMember getChild(IMultiVersionAxisMember parent, Object discriminator) {
			return parent.getChild(discriminator);
		}
	}

	/**
	 * Iterator over the members matching a path of names.
	 */
	class MembersFromStringPathIterator
	extends AAxisHierarchyIterator.AMembersFromStringPathIterator<IAxisMember, IMultiVersionAxisMember> {

		/** Context epoch predicate */
		protected final Predicate<IMultiVersionAxisMember> epochPredicate;

		public MembersFromStringPathIterator(final Predicate<IMultiVersionAxisMember> epochPredicate, String[] stringPath) {
			super(stringPath);
			this.epochPredicate = epochPredicate;
			init();
		}

		@Override
		protected IMultiVersionAxisMember[] createCurrentValuesArray(final int length) {
			return new IMultiVersionAxisMember[length];
		}

		@Override
		protected Iterator<? extends IMultiVersionAxisMember> wrapIterator(Iterator<? extends IMultiVersionAxisMember> it) {
			return multiVersionIterator(it, epochPredicate);
		}

		@Override
		protected IMultiVersionAxisMember getRootMember() {
			return rootAxisMember;
		}

		@Override
		protected IAxisMember getMember(IMultiVersionAxisMember value) {
			return value.getUnderlying();
		}

		@Override
		protected Iterator<? extends IMultiVersionAxisMember> getChildren(final IMultiVersionAxisMember parent) {
			return parent.getChildrenIterator();
		}

		@Override
		protected IMultiVersionAxisMember getChild(IMultiVersionAxisMember parent, String name) {
			// Children with that name that the epoch predicate rejects are skipped by doGetChild.
			return doGetChild(parent, name, epochPredicate);
		}
	}

	@Override
	public IAxisMember getChild(final Predicate<IMultiVersionAxisMember> epochPredicate, final IAxisMember parent, final Object discriminator) {
		if(parent.getDepth() < 0) {
			return asUnversionedMember(_retrieveChild(epochPredicate, null, discriminator));
		} else {
			IMultiVersionAxisMember child = _retrieveChild(epochPredicate, parent, discriminator);
			return asUnversionedMember(child);
		}
	}

	/**
	 * <p>Retrieves a child at a given epoch</p>
	 *
	 * @param epochPredicate the epoch predicate
	 * @param parent the parent member
	 * @param name the name of the child
	 * @return the child, or {@code null} if not found
	 */
	protected IMultiVersionAxisMember getChild(final Predicate<IMultiVersionAxisMember> epochPredicate, final IMultiVersionAxisMember parent, String name) {
		// Children with that name that the epoch predicate rejects are skipped in the name lookup.
		IMultiVersionAxisMember child = doGetChild(parent, name, epochPredicate);
		if (child != null) {
			return epochPredicate.test(child) ? child : null;
		} else {
			return null;
		}
	}

	/**
	 * <p>Recursive function that retrieves a descendant at a given epoch</p>
	 *
	 * @param epochPredicate the epoch predicate
	 * @param parent the parent member, {@code null} for the root
	 * @param discriminator the discriminator of the child
	 * @return the child, or {@code null} if not found
	 */
	@DeprecatedApi(forRemoval="6.1.0", rationale = "Use a compliant name")
	protected IMultiVersionAxisMember _retrieveChild(final Predicate<IMultiVersionAxisMember> epochPredicate, final IAxisMember parent, final Object discriminator) {
		if (null == parent) {
			IMultiVersionAxisMember child = rootAxisMember.getChild(discriminator);
			return (null != child && epochPredicate.test(child)) ? child : null;
		} else {
			// The recursion walks up parent links to the root, then resolves each discriminator
			// downwards. The result is null if any ancestor is missing or rejected by the
			// predicate. The cost grows with the member's depth.
			IMultiVersionAxisMember mv = _retrieveChild(epochPredicate, parent.getParent(), parent.getDiscriminator());
			if (null != mv) {
				IMultiVersionAxisMember child = mv.getChild(discriminator);
				if (null != child && epochPredicate.test(child)) {
					return child;
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
	}

	protected IMultiVersionAxisMember doGetChild(final IMultiVersionAxisMember parent, String name,
			final Predicate<IMultiVersionAxisMember> epochPredicate) {
		if (null == name) {
			throw new IllegalArgumentException("Member name should not be null");
		}

		int parentDepth = parent.getUnderlying().getDepth();
		// Members of the deepest level have no children.
		if (parentDepth == (levelInfos.size() - 1)) {
			return null;
		}

		final Function<String, Object> converter = levelInfos.get(parentDepth + 1).getNameToDiscriminatorConverter();
		IMultiVersionAxisMember child = null;
		if (converter == null) {
			// Without converter, iterate over the children until one with the given name that the
			// epoch predicate accepts is found.
			final Iterator<? extends IMultiVersionAxisMember> iterator = parent.getChildrenIterator();
			while (iterator.hasNext()) {
				final IMultiVersionAxisMember mvChild = iterator.next();
				if (mvChild.getUnderlying().getName().equals(name) && epochPredicate.test(mvChild)) {
					child = mvChild;
					break;
				}
			}
		} else {
			// A converter returning null means no member has this name. The discriminator names a
			// single child, so the epoch predicate is left to the callers on this path.
			final Object childDiscriminator = converter.apply(name);
			if (childDiscriminator != null) {
				child = parent.getChild(childDiscriminator);
			}
		}

		return child;
	}

	@Override
	public List<? extends IAxisMember> getChildren(final Predicate<IMultiVersionAxisMember> epochPredicate, IAxisMember parent) {
		int parentDepth = parent.getDepth();
		if(parentDepth < 0) {
			return retrieveMembers(epochPredicate, 0);
		} else if(parentDepth == (levels.size() - 1)) {
			return Collections.emptyList();
		} else {
			// The parent is re-resolved in this hierarchy under the predicate; if it is not live,
			// it has no children.
			IMultiVersionAxisMember p = _retrieveChild(epochPredicate, parent.getParent(), parent.getDiscriminator());
			if(null == p) {
				return Collections.emptyList();
			} else {
				final Iterator<? extends IAxisMember> it = getChildrenIterator(p, epochPredicate);
				final List<IAxisMember> result = new ArrayList<>();
				while(it.hasNext()) {
					result.add(it.next());
				}
				return result;
			}
		}
	}

	private static IAxisMember asUnversionedMember(IMultiVersionAxisMember v) {
		if(null == v) {
			return null;
		} else {
			return v.getUnderlying();
		}
	}

	@Override
	public IAxisMember retrieveChild(final Predicate<IMultiVersionAxisMember> epochPredicate, IAxisMember parent, String name) {
		final int parentDepth = parent.getDepth();

		// Check that we are not asking for a non existing level
		if (parentDepth == levelInfos.size() - 1){
			return null;
		} else {
			// The root always exists, so it is not re-resolved.
			IMultiVersionAxisMember mvParent = parentDepth < 0 ? rootAxisMember : _retrieveChild(epochPredicate, parent.getParent(), parent.getDiscriminator());
			if (mvParent != null) {
				IMultiVersionAxisMember mvChild = getChild(epochPredicate, mvParent, name);
				return mvChild != null ? mvChild.getUnderlying() : null;
			} else {
				return null;
			}
		}
	}

	/**
	 * <strong>This method returns a cursor, use this method in priority over {@link #getChildren(Predicate, IAxisMember)}.</strong>
	 */
	@Override
	public Iterator<? extends IAxisMember> getChildrenIterator(final Predicate<IMultiVersionAxisMember> epochPredicate, IAxisMember parent) {
		int parentDepth = parent.getDepth();
		if(parentDepth < 0) {
			return getChildrenIterator(rootAxisMember, epochPredicate);
		} else if(parentDepth == (levels.size() - 1)) {
			return Collections.emptyIterator();
		} else {
			IMultiVersionAxisMember p = _retrieveChild(epochPredicate, parent.getParent(), parent.getDiscriminator());
			if(null == p) {
				return Collections.emptyIterator();
			} else {
				return getChildrenIterator(p, epochPredicate);
			}
		}
	}


	@Override
	public int estimateLevelCardinality(Predicate<IMultiVersionAxisMember> epochPredicate, final int levelOrdinal) {
		if (0 == levelOrdinal) {
			// Exact cardinality for root level
			Iterator<? extends IAxisMember> it = getChildrenIterator(rootAxisMember, epochPredicate);
			int count = 0;
			while(it.hasNext()){
				it.next();
				count++;
			}
			return count;
		} else {
			// estimate by summing the estimated children counts of the members of the parent level
			List<? extends IAxisMember> members = retrieveMembers(epochPredicate, levelOrdinal - 1);
			int count = 0;
			for(IAxisMember member : members){
				count += estimateChildren(epochPredicate, member);
			}
			return count;
		}
	}

	@Override
	public int estimateChildren(Predicate<IMultiVersionAxisMember> epochPredicate, IAxisMember parent) {
		if(parent.getDepth() < 0) {
			// The root's children count is not filtered by the predicate.
			return rootAxisMember.getChildrenCount();
		} else {
			IMultiVersionAxisMember p = _retrieveChild(epochPredicate, parent.getParent(), parent.getDiscriminator());
			if(null == p) {
				return 0;
			} else {
				return p.getChildrenCount();
			}
		}
	}

	/** @return If the hierarchy is empty */
	@Override
	public boolean isEmpty(Predicate<IMultiVersionAxisMember> epochPredicate) {
		// Empty means no first-level member is accepted by the predicate.
		Iterator<? extends IAxisMember> it = getChildrenIterator(rootAxisMember, epochPredicate);
		return !it.hasNext();
	}

	@Override
	public void merge(final IEpoch epoch, final IAxisHierarchyCollector delta, final boolean toRemove, List<IMember> addedMembers, List<IMember> removedMembers) {
		// A new factory is created per merge, bound to the current root and level infos.
		final MultiVersionAxisMemberFactory memberFactory = createMemberFactory();

		// The delta must be an AxisHierarchy; other collector types fail with ClassCastException.
		final AxisHierarchy hierarchyToMerge = (AxisHierarchy) delta;

		final ADeltaMerger merger = createMerger(epoch, memberFactory, toRemove, addedMembers, removedMembers);
		merger.merge(rootAxisMember, hierarchyToMerge.rootMember);
	}

	@Override
	public void afterMerge(final IEpoch epoch, List<IMember> addedMembers, List<IMember> removedMembers){
		// Auto-contribution runs first because it merges the unknown member and changes
		// mdxLeafMemberCount, which the range update below must see.
		applyAutoContributeStrategy(epoch, addedMembers, removedMembers);

		// For each level, hasMdxLeafMember holds the epoch ranges during which mdxLeafMemberCount
		// for that level was positive. Only the last range can be open-ended (to ==
		// Long.MAX_VALUE).
		for (int i = 0; i < this.mdxLeafMemberCount.length; i++) {
			for (;;) {
				final Range[] ranges = this.hasMdxLeafMember.get(i);
				Range[] newRanges = null;
				if(ranges.length == 0){
					// Range does not exist
					if(this.mdxLeafMemberCount[i] > 0){
						newRanges = new Range[] { new Range(epoch.getId(), Long.MAX_VALUE) };
					}
				} else {
					// Example: with [[3, MAX]] and a count of 0 at epoch 7, the last range is
					// closed to [[3, 6]]. If the count is positive again at epoch 10, [[3, 6],
					// [10, MAX]] is stored.
					final Range r = ranges[ranges.length - 1];
					if (r.to == Long.MAX_VALUE) {
						if (this.mdxLeafMemberCount[i] == 0){
							// The published array is never edited in place; a modified copy is
							// swapped in with compareAndSet.
							newRanges = Arrays.copyOf(ranges, ranges.length);
							newRanges[ranges.length - 1] = new Range(r.from, epoch.getId() - 1);
						}
					} else {
						if (this.mdxLeafMemberCount[i] > 0){
							newRanges = Arrays.copyOf(ranges, ranges.length + 1);
							newRanges[newRanges.length - 1] = new Range(epoch.getId(), Long.MAX_VALUE);
						}
					}
				}
				// A null newRanges means the ranges already match the count. A failed
				// compareAndSet means another thread replaced the array, so the loop rereads it
				// and recomputes.
				if(null == newRanges || this.hasMdxLeafMember.compareAndSet(i, ranges, newRanges)){
					break;
				}
			}
		}
	}

	/**
	 * Contributes or removes the unknown member according to the auto-contribute strategy of the hierarchy.
	 *
	 * @param epoch the epoch of the commit
	 * @param addedMembers the added members
	 * @param removedMembers the removed members
	 */
	protected void applyAutoContributeStrategy(IEpoch epoch, List<IMember> addedMembers, List<IMember> removedMembers) {
		final boolean autoContribute;
		final boolean decontribute;

		// There are several possible strategy values.
		// There are only mutual exclusive.
		// We should exactly have one operation to do: nothing, add or remove the unknown member.
		switch(autoContributeStrategy){
			case AUTO_CONTRIBUTE_UNKNOWN_MEMBER_NEVER:
				autoContribute = false;
				decontribute = false;
				break;
			case AUTO_CONTRIBUTE_UNKNOWN_MEMBER_ALWAYS:
				// ALWAYS contributes the unknown member once and never removes it.
				autoContribute = !hasAutoContribution;
				decontribute = false;
				break;
			case AUTO_CONTRIBUTE_UNKNOWN_MEMBER_IF_EMPTY:
				// The unknown member adds 1 to the root count. Example: a root count of 0 triggers
				// a contribution. A count of 3 with an auto-contribution means other contributions
				// exist, so it is withdrawn. A count of 1 changes nothing.
				final long contributions = this.rootAxisMember.contributorsCount;
				autoContribute = contributions == 0;
				decontribute = contributions > 1 && hasAutoContribution;
				break;
			// Values are matched case-sensitively. An unrecognized value passes the constructor
			// and only fails here, at the first afterMerge.
			default:
				throw new IllegalArgumentException("Wrong value for " + AUTO_CONTRIBUTE_UNKNOWN_MEMBER_PROPERTY
						+ " property in " + this.hierarchyInfo
						+ ": " + autoContributeStrategy);
		}

		if(autoContribute || decontribute){
			assert autoContribute != decontribute : hierarchyInfo;

			final AxisHierarchy collector = asAxisHierarchy();
			// One unknown discriminator per level, so the path reaches a leaf.
			final Object[] memberPath = getLevelInfo().stream().map(ILevelInfo::getUnknownMemberDiscriminator).toArray();

			assert
				Stream.of(memberPath)
					.allMatch(Objects::nonNull)
				: "UnknownMember cannot be null: " + getHierarchyInfo() + ", " + Arrays.toString(memberPath);

			try {
				// The same single-contribution path serves both directions; the merge below adds
				// it or withdraws it depending on decontribute.
				collector.contributeMember(memberPath, 1L);
			} catch (ContributionException e) {
				throw new RuntimeException("Issue with autocontribution on " + hierarchyInfo
						+ " (" + autoContributeStrategy + ", " + autoContribute + ")", e);
			}
			// merge does not call afterMerge, so this does not recurse.
			this.merge(epoch, collector, decontribute, addedMembers, removedMembers);
			this.hasAutoContribution = autoContribute;
		}

		// While the flag is set, the root must still hold the unknown member's contribution.
		if(hasAutoContribution && this.rootAxisMember.contributorsCount == 0){
			throw new IllegalStateException("The hierarchy should not be empty: " + hierarchyInfo.toString());
		}
	}

	/**
	 * Only depth decides here; transactionalMember and epoch are available to overrides.
	 */
	protected boolean isLeaf(final ITransactionalAxisMember transactionalMember, final MultiVersionAxisMember member, final long epoch) {
		return member.getDepth() == getLevels().size() - 1;
	}

	/**
	 * Rewrites the epochs of the members with the epoch mapper of the context.
	 *
	 * @param context the context.
	 *
	 * @return the rewritten hierarchy.
	 */
	@Override
	public AAxisHierarchyBase rewriteBase(PivotMultiVersionRewriteContext context) {
		// Epochs are rewritten in place, and the same instance is returned.
		rootAxisMember.rewriteEpoch(context.getTransactionResult().getEpochMapper()::rewriteEpoch);
		return this;
	}

	/**
	 * Create the merger depending on the type of merge (insertion or deletion).
	 *
	 * @param epoch the epoch of the merge.
	 * @param memberFactory the axis member factory.
	 * @param toRemove {@code true} if this merge is a removal, {@code false} if this merge is an insertion.
	 * @param addedMembers the members that were added (out).
	 * @param removedMembers the members that were removed (out).
	 *
	 * @return the merger.
	 */
	protected ADeltaMerger createMerger(IEpoch epoch, MultiVersionAxisMemberFactory memberFactory, boolean toRemove, List<IMember> addedMembers, List<IMember> removedMembers){
		if(toRemove) {
			return new DeltaRemover(epoch, addedMembers, removedMembers);
		} else {
			return new DeltaAdder(epoch, memberFactory, addedMembers, removedMembers);
		}
	}
	/**
	 * Utility class that merges 2 dataPath trees.
	 * @param <M> the dataPath tree member type.
	 */
	protected static abstract class ATreeMerger<M extends IMultiVersionAxisMember> {
		protected final IEpoch epoch;

		protected ATreeMerger(IEpoch epoch) {
			this.epoch = epoch;
		}
		/**
		 * Merge toMergeMember with targetMember.
		 * @param targetMember Target member in which toMergeMember children must be merged.
		 * @param toMergeMember Member to merge with targetMember.
		 * @return True if the subtree rooted at targetMember has been modified by the merge, false otherwise.
		 * @throws MergeException when a member that should be in targetMember cannot be found.
		 */
		public boolean merge(M targetMember, ITransactionalAxisMember toMergeMember) throws MergeException {
			boolean result = false;
			// Depth-first: each child's subtree is merged completely before the next child is
			// visited.
			Iterator<? extends ITransactionalAxisMember> iterator = toMergeMember.getChildren().values().iterator();
			while(iterator.hasNext()) {
				ITransactionalAxisMember toMergeChild = iterator.next();
				// |= rather than || so every child is merged, even after an earlier child reported
				// a change.
				result |= mergeChild(targetMember, toMergeMember, toMergeChild);
			}
			return result;
		}

		protected boolean mergeChild(M targetMember, final ITransactionalAxisMember toMergeMember, final ITransactionalAxisMember toMergeChild) throws MergeException {
			// A missing target child goes to onUnexistingChild, which creates it for an insertion
			// and throws for a removal.
			M selectChild = getTargetChild(targetMember, toMergeChild);
			if (selectChild == null) {
				selectChild = onUnexistingChild(targetMember, toMergeMember, toMergeChild);
			}
			// When beforeMergingChild returns false, the subtree is not visited and the child
			// counts as unchanged.
			if (beforeMergingChild(targetMember, toMergeMember, selectChild, toMergeChild)) {
				boolean descendantChanged = merge(selectChild, toMergeChild);
				return afterMergingChild(targetMember, toMergeMember, selectChild, toMergeChild, descendantChanged);
			}
			return false;
		}

		/**
		 * Get the target child to modify in order to merge the given child with.
		 * @param parent Target member from which the resulting child should be retrieved.
		 * @param child Member to merge with the returned child.
		 * @return The child to modify
		 */
		protected abstract M getTargetChild(M parent, final ITransactionalAxisMember child);

		/**
		 * Called before merging the two children.
		 * @param targetMember The original parent
		 * @param toMergeMember The member to merge
		 * @param targetChild The original child
		 * @param toMergeChild The to merge child
		 * @return {@code true} if the two children must be effectively merged.
		 * @throws MergeException Thrown if the given members are not in a compatible state.
		 */
		protected abstract boolean beforeMergingChild(M targetMember,
				final ITransactionalAxisMember toMergeMember,
				final M targetChild,
				final ITransactionalAxisMember toMergeChild) throws MergeException;

		/**
		 * Called after merging the two children
		 * @param targetMember The original parent
		 * @param toMergeMember The member to merge
		 * @param targetChild The original child
		 * @param toMergeChild The to merge child
		 * @param descendantChanged Whether or not some descending subtree has been modified.
		 * @return True iff the given child or a descendant has been changed.
		 */
		protected abstract boolean afterMergingChild(M targetMember, final ITransactionalAxisMember toMergeMember,
				final M targetChild, final ITransactionalAxisMember toMergeChild, final boolean descendantChanged) throws MergeException;

		/**
		 * Called if no matching child was found when merging
		 * @param targetMember Original parent whose child was not found
		 * @param toMergeMember Member to merge
		 * @param toMergeChild To merge child that is not present in the parent
		 * @return The next child to get merged
		 * @throws MergeException Thrown if the given members are not in a compatible state.
		 */
		protected abstract M onUnexistingChild(M targetMember, final ITransactionalAxisMember toMergeMember, final ITransactionalAxisMember toMergeChild) throws MergeException;
	}

	/**
	 * Merger implementation for merging delta trees (either an addition or a deletion).
	 * See also {@link DeltaAdder} and {@link DeltaRemover} implementations.
	 */
	protected abstract static class ADeltaMerger extends ATreeMerger<MultiVersionAxisMember> {
		protected final List<IMember> addedMembers;
		protected final List<IMember> removedMembers;

		protected ADeltaMerger(IEpoch epoch, List<IMember> addedMembers, List<IMember> removedMembers) {
			super(epoch);
			this.addedMembers = addedMembers;
			this.removedMembers = removedMembers;
		}
	}

	/**
	 * Class used to merge delta trees when adding (used for insert).
	 */
	protected class DeltaAdder extends ADeltaMerger {
		protected final MultiVersionAxisMemberFactory memberFactory;

		public DeltaAdder(IEpoch epoch, MultiVersionAxisMemberFactory memberFactory, List<IMember> addedMembers, List<IMember> removedMembers) {
			super(epoch, addedMembers, removedMembers);
			this.memberFactory = memberFactory;
		}

		@Override
		protected boolean afterMergingChild(final MultiVersionAxisMember targetMember, final ITransactionalAxisMember toMergeMember, final MultiVersionAxisMember targetChild, final ITransactionalAxisMember toMergeChild, boolean descendantChanged) {
			// A parent's count grows by the delta count of each merged child, the root included. A
			// leaf has no children, so its own count is raised below.
			targetMember.contributorsCount += toMergeChild.getContributorsCount();
			if (isLeaf(toMergeChild, targetChild, epoch.getId())) {
				// A count of 0 before this merge means the leaf becomes live at this epoch.
				// Example: a new leaf with delta count 2 goes from 0 to 2, is counted once in
				// mdxLeafMemberCount and reported in addedMembers. A later merge adding 1 only
				// raises it to 3.
				boolean justAdded = targetChild.contributorsCount == 0;
				targetChild.contributorsCount += toMergeChild.getContributorsCount();
				if (justAdded) {
					mdxLeafMemberCount[targetChild.getUnderlying().getDepth()]++;
					// addedMembers may be null, in which case nothing is reported.
					if(addedMembers != null) {
						addedMembers.add(targetChild.getUnderlying());
					}
					assert
						epoch.getId() == targetChild.getLatestRange().from
						: "Target child should have just been created. " + epoch + " " + targetChild;
					return true;
				}
			}
			return descendantChanged;
		}

		@Override
		protected MultiVersionAxisMember getTargetChild(MultiVersionAxisMember parent, ITransactionalAxisMember child) {
			MultiVersionAxisMember r = (MultiVersionAxisMember) parent.getChild(child.getDiscriminator());
			if (r == null) {
				return null;
			}
			// CREATED means an earlier member is revived at this epoch, so the parent's
			// bookkeeping runs as for a new child. IS_OBSOLETE returns null, so onUnexistingChild
			// builds a fresh member.
			switch(r.tryEnsureExist(epoch.getId())){
			case CREATED:
				onChildRevival(parent, r);
				break;
			case ALREADY_EXISTS:
				break;
			case IS_OBSOLETE:
				return null;
			default:
				throw new UnsupportedOperationException();
			}
			return r;
		}

		@Override
		protected boolean beforeMergingChild(
				MultiVersionAxisMember targetMember,
				ITransactionalAxisMember toMergeMember,
				MultiVersionAxisMember targetChild,
				ITransactionalAxisMember toMergeChild) throws MergeException {
			return true;
		}

		@Override
		protected MultiVersionAxisMember onUnexistingChild(MultiVersionAxisMember parent, ITransactionalAxisMember toMerge, ITransactionalAxisMember mergingChild)
				throws MergeException {
			Object discriminator = mergingChild.getDiscriminator();
			MultiVersionAxisMember child = memberFactory.
					create(discriminator, mergingChild.getName(), epoch.getId(), parent.getUnderlying().getDepth() + 1, parent);
			parent.addChild(child);
			onChildRevival(parent, child);
			return child;
		}

		/**
		 * Specific callback to be called when a child has just been (re-)added.
		 * @param targetParent Parent of the added child.
		 * @param childRevived Child that has just been added.
		 */
		protected void onChildRevival(MultiVersionAxisMember targetParent, MultiVersionAxisMember childRevived){
			// This runs from getTargetChild or onUnexistingChild, before afterMergingChild raises
			// the parent's contributorsCount. A positive count here is therefore the parent's
			// count from before this merge.
			final int depth = targetParent.getUnderlying().getDepth();
			// The root has a negative depth and no slot in mdxLeafMemberCount.
			if (depth >= 0) {
				if (targetParent.latestChildrenCount == 0) {
					if (targetParent.contributorsCount > 0) {
						mdxLeafMemberCount[depth]--;
					} else {
						if(childRevived.getUnderlying().getDiscriminator().equals("_DATAMEMBER_")){
							mdxLeafMemberCount[depth]++;
						}
					}
				}
			}
			// _DATAMEMBER_ children are not counted in latestChildrenCount, so a parent whose only
			// live children are _DATAMEMBER_ keeps a count of 0.
			if(!"_DATAMEMBER_".equals(childRevived.getUnderlying().getDiscriminator())) {
				targetParent.latestChildrenCount++;
			}
		}
	}

	/**
	 * Class used to merge delta trees when deleting (used for delete).
	 */
	protected class DeltaRemover extends ADeltaMerger {
		protected static final int CHECK_LIMIT_COMPARATOR = 1_000;
		public DeltaRemover(IEpoch epoch, List<IMember> addedMembers, List<IMember> removedMembers) {
			super(epoch, addedMembers, removedMembers);
		}

		@Override
		protected MultiVersionAxisMember getTargetChild(MultiVersionAxisMember parent, ITransactionalAxisMember child) {
			return (MultiVersionAxisMember) parent.getChild(child.getDiscriminator());
		}

		@Override
		protected MultiVersionAxisMember onUnexistingChild(MultiVersionAxisMember targetMember, final ITransactionalAxisMember toMergeMember, final ITransactionalAxisMember mergingChild)
				throws MergeException {
			// Up to CHECK_LIMIT_COMPARATOR discriminators are collected for the log, whether or
			// not the scan below runs.
			StringBuilder sb = new StringBuilder();
			Iterator<? extends IMultiVersionAxisMember> children = targetMember.getChildrenIterator();
			StreamSupport.stream(Spliterators.spliteratorUnknownSize(children, Spliterator.ORDERED), false).
			limit(CHECK_LIMIT_COMPARATOR).
			forEach(child -> sb.append("\n").append(child.getUnderlying().getDiscriminator()));

			// The linear search for a non transitive comparator is only done up to CHECK_LIMIT_COMPARATOR children.
			if(targetMember.latestChildrenCount <= CHECK_LIMIT_COMPARATOR) {
				// A fresh iterator is needed because the stream above consumed the first one.
				children = targetMember.getChildrenIterator();
				while(children.hasNext()){
					IMultiVersionAxisMember child = children.next();
					// An equal discriminator found here, after the ordered lookup missed it, shows
					// the comparator orders members inconsistently.
					if(child.getUnderlying().getDiscriminator().equals(mergingChild.getDiscriminator())){
						LOGGER.warning(mergingChild.getDiscriminator()
								+ " cannot been found. The comparator ("
								+ mergingChild.getLevelInfo().getComparator().toString()
								+ ") on the "
								+ targetMember.getUnderlying().getHierarchyInfo().getName()
								+ " hierarchy is not transitive.\n"
								+ "The first " + targetMember.latestChildrenCount
								+ " children of the targetMember (" + targetMember.getUnderlying().getDiscriminator()
								+ ") at epoch " + epoch.getId() + " is: "
								+ sb);

						throw new MergeException(mergingChild.getDiscriminator()
								+ " cannot been found. The comparator ("
								+ mergingChild.getLevelInfo().getComparator().toString()
								+ ") on the "
								+ targetMember.getUnderlying().getHierarchyInfo().getName()
								+ " hierarchy is not transitive.");
					}
				}
			}

			// Reached when the scan was skipped or found no match; both paths end in a
			// MergeException.
			LOGGER.warning(mergingChild.getDiscriminator()
					+ " should have existed. It might be due to an invalid comparator ("
					+ mergingChild.getLevelInfo().getComparator().toString()
					+ ") on the "
					+ targetMember.getUnderlying().getHierarchyInfo().getName()
					+ " hierarchy.\n"
					+ "The children of the targetMember (" + targetMember.getUnderlying().getDiscriminator()
					+ ") at epoch " + epoch.getId() + " is: "
					+ sb);
			throw new MergeException(mergingChild.getDiscriminator()
					+ " should have existed. It might be due to an invalid comparator ("
					+ mergingChild.getLevelInfo().getComparator().toString()
					+ ") on the "
					+ targetMember.getUnderlying().getHierarchyInfo().getName()
					+ " hierarchy.");
		}

		@Override
		protected boolean beforeMergingChild(MultiVersionAxisMember targetParent, ITransactionalAxisMember toMergeParent, MultiVersionAxisMember targetChild,
				ITransactionalAxisMember toMergeChild) throws MergeException {
			// A member that is not live at this epoch cannot lose contributions. Its children are
			// logged, and a MergeException stops the merge.
			if(!targetChild.exists(epoch.getId())){
				Range latestRange = targetChild.getLatestRange();
				LOGGER.warning(toMergeChild.getDiscriminator()
						+ " does not exist on the "
						+ targetParent.getUnderlying().getHierarchyInfo().getName()
						+ " hierarchy at the epoch "
						+ epoch.getId()
						+ ", the latest range is "
						+ latestRange);
				StringBuilder sb = new StringBuilder();
				Iterator<? extends IMultiVersionAxisMember> iterator = targetChild.getChildrenIterator();
				while(iterator.hasNext()){
					IMultiVersionAxisMember c = iterator.next();
					sb.append(c.getUnderlying().getDiscriminator()).append("\n");
				}
				int l = sb.length();
				if(l > 0){
					sb.setLength(l - 1);
				}
				LOGGER.warning("The children of the targetMember is: "+ sb);
				// First-level members get their own message, since their parent is the root.
				if(targetChild.getDepth() == 0){
					throw new MergeException(toMergeChild.getDiscriminator()
							+ " should have existed on the first level of "
							+ targetParent.getUnderlying().getHierarchyInfo().getName());
				}
				throw new MergeException(toMergeChild.getDiscriminator()
						+ " should have existed and be a child of "
						+ targetParent.getUnderlying()
						+ " on the "
						+ targetParent.getUnderlying().getHierarchyInfo().getName()
						+ " hierarchy.");
			}

			// Counts are compared before they are reduced below, so removing all of a member's
			// contributions ends it at this epoch. Example: a leaf with count 3 is ended when the
			// delta removes 3; removing 2 leaves it live with count 1.
			if (toMergeChild.getContributorsCount() == targetChild.contributorsCount) {
				// The member is taken out of the parent's children only when setEndEpoch returns
				// true.
				if(targetChild.setEndEpoch(epoch.getId())){
					targetParent.removeChild(targetChild);
				}

				if(isLeaf(toMergeChild, targetChild, epoch.getId())){
					// removedMembers must be non-null whenever a leaf is ended here.
					removedMembers.add(targetChild.getUnderlying());
				}
			}

			// The parent is reduced at every level. Only a leaf reduces its own count here; a
			// non-leaf count is reduced when its own children are merged right after this call.
			targetParent.contributorsCount -= toMergeChild.getContributorsCount();
			if(isLeaf(toMergeChild, targetChild, epoch.getId())){
				targetChild.contributorsCount -= toMergeChild.getContributorsCount();
			}
			return true;
		}

		@Override
		protected boolean afterMergingChild(MultiVersionAxisMember targetMember, ITransactionalAxisMember toMergeMember, MultiVersionAxisMember targetChild,
				ITransactionalAxisMember toMergeChild, boolean descendantChanged) {
			// By now contributorsCount already reflects this removal. beforeMergingChild reduced
			// it directly for a leaf, and through the children for a non-leaf.
			if (descendantChanged || 0L == targetChild.contributorsCount) {
				if (0L == targetChild.contributorsCount
						&& !toMergeChild.getDiscriminator().equals("_DATAMEMBER_")) {
					targetMember.latestChildrenCount--;
				}
				final int depth = targetMember.getUnderlying().getDepth();
				if (depth >= 0) {
					// These two branches mirror the ones in onChildRevival, with opposite effects
					// on mdxLeafMemberCount.
					if (targetMember.latestChildrenCount == 0) {
						if (targetMember.contributorsCount > 0) {
							mdxLeafMemberCount[depth]++;
						} else {
							if(toMergeChild.getDiscriminator().equals("_DATAMEMBER_")){
								mdxLeafMemberCount[depth]--;
							}
						}
					}
				}
				return true;

			}
			return false;
		}
	};

	@Override
	public void discard(Range deallocatedVersions) {
		rootAxisMember.discard(deallocatedVersions);
		// The deepest level is skipped, so its range stays [0, MAX] from initializeLevels.
		for (int i = 0; i < this.mdxLeafMemberCount.length - 1; i++) {
			for (;;) {
				final Range[] array = this.hasMdxLeafMember.get(i);
				Range[] newArray = RangeUtil.discard(array, deallocatedVersions);
				if (array != newArray) {
					// The array changed. does not try to compareAndSet a null array
					if (null == newArray) {
						// The range is empty, do not compareAndSet with a null value, most of the code
						// dealing with range consider an empty range instead of a null range
						newArray = new Range[0];
					}
					// On a failed compareAndSet the loop rereads the slot and discards again.
					if (this.hasMdxLeafMember.compareAndSet(i, array, newArray)) {
						break;
					}
				} else {
					// The array did not change, no need to update it.
					break;
				}
			}
		}
	}

	/** Default factory creating {@link MultiVersionAxisMember} for the current hierarchy. */
	public static class MultiVersionAxisMemberFactory {

		protected final MultiVersionAxisMember rootMember;
		protected final List<ILevelInfo> levelInfos;

		public MultiVersionAxisMemberFactory(MultiVersionAxisMember rootMember, List<ILevelInfo> levelInfos) {
			if(null == rootMember) {
				throw new NullPointerException("rootMember");
			}
			this.rootMember = rootMember;
			this.levelInfos = levelInfos;
		}

		public MultiVersionAxisMember create(final Object discriminator,
				final String name,
				final long epoch,
				final int depth,
				final MultiVersionAxisMember parent) {
			// depth must index levelInfos; a depth past the deepest level throws
			// IndexOutOfBoundsException.
			final ILevelInfo levelInfoToUse = levelInfos.get(depth);
			// First-level members are created with a null parent instead of the root.
			return new MultiVersionAxisMember(discriminator, name, epoch, levelInfoToUse, (parent == rootMember) ? null : parent, getChildrenComparator(depth), levelInfos.size() - 1);
		}

		public List<ILevelInfo> getLevelInfos() {
			return levelInfos;
		}

		protected IComparator<Object> getChildrenComparator(final int depth) {
			// Deepest-level members have no children and get no comparator. Others use the next
			// level's comparator, which orders their children.
			if(depth + 1 >= levelInfos.size()) {
				return null;
			}
			return levelInfos.get(depth + 1).getComparator();
		}
	};

	@Override
	public void printBase() {
		print(this);
	}

	/**
	 * Fake version of the root MultiVersionMember
	 *
	 */
	protected static class MultiVersionRootAxisMember extends MultiVersionAxisMember {
		/**
		 * @param hierarchyInfo the hierarchy information
		 * @param comparator the comparator of the first level
		 * @param deepestLevelOrdinal the ordinal of the deepest level
		 */
		public MultiVersionRootAxisMember(IHierarchyInfo hierarchyInfo, IComparator<Object> comparator, int deepestLevelOrdinal) {
			super("root", "root", 0L, new RootLevelInfo(hierarchyInfo), null, comparator, deepestLevelOrdinal);
		}

		@Override
		public boolean exists(final long epoch) {
			// The root is live at every epoch.
			return true;
		}

		@Override
		public boolean setEndEpoch(final long epoch) {
			// The root can never be ended; any attempt to end it is an error.
			throw new IllegalStateException(this.toString() + " " + epoch);
		}

		protected static class RootLevelInfo implements ILevelInfo {
			@DeprecatedApi(forRemoval = "6.1.0", rationale = "Use a compliant name")
			protected final IHierarchyInfo hInfo;

			/**
			 * @param hierarchyInfo the hierarchy information
			 */
			public RootLevelInfo(final IHierarchyInfo hierarchyInfo) {
				super();
				this.hInfo = hierarchyInfo;
			}

			private static final long serialVersionUID = 1L;

			@Override
			public String getName() {
				throw new UnsupportedOperationException();
			}

			@Override
			public LevelIdentifier getIdentifier() {
				throw new UnsupportedOperationException();
			}

			@Override
			public String getSelectionField() {
				throw new UnsupportedOperationException();
			}

			@Override
			public Properties getProperties() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int getOrdinal() {
				// -1 places the root above level 0. Only this and getHierarchyInfo are answered;
				// every other getter throws, so the root's level must not be queried for names,
				// comparators or unknown members.
				return -1;
			}

			@Override
			public IComparator<Object> getComparator() {
				throw new UnsupportedOperationException();
			}

			@Override
			public String getDefaultFormatter() {
				throw new UnsupportedOperationException();
			}

			@Override
			public ClassificationType getClassificationType() {
				throw new UnsupportedOperationException();
			}

			@Override
			public LevelType getLevelType() {
				throw new UnsupportedOperationException();
			}

			@Override
			public Map<String, IProperty> getMemberProperties() {
				throw new UnsupportedOperationException();
			}

			@Override
			public IHierarchyInfo getHierarchyInfo() {
				return hInfo;
			}

			@Override
			public Object getUnknownMemberDiscriminator() {
				throw new UnsupportedOperationException();
			}

			@Override
			public IFieldType getDataType() {
				throw new UnsupportedOperationException();
			}

			@Override
			public Function<String, Object> getNameToDiscriminatorConverter() {
				throw new UnsupportedOperationException();
			}
		}
	}

	/**
	 * Writes the tree to standard output.
	 */
	protected static void print(AxisHierarchyBase base) {
		final IndentedStringBuilder b = new IndentedStringBuilder();
		boolean notFirst = false;
		// A line break separates first-level subtrees, with none before the first.
		for (final MultiVersionAxisMember child : base.rootAxisMember.children.values()) {
			if (notFirst) {
				b.newLine();
			} else {
				notFirst = true;
			}
			recursiveAppend(base, child, new NodeAppender(), b);
		}
		System.out.println(b);
	}

	public static class NodeAppender {
		public void append(StringBuilder b, MultiVersionAxisMember m) {
			b.append(m.getUnderlying().getName());
			b.append(" count=").append(m.contributorsCount);
			b.append(", ").append(Arrays.deepToString(m.ranges));
		}
	}
	private static void recursiveAppend(AxisHierarchyBase base, final MultiVersionAxisMember m, final NodeAppender p, final IndentedStringBuilder b) {
		p.append(b.getUnderlying(), m);
		// The recursion stops at the deepest level.
		if (m.getDepth() + 1 < base.getLevelInfo().size()) {
			b.increaseDepth();
			for (final MultiVersionAxisMember child : m.children.values()) {
				b.newLine();
				recursiveAppend(base, child, p, b);
			}
			b.decreaseDepth();
		}
	}

}
