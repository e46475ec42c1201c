package com.syvirel.biz.pivot.query.missing;

/**
 * The path of members, on a hierarchy, that a location names but that the cube does not hold.
 */
public interface IUnresolvedPath {

	/**
	 * @return the ordinal of the hierarchy
	 */
	int getHierarchyOrdinal();

	/**
	 * @return the path, as the texts of its members
	 */
	String[] getPath();

}
