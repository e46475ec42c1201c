package com.ixdaro.biz.pivot.cube.hierarchy.axis.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.hierarchy.IAxisHierarchyCollector;
import com.selsaren.pivot.util.impl.IndentedStringBuilder;
import com.selsaren.util.IRangeUnion;
import com.selsaren.util.impl.QfsLists;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.AAxisHierarchyBase;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.AxisMember;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * An implementation of AxisHierarchyBase for virtual hierarchies.
 */
public class VirtualAxisHierarchyBase extends AAxisHierarchyBase {
	/** The default member. */
	protected final IAxisMember defaultMember;

	/**
	 * Constructor.
	 *
	 * @param hierarchyInfo The info of the virtual hierarchy
	 * @param levels The levels describing this virtual hierarchy
	 * @param levelDictionaries The dictionary for each level.
	 */
	public VirtualAxisHierarchyBase(
			final IHierarchyInfo hierarchyInfo,
			final List<? extends ILevelInfo> levels,
			final IWritableDictionary<Object>[] levelDictionaries) {
		super(hierarchyInfo, levelDictionaries);
		this.initializeLevels(levels);
		// The name "AllMember" must stay equal to the string tested in isDefaultDiscriminator, or
		// paths starting with it stop matching. With a null or empty list, initializeLevels does
		// nothing and levels.get(0) throws here.
		this.defaultMember = new AxisMember("AllMember",
				"AllMember",
				levels.get(0),
				null);
	}

	/**
	 * Convert a discriminator from string to object.
	 *
	 * @param discriminatorAsString Discriminator on string format
	 * @param info Level information
	 * @return The discriminator, but the type is Object instead of String
	 */
	protected static Object toObjectDiscriminator(final String discriminatorAsString, final ILevelInfo info) {
		final Function<String, Object> converter = info.getNameToDiscriminatorConverter();
		if (converter == null) {
			// A level without a converter cannot resolve names, so string paths and retrieveChild
			// fail here rather than returning an empty result.
			throw new IxdaRoRuntimeException("The converter for level " + info + " was not defined.");
		}
		// The converter may return null. Callers read null as "no such member" and return an empty
		// result or null.
		return converter.apply(discriminatorAsString);
	}

	/**
	 * Creates a new member.
	 *
	 * @param discriminator discriminator
	 * @param name name
	 * @param levelInfo The info of the level this member belongs to
	 * @param parent The parent member
	 * @return The created member
	 */
	protected static IAxisMember createMember(
			final Object discriminator,
			final String name,
			final ILevelInfo levelInfo,
			final IAxisMember parent) {
		// Each call builds a new member. Virtual members are never stored, so the same path asked
		// for twice yields two separate instances.
		return new AxisMember(discriminator, name, levelInfo, parent);
	}

	/**
	 * Every check runs before any field is assigned, so a rejected list leaves the base unchanged.
	 * The ALL check comes first, so a single non-ALL level reports the type error rather than the
	 * size error.
	 */
	protected void initializeLevels(final List<? extends ILevelInfo> levels) {
		if (levels != null && !levels.isEmpty()) {
			// Sanity check: a virtual hierarchy must have the 'All' level at depth 0
			if (levels.get(0).getLevelType() != ILevelInfo.LevelType.ALL) {
				throw new IllegalArgumentException(
						"The first level of a virtual hierarchy must be of type " + ILevelInfo.LevelType.ALL);
			}

			// Another sanity check: a virtual hierarchy must have at least 2 levels
			if (levels.size() < 2) {
				throw new IllegalArgumentException("A virtual hierarchy must have at least 2 levels");
			}

			// Check that the formatters have not been defined.
			for (final ILevelInfo levelInfo : levels) {
				if (levelInfo.getDefaultFormatter() != null) {
					// Formatter is not accepted.
					throw new VirtualHierarchyException("Adding a formatter", this.hierarchyInfo);
				}
			}

			// Register the levels for future calls to getLevelsInfo()
			this.levelInfos = new ArrayList<>(levels);

			// Constructs the levels for future calls to getLevels()
			final List<ILevel> levelsToAdd = new ArrayList<>(levels.size());
			// Levels are created from the registry's "Axis" plugin, in the order of their infos.
			final IFactoryValue<ILevel> levelFactory = Registry.getExtendedPluginValue(ILevel.class, "Axis");
			for (final ILevelInfo info : levels) {
				final ILevel level = levelFactory.create(info);
				levelsToAdd.add(level);
			}

			// This method is meant to run once. A second call trips this assertion when assertions
			// are enabled.
			assert this.mdxLeafMemberCount == null : "No hasMdxLeafMember should have been defined.";
			this.mdxLeafMemberCount = new int[levels.size()];
			// Each level starts with an empty range array, not null. For 3 levels the counts end
			// as {0, 0, 1} and the ranges as {[], [], [0..Long.MAX_VALUE]}.
			this.hasMdxLeafMember = new AtomicReferenceArray<>(new IRangeUnion.Range[levels.size()][0]);

			// The last level is the leaf level.
			this.mdxLeafMemberCount[levels.size() - 1] = 1;

			// Register the leaf range of the last level.
			this.hasMdxLeafMember.set(levels.size() - 1,
					new IRangeUnion.Range[] { new IRangeUnion.Range(0L, Long.MAX_VALUE) });

			this.levels = levelsToAdd;
		}
	}

