package com.syvirel.biz.pivot.query.missing.impl;

import com.syvirel.biz.pivot.query.missing.IUnresolvedPath;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Default {@link IUnresolvedPath}.
 */
public class UnresolvedPath implements IUnresolvedPath, Serializable {

	private static final long serialVersionUID = 1L;

	/** The ordinal of the hierarchy. */
	protected final int hierarchyOrdinal;
	/** The path. */
	protected final String[] path;

	/**
	 * @param hierarchyOrdinal the ordinal of the hierarchy
	 * @param path the path, as the texts of its members
	 */
	public UnresolvedPath(int hierarchyOrdinal, String[] path) {
		this.hierarchyOrdinal = hierarchyOrdinal;
		this.path = path;
	}

	@Override
	public int getHierarchyOrdinal() {
		return hierarchyOrdinal;
	}

	@Override
	public String[] getPath() {
		return path;
	}

	@Override
	public int hashCode() {
		return 31 * hierarchyOrdinal + Arrays.hashCode(path);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnresolvedPath)) {
			return false;
		}
		final UnresolvedPath other = (UnresolvedPath) obj;
		return hierarchyOrdinal == other.hierarchyOrdinal && Arrays.equals(path, other.path);
	}

	@Override
	public String toString() {
		return "UnresolvedPath [hierarchy=" + hierarchyOrdinal + ", path=" + Arrays.toString(path) + "]";
	}

}
