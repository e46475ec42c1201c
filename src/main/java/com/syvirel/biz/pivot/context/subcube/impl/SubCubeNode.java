package com.syvirel.biz.pivot.context.subcube.impl;

import com.syvirel.biz.pivot.context.subcube.impl.SubCubeProperties.LocationState;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.AxisMember;
import com.syvirel.fwk.filtering.ICondition;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node of the tree of the members a subcube grants on a hierarchy. The children of a node are
 * keyed by the members granted on the next level: a discriminator, its text, a {@code null}
 * wildcard or an {@link ICondition} on the discriminators. A node without children grants
 * everything below it.
 */
public class SubCubeNode implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The children, by granted member. */
	protected final Map<Object, SubCubeNode> children = new LinkedHashMap<>();

	/** The conditions among the keys of the children. */
	protected final List<ICondition> conditions = new ArrayList<>();

	/** The deepest level index a granted path below this node reaches, in a one-cell array. */
	protected final int[] restrictionMaximumDepth = new int[] { 0 };

	/**
	 * @return the children, by granted member
	 */
	public Map<Object, SubCubeNode> getChildren() {
		return children;
	}

	/**
	 * @return the conditions among the keys of the children
	 */
	public List<ICondition> getConditions() {
		return conditions;
	}

	/**
	 * @return the deepest level index a granted path below this node reaches
	 */
	public int getRestrictionMaximumDepth() {
		return restrictionMaximumDepth[0];
	}

	/**
	 * Grants a path of members.
	 *
	 * @param level the level index of this node's children in the path
	 * @param memberPath the granted path, from the first level
	 */
	public void addConditions(int level, List<?> memberPath) {
		if (level >= memberPath.size()) {
			return;
		}
		restrictionMaximumDepth[0] = Math.max(restrictionMaximumDepth[0], memberPath.size() - 1);
		final Object key = memberPath.get(level);
		SubCubeNode child = children.get(key);
		if (child == null) {
			child = new SubCubeNode();
			children.put(key, child);
			if (key instanceof ICondition) {
				conditions.add((ICondition) key);
			}
		}
		child.addConditions(level + 1, memberPath);
	}

	/**
	 * @param discriminator a member of the next level
	 * @return the children granting it
	 */
	protected List<SubCubeNode> matchingChildren(Object discriminator) {
		final List<SubCubeNode> result = new ArrayList<>(1);
		final SubCubeNode exact = children.get(discriminator);
		if (exact != null) {
			result.add(exact);
		} else if (discriminator != null && children.get(discriminator.toString()) != null) {
			result.add(children.get(discriminator.toString()));
		}
		if (discriminator != null && children.containsKey(null)) {
			result.add(children.get(null));
		}
		for (final ICondition condition : conditions) {
			if (condition.evaluate(discriminator)) {
				result.add(children.get(condition));
			}
		}
		return result;
	}

	/**
	 * Tells whether a member can be seen: it is granted, below a granted member, or above one.
	 *
	 * @param level the level index of this node's children
	 * @param memberPath the path of the member, from the first level
	 * @return whether the member can be seen
	 */
	public boolean canAccessMember(int level, List<IAxisMember> memberPath) {
		if (children.isEmpty() || level >= memberPath.size()) {
			return true;
		}
		for (final SubCubeNode child : matchingChildren(memberPath.get(level).getDiscriminator())) {
			if (child.canAccessMember(level + 1, memberPath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tells how much of a location path is granted. A {@code null} coordinate stands for any member
	 * and a collection for several members.
	 *
	 * @param level the level index of this node's children
	 * @param path the path of the location, from the first level
	 * @return {@link LocationState#FULL_ACCESS} when the whole path is granted,
	 *         {@link LocationState#CHILDREN_LIMITED_ACCESS} when only some members below it are, and
	 *         {@link LocationState#NO_ACCESS} otherwise
	 */
	public LocationState canAccessLocation(int level, List<Object> path) {
		if (children.isEmpty()) {
			return LocationState.FULL_ACCESS;
		}
		if (level >= path.size() || path.get(level) == null) {
			return LocationState.CHILDREN_LIMITED_ACCESS;
		}
		final Object coordinate = path.get(level);
		if (coordinate instanceof Collection<?>) {
			LocationState worst = LocationState.FULL_ACCESS;
			boolean anyGranted = false;
			for (final Object member : (Collection<?>) coordinate) {
				final LocationState state = canAccessMemberOfLocation(level, path, member);
				anyGranted |= state != LocationState.NO_ACCESS;
				if (state.value > worst.value) {
					worst = state;
				}
			}
			return anyGranted && worst == LocationState.NO_ACCESS ? LocationState.CHILDREN_LIMITED_ACCESS : worst;
		}
		return canAccessMemberOfLocation(level, path, coordinate);
	}

	private LocationState canAccessMemberOfLocation(int level, List<Object> path, Object member) {
		LocationState best = LocationState.NO_ACCESS;
		for (final SubCubeNode child : matchingChildren(member)) {
			final LocationState state = child.canAccessLocation(level + 1, path);
			if (state.value < best.value) {
				best = state;
			}
		}
		return best;
	}

	/**
	 * Collects the granted members of a hierarchy that match a path of discriminators.
	 *
	 * @param hierarchy the hierarchy
	 * @param path the path, {@code null} standing for any member
	 * @param parent the member above this node's children
	 * @param result receives the members at the depth of the path
	 */
	public void retrieveAxisMembers(IAxisHierarchy hierarchy, Object[] path, IAxisMember parent, Set<IAxisMember> result) {
		retrieve(hierarchy, parent, result, path.length, (member, depth) -> path[depth] == null || path[depth].equals(member.getDiscriminator()));
	}

	/**
	 * Collects the granted members of a hierarchy that match a path of member names.
	 *
	 * @param hierarchy the hierarchy
	 * @param path the path, {@code null} standing for any member
	 * @param parent the member above this node's children
	 * @param result receives the members at the depth of the path
	 */
	public void retrieveAxisMembers(IAxisHierarchy hierarchy, String[] path, IAxisMember parent, Set<IAxisMember> result) {
		retrieve(hierarchy, parent, result, path.length, (member, depth) -> path[depth] == null || path[depth].equals(member.getName()));
	}

	/** Tells whether a member matches the path at its depth. */
	@FunctionalInterface
	protected interface IPathMatcher {
		boolean matches(IAxisMember member, int depth);
	}

	private void retrieve(IAxisHierarchy hierarchy, IAxisMember parent, Set<IAxisMember> result, int pathLength, IPathMatcher matcher) {
		final int depth = parent.getDepth() + 1;
		if (depth >= pathLength) {
			return;
		}
		final List<? extends IAxisMember> candidates = depth == 0 ? hierarchy.retrieveMembers(0) : hierarchy.getChildren(parent);
		for (final IAxisMember candidate : candidates) {
			if (!matcher.matches(candidate, depth)) {
				continue;
			}
			final List<SubCubeNode> granting = children.isEmpty() ? List.of(this) : matchingChildren(candidate.getDiscriminator());
			for (final SubCubeNode child : granting) {
				if (depth == pathLength - 1) {
					result.add(candidate);
					break;
				}
				child.retrieve(hierarchy, candidate, result, pathLength, matcher);
			}
		}
	}

	@Override
	public String toString() {
		return "SubCubeNode" + children;
	}

	/**
	 * The members of a level that all the nodes of an intersection grant.
	 */
	public static class SubCubeNodeIntersection {

		/** The granted members. */
		protected final Set<IAxisMember> leaves = new HashSet<>();

		/**
		 * @param hierarchy the hierarchy
		 * @param maxDepth the depth of the members
		 * @param nodes the intersected nodes
		 * @param rootMember the root of the hierarchy
		 */
		public SubCubeNodeIntersection(IAxisHierarchy hierarchy, int maxDepth, List<SubCubeNode> nodes, IAxisMember rootMember) {
			for (final IAxisMember member : hierarchy.retrieveMembers(maxDepth)) {
				final List<IAxisMember> path = AxisMember.getPath(member);
				boolean granted = true;
				for (int i = 0; i < nodes.size() && granted; i++) {
					granted = nodes.get(i).canAccessMember(0, path);
				}
				if (granted) {
					leaves.add(member);
				}
			}
		}

		/**
		 * @return the granted members
		 */
		public Set<IAxisMember> getLeaves() {
			return leaves;
		}

	}

}
