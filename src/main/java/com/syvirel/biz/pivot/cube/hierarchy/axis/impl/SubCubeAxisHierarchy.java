package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.selsaren.util.impl.AFilteringIterator;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.ISubCubeTree;
import com.syvirel.biz.pivot.context.subcube.impl.ASubCubeHierarchy;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The view of an axis hierarchy restricted by the subcube of a context: only the members the
 * subcube grants can be seen. Without restriction on the hierarchy, the view shows all its members.
 */
public class SubCubeAxisHierarchy extends ASubCubeHierarchy<IAxisHierarchy> implements IAxisHierarchy {

	private static final long serialVersionUID = 1L;

	/**
	 * @param context the context holding the subcube
	 * @param hierarchy the restricted hierarchy
	 */
	public SubCubeAxisHierarchy(IContext context, IAxisHierarchy hierarchy) {
		super(context, hierarchy);
	}

	/**
	 * @return the tree of the granted members, {@code null} if the hierarchy is not restricted
	 */
	protected ISubCubeTree getRestriction() {
		final ISubCubeProperties subCube = CubeFilter.getSubCubeFromContext(context);
		if (subCube == null || subCube.isHierarchyRestricted(
				element.getHierarchyInfo().getDimensionInfo().getName(), element.getName()) == -1) {
			return null;
		}
		return subCube.getSubCubeTree(element.getHierarchyInfo().getDimensionInfo().getName(), element.getName());
	}

	/**
	 * @return whether the subcube grants no access at all
	 */
	protected boolean isAccessDenied() {
		final ISubCubeProperties subCube = CubeFilter.getSubCubeFromContext(context);
		return subCube != null && !subCube.isAccessGranted();
	}

	/**
	 * @return whether a member is granted by a restriction ({@code null} granting all)
	 */
	protected static boolean isGranted(final ISubCubeTree restriction, final IAxisMember member) {
		return member != null && (restriction == null || restriction.canAccessMember(AxisMember.getPath(member)));
	}

	/**
	 * @return the granted members of a list, in their order
	 */
	protected List<? extends IAxisMember> filter(final List<? extends IAxisMember> members) {
		if (isAccessDenied()) {
			return Collections.emptyList();
		}
		final ISubCubeTree restriction = getRestriction();
		if (restriction == null) {
			return members;
		}
		final List<IAxisMember> granted = new ArrayList<>();
		for (final IAxisMember member : members) {
			if (isGranted(restriction, member)) {
				granted.add(member);
			}
		}
		return granted;
	}

	/**
	 * @return the granted members of an iteration, filtered as the caller advances
	 */
	protected Iterator<? extends IAxisMember> filter(final Iterator<? extends IAxisMember> members) {
		if (isAccessDenied()) {
			return Collections.emptyIterator();
		}
		final ISubCubeTree restriction = getRestriction();
		return restriction == null ? members : new GrantedMembersIterator(members, restriction);
	}

	/**
	 * @return the member if it is granted, else {@code null}
	 */
	protected IAxisMember filter(final IAxisMember member) {
		return !isAccessDenied() && isGranted(getRestriction(), member) ? member : null;
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(int level) {
		return filter(element.retrieveMembers(level));
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(Object[] path) {
		return filter(element.retrieveMembers(path));
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(String[] path) {
		return filter(element.retrieveMembers(path));
	}

	@Override
	public Iterator<? extends IAxisMember> membersIterator(int level) {
		return filter(element.membersIterator(level));
	}

	@Override
	public Iterator<? extends IAxisMember> membersIterator(Object[] path) {
		return filter(element.membersIterator(path));
	}

	@Override
	public Iterator<? extends IAxisMember> membersIterator(String[] path) {
		return filter(element.membersIterator(path));
	}

	@Override
	public Iterator<? extends IAxisMember> reverseMembersIterator(Object[] path) {
		return filter(element.reverseMembersIterator(path));
	}

	@Override
	public IAxisMember getChild(IAxisMember parent, Object discriminator) {
		return filter(element.getChild(parent, discriminator));
	}

	@Override
	public IAxisMember retrieveChild(IAxisMember parent, String toStringRepresentation) {
		return filter(element.retrieveChild(parent, toStringRepresentation));
	}

	@Override
	public List<? extends IAxisMember> getChildren(IAxisMember parent) {
		return filter(element.getChildren(parent));
	}

	@Override
	public Iterator<? extends IAxisMember> getChildrenIterator(IAxisMember member) {
		return filter(element.getChildrenIterator(member));
	}

	/**
	 * The estimate of the whole hierarchy, an upper bound of the granted members.
	 */
	@Override
	public int estimateLevelCardinality(int depth) {
		return element.estimateLevelCardinality(depth);
	}

	/**
	 * The estimate of the whole hierarchy, an upper bound of the granted children.
	 */
	@Override
	public int estimateChildren(IAxisMember parent) {
		return element.estimateChildren(parent);
	}

	@Override
	public boolean hasMdxLeafMember(int levelDepth) {
		return element.hasMdxLeafMember(levelDepth);
	}

	@Override
	public IAxisMember getDefaultMember() {
		return element.getDefaultMember();
	}

	/**
	 * Empty when no member of the deepest level is granted.
	 */
	@Override
	public boolean isEmpty() {
		return element.isEmpty() || !membersIterator(element.getLevels().size() - 1).hasNext();
	}

	/** Iterates over the granted members of an iteration. */
	protected static class GrantedMembersIterator extends AFilteringIterator<IAxisMember> {

		/** The granted members. */
		protected final ISubCubeTree restriction;

		/**
		 * @param underlying the iteration to filter
		 * @param restriction the granted members
		 */
		public GrantedMembersIterator(Iterator<? extends IAxisMember> underlying, ISubCubeTree restriction) {
			super(underlying);
			this.restriction = restriction;
			// match reads the restriction, set only after super returns
			computeNext();
		}

		@Override
		protected boolean match(IAxisMember member) {
			return isGranted(restriction, member);
		}

	}

}
