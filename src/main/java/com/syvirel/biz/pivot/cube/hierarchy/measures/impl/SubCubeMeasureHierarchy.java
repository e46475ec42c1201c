/*
 * Presents a measure hierarchy through the sub-cube restrictions found in the context and hides
 * the measures that the sub-cube does not grant. Member queries and iterators are forwarded to the
 * wrapped hierarchy, and each result passes through one of two filterMeasureMembers overloads.
 * Levels are wrapped in the inner SubCubeMeasureLevel, whose members pass through the same list
 * filter using the outer hierarchy's context. When no sub-cube is present, or it does not restrict
 * this hierarchy, results pass through unchanged.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.selsaren.util.impl.AFilteringIterator;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.impl.ASubCubeHierarchy;
import com.syvirel.biz.pivot.context.subcube.impl.ASubCubeLevel;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureLevel;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SubCubeMeasureHierarchy extends ASubCubeHierarchy<IMeasureHierarchy> implements IMeasureHierarchy {

	/** serialVersionUID */
	private static final long serialVersionUID = 3346780548861064878L;

	/**
	 * Type of the measure hierarchy plugins
	 */
	public static final String PLUGIN_TYPE = "SubCube-Measures";

	/**
	 * Instantiates a new SubCubeMeasureHierarchy
	 * 
	 * @param context
	 *            the context in which the underlying hierarchy see is defined
	 * @param measureHierarchy
	 *            the underlying measure hierarchy
	 */
	public SubCubeMeasureHierarchy(IContext context, IMeasureHierarchy measureHierarchy) {
		super(context, measureHierarchy);
	}

	/**
	 * Builds new level wrappers on every call, so each getLevels call returns a distinct list.
	 */
	protected List<? extends IMeasureLevel> createFilteredLevels() {
		List<IMeasureLevel> filteredLevels = new ArrayList<IMeasureLevel>();
		for (IMeasureLevel level : element.getLevels()) {
			filteredLevels.add(new SubCubeMeasureLevel(level));
		}
		return filteredLevels;
	}

	@Override
	public List<? extends IMeasureLevel> getLevels() {
		return (List<? extends IMeasureLevel>) Collections.unmodifiableList(createFilteredLevels());
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers() {
		return filterMeasureMembers(element.retrieveMembers());
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(int depth) {
		return filterMeasureMembers(element.retrieveMembers(depth));
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(String[] stringPath) {
		return filterMeasureMembers(element.retrieveMembers(stringPath));
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(Object[] objectPath) {
		return filterMeasureMembers(element.retrieveMembers(objectPath));
	}

	@Override
	public Iterator<? extends IMeasureMember> membersIterator(int depth) {
		return filterMeasureMembers(element.membersIterator(depth));
	}

	@Override
	public Iterator<? extends IMeasureMember> membersIterator(String[] stringPath) {
		return filterMeasureMembers(element.membersIterator(stringPath));
	}

	@Override
	public Iterator<? extends IMeasureMember> membersIterator(Object[] objectPath) {
		return filterMeasureMembers(element.membersIterator(objectPath));
	}

	protected List<? extends IMeasureMember> filterMeasureMembers(List<? extends IMeasureMember> members) {
		// A result other than -1 from isHierarchyRestricted, looked up by dimension name and
		// hierarchy name, means this hierarchy is restricted.
		final ISubCubeProperties subCubeProperties = context.get(ISubCubeProperties.class);
		// Filter only when a SubCube is defined and restricts this hierarchy
		if (subCubeProperties != null && subCubeProperties.isHierarchyRestricted(element.getHierarchyInfo().getDimensionInfo().getName(), element.getName()) != -1) {
			// A restricted hierarchy yields a fresh list; an unrestricted one returns the wrapped
			// hierarchy's list itself.
			List<IMeasureMember> filteredMembers = new ArrayList<IMeasureMember>();
			// Example: for members A, B and C with only A and C granted, the result is A and C; if
			// access is not granted at all, the result is empty whatever the measure grants say.
			if (subCubeProperties.isAccessGranted()) {
				for (IMeasureMember member : members) {
					if (subCubeProperties.isMeasureGranted(member.getName())) {
						filteredMembers.add(member);
					}
				}
			}
			return filteredMembers;
		} else {
			return members;
		}
	}

	protected Iterator<? extends IMeasureMember> filterMeasureMembers(Iterator<? extends IMeasureMember> iterator) {
		// Here the sub-cube is obtained through CubeFilter rather than read straight from the
		// context.
		final ISubCubeProperties subCubeProperties = CubeFilter.getSubCubeFromContext(context);
		// Filter only when a SubCube is defined and restricts this hierarchy
		if (subCubeProperties != null && subCubeProperties.isHierarchyRestricted(element.getHierarchyInfo().getDimensionInfo().getName(), element.getName()) != -1) {
			// Filtering is lazy: members are tested against isMeasureGranted as the iterator
			// advances.
			return new SubCubeFilterIterator(iterator, subCubeProperties);
		} else {
			return iterator;
		}
	}

	/**
	 * Non-static, so that getMembers reaches the enclosing hierarchy's context and filter.
	 */
	public class SubCubeMeasureLevel extends ASubCubeLevel<IMeasureLevel> implements IMeasureLevel {

		/** serialVersionUID */
		private static final long serialVersionUID = -6928390127821432989L;

		public SubCubeMeasureLevel(IMeasureLevel level) {
			super(level);
		}

		@Override
		public List<? extends IMeasureMember> getMembers() {
			return filterMeasureMembers(element.getMembers());
		}

		@Override
		public String getType() {
			// Reports the sub-cube measures plugin type instead of the wrapped level's type.
			return PLUGIN_TYPE;
		}

		@Override
		public final IMeasureLevel clone() {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public IMeasureHierarchy cloneWithMembers(List<? extends IMember> members) {
		// Copies are not supported through this wrapper; callers get an
		// UnsupportedOperationException, as with the level's clone.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isEmpty() {
		// Passes this wrapper rather than the wrapped hierarchy, so any member calls the helper
		// makes on it go through the sub-cube filter.
		return MeasureHierarchy.isEmpty(this);
	}

	/**
	 * Filter that will remove members that do not match a particular
	 * {@link ISubCubeProperties}
	 */
	protected static class SubCubeFilterIterator extends AFilteringIterator<IMeasureMember> {
		/**
		 * This subCube properties via which we filter hes content.
		 */
		protected final ISubCubeProperties subCube;

		/**
		 * Constructor.
		 * 
		 * @param underlying
		 *            underlying iterator
		 * @param subCube
		 *            {@link ISubCubeProperties} to use to match
		 */
		public SubCubeFilterIterator(Iterator<? extends IMeasureMember> underlying, ISubCubeProperties subCube) {
			super(underlying);
			this.subCube = subCube;
			// Runs only after subCube is assigned, because match reads that field.
			computeNext();
		}

		@Override
		protected boolean match(IMeasureMember elem) {
			// Measures are matched by name alone.
			return subCube.isMeasureGranted(elem.getName());
		}
	}
}