	@Override
	public IAxisMember getDefaultMember(final Predicate<IMultiVersionAxisMember> epochPredicate) {
		// The epoch predicate is ignored: the same member serves every epoch.
		return this.defaultMember;
	}

	@Override
	public IMultiVersionAxisMember getRootMember() {
		// A virtual base has no multi-version root, so callers get null.
		return null;
	}

	@Override
	public Iterator<? extends IAxisMember> membersIterator(
			final Predicate<IMultiVersionAxisMember> epochPredicate,
			final int depth) {
		if (depth == 0) {
			final List<? extends IAxisMember> members = Collections.singletonList(this.defaultMember);
			return members.iterator();
		} else {
			// We only have members on level 0
			throw unsupported("Iteration on the members");
		}
	}

	@Override
	public ListIterator<? extends IAxisMember> membersIterator(
			final Predicate<IMultiVersionAxisMember> epochPredicate,
			final String[] stringPath) {
		IAxisMember member = null;

		// The result is a single member at depth length - 1, chained through its parents. For
		// example, ["AllMember", "a", "b"] gives a level-2 member whose parent is "a", whose
		// parent is the default member.
		for (int i = 0; i < stringPath.length; i++) {
			if (i == 0) {
				if (isDefaultDiscriminator(stringPath[0])) {
					member = this.defaultMember;
				} else {
					// There is mistake, return an empty iterator
					return Collections.emptyListIterator();
				}
			} else {
				// A path longer than the hierarchy throws IndexOutOfBoundsException here.
				final ILevelInfo levelInfo = this.levelInfos.get(i);
				final Object discriminator = toObjectDiscriminator(stringPath[i], levelInfo);
				if (discriminator == null) {
					// The name could not be converted to a discriminator.
					return Collections.emptyListIterator();
				}
				member = createMember(discriminator, discriminator.toString(), levelInfo, member);
			}
		}

		if (member == null) {
			// This may happen if the path is empty.
			return Collections.emptyListIterator();
		}

		return Collections.singletonList(member).listIterator();
	}

	@Override
	public ListIterator<? extends IAxisMember> membersIterator(
			final Predicate<IMultiVersionAxisMember> epochPredicate,
			final Object[] objectPath) {
		List<IAxisMember> members = new ArrayList<>(1);
		// A Collection entry fans out under every current member, building a cross product. For
		// [null, {A, B}, {1, 2, 3}] the list grows from 1 to 2 to 6 members, grouped by parent. An
		// empty collection empties the list for all deeper levels. An empty path gives an empty
		// iterator.
		for (int i = 0; i < objectPath.length; i++) {
			if (i == 0) {
				if (isDefaultDiscriminator(objectPath[0])) {
					// objectPath[0] can be null in case we want all members (and not just a sub-branch)
					members.add(this.defaultMember);
				} else {
					// Wrong path: return empty iterator.
					return Collections.emptyListIterator();
				}
			} else {
				final Object discriminator = objectPath[i];

				if (discriminator == null) {
					// objectPath[i] is null when a path selects all the children at a given level,
					// which is not supported.
					throw unsupported("Iteration on the members");
				}

				final ILevelInfo currentLevel = this.levelInfos.get(i);
				final Collection<?> discriminators;
				final List<IAxisMember> children;
				if (discriminator instanceof Collection<?>) {
					discriminators = (Collection<?>) discriminator;
					children = new ArrayList<>(discriminators.size() * members.size());
				} else {
					// "fake" the Collection API to simulate a loop.
					discriminators = Collections.singletonList(discriminator);
					children = new ArrayList<>(members.size());
				}

				members.forEach(parent -> discriminators
						.forEach(d -> children.add(createMember(d, d.toString(), currentLevel, parent))));

				members = children;
			}
		}
		return members.listIterator();
	}

	@Override
	public Iterator<? extends IAxisMember> reverseMembersIterator(
			final Predicate<IMultiVersionAxisMember> epochPredicate,
			final Object[] objectPath) {
		// This works because membersIterator with an object path returns a ListIterator.
		return new QfsLists.ReverseIterator<>(this.membersIterator(epochPredicate, objectPath));
	}

