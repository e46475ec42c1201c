package com.syvirel.biz.pivot.context.subcube.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.impl.AContextValue;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.ISubCubeTree;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The intersection of several {@link SubCubeProperties}: something is granted when all of them
 * grant it.
 */
public class IntersectedSubCubeProperties extends AContextValue implements ISubCubeProperties {

	private static final long serialVersionUID = 1L;

	/** The intersected properties. */
	protected final List<SubCubeProperties> parts;

	private IntersectedSubCubeProperties(final List<SubCubeProperties> parts) {
		this.parts = parts;
	}

	/**
	 * Intersects subcube properties. Nested intersections are flattened.
	 *
	 * @param properties the properties, each a {@link SubCubeProperties} or an intersection
	 * @return the intersection, or the single properties left once duplicates are removed
	 */
	public static ISubCubeProperties intersect(final ISubCubeProperties... properties) {
		final LinkedHashSet<SubCubeProperties> flat = new LinkedHashSet<>();
		for (final ISubCubeProperties p : properties) {
			if (p instanceof IntersectedSubCubeProperties) {
				flat.addAll(((IntersectedSubCubeProperties) p).parts);
			} else if (p instanceof SubCubeProperties) {
				flat.add((SubCubeProperties) p);
			} else {
				throw new IllegalArgumentException("Cannot intersect " + p);
			}
		}
		if (flat.size() == 1) {
			return flat.iterator().next();
		}
		return new IntersectedSubCubeProperties(new ArrayList<>(flat));
	}

	/**
	 * @return the intersected properties
	 */
	public List<SubCubeProperties> getIntersectedSubCubeProperties() {
		return parts;
	}

	@Override
	public Class<ISubCubeProperties> getContextInterface() {
		return ISubCubeProperties.class;
	}

	@Override
	public boolean isAccessGranted() {
		return parts.stream().allMatch(SubCubeProperties::isAccessGranted);
	}

	@Override
	public Map<String, Set<String>> getRestrictedHierarchies() {
		final Map<String, Set<String>> result = new HashMap<>();
		for (final SubCubeProperties p : parts) {
			p.getRestrictedHierarchies().forEach((dim, hiers) -> result.computeIfAbsent(dim, k -> new HashSet<>()).addAll(hiers));
		}
		return result;
	}

	/**
	 * The deepest restriction of the parts, {@code -1} when none restricts the hierarchy.
	 */
	@Override
	public int isHierarchyRestricted(final String dimension, final String hierarchy) {
		int result = -1;
		for (final SubCubeProperties p : parts) {
			result = Math.max(result, p.isHierarchyRestricted(dimension, hierarchy));
		}
		return result;
	}

	@Override
	public ISubCubeProperties removeRestriction(final String dimension, final String hierarchy) {
		return intersect(parts.stream().map(p -> p.removeRestriction(dimension, hierarchy)).toArray(ISubCubeProperties[]::new));
	}

	/**
	 * The tree intersecting the trees of the parts that restrict the hierarchy.
	 */
	@Override
	public ISubCubeTree getSubCubeTree(final String dimension, final String hierarchy) {
		final List<SubCubeNode> nodes = new ArrayList<>();
		ISubCubeTree single = null;
		int restricting = 0;
		for (final SubCubeProperties p : parts) {
			final ISubCubeTree tree = p.getSubCubeTree(dimension, hierarchy);
			if (tree != null) {
				single = tree;
				restricting++;
				nodes.addAll(((SubCubeTree) tree).getNodes());
			}
		}
		return restricting <= 1 ? single : new SubCubeTree(nodes);
	}

	/**
	 * The member paths all the restricting parts grant.
	 */
	@Override
	public Set<List<?>> getGrantedMembers(final String dimension, final String hierarchy) {
		Set<List<?>> result = null;
		for (final SubCubeProperties p : parts) {
			final Set<List<?>> granted = p.getGrantedMembers(dimension, hierarchy);
			if (granted != null) {
				if (result == null) {
					result = new HashSet<>(granted);
				} else {
					result.retainAll(granted);
				}
			}
		}
		return result;
	}

	@Override
	public boolean isMeasureGranted(final String measure) {
		return parts.stream().allMatch(p -> p.isMeasureGranted(measure));
	}

	@Override
	public ISubCubeProperties intersect(final ISubCubeProperties other) {
		return intersect(this, other);
	}

	/**
	 * {@code -1} when a part refuses the location, else the greatest limited hierarchy of the parts.
	 */
	@Override
	public int isLocationGranted(final List<? extends IHierarchyInfo> hierarchicalDims, final ILocation location) {
		int result = 0;
		for (final SubCubeProperties p : parts) {
			final int granted = p.isLocationGranted(hierarchicalDims, location);
			if (granted < 0) {
				return -1;
			}
			result = Math.max(result, granted);
		}
		return result;
	}

	/**
	 * {@code null} when a part refuses the location, else the limited hierarchies of all the parts.
	 */
	@Override
	public Set<Integer> isLocationGrantedMultiple(final List<? extends IHierarchyInfo> hierarchicalDims, final ILocation location) {
		final Set<Integer> result = new HashSet<>();
		for (final SubCubeProperties p : parts) {
			final Set<Integer> limited = p.isLocationGrantedMultiple(hierarchicalDims, location);
			if (limited == null) {
				return null;
			}
			result.addAll(limited);
		}
		return result;
	}

	@Override
	public ISubCubeProperties clone() {
		return intersect(parts.stream().map(SubCubeProperties::clone).toArray(ISubCubeProperties[]::new));
	}

	@Override
	public int hashCode() {
		return new HashSet<>(parts).hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof IntersectedSubCubeProperties
				&& new HashSet<>(parts).equals(new HashSet<>(((IntersectedSubCubeProperties) obj).parts));
	}

	@Override
	public String toString() {
		return "IntersectedSubCubeProperties" + parts;
	}

}
