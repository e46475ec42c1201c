package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.concurrent.cancellable.impl.CancellableRecursiveTask;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.pivot.hierarchy.IAxisHierarchyCollector;
import com.selsaren.pivot.hierarchy.IHierarchyCollector;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.Types;
import com.selsaren.util.impl.QfsConcurrency;
import com.selsaren.util.impl.QfsLists;
import com.selsaren.util.impl.QfsStrings;
import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.dimension.impl.DimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IPatternMatcher;
import com.syvirel.biz.pivot.cube.hierarchy.IPatternMatcherFactory;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IParentAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureLevel;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IAxisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IHierarchyDescription;
import com.syvirel.biz.pivot.postprocessing.IUnknownOlapElementException;
import com.syvirel.biz.pivot.postprocessing.UnknownOlapElementRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;

import lombok.SneakyThrows;

/**
 * Hierarchies related utility functions.
 *
 */
public class HierarchiesUtil {

	/** Separator between a hierarchy and a level */
	public static final char HIERARCHY_LEVEL_SEPARATOR = '@';

	/** Character used to escape the {@link #HIERARCHY_LEVEL_SEPARATOR} character */
	public static final char HIERACHY_LEVEL_ESCAPE = '/';

	/** Interruption mask */
	public static final int INTERRUPTION_MASK = (1 << 7) - 1;
	/**
	 * Holds static helpers only and is never instantiated.
	 */
	private HierarchiesUtil() {
	}

	/**
	 * Is the {@link IHierarchy} in the parameter a measure hierarchy?
	 *
	 * @param hierarchy hierarchy
	 * @return <code>true</code> if it is a measure hierarchy
	 */
	public static boolean isMeasureHierarchy(IHierarchy hierarchy) {
		return isMeasureHierarchy(hierarchy.getHierarchyInfo());
	}

	/**
	 * Is the {@link IHierarchyInfo} in the parameter the information of a measure hierarchy?
	 *
	 * @param hierarchyInfo hierarchyInfo
	 * @return <code>true</code> if it is a measure hierarchy
	 */
	public static boolean isMeasureHierarchy(IHierarchyInfo hierarchyInfo) {
		// The measure hierarchy is recognised only by ordinal 0. buildMeasureHierarchyInfo creates
		// its info with that ordinal.
		return hierarchyInfo.getOrdinal() == 0;
	}

	/**
	 * Is the {@link IDimensionInfo} in the parameter the information of a measure dimension?
	 *
	 * @param dimensionInfo dimensionInfo
	 * @return <code>true</code> if it is the dimensionInfo of a measure hierarchy
	 */
	public static boolean isMeasureDimension(IDimensionInfo dimensionInfo) {
		// The measure dimension is recognised only by ordinal 0, the ordinal used by
		// buildMeasureDimensionInfo.
		return dimensionInfo.getOrdinal() == 0;
	}
	

	/**
	 * Extract the ordinals of a collection of {@link IHierarchy}.
	 *
	 * @param hierarchies hierarchies
	 *
	 * @return array of ordinals
	 */
	public static int[] extractOrdinals(final Collection<? extends IHierarchy> hierarchies) {
		final int numHierarchies;

		// Returns null, not an empty array, for a null or empty collection, so callers must handle
		// null.
		if (hierarchies == null || (numHierarchies = hierarchies.size()) == 0) {
			return null;
		}

		int[] ordinals = new int[numHierarchies];
		int idx = 0;

		for (final IHierarchy hier : hierarchies) {
			// Null entries are skipped. Once a null is met, positions in the result no longer line
			// up with positions in the input.
			if (hier != null) {
				ordinals[idx++] = hier.getOrdinal();
			}
		}

		// Trims the unused tail left by skipped nulls. Example: 4 hierarchies with one null give
		// an array of length 3.
		if (idx != numHierarchies) {
			ordinals = Arrays.copyOf(ordinals, idx);
		}

		return ordinals;

	}

	/**
	 * Returns the hierarchy ordinal of each non-null level, in list order. Two levels of one
	 * hierarchy give the same ordinal twice. Null or empty input gives null, and nulls are dropped
	 * as in extractOrdinals.
	 */
	public static int[] extractHierarchyOrdinals(final List<ILevelInfo> levels) {
		final int numHierarchies;

		if (levels == null || (numHierarchies = levels.size()) == 0) {
			return null;
		}

		int[] ordinals = new int[numHierarchies];
		int idx = 0;

		for (final ILevelInfo level : levels) {
			if (level != null) {
				ordinals[idx++] = level.getHierarchyInfo().getOrdinal();
			}
		}

		if (idx != numHierarchies) {
			ordinals = Arrays.copyOf(ordinals, idx);
		}

		return ordinals;

	}

	/**
	 * Returns each non-null level's own ordinal within its hierarchy, with the same null and
	 * trimming rules as extractOrdinals. Levels of different hierarchies can share an ordinal.
	 */
	public static int[] extractLevelOrdinals(final List<ILevelInfo> levels) {
		final int numHierarchies;

		if (levels == null || (numHierarchies = levels.size()) == 0) {
			return null;
		}

		int[] ordinals = new int[numHierarchies];
		int idx = 0;

		for (final ILevelInfo level : levels) {
			if (level != null) {
				ordinals[idx++] = level.getOrdinal();
			}
		}

		if (idx != numHierarchies) {
			ordinals = Arrays.copyOf(ordinals, idx);
		}

		return ordinals;

	}

	/**
	 * Returns the first level, in hierarchy order and then level order, whose selection field
	 * equals the given one, or null if none does. A blank field, or a null or empty hierarchy
	 * list, throws. Levels without a selection field never match, since equals with null is false.
	 */
	public static ILevel getLevelFromSelectionField(final List<? extends IHierarchy> hierarchies, final String selectionField) {
		QfsStrings.requireNonNullNorBlank(selectionField, "selectionField");

		if (hierarchies == null || hierarchies.isEmpty()) {
			throw new IllegalArgumentException("Missing hierarchies");
		}

		for (final IHierarchy hierarchy : hierarchies) {
			final List<? extends ILevel> levels = hierarchy.getLevels();
			for (final ILevel level : levels) {
				if (selectionField.equals(level.getLevelInfo().getSelectionField())) {
					return level;
				}
			}
		}

		return null;
	}

	/**
	 * Creates a new level info bound to another hierarchy.
	 *
	 * @param info the level info to clone
	 * @param newHierarchyInfo the hierarchy to bind this new info to
	 *
	 * @return the cloned and bound level info
	 */
	protected static ILevelInfo cloneLevelInfoWithNewHierarchyInfo(final ILevelInfo info, final IHierarchyInfo newHierarchyInfo) {
		return LevelInfo.from(info).hierarchyInfo(newHierarchyInfo).build();
	}

