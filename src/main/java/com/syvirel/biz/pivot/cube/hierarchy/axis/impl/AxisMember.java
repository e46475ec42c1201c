package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.OlapElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An axis member is a {@link OlapElement} which path is specific to a {@link RootAxisHierarchy} :
 * it encapsulates an object (discriminator), possesses a parent and a position in a hierarchy path.
 */
public class AxisMember extends OlapElement implements IAxisMember {

	/** serialVersionUID */
	private static final long serialVersionUID = -7193428436141424879L;

	/** Object associated to this member */
	protected final Object discriminator;

	/** Pre-computed hashcode */
	protected final int hashcode;

	/** Parent in hierarchy, <code>null</code> if first level. */
	protected final IAxisMember parent;

	/** Hierarchy level */
	protected final ILevelInfo levelInfo;

	/**
	 * Constructor.
	 * 
	 * @param discriminator The object associated to this member.
	 * @param name The name associated to this member (formatted discriminator).
	 * @param levelInfo The hierarchy level info
	 * @param parent Parent in hierarchy path, can be <code>null</code> if first level.
	 */
	public AxisMember(Object discriminator, String name, ILevelInfo levelInfo, IAxisMember parent) {
		// The assignments come before the checks because the error messages below read levelInfo,
		// and the data-member message also reads parent through getObjectPath().
		super(name);
		this.discriminator = discriminator;
		this.parent = parent;
		this.levelInfo = levelInfo;

		if (null == name) {
			throw new IllegalArgumentException("The name of a member cannot be null" + "(level "
					+ levelInfo.getName() + ", hierarchy " + levelInfo.getHierarchyInfo().getName() + ")");
		}
		if (name.isEmpty()) {
			throw new IllegalArgumentException("The name of a member cannot be empty" + "(level "
					+ levelInfo.getName() + ", hierarchy " + levelInfo.getHierarchyInfo().getName() + ")");
		}
		if (null == discriminator) {
			throw new IllegalArgumentException("Discriminator cannot be null." + "(level "
					+ levelInfo.getName() + ", hierarchy " + levelInfo.getHierarchyInfo().getName() + ")");
		}

		// Rules: "_DATAMEMBER_" is never a root discriminator, and once a path enters a data
		// member every descendant must be a data member too.
		if (null == parent) {
			if ("_DATAMEMBER_".equals(discriminator)) {
				throw new IllegalArgumentException("A data member cannot be on the first level of a hierarchy" + "(level "
						+ levelInfo.getName() + ", hierarchy " + levelInfo.getHierarchyInfo().getName() + ")");
			}
		} else {
			if ("_DATAMEMBER_".equals(parent.getDiscriminator())
					&& !"_DATAMEMBER_".equals(discriminator)) {
				throw new IllegalArgumentException("The child of a data member can only be a data member: "
						+ Arrays.toString(this.getObjectPath()) + " (level " + levelInfo.getName() + ", hierarchy "
						+ levelInfo.getHierarchyInfo().getName() + ")");
			}
		}

		// Runs last because it reads discriminator and parent. An override in a subclass runs
		// before that subclass's own fields are initialised.
		this.hashcode = computeHashCode();
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return levelInfo.getHierarchyInfo();
	}

	@Override
	public ILevelInfo getLevelInfo() {
		return levelInfo;
	}

	@Override
	public Object getDiscriminator() {
		return discriminator;
	}

	@Override
	public IAxisMember getParent() {
		return this.parent;
	}

	@Override
	public Object[] getObjectPath() {
		// Assumes the parent chain has exactly getDepth() ancestors. For example, a member at
		// ordinal 2 gives [root, child, this]; a shorter chain fails on a null parent.
		final Object[] path = new Object[getDepth() + 1];

		IAxisMember m = this;
		for (int i = path.length - 1; i >= 0; i--) {
			path[i] = m.getDiscriminator();
			m = m.getParent();
		}
		return path;
	}

	@Override
	public int getDepth() {
		return this.levelInfo.getOrdinal();
	}

	// ==========================================================================
	// Equality
	// ==========================================================================
	@Override
	public int hashCode() {
		return this.hashcode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final AxisMember other = (AxisMember) obj;
		if (this.discriminator == null) {
			if (other.discriminator != null) {
				return false;
			}
		} else if (!this.discriminator.equals(other.discriminator)) {
			return false;
		}

		// The cached hash already includes the whole ancestor chain, so a mismatch here avoids the
		// recursive parent comparison below.
		if (this.hashcode != other.hashcode) {
			return false;
		}

		if (this.parent == null) {
			return other.parent == null;
		}

		// Recurses up the ancestor chain, so equality covers the whole path and not just the
		// discriminator.
		return this.parent.equals(other.parent);
	}

	/**
	 * Compute the custom hashcode of this member.
	 * 
	 * @return hashcode.
	 */
	protected int computeHashCode() {
		int hash = (this.discriminator == null) ? 0 : this.discriminator.hashCode();

		if (this.parent != null) {
			hash = 31 * hash + this.parent.hashCode();
		}

		return hash;
	}

	@Override
	public IAxisMember clone() {
		// No need to clone as this class is immutable!
		return this;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder(96);
		builder.append(this.getClass().getSimpleName());
		builder.append(" [discriminator=");
		builder.append(this.discriminator);
		builder.append(", depth=");
		builder.append(getDepth());
		builder.append(", path=");
		builder.append(Arrays.toString(getObjectPath()));
		builder.append(']');
		return builder.toString();
	}

	// ==========================================================================
	// Static members utility methods
	// ==========================================================================

	/**
	 * Return the path from a root member to this member.<br/>
	 * The path is its (key, child) pair chain in the correct (ancestor to child) order. For root
	 * members, it's just their (key, value) pair.<br/>
	 * <br/>
	 * Ex: fashion / saison / femme / pantacollant<br/>
	 * fashion's path is "/fashion"<br/>
	 * saison's path is "/fashion/saison"<br/>
	 * femme's path is "/fashion/saison/femme"<br/>
	 * pantacollant's path is "/fashion/saison/femme/pantacollant"<br/>
	 * 
	 * @param m the member to get the path from
	 * @return List of members forming the path from the root.
	 */
	public static List<IAxisMember> getPath(IAxisMember m) {
		// Recursion depth equals the member's depth. The root creates a new mutable list and each
		// level appends itself, so the list runs from root to m.
		if (m.getParent() == null) {
			List<IAxisMember> path = new ArrayList<>();
			path.add(m);
			return path;
		} else {
			List<IAxisMember> path = getPath(m.getParent());
			path.add(m);
			return path;
		}
	}

	/**
	 * Returns m itself when m has no parent.
	 */
	public static IAxisMember getHighestAncestor(IAxisMember m) {
		IAxisMember result = m;
		for (IAxisMember p = m.getParent(); null != p; p = p.getParent()) {
			result = p;
		}
		return result;
	}

	/**
	 * Valid depths run from 0 to m.getDepth(). The walk relies on depth decreasing by one per
	 * parent, e.g. depth 3 asking for 1 steps up twice.
	 */
	public static IAxisMember getAncestorAtDepth(IAxisMember m, int depth) {
		if (depth > m.getDepth() || depth < 0) {
			throw new IllegalArgumentException(Integer.toString(depth));
		}
		IAxisMember result = m;
		while (result.getDepth() != depth) {
			result = result.getParent();
		}
		return result;
	}

}
