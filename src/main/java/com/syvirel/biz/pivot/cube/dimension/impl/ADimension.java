package com.syvirel.biz.pivot.cube.dimension.impl;

import com.selsaren.logging.MessagesCore;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;

import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Base implementation of a {@link IDimension}
 */
public abstract class ADimension<H extends IHierarchy> implements IDimension<H> {
	/** generated serial UID */
	private static final long serialVersionUID = 6877077037494745835L;

	/** Logger */
	final static Logger logger = MessagesCore.getLogger(ADimension.class);

	protected List<H> hierarchies;
	protected IDimensionInfo dimensionInfo;
	protected H defaultHierarchy;

	/**
	 * Constructor.
	 *
	 * @param hierarchies the children hierarchies.
	 * @param dimensionInfo the dimension's static information.
	 * @param defaultHierarchyName the default hierarchy name, or <code>null</code> if this dimension is expected to have a single hierarchy.
	 * @see HierarchiesUtil#extractDefaultHierarchyName(List, String)
	 */
	protected ADimension(List<H> hierarchies, IDimensionInfo dimensionInfo, String defaultHierarchyName) {
		// Resolves the default hierarchy from the list before delegating, so the stored default is
		// one of the given hierarchies.
		this(hierarchies, dimensionInfo,
				HierarchiesUtil.extractDefaultHierarchyName(hierarchies, defaultHierarchyName));
	}

	/**
	 * Constructor.
	 *
	 * @param hierarchies the children hierarchies.
	 * @param dimensionInfo the dimension's static information.
	 * @param defaultHierarchy the default hierarchy.
	 */
	protected ADimension(List<H> hierarchies, IDimensionInfo dimensionInfo, H defaultHierarchy) {
		// The list is kept as given, not copied. getHierarchies returns this same list, so changes
		// the caller makes to it are seen here.
		this.hierarchies = hierarchies;
		this.dimensionInfo = dimensionInfo;
		this.defaultHierarchy = defaultHierarchy;
	}

	@Override
	public IDimensionInfo getDimensionInfo() {
		return this.dimensionInfo;
	}

	@Override
	public List<H> getHierarchies() {
		return this.hierarchies;
	}

	@Override
	public H getDefaultHierarchy() {
		return this.defaultHierarchy;
	}

	@Override
	public String getName() {
		// Name, ordinal and properties come from dimensionInfo, so dimensionInfo must be non-null
		// before any of these getters is called.
		return this.dimensionInfo.getName();
	}

	@Override
	public int getOrdinal() {
		return this.dimensionInfo.getOrdinal();
	}

	@Override
	public Properties getProperties() {
		return this.dimensionInfo.getProperties();
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " [name=" + this.dimensionInfo.getName() + "]";
	}

}