	/**
	 * Creates a new level that is basically the same as the given one and binds it to another hierarchy.
	 *
	 * @param levelToCopy the level to copy
	 * @param newHierarchyInfo the hierarchy to bind this new level to
	 * @return the copied and bound ILevel
	 */
	@SuppressWarnings("unchecked")
	protected static ILevel copyLevelWithNewHierarchyInfo(final ILevel levelToCopy, final IHierarchyInfo newHierarchyInfo) {
		final ILevelInfo newInfo = HierarchiesUtil.cloneLevelInfoWithNewHierarchyInfo(levelToCopy.getLevelInfo(), newHierarchyInfo);
		// Measure levels carry their members, so those members are deep-cloned for the new level.
		// Other levels are rebuilt from the new info alone, through the registry plugin keyed by
		// the level type.
		if (levelToCopy instanceof IMeasureLevel) {
			final IMeasureLevel measureLevelToCopy = (IMeasureLevel) levelToCopy;
			return Registry.getExtendedPluginValue(IMeasureLevel.class, measureLevelToCopy.getType())
					.create(newInfo, deepCloneMembers(measureLevelToCopy.getMembers()));
		} else {
			return Registry.getExtendedPluginValue(ILevel.class, levelToCopy.getType()).create(newInfo);
		}
	}

	/**
	 * Copies the given levels using the standard {@link Object#clone()}.
	 *
	 * @param levels the levels to copy
	 */
	@SneakyThrows
	@SuppressWarnings("unchecked")
	public static <T extends ILevel> List<T> cloneLevels(final List<? extends ILevel> levels) {
		// @SneakyThrows lets a CloneNotSupportedException from clone escape unchecked. The copies
		// keep the input order.
		final int numLevels = levels.size();
		final List<T> copies = new ArrayList<>(numLevels);

		for (ILevel level : levels) {
			final T clone = (T) level.clone();
			copies.add(clone);
		}

		return copies;
	}

	/**
	 * Copies the given members using {@link IMember#clone()}.
	 *
	 * @param members the members to clone
	 */
	@SneakyThrows
	@SuppressWarnings("unchecked")
	public static <T extends IMember> List<T> cloneMembers(final List<? extends IMember> members) {
		final int numLevels = members.size();
		final List<T> copies = new ArrayList<>(numLevels);
		for (IMember member : members) {
			final T clone = (T) member.clone();
			copies.add(clone);
		}
		return copies;
	}

	/**
	 * Copies the given {@link ILevelInfo}s and binds the copies to the given {@link IHierarchyInfo}
	 *
	 * @param levelInfos the {@link ILevelInfo} to clone
	 * @param newHierarchyInfo the hierarchyInfo to bind the {@link ILevelInfo} copies to
	 *
	 * @return the cloned and bound {@link ILevelInfo}s
	 */
	public static List<ILevelInfo> cloneLevelInfosWithNewHierarchyInfo(final List<? extends ILevelInfo> levelInfos, final IHierarchyInfo newHierarchyInfo) {
		final List<ILevelInfo> copies = new ArrayList<>(levelInfos.size());
		// The original infos are left as they are, and the copies keep the input order.
		for (final ILevelInfo info : levelInfos) {
			copies.add(HierarchiesUtil.cloneLevelInfoWithNewHierarchyInfo(info, newHierarchyInfo));
		}
		return copies;
	}

	/**
	 * Copies the {@link ILevelInfo}s of the given {@link ILevel}s and binds the copies to the new hierarchy
	 *
	 * @param levels the {@link ILevel}s whose infos are copied
	 * @param newHierarchyInfo the hierarchyInfo to bind the {@link ILevelInfo} copies to
	 *
	 * @return the cloned and bound {@link ILevelInfo}s
	 */
	public static List<ILevelInfo> copyLevelInfosWithNewHierarchyInfo(final List<? extends ILevel> levels,
			final IHierarchyInfo newHierarchyInfo) {
		return cloneLevelInfosWithNewHierarchyInfo(getLevelInfo(levels), newHierarchyInfo);
	}

	/**
	 * Copies the given {@link ILevel} hierarchy and binds them to the new hierarchy
	 *
	 * @param levels the {@link ILevel}s to copy
	 * @param newHierarchyInfo the hierarchyInfo to bind the {@link ILevel} copies to
	 *
	 * @return the cloned and bound {@link ILevel}s
	 */
	public static <T extends ILevel> List<T> copyLevelsWithNewHierarchyInfo(final List<? extends ILevel> levels,
			final IHierarchyInfo newHierarchyInfo) {

		// Each level goes through copyLevelWithNewHierarchyInfo, and the copies keep the input
		// order.
		final int numLevels = levels.size();
		final List<T> copies = new ArrayList<>(numLevels);

		for (final ILevel level : levels) {
			@SuppressWarnings("unchecked")
			final T copy = (T) HierarchiesUtil.copyLevelWithNewHierarchyInfo(level, newHierarchyInfo);

			copies.add(copy);
		}

		return copies;
	}

	/**
	 * Compares hierarchies position by position against the reference. The list to validate may be
	 * shorter than the reference, and null entries in it are skipped. Name, levels, folder and
	 * default visibility must all agree, or IllegalArgumentException is thrown.
	 */
	public static void ensureSameHierarchies(final List<? extends IHierarchy> hierarchiesToValidate, final List<? extends IHierarchy> referenceHierarchies) {
		if (hierarchiesToValidate.size() > referenceHierarchies.size()) {
			throw new IllegalArgumentException(hierarchiesToValidate + " does not contain all the hierarchies of " + referenceHierarchies);
		}
		for (int i = 0; i < hierarchiesToValidate.size(); i++) {
			final IHierarchy hierarchyToValidate = hierarchiesToValidate.get(i);
			final IHierarchy referenceHierarchy = referenceHierarchies.get(i);

			if (hierarchyToValidate != null) {
				if (!hierarchyToValidate.getName().equals(referenceHierarchy.getName())) {
					throw new IllegalArgumentException(hierarchiesToValidate + " does not contain the same hierarchies as " + referenceHierarchies);
				}
				// Levels are compared by their string forms, so two level lists match when their
				// toString output is identical.
				if (!hierarchyToValidate.getLevels().toString().equals(referenceHierarchy.getLevels().toString())) {
					throw new IllegalArgumentException(
							"Levels " + hierarchyToValidate.getLevels() + "from hierarchy " + hierarchyToValidate.getName() +
									" do not match with those of the reference hierarchies: " + referenceHierarchy.getLevels());
				}

				final String folderToValidate = hierarchyToValidate.getHierarchyInfo().getFolder();
				final String referenceFolder = referenceHierarchy.getHierarchyInfo().getFolder();

				// Null-safe equality: two null folders match, but a single null folder does not.
				if ((folderToValidate != null && referenceFolder == null)
						|| (folderToValidate == null && referenceFolder != null)
						|| (folderToValidate != null && !folderToValidate.equals(referenceFolder))) {
					throw new IllegalArgumentException(
							"Folders must be the same for hierarchy " + hierarchyToValidate.getName() + " " + folderToValidate + " " + referenceFolder);
				}

				if (hierarchyToValidate.getHierarchyInfo().getDefaultVisibility() != referenceHierarchy.getHierarchyInfo().getDefaultVisibility()) {
					throw new IllegalArgumentException("Visibility of the hierarchy must be the same " + referenceHierarchy
							.getName() + " " + referenceHierarchy.getHierarchyInfo().getDefaultVisibility() +
							" but was " + hierarchyToValidate.getHierarchyInfo().getDefaultVisibility());
				}
			}
		}
	}