	@Override
	public IAxisMember getChild(
			final Predicate<IMultiVersionAxisMember> epochPredicate,
			final IAxisMember parent,
			final Object discriminator) {
		// The child level is parent depth + 1. A parent of depth -1 gets a level-0 child with no
		// parent attached. A null discriminator or parent throws a NullPointerException.
		return createMember(
				discriminator,
				discriminator.toString(),
				this.levelInfos.get(parent.getDepth() + 1),
				parent.getDepth() == -1 ? null : parent);
	}

	@Override
	public IAxisMember retrieveChild(
			final Predicate<IMultiVersionAxisMember> epochPredicate,
			final IAxisMember parent,
			final String name) {
		// A missing converter throws. A name the converter maps to null returns null.
		final ILevelInfo levelInfo = this.levelInfos.get(parent.getDepth() + 1);
		final Object discriminator = toObjectDiscriminator(name, levelInfo);
		if (discriminator == null) {
			return null;
		}
		return createMember(
				discriminator,
				discriminator.toString(),
				levelInfo,
				parent.getDepth() == -1 ? null : parent);
	}

	@Override
	public List<? extends IAxisMember> getChildren(
			final Predicate<IMultiVersionAxisMember> epochPredicate,
			final IAxisMember parent) {
		// Only the null parent is answered: its single child is the default member.
		if (parent == null) {
			return Collections.singletonList(this.defaultMember);
		}
		throw unsupported("Retrieving children of a member");
	}

	@Override
	public Iterator<? extends IAxisMember> getChildrenIterator(
			final Predicate<IMultiVersionAxisMember> epochPredicate,
			final IAxisMember parent) {
		if (parent == null) {
			return Collections.singletonList(this.defaultMember).iterator();
		}
		throw unsupported("Iteration on the children of a member");
	}

	@Override
	public int estimateLevelCardinality(
			final Predicate<IMultiVersionAxisMember> epochPredicate,
			final int levelOrdinal) {
		// Non-last levels estimate 1 and the last level estimates 0. With 3 levels: 1, 1, 0. An
		// ordinal beyond the last level also yields 1.
		final boolean isLastLevel = levelOrdinal == this.levels.size() - 1;
		return isLastLevel ? 0 : 1;
	}

	@Override
	public int estimateChildren(
			final Predicate<IMultiVersionAxisMember> epochPredicate,
			final IAxisMember parent) {
		// Cardinality estimation for virtual hierarchy above last level is 1.
		// Cardinality estimation for last level members is 0.
		final int ordinal = parent == null ? 0 : parent.getLevelInfo().getOrdinal();
		final boolean isLastLevel = (ordinal == this.levels.size() - 1);
		return isLastLevel ? 0 : 1;
	}

	@Override
	public boolean isEmpty(final Predicate<IMultiVersionAxisMember> epochPredicate) {
		// Never empty, since the default member exists from construction onward.
		return false;
	}

	@Override
	public void merge(
			final IEpoch epoch,
			final IAxisHierarchyCollector delta,
			final boolean toRemove,
			final List<IMember> addedMembers,
			final List<IMember> removedMembers) {
		// Nothing to do: members are generated on the fly.
	}

	@Override
	public void afterMerge(
			final IEpoch epoch,
			final List<IMember> addedMembers,
			final List<IMember> removedMembers) {
		// Nothing to do: all members can be regenerated.
	}

	@Override
	public void discard(final IRangeUnion.Range deallocatedVersions) {
		// Nothing to do: no resources allocated.
	}

	/** Checks whether the given discriminator corresponds to the default member. */
	private boolean isDefaultDiscriminator(final Object discriminator) {
		// Null and "AllMember" both select the default member. The string must match the one given
		// in the constructor.
		return discriminator == null || "AllMember".equals(discriminator);
	}

	@Override
	public void printBase() {
		final IndentedStringBuilder b = new IndentedStringBuilder();
		b.append(this.defaultMember.getName());
		b.increaseDepth();
		b.newLine();
		b.append("Children are not materialized...");
		System.out.println(b);
	}

	/**
	 * Creates a new exception to signal that an operation is not supported for the virtual hierarchy.
	 *
	 * @param operationDescription The description of the performed operation
	 * @return An exception instance to be thrown.
	 */
	private VirtualHierarchyException unsupported(final String operationDescription) {
		return new VirtualHierarchyException(operationDescription, this.getHierarchyInfo());
	}

	@Override
	public AAxisHierarchyBase rewriteBase(final PivotMultiVersionRewriteContext context) {
		// Merge and discard keep no versioned data, so the same instance is returned unchanged.
		return this;
	}

}
