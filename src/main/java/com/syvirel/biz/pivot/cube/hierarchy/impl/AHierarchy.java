/*
 * Base hierarchy that holds an IHierarchyInfo and answers ordinal, name and toString from it
 * through getHierarchyInfo. A subclass that overrides that getter changes all three.
 */
package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.logging.MessagesCore;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;

import java.util.logging.Logger;

/**
 * Base implementation of {@link IHierarchy}
 *
 */
public abstract class AHierarchy implements IHierarchy {

	/**
	 * Serial UID
	 */
	private static final long serialVersionUID = 6877077037494745835L;
	/**
	 * Logger
	 */
	final static Logger logger = MessagesCore.getLogger(AHierarchy.class);

	/**
	 * Hierarchy info
	 */
	protected final IHierarchyInfo hierarchyInfo;

	/**
	 * Build an hierarchy
	 * 
	 * @param hierarchyInfo the hierarchy info
	 */
	protected AHierarchy(final IHierarchyInfo hierarchyInfo) {
		this.hierarchyInfo = hierarchyInfo;

		// A null info aborts construction with IxdaRoRuntimeException, so the getters below can
		// dereference it without null checks.
		if (hierarchyInfo == null) {
			throw new IxdaRoRuntimeException("The hierarchy info is null: unable to create the hierarchy");
		}
	}

	@Override
	public int getOrdinal() {
		return getHierarchyInfo().getOrdinal();
	}

	@Override
	public String getName() {
		return getHierarchyInfo().getName();
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return hierarchyInfo;
	}

	@Override
	public String toString() {
		// The string form is just the name held in the hierarchy info.
		return getName();
	}

}