	/**
	 * Extracts the index of the default hierarchy in the given {@link List} of {@link IHierarchy}s.
	 * <p>
	 * This method makes sure that only <em>one</em> hierarchy meets the given <code>defaultHierarchyName</code>.
	 * <p>
	 * If <code>defaultHierarchyName</code> is <code>null</code>, no hierarchy will be returned.
	 *
	 * @param hierarchies the set of hierarchies to consider
	 * @param defaultHierarchyName the name of the <em>default</em> hierarchy to look for
	 * @return index of the default hierarchy if found in the given set of hierarchies, -1 otherwise
	 */
	public static <H extends IHierarchy> int extractDefaultHierarchyIdx(final List<H> hierarchies, final String defaultHierarchyName) {
		// A null name matches nothing, since String.equals(null) is false, so the result is -1. A
		// second match throws rather than picking one of them.
		int defaultHierarchyIdx = -1;

		int i = 0;
		for (final H h : hierarchies) {
			if (h.getName().equals(defaultHierarchyName)) {
				if (defaultHierarchyIdx != -1) {
					throw new IxdaRoRuntimeException("The default hierarchy name is twice in the hierarchies " + hierarchies);
				} else {
					defaultHierarchyIdx = i;
				}
			}
			++i;
		}

		return defaultHierarchyIdx;
	}

	/**
	 * Extracts the default hierarchy in the given {@link List} of {@link IHierarchy}s.
	 * <p>
	 * This method makes sure that only <em>one</em> hierarchy meets the given <code>defaultHierarchyName</code>.
	 * <p>
	 * If <code>defaultHierarchyName</code> is <code>null</code>, no hierarchy will be returned.
	 *
	 * @param hierarchies the set of hierarchies to consider
	 * @param defaultHierarchyName the name of the <em>default</em> hierarchy to look for
	 * @return the default hierarchy if found in the given set of hierarchies, <code>null</code> otherwise
	 */
	@SuppressWarnings("unchecked")
	public static <H extends IHierarchy> H extractDefaultHierarchyName(final List<H> hierarchies, final String defaultHierarchyName) {
		// Unlike extractDefaultHierarchyIdx, this method skips null entries.
		int defaultHierarchyIdx = -1;

		int i = 0;
		for (final H h : hierarchies) {
			if (h != null && h.getName().equals(defaultHierarchyName)) {
				if (defaultHierarchyIdx != -1) {
					throw new IxdaRoRuntimeException("The default hierarchy name is twice in the hierarchies " + hierarchies);
				} else {
					defaultHierarchyIdx = i;
				}
			}
			++i;
		}

		if (defaultHierarchyIdx == -1) {
			return null;
		} else {
			return hierarchies.get(defaultHierarchyIdx);
		}
	}

	/**
	 * A positional check like ensureSameHierarchies, in which null dimensions to validate are
	 * skipped. Once name, type, default hierarchy and visibility agree, the hierarchies of each
	 * pair are checked as well.
	 */
	public static void ensureSameDimensions(
			final List<IDimension<? extends IHierarchy>> dimensionsToValidate,
			final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> referenceDimensions) {
		if (dimensionsToValidate.size() > referenceDimensions.size()) {
			throw new IllegalArgumentException(dimensionsToValidate + " does not contain all the dimensions of " + referenceDimensions);
		}
		for (int i = 0; i < dimensionsToValidate.size(); i++) {
			final IDimension<? extends IHierarchy> dimensionToValidate = dimensionsToValidate.get(i);
			final IMultiVersionDimension<? extends IMultiVersionHierarchy> referenceDimension = referenceDimensions.get(i);

			if (dimensionToValidate != null) {
				if (!dimensionToValidate.getName().equals(referenceDimension.getDimensionInfo().getName())) {
					throw new IllegalArgumentException(dimensionsToValidate + " does not contain the same dimensions as " + referenceDimensions);
				}

				final IDimension.DimensionType typeToValidate = dimensionToValidate.getDimensionInfo().getDimensionType();
				final IDimension.DimensionType referenceType = referenceDimension.getDimensionInfo().getDimensionType();
				if (!typeToValidate.equals(referenceType)) {
					throw new IllegalArgumentException(
							"Types must be the same for dimensions " + dimensionToValidate.getName() + " " + typeToValidate + " but was " + referenceType);
				}

				final String defaultHierarchyToValidate = dimensionToValidate.getDefaultHierarchy().getName();
				final String referenceDefaultHierarchy = referenceDimension.getDefaultHierarchy().getName();
				if (!defaultHierarchyToValidate.equals(referenceDefaultHierarchy)) {
					throw new IllegalArgumentException(
							"Default hierarchy must be the same for dimensions " + dimensionToValidate.getName() + " " + defaultHierarchyToValidate +
									" but was " + referenceDefaultHierarchy);
				}

				if (dimensionToValidate.getDimensionInfo().getDefaultVisibility() != referenceDimension.getDimensionInfo().getDefaultVisibility()) {
					throw new IllegalArgumentException("Visibility of the dimensions must be the same " + dimensionToValidate
							.getName() + " " + referenceDimension.getDimensionInfo().getDefaultVisibility() +
							" but was " + dimensionToValidate.getDimensionInfo().getDefaultVisibility());
				}

				ensureSameHierarchies(dimensionToValidate.getHierarchies(), referenceDimension.getHierarchies());
			}
		}
	}

	/**
	 * Merges per-partition lists of hierarchy collectors into one. The range [from, to) is halved
	 * until one or two lists remain. Lists are merged into the left operand, so the input lists
	 * and their collectors are modified, and the result is one of the input lists.
	 */
	public static class RecursiveHierarchiesMerge extends CancellableRecursiveTask<List<IHierarchyCollector>> {
		private static final long serialVersionUID = 1L;

		protected final int from, to;
		protected final List<IHierarchyCollector>[] hierarchyLists;

		public RecursiveHierarchiesMerge(List<IHierarchyCollector>[] hierarchiesLists) {
			this(hierarchiesLists, 0, hierarchiesLists.length);
		}

		protected RecursiveHierarchiesMerge(List<IHierarchyCollector>[] hierarchiesLists, int from, int to) {
			// An empty range is rejected, so an empty array already fails in the public
			// constructor.
			if (to <= from)
				throw new IllegalArgumentException();
			this.hierarchyLists = hierarchiesLists;
			this.from = from;
			this.to = to;
		}

