package com.ixdaro.copper;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.ISubCubeTree;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Predicate testing whether the coordinates of a location on a hierarchy, up to a given depth, are
 * allowed by the {@link ISubCubeTree} of the context.
 */
public class PointLocationSubCubePredicate implements Predicate<ILocation> {

	/**
	 * Tree of allowed values for the associated hierarchy. Can be undefined ({@code null}) if the
	 * associated hierarchy is totally unrestricted in the current context.
	 */
	protected final ISubCubeTree tree;

	/**
	 * Index of the associated hierarchy.
	 */
	protected final int hierarchyIdx;

	/**
	 * Depth of the scope on the associated hierarchy, retrieved with
	 * {@link ILocation#getLevelDepth(int)}.
	 *
	 * It is the number of coordinates of each tested location that are checked against the allowed
	 * values.
	 */
	protected final int depth;

	/**
	 * Buffer used to store the coordinates of the {@link ILocation} being tested. Used to
	 * validate that, starting with the first level of the hierarchy, the member path is part of the
	 * allowed values.
	 *
	 * @see ISubCubeTree#canAccessMemberPath(List)
	 */
	protected final Object[] pathBuffer;

	/**
	 * {@link List} wrapper around {@link #pathBuffer}.
	 */
	protected final List<Object> bufferWrapper;

	/**
	 * Constructor.
	 *
	 * @param context Current context.
	 * @param scope Current scope, the context in which the queried predicate is going to be
	 *            evaluated.
	 * @param hierarchy Hierarchy associated to the predicate.
	 */
	public PointLocationSubCubePredicate(IContext context, ILocation scope, IHierarchyInfo hierarchy) {
		// Resolved once per instance. Sub-cube changes made to the context afterwards are not seen
		// by test().
		this.tree = getSubCubeTree(context, hierarchy);
		// The hierarchy with ordinal 1 is read at index 0 of each tested location.
		this.hierarchyIdx = hierarchy.getOrdinal() - 1;
		this.depth = scope.getLevelDepth(this.hierarchyIdx);
		// One slot per checked level. With depth 0, test() passes an empty path to the tree.
		this.pathBuffer = new Object[this.depth];
		// Arrays.asList writes through to the array, so filling pathBuffer in test() updates the
		// list given to the tree without allocating.
		this.bufferWrapper = Arrays.asList(this.pathBuffer);
	}

	protected ISubCubeTree getSubCubeTree(IContext context, IHierarchyInfo hierarchy) {
		final ISubCubeProperties subCube = CubeFilter.getSubCubeFromContext(context);
		// With no sub-cube in the context, the tree stays null and every location passes.
		if (subCube != null) {
			return subCube.getSubCubeTree(hierarchy.getDimensionInfo().getName(), hierarchy.getName());
		} else {
			return null;
		}
	}

	/**
	 * Tests whether or not the coordinates of the location on the associated hierarchy are part of
	 * the sub cube of the current context.
	 *
	 * @see java.util.function.Predicate#test(java.lang.Object)
	 */
	@Override
	public boolean test(ILocation locationToTest) {
		if (this.tree == null) {
			// Unrestricted on the associated hierarchy
			return true;
		} else {
			// Only the first depth coordinates are checked. With depth 2, a deeper location is
			// judged by its first two coordinates alone.
			for (int i = 0; i < this.depth; i++) {
				// Every call overwrites all slots, so no value from a previous location is left.
				// The shared buffer means one instance must not run test() from several threads at
				// once.
				this.pathBuffer[i] = locationToTest.getCoordinate(this.hierarchyIdx, i);
			}
			return this.tree.canAccessMemberPath(this.bufferWrapper);
		}
	}

}
