package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;

import java.util.Iterator;
import java.util.List;

public interface IMeasureHierarchy extends IHierarchy {

	/** The name of the measures dimension (dimension and hierarchy definitions only) */
	String MEASURE_HIERARCHY = "Measures";

	/**
	 * The name of the measures hierarchy (dimension and hierarchy definitions
	 * only)
	 */
	String NATIVE_MEASURES_MEMBERS_NAME = "NativeMeasureMember";

	/** The name of the measures level (level definition only)*/
	String MEASURES_LEVEL_NAME = "MeasuresLevel";

	/**Name of the default measure, the count aggregation*/
	String COUNT_ID = "contributors.COUNT";

	String TIMESTAMP_ID = "update.TIMESTAMP";

	List<? extends IMeasureMember> retrieveMembers();

	@Override
	List<? extends IMeasureMember> retrieveMembers(int levelDepth);

	@Override
	List<? extends IMeasureMember> retrieveMembers(Object[] keys);

	@Override
	List<? extends IMeasureMember> retrieveMembers(String[] pathElementNames);

	@Override
	List<? extends IMeasureLevel> getLevels();

	@Override
	Iterator<? extends IMeasureMember> membersIterator(int levelDepth);

	@Override
	Iterator<? extends IMeasureMember> membersIterator(Object[] pathElementKeys);

	@Override
	Iterator<? extends IMeasureMember> membersIterator(String[] pathElementNames);

	@Override
	default Iterator<? extends IMeasureMember> reverseMembersIterator(Object[] beginKeys) {
		// Reverse iteration is never supported here. Every call throws, whatever the begin keys.
		throw new UnsupportedOperationException("Measure Hierarchy should not be iterated upon in reverse order");
	}

	@Override
	IMeasureHierarchy cloneWithMembers(List<? extends IMember> members);

	/**
	 * @return The default measure for aggregation
	 */
	 @Override
	 default IMeasureMember getDefaultMember() {
		 // Looks up the count measure by its key first. If neither lookup finds a member, the
		 // method returns null, so callers must handle an empty hierarchy.
		 Iterator<? extends IMeasureMember> it = membersIterator(new Object[] { COUNT_ID });
		 if (it.hasNext()) { // Should be the norm case
			 return it.next();
		 }
		 // Else we take the first member of the first level
		 it = membersIterator(0);
		 if (it.hasNext()) {
			 return it.next();
		 }
		 // No measure at all
		 return null;
	 }
}