		@Override
		protected List<IHierarchyCollector> compute() {
			// A single list is returned as is, without copying.
			if ((to - from == 1))
				return hierarchyLists[from];

			List<IHierarchyCollector> left, right;

			// Two lists are merged directly, without forking two subtasks.
			if (to - from == 2) {
				left = hierarchyLists[from];
				right = hierarchyLists[from + 1];
			} else {
				// Example: from 0 and to 5 split into [0, 2) and [2, 5).
				final int splitPoint = (to + from) / 2;
				RecursiveHierarchiesMerge leftTask = new RecursiveHierarchiesMerge(hierarchyLists, from, splitPoint);
				RecursiveHierarchiesMerge rightTask = new RecursiveHierarchiesMerge(hierarchyLists, splitPoint, to);

				QfsConcurrency.safeInvokeAll(leftTask, rightTask);

				left = leftTask.join();
				right = rightTask.join();
			}
			// A null or empty side contributes nothing, so the other side is returned unchanged
			// and no merge runs.
			if (left == null || left.isEmpty()) {
				return right;
			} else if (right == null || right.isEmpty()) {
				return left;
			} else {
				return merge(left, right);
			}
		}

		/**
		 * Merge the content of the right list into the left list
		 *
		 * @param left left list
		 * @param right right list
		 * @return the left list
		 */
		protected List<IHierarchyCollector> merge(List<IHierarchyCollector> left, final List<IHierarchyCollector> right) {
			// Create a task for each hierarchy, skipping the first one (the measure hierarchy)
			ForkJoinTask<?>[] tasks = new ForkJoinTask[left.size() - 1];
			// Task i handles hierarchy ordinal i + 1 of the left list.
			for (int i = 0; i < tasks.length; i ++) {
				final int hierOrdinal = i + 1;
				tasks[i] = new RecursiveAction() {
					private static final long serialVersionUID = 1L;

					// Each task reads and writes only its own index of left, so tasks running in
					// parallel never touch the same slot.
					@Override
					protected void compute() {
						// Either list may be shorter than this ordinal, and that is read as having
						// no collector.
						IHierarchyCollector leftHier = left.size() > hierOrdinal ? left.get(hierOrdinal) : null;
						IHierarchyCollector rightHier = right.size() > hierOrdinal ? right.get(hierOrdinal) : null;

						if (rightHier != null) {
							if (leftHier == null) {
								// Right's collector instance itself is placed into left, so later
								// merges into left change that instance.
								left.set(hierOrdinal, rightHier);
							} else {
								try {
									leftHier.merge(rightHier);
								} catch (MergeException e) {
									// The MergeException is recorded on this task instead of being
									// thrown from compute.
									completeExceptionally(e);
								}
							}
						}
					}
				};
			}
			// If the forkjoin framework is being used, keep using it
			if (ForkJoinTask.inForkJoinPool()) {
				QfsConcurrency.safeInvokeAll(tasks);
			} else {
				// No forkjoining
				for (ForkJoinTask<?> t : tasks) t.invoke();
			}
			// The result is left itself, now holding the merged collectors.
			return left;
		}

	}

	/**
	 * Find members that match the given pattern.
	 *
	 * @param hierarchy The hierarchy to search the members in
	 * @param pattern Pattern to match against the members
	 * @param formatters The level formatters map: LevelUniqueName to formatter
	 * @param measureCaptions The measure captions, map: measure to caption
	 * @param searchCaptions If true, discriminators are matched against the level captions, if false, against discriminator representations
	 * @param limit Maximum number of members returned
	 * @param caseInsensitive true if the search is case insensitive, false else.
	 * @return The matching members.
	 */
	public static List<? extends IMember> retrieveMembersUsingPattern(
			final IHierarchy hierarchy,
			String pattern,
			Map<String, IFormatter> formatters,
			Map<String, String> measureCaptions,
			boolean searchCaptions,
			int limit,
			final boolean caseInsensitive) {

		// A limit of 0, or a null or empty pattern, yields an empty list without touching the
		// hierarchy. A negative limit means no limit.
		if (limit == 0 || pattern == null || pattern.length() == 0) {
			return Collections.emptyList();
		}

		// The matcher implementation is chosen from the plugin registry by key, with one key for
		// each case mode.
		final IPatternMatcherFactory matcherFactory =
				Registry.getPlugin(IPatternMatcherFactory.class)
						.valueOf(caseInsensitive ? "MEMBERS_SEARCH_CASE_INSENSITIVE" :
								"MEMBERS_SEARCH_CASE_SENSITIVE");

		final IPatternMatcher matcher = matcherFactory.create(pattern);

		// Measure hierarchies have ordinal 0. Their members are matched against captions or names
		// by findMatchingMeasures.
		if (isMeasureHierarchy(hierarchy)) {
			final List<IMeasureMember> result = new LinkedList<>();
			final List<? extends IMeasureMember> measures = ((IMeasureHierarchy) hierarchy).retrieveMembers();
			findMatchingMeasures(measures, matcher, measureCaptions, searchCaptions, limit, result);
			return result;
		} else {
			final IAxisHierarchy hier = (IAxisHierarchy) hierarchy;
			
			final List<IAxisMember> result = new LinkedList<>();
			
			// The direct lookup in findMembersWithName only serves an exact, case-sensitive match
			// on member names. Searching captions, a '*' in the pattern or a case-insensitive
			// search all need the full tree walk from the first level.
			if (searchCaptions || pattern.contains("*") || caseInsensitive) {
				final List<? extends IAxisMember> firstLevelAxisMembers = hier.retrieveMembers(0);
				recursiveFindMatchingMembers(hier, firstLevelAxisMembers, matcher, formatters, searchCaptions, limit, result);
			} else {
				findMembersWithName(hier, pattern, limit, result);
			}
			return result;
		}
	}

	/**
	 * Finds all members with the given name on the given axis hierarchy
	 *
	 * @param hierarchy The hierarchy to search the members in
	 * @param name The name to look for
	 * @param limit Maximum number of members returned
	 * @param result List of retrieved members, the returned members will be added to this list.
	 */
	protected static void findMembersWithName(
			final IAxisHierarchy hierarchy,
			String name,
			int limit,
			final List<IAxisMember> result) {

		// Probes each depth in turn and stops early once limit reaches 0. Example with limit 5:
		// depth 0 finds 3 members and limit becomes 2. Depth 1 finds 4, only the first 2 are
		// added, and the loop ends.
		for (int depth = 0; depth < hierarchy.getLevels().size() && limit != 0; depth++) {
			// The path has depth + 1 entries. Only the last one is set to the name, and the others
			// stay null.
			final String[] stringPath = new String[depth + 1];
			stringPath[depth] = name;
			final List<? extends IAxisMember> membersAtDepth = hierarchy.retrieveMembers(stringPath);
			if (!membersAtDepth.isEmpty()) {
				// When the hits exactly equal the remaining limit, the else branch adds them all
				// and limit drops to 0, which also ends the loop. With a negative limit, every hit
				// is added and limit is not changed.
				if (limit > 0 && limit < membersAtDepth.size()) {
					result.addAll(membersAtDepth.subList(0, limit));
					limit = 0;
				} else {
					if (limit > 0) {
						limit -= membersAtDepth.size();
					}
					result.addAll(membersAtDepth);
				}
			}
		}
	}

	/**
	 * Builds the key for the formatters map in the form [hierarchy].[hierarchy].[level], with the
	 * hierarchy name filling both of the first two parts. Example: hierarchy H and level L give
	 * "[H].[H].[L]". Keys in the formatters map must use this form to be found.
	 */
	protected static String levelUniqueName(final IMember member) {
		return "["
				+ member.getHierarchyInfo().getName()
				+ "].["
				+ member.getHierarchyInfo().getName()
				+ "].["
				+ member.getLevelInfo().getName() + "]";
	}

	/**
	 * Filters members that match the given pattern.
	 *
	 * @param members The members to filter
	 * @param matcher A pattern matcher
	 * @param formatters The level formatters map: LevelUniqueName to formatter
	 * @param searchOnCaption If true, discriminators are matched against the level captions, if false, against member names
	 * @param limit Maximum number of members returned
	 * @return The number of members added to the result.
	 */
	protected static int recursiveFindMatchingMembers(
			final IAxisHierarchy hierarchy,
			final Collection<? extends IAxisMember> members,
			final IPatternMatcher matcher,
			final Map<String, IFormatter> formatters,
			final boolean searchOnCaption,
			int limit,
			final List<? super IAxisMember> result) throws CancellationException {
		// The returned difference counts the members added by this call and by all of its
		// recursive calls.
		final int before = result.size();

		// this trick optimize the usual case where the formatter is unique
		final IFormatter tempLevelFormatter;
		// The formatter is looked up once, from the level of the first member, and is used for
		// every member of this collection. Members passed together are therefore taken to share
		// one level. Each recursive call repeats the lookup for its own children. Without a
		// formatter, member names are matched instead of formatted discriminators.
		if (searchOnCaption && formatters != null) {
			final Iterator<? extends IAxisMember> iterator = members.iterator();
			if (iterator.hasNext()) {
				final IAxisMember member = iterator.next();
				tempLevelFormatter = formatters.get(levelUniqueName(member));
			} else {
				tempLevelFormatter = null;
			}
		} else {
			tempLevelFormatter = null;
		}
		final IFormatter finalLevelFormatter = tempLevelFormatter;

		int iteration = 0;
		IInterruptor interruptor = null;

		for (IAxisMember member : members) {
			// Cancellation is polled only on iterations 127, 255, 383 and so on, that is once
			// every 128 members, because the mask keeps the low seven bits. The counter restarts
			// in each recursive call, so a sibling set with fewer than 128 members is never polled
			// here. The interruptor is fetched only on the first poll.
			if ((iteration++ & INTERRUPTION_MASK) == INTERRUPTION_MASK) {
				if (interruptor == null) {
					interruptor = CancellationUtils.getCurrentInterruptor();
				}
				interruptor.checkInterruption();
			}
			// Pre-order walk: a member is tested before its children are visited, so a parent
			// comes before its descendants in the result.
			if (finalLevelFormatter != null ?
					matcher.match(finalLevelFormatter.format(member.getDiscriminator())) :
					matcher.match(member.getName())) {
				result.add(member);
				// A limit of 1 means this match used the last slot. Other positive limits are
				// decremented, and negative ones are left alone.
				if (limit == 1) {
					break;
				} else if (limit > 0) {
					--limit;
				}
			}
			// Children are searched whether or not the member itself matched.
			final List<? extends IAxisMember> children = hierarchy.getChildren(member);

			if (children.isEmpty()) {
				continue;
			}
			// The recursive call returns how many members it added below this member, so
			// subtracting it keeps limit as the remaining budget. The member's own match was
			// already counted above. A negative limit only grows more negative and never reaches
			// zero, which is how it means no limit.
			limit -= recursiveFindMatchingMembers(hierarchy, children, matcher, formatters, searchOnCaption, limit, result);
			if (limit == 0) {
				break;
			}
		}
		return result.size() - before;
	}

	/**
	 * Filters measure that match the given pattern.
	 *
	 * @param members The measures to filter
	 * @param matcher A pattern matcher
	 * @param measureCaptions The measure captions, map: measure to caption
	 * @param searchOnCaption If true, names are matched against the measure captions, if false, against the measure names
	 * @param limit Maximum number of members returned
	 * @param result List the matching measures are added to
	 */
	protected static <M extends IMeasureMember> void findMatchingMeasures(
			final Collection<M> members,
			final IPatternMatcher matcher,
			final Map<String, String> measureCaptions,
			final boolean searchOnCaption,
			int limit,
			final List<? super M> result) throws CancellationException {

		int iteration = 0;
		IInterruptor interruptor = null;

		for (M member : members) {
			// Same polling as in recursiveFindMatchingMembers: one check every 128 measures, with
			// the interruptor looked up only when first needed.
			if ((iteration++ & INTERRUPTION_MASK) == INTERRUPTION_MASK) {
				if (interruptor == null) {
					interruptor = CancellationUtils.getCurrentInterruptor();
				}
				interruptor.checkInterruption();
			}
			final String memberName = member.getName();
			final String strToBeMatched;
			// A measure with no caption in the map is matched by its name.
			if (searchOnCaption && measureCaptions != null) {
				final String caption = measureCaptions.get(memberName);
				strToBeMatched = caption == null ? memberName : caption;
			} else {
				strToBeMatched = memberName;
			}
			if (matcher.match(strToBeMatched)) {
				result.add(member);
				// Same limit rule as for axis members: the walk stops after the last slot is used,
				// and a negative limit means no limit.
				if (limit == 1) {
					break;
				} else if (limit > 0) {
					--limit;
				}
			}
		}
	}

	/**
	 * Creates a deep clone of the given members.
	 *
	 * @param members the members to clone
	 * @return the cloned members
	 */
	@SneakyThrows
	public static <T extends IMember> List<T> deepCloneMembers(final List<? extends T> members) {
		// The list is new and each member is copied through its own clone. How deep the copy goes
		// depends on that clone.
		final List<T> result = new ArrayList<>(members.size());

		for (final T member : members) {
			@SuppressWarnings("unchecked")
			final T cloned = (T) member.clone();

			result.add(cloned);
		}

		return result;
	}

	/**
	 * Returns {@code true} if the first level of the hierarchy is an "ALL" level.
	 *
	 * @param hier The hierarchy to check
	 * @return true if the first level of hier has the ALL classification type.
	 */
	public static boolean isAllMember(IHierarchy hier) {
		// Only the first level is inspected. The hierarchy must have at least one level, or get(0)
		// throws.
		return hier.getLevels().get(0).getLevelInfo().getClassificationType().equals(ILevelInfo.ClassificationType.ALL);
	}

	/**
	 * Retrieves the default member value for the given hierarchy.
	 *
	 * @param hierarchy the hierarchy to retrieve member from
	 * @return The default member discriminator, null if no default member is found
	 */
	public static Object getDefaultMember(final IAxisHierarchy hierarchy) {
		final IAxisMember member = hierarchy.getDefaultMember();
		// Null is also returned when the default member's discriminator is itself null, so the two
		// cases cannot be told apart.
		if (null != member) {
			return member.getDiscriminator();
		}
		return null;
	}

	public static ILevelInfo buildAllMemberLevelInfo(IHierarchyInfo hierarchyInfo, int ordinal) {
		// The ALL level has no selection field and a string data type.
		return LevelInfo.builder(ILevelInfo.ClassificationType.ALL.name(), ordinal, hierarchyInfo)
				.withoutSelectionField()
				.classificationType(ILevelInfo.ClassificationType.ALL)
				.dataType(FieldType.of(Types.TYPE_STRING, String.class, "AllMember")).build();
	}

	public static IDimensionInfo buildMeasureDimensionInfo() {
		return DimensionInfo.builder("Measures", 0)
				.dimensionType(IDimension.DimensionType.MEASURE)
				.build();
	}

	public static IHierarchyInfo buildMeasureHierarchyInfo(IDimensionInfo dimensionInfo) {
		return HierarchyInfo.builder("Measures", 0, dimensionInfo).build();
	}

	public static void print(IAxisHierarchyCollector hierarchy) {
		List<? extends IParentAxisMember> members = hierarchy.retrieveMembers(0);
		for (IParentAxisMember member : members) {
			print(member, 0);
		}
	}

	/**
	 * Depth 0 has no prefix and depth 1 gets " |_". Depth 2 gets three spaces and then " |_", and
	 * each further depth adds three more spaces. Recursion depth follows tree depth, and output
	 * goes to standard output.
	 */
	public static void print(IParentAxisMember member, int i) {
		StringBuilder buff = new StringBuilder(32);
		for (int j = 1; j < i; j++) {
			buff.append("   ");
		}
		if (i > 0) {
			buff.append(" |_");
		}
		buff.append(member);

		i++;

		System.out.println(buff);

		for (java.util.Map.Entry<Object, ? extends IParentAxisMember> m : member.getChildren().entrySet()) {
			print(m.getValue(), i);
		}
	}

	public static List<ILevelInfo> getLevelInfo(IHierarchy hierarchy) {
		return getLevelInfo(hierarchy.getLevels());
	}

	public static List<ILevelInfo> getLevelInfo(List<? extends ILevel> levels) {
		List<ILevelInfo> result = new ArrayList<>(levels.size());
		for (ILevel level :levels) {
			result.add(level.getLevelInfo());
		}
		return result;
	}

	public static String getLevelType(ILevelInfo levelInfo) {
		final IFieldType levelType = levelInfo.getDataType();
		// If object type then return the class name.
		if(levelType.getContentType() == ExtendedContentType.OBJECT) {
			return levelType.getDataClass().getSimpleName();
		}
		// Otherwise return the primitive type.
		else {
			return Types.getTypeString(levelType.getDataType());
		}
	}

	public static List<IHierarchyInfo> getHierarchyInfo(List<? extends IHierarchy> hierarchies) {
		List<IHierarchyInfo> result = new ArrayList<>(hierarchies.size());
		for (IHierarchy hier :hierarchies) {
			result.add(hier.getHierarchyInfo());
		}
		return result;
	}

	public static <H extends IHierarchy> List<H> extractHierarchies(
			final List<? extends IDimension<? extends H>> dimensions) {
		final List<H> hiers = new ArrayList<H>();

		for (IDimension<? extends H> dim : dimensions) {
			// A null dimension adds exactly one null entry, whatever number of hierarchies it
			// might have had.
			if (dim == null) {
				hiers.add(null);
				continue;
			}
			hiers.addAll(dim.getHierarchies());
		}

		return hiers;
	}

	public static <H extends IMultiVersionHierarchy> List<H> extractMvHierarchies(
			final List<? extends IMultiVersionDimension<? extends H>> mvDimensions) {
		final List<H> hiers = new ArrayList<H>();

		for (IMultiVersionDimension<? extends H> dim : mvDimensions) {
			// As in extractHierarchies, a null dimension adds a single null entry.
			if (dim == null) {
				hiers.add(null);
				continue;
			}
			hiers.addAll(dim.getHierarchies());
		}

		return hiers;
	}

	/**
	 * Returns whether a dimension description is visible or not.
	 * <p>
	 * It is visible if at least one hierarchy description is visible.
	 * <p>
	 * It also takes into account the fact that the dimension itself might not be visible.
	 *
	 * @param axisDimensionDescription the dimension description to test
	 * @return whether it is visible or not
	 */
	public static boolean isDimensionVisible(IAxisDimensionDescription axisDimensionDescription) {
		// An invisible dimension is hidden even when some of its hierarchies are visible. A
		// visible dimension with no visible hierarchy, or with none at all, is hidden as well.
		if (axisDimensionDescription.isVisible()) {
			for (IHierarchyDescription hier : axisDimensionDescription.getHierarchies()) {
				if (hier.isVisible()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Counts the total number of hierarchies spread across their respective dimensions.
	 *
	 * @param dimensions a {@link Map} of {@link Map}s. The top level key is the dimension name and
	 *                   its value is a second {@link Map} keyed by hierarchy name.
	 * @return the total number of hierarchies.
	 */
	public static int countHierarchies(final Map<String, Map<String, Integer>> dimensions) {
		int count = 0;

		for (Map<String, Integer> hiers : dimensions.values()) {
			count += hiers.size();
		}

		return count;
	}

	/**
	 * Adds a value to a double hash map.
	 *
	 * @param <T>
	 * @param doubleMap A HashMap of HashMaps
	 * @param dimension Dimension name
	 * @param hierarchy hierarchy name
	 * @param value value associated to the dimension/hierarchy couple
	 */
	public static <T> void addToMap(Map<String, Map<String, T>> doubleMap, String dimension, String hierarchy, T value) {
      // The inner map is created the first time a dimension is seen. An existing value for the
      // same hierarchy is overwritten.
      final Map<String, T> hierarchies =
            doubleMap.computeIfAbsent(dimension, k -> new HashMap<String, T>());

		hierarchies.put(hierarchy, value);
	}

	/**
	 * Replaces an existing value in a double hash map. If the value is null, then the association is removed (if present).
	 *
	 * @param <T>
	 * @param doubleMap A HashMap of HashMaps
	 * @param dimension Dimension name
	 * @param hierarchy hierarchy name
	 * @param value value associated to the dimension/hierarchy couple
	 */
	public static <T> void replaceInMap(
			Map<String, Map<String, T>> doubleMap,
			String dimension,
			String hierarchy,
			T       value) {
		final Map<String, T> hierarchies = doubleMap.get(dimension);

		// Unlike addToMap, an unknown dimension is left untouched, and nothing is created or
		// added.
		if (hierarchies != null) {
			if (value == null) {
				hierarchies.remove(hierarchy);
			} else {
				hierarchies.put(hierarchy, value);
			}
		}
	}

	/**
	 * Parses a description as [level][hierarchy][dimension].
	 *
	 * @param description Description to parse
	 * @return Tokens, cannot be null
	 */
	public static String[] parseDescription(String description) {
		// Splits on '@', with '/' passed as the escape character. Example: "L@H@D" gives ["L",
		// "H", "D"].
		return QfsStrings.splitAndUnescape(description, HIERARCHY_LEVEL_SEPARATOR, HIERACHY_LEVEL_ESCAPE);
	}


	/**
	 * Parses a level description as [level][hierarchy][dimension].
	 *
	 * @param description Description to parse
	 * @return Tokens, cannot be null
	 */
	public static String[] parseLevelDescription(String description) {
		String[] parsed = parseDescription(description);
		// Always returns three slots: level, hierarchy and dimension. Missing parts stay null and
		// present ones are trimmed. Example: " L @ H " gives ["L", "H", null]. More than three
		// tokens throws.
		String[] res = new String[3];
		switch (parsed.length) {
		case 1:
			break;
		case 2:
			res[1] = parsed[1].trim();
			break;
		case 3:
			res[2] = parsed[2].trim();
			res[1] = parsed[1].trim();
			break;
		default:
			throw new IllegalArgumentException("Could not parse level description: " + description);
		}
		res[0] = parsed[0].trim();
		return res;
	}

	/**
	 * Parses a hierarchy description as [hierarchy][dimension]. With three tokens, the first one is ignored.
	 *
	 * @param description Description to parse
	 * @return Tokens, cannot be null
	 */
	public static String[] parseHierarchyDescription(String description) {
		String[] parts = parseDescription(description);
		// Returns the hierarchy and then the dimension. Example: "H" gives ["H", null] and "H@D"
		// gives ["H", "D"]. "L@H@D" drops the level and gives ["H", "D"].
		String[] res = new String[2];
		switch (parts.length) {
		case 2:
			res[1] = parts[1].trim();
			// fall through
		case 1:
			res[0] = parts[0].trim();
			break;
		case 3:
			res[0] = parts[1].trim();
			res[1] = parts[2].trim();
			break;
		default:
			throw new IllegalArgumentException("Could not parse hierarchy description: " + description);
		}
		return res;
	}

	/**
	 * Returns the {@link IDimension} matching the provided name.
	 *
	 * @param pivot the pivot
	 * @param dimension the dimension name
	 * @return the dimension if found.
	 * @throws UnknownOlapElementRuntimeException if no dimension matches the provided dimension name.
	 */
	public static IDimension<? extends IHierarchy> getDimension(IActivePivot pivot, String dimension) {
		final List<? extends IDimension<? extends IHierarchy>> dims = pivot.getDimensions();
		// The first dimension with an exactly equal name wins. When none is found, this throws
		// instead of returning null.
		for (final IDimension<? extends IHierarchy> dim : dims) {
			if (dim.getName().equals(dimension)) {
				return dim;
			}
		}
		throw new UnknownOlapElementRuntimeException(
				IUnknownOlapElementException.OlapElementType.DIMENSION,
				dimension,
				"Unable to find the dimension " + dimension + " from cube " + pivot.getId());
	}

	/**
	 * Returns the {@link IHierarchy} matching the provided {@link IHierarchyInfo}.
	 *
	 * @param pivot the pivot
	 * @param info the hierarchy info
	 * @return the hierarchy
	 * @throws UnknownOlapElementRuntimeException if no hierarchy matches the provided hierarchy info.
	 */
	public static IHierarchy getHierarchy(final IActivePivot pivot, final IHierarchyInfo info) {
		return getHierarchy(pivot, info.getDimensionInfo().getName(), info.getName());
	}

	/**
	 * Returns the hierarchy matching the provided dimension and hierarchy names.
	 *
	 * @param pivot the pivot
	 * @param dimensionName the dimension name to search
	 * @param hierarchyName the hierarchy name to search
	 * @return the hierarchy
	 * @throws UnknownOlapElementRuntimeException if no hierarchy matches the provided hierarchy name.
	 */
	public static IHierarchy getHierarchy(IActivePivot pivot, String dimensionName, String hierarchyName) {
		IHierarchy foundHierarchy = null;
		// With a dimension name, only that dimension is searched, and an unknown dimension throws
		// from getDimension. Without one, every dimension is searched, and a name found in two
		// dimensions throws.
		if (dimensionName != null) {
			final IDimension<? extends IHierarchy> dim = getDimension(pivot, dimensionName);
			for (final IHierarchy hier : dim.getHierarchies()) {
				if (hier.getName().equals(hierarchyName)) {
					foundHierarchy = hier;
					break;
				}
			}
		} else {
			final List<? extends IDimension<? extends IHierarchy>> dims = pivot.getDimensions();
			for (final IDimension<? extends IHierarchy> dim : dims) {
				for (final IHierarchy hier : dim.getHierarchies()) {
					if (hier.getName().equals(hierarchyName)) {
						if (foundHierarchy == null) {
							foundHierarchy = hier;
						} else {
							throw new IxdaRoRuntimeException("The hierarchy " + hierarchyName +
									" exists in two dimensions. First dimension: " + hier.getHierarchyInfo().getDimensionInfo() +
									", second dimension: " + foundHierarchy.getHierarchyInfo().getDimensionInfo() + ".");
						}
						// Ends the search in this dimension only. The outer loop goes on, so the
						// same name in another dimension is still detected.
						break;
					}
				}
			}
		}
		if (foundHierarchy == null) {
			throw new UnknownOlapElementRuntimeException(
					IUnknownOlapElementException.OlapElementType.HIERARCHY,
					hierarchyName,
					"Unable to find hierarchy " + hierarchyName +
							" in dimension " + dimensionName + " from cube " + pivot.getId());
		}
		return foundHierarchy;
	}

	/**
	 * Returns the hierarchy matching the provided dimension and hierarchy names.
	 *
	 * @param pivot the pivot
	 * @param hierarchyDescription the hierarchy descriptor, formatted as hierarchy[@dimension]
	 * @return the hierarchy
	 * @throws UnknownOlapElementRuntimeException if no hierarchy matches the provided hierarchy name.
	 */
	public static IHierarchy getHierarchy(IActivePivot pivot, String hierarchyDescription) {
		String[] parsed = HierarchiesUtil.parseHierarchyDescription(hierarchyDescription);
		// parsed[1] is null when the description names no dimension, which makes the lookup search
		// all dimensions.
		return getHierarchy(pivot, parsed[1], parsed[0]);
	}

	/**
	 * Searches the level matching the desired level description.
	 *
	 * @param pivot the pivot
	 * @param description the level description, formatted as level[@hierarchy[@dimension]]
	 * @return the found level or <code>null</code>
	 *
	 * @throws IxdaRoRuntimeException If two levels in different hierarchies match the provided level description.
	 */
	public static ILevel searchLevel(IActivePivot pivot, String description) {
		String[] parsed = HierarchiesUtil.parseLevelDescription(description);
		// The parsed slots are level, hierarchy and dimension, so they are passed in reverse
		// order.
		return searchLevel(pivot, parsed[2], parsed[1], parsed[0]);
	}

	/**
	 * Searches the level matching the desired level description.
	 *
	 * @param pivot the pivot
	 * @param dimensionName the dimension name. Can be <code>null</code>
	 * @param hierarchyName the hierarchy name. Can be <code>null</code>
	 * @param levelName the name of the level to search
	 * @return the found level or <code>null</code>
	 *
	 * @throws IxdaRoRuntimeException If two levels in different hierarchies match the provided level description.
	 */
	public static ILevel searchLevel(IActivePivot pivot, String dimensionName, String hierarchyName, String levelName) {
		ILevel foundLevel = null;
		// With a hierarchy name, a missing hierarchy throws from getHierarchy, while a missing
		// level returns null. Without a hierarchy name, the dimension name plays no part: every
		// hierarchy of the cube is scanned, and a level name found twice throws.
		if (hierarchyName != null) {
			final IHierarchy hier = HierarchiesUtil.getHierarchy(pivot, dimensionName, hierarchyName);
			for (final ILevel level : hier.getLevels()) {
				if (level.getName().equals(levelName)) {
					foundLevel = level;
					break;
				}
			}
		} else {
			for (final IHierarchy hierarchy : pivot.getHierarchies()) {
				for (final ILevel level : hierarchy.getLevels()) {
					if (levelName.equals(level.getName())) {
						if (foundLevel == null) {
							foundLevel = level;
						} else {
							throw new IxdaRoRuntimeException("Level " + levelName +
									" is not unique: " + HierarchiesUtil.extractLevelPath(foundLevel.getLevelInfo()) + " and " + HierarchiesUtil.extractLevelPath(level.getLevelInfo()));
						}
					}
				}
			}
		}

		return foundLevel;
	}

	/**
	 * Returns the level matching the desired level description.
	 *
	 * @param pivot the pivot
	 * @param levelDescription the level description, formatted as level[@hierarchy[@dimension]]
	 * @return the level
	 *
	 * @throws UnknownOlapElementRuntimeException if no level matches the provided level name.
	 * @throws IxdaRoRuntimeException If two levels in different hierarchies match the provided level name.
	 */
	public static ILevel getLevel(IActivePivot pivot, String levelDescription) {
		String[] parsed = HierarchiesUtil.parseLevelDescription(levelDescription);
		return HierarchiesUtil.getLevel(pivot, parsed[2], parsed[1], parsed[0]);
	}

	/**
	 * Returns the level matching the desired level description.
	 *
	 * @param pivot the pivot
	 * @param dimensionName the dimension name. Can be <code>null</code>
	 * @param hierarchyName the hierarchy name. Can be <code>null</code>
	 * @param levelName the name of the level to search
	 * @return the level
	 *
	 * @throws UnknownOlapElementRuntimeException if no level matches the provided level name.
	 * @throws IxdaRoRuntimeException If two levels in different hierarchies match the provided level name.
	 */
	public static ILevel getLevel(
			final IActivePivot pivot,
			final String dimensionName,
			final String hierarchyName,
			final String levelName) {
		final ILevel level = HierarchiesUtil.searchLevel(pivot, dimensionName, hierarchyName, levelName);
		// Turns the null from searchLevel into an exception.
		if (level == null) {
			throw new UnknownOlapElementRuntimeException(
					IUnknownOlapElementException.OlapElementType.LEVEL,
					levelName,
					"Unable to find level " + levelName +
							" in hierarchy " + hierarchyName +
							" in dimension " + dimensionName + " from cube " + pivot.getId());
		}

		return level;
	}

	/**
	 * Adjusts the ordering of the hierarchies to match the ordinal of the respective hierarchies.
	 *
	 * @param hierarchies the hierarchies to adjust ordering
	 * @param targetSize the number of hierarchies
	 * @return an adjusted hierarchy list ordered by their ordinals
	 */
	public static List<? extends IHierarchy> adjustHierarchyList(List<? extends IHierarchy> hierarchies, int targetSize) {
		// Each hierarchy is stored at the index equal to its ordinal, so every ordinal must be a
		// valid index of the list created for targetSize. Example: ordinals 2 and 0 with
		// targetSize 3 fill indices 0 and 2. Null entries are skipped.
		List<IHierarchy> adjustedHierarchies = QfsLists.createList(targetSize);

		for (IHierarchy hier : hierarchies) {

			if (null != hier) {
				adjustedHierarchies.set(hier.getOrdinal(), hier);
			}
		}

		return adjustedHierarchies;
	}

	/**
	 * Builds the path of the given level, formatted as dimension/hierarchy/level.
	 *
	 * @param levelInfo the level info
	 * @return the path of the level
	 */
	public static String extractLevelPath(ILevelInfo levelInfo) {
		String levelName = levelInfo.getName();
		String hierarchyName = levelInfo.getHierarchyInfo().getName();
		String dimensionName = levelInfo.getHierarchyInfo().getDimensionInfo().getName();

		// Example: dimension D, hierarchy H and level L give "D/H/L".
		return dimensionName + HIERACHY_LEVEL_ESCAPE + hierarchyName + HIERACHY_LEVEL_ESCAPE + levelName;
	}

	/**
	 * Fills the buffer with the discriminators of the member and of its ancestors, indexed by depth.
	 *
	 * @param pathBuffer
	 * @param member
	 */
	public static void extractObjectPath(final Object[] pathBuffer, IAxisMember member) {
		// pathBuffer must be longer than the member's depth. The loop walks up to the root and
		// writes each discriminator at its own depth. A member at depth 2 fills indices 2, 1 and 0
		// with itself, its parent and the root. Entries beyond that depth are left untouched.
		int d = member.getDepth();

		while (d >= 0) {
			pathBuffer[d] = member.getDiscriminator();
			--d;
			member = member.getParent();
		}
	}

	/**
	 * Returns whether the given hierarchy description if virtual or not.
	 *
	 * @param hierarchy the hierarchy description
	 * @return {@code true} if this hierarchy description is a virtual {@link IAxisHierarchyDescription}
	 */
	public static boolean isVirtual(final IHierarchyDescription hierarchy) {
		// Only axis hierarchy descriptions can be virtual, so any other description returns false.
		return hierarchy instanceof IAxisHierarchyDescription && ((IAxisHierarchyDescription) hierarchy).isVirtual();
	}
}
