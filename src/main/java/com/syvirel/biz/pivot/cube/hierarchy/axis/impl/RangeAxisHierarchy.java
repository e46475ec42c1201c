package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.ixdaro.biz.pivot.cube.hierarchy.axis.impl.IAxisHierarchyBase;
import com.selsaren.util.IRangeUnion;
import com.selsaren.util.impl.RangeUtil;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisMember;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

/**
 * Standard implementation of {@link IAxisHierarchy}
 * which is based on a {@link IAxisHierarchyBase} and a range of epochs.
 * The members that do not exist in this range of epochs
 * are hidden to the users.
 *
 */
public class RangeAxisHierarchy implements IAxisHierarchy {

	private static final long serialVersionUID = -1746245651074115325L;

	/** Internal structure which hold the members of this hierarchy */
	protected final IAxisHierarchyBase base;
	/** From epoch */
	protected final long fromEpoch;
	/** To epoch */
	protected final long toEpoch;
	/** Predicate to filter mvMembers given the epoch range */
	protected final Predicate<IMultiVersionAxisMember> epochPredicate;

	/**
	 * Constructor
	 * @param underlyingBase base hierarchy
	 * @param fromEpoch first epoch of the range
	 * @param toEpoch last epoch of the range
	 */
	public RangeAxisHierarchy(IAxisHierarchyBase underlyingBase, long fromEpoch, long toEpoch) {
		this.base = underlyingBase;
		this.fromEpoch = fromEpoch;
		this.toEpoch = toEpoch;
		// Built once and passed to every base lookup, so every query sees only members existing
		// somewhere in [fromEpoch, toEpoch].
		this.epochPredicate = new RangeEpochPredicate(this.fromEpoch, this.toEpoch);
	}

	/*
	 *	@see com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy#getOrdinal()
	 */
	@Override
	public int getOrdinal() {
		return this.getHierarchyInfo().getOrdinal();
	}

	@Override
	public List<? extends ILevel> getLevels() {
		return this.base.getLevels();
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return this.base.getHierarchyInfo();
	}

	/*
	 *	@see com.syvirel.biz.pivot.cube.hierarchy.IHierarchyId#getName()
	 */
	@Override
	public String getName() {
		return this.getHierarchyInfo().getName();
	}

	/*
	 *	@see com.syvirel.biz.pivot.cube.hierarchy.IHierarchy#getProperties()
	 */
	@Override
	public Properties getProperties() {
		return this.getHierarchyInfo().getProperties();
	}

	/*
	 *	@see com.syvirel.biz.pivot.cube.hierarchy.IHierarchy#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		IMultiVersionAxisMember rootAxisMember = base.getRootMember();
		// A missing root means the hierarchy has no member.
		if(rootAxisMember == null) return true;
		// The root is not filtered, but check if it really has children
		Iterator<? extends IAxisMember> it = AAxisHierarchyBase.getChildrenIterator(rootAxisMember, epochPredicate);
		return !it.hasNext();
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(int depth) {
		return base.retrieveMembers(epochPredicate, depth);
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(Object[] objectPath) {
		return base.retrieveMembers(epochPredicate, objectPath);
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(String[] stringPath) {
		return base.retrieveMembers(epochPredicate, stringPath);
	}

	@Override
	public Iterator<? extends IAxisMember> membersIterator(int depth) {
		return base.membersIterator(epochPredicate, depth);
	}

	@Override
	public Iterator<? extends IAxisMember> membersIterator(Object[] objectPath) {
		return base.membersIterator(epochPredicate, objectPath);
	}

	@Override
	public Iterator<? extends IAxisMember> membersIterator(String[] stringPath) {
		return base.membersIterator(epochPredicate, stringPath);
	}

	@Override
	public Iterator<? extends IAxisMember> reverseMembersIterator(Object[] objectPath) {
		return base.reverseMembersIterator(epochPredicate, objectPath);
	}

	@Override
	public IAxisMember getDefaultMember() {
		return base.getDefaultMember(epochPredicate);
	}

	@Override
	public IAxisMember getChild(IAxisMember parent, Object discriminator) {
		return base.getChild(epochPredicate, parent, discriminator);
	}

	@Override
	public IAxisMember retrieveChild(IAxisMember parent, String name) {
		return base.retrieveChild(epochPredicate, parent, name);
	}

	@Override
	public List<? extends IAxisMember> getChildren(IAxisMember parent) {
		return base.getChildren(epochPredicate, parent);
	}

	@Override
	public Iterator<? extends IAxisMember> getChildrenIterator(IAxisMember parent) {
		return base.getChildrenIterator(epochPredicate, parent);
	}

	/*
	 *	@see com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy#estimateLevelCardinality(int)
	 */
	@Override
	public int estimateLevelCardinality(int levelOrdinal) {
		return base.estimateLevelCardinality(epochPredicate, levelOrdinal);
	}

	/*
	 *	@see com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy#estimateChildren(com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember)
	 */
	@Override
	public int estimateChildren(IAxisMember parent) {
		return base.estimateChildren(epochPredicate, parent);
	}

	@Override
	public boolean hasMdxLeafMember(int lvlOrdinal) {
		final IRangeUnion.Range[] ranges = this.base.getMdxLeafMemberRange(lvlOrdinal);
		// The MDX leaf member counts only if its own epoch ranges overlap this hierarchy's window.
		return RangeUtil.intersect(ranges, this.fromEpoch, this.toEpoch);
	}

	@Override
	public IAxisHierarchy cloneWithMembers(List<? extends IMember> members) {
		// This epoch-filtered view does not support cloning with a member list.
		throw new UnsupportedOperationException();
	}

	/**
	 * Accepts the members that exist at some epoch of the given range.
	 */
	protected static class RangeEpochPredicate implements Predicate<IMultiVersionAxisMember> {
		
		/** first epoch of the range */
		protected final long fromEpoch;
		/**
		 * Last epoch of the range, inclusive like the first.
		 */
		protected final long toEpoch;

		/**
		 * Constructor
		 * @param fromEpoch first epoch of the range
		 * @param toEpoch last epoch of the range
		 */
		public RangeEpochPredicate(long fromEpoch, long toEpoch) {
			this.fromEpoch = fromEpoch;
			this.toEpoch = toEpoch;
		}

		/*
		 *	@see java.util.function.Predicate#test(java.lang.Object)
		 */
		@Override
		public boolean test(IMultiVersionAxisMember objectToTest) {
			// Accepts a member when any of its ranges overlaps the window, with both ends
			// inclusive. Example: ranges [3, 7] against the window [7, 10] is accepted, while [3,
			// 6] is rejected.
			return objectToTest.exists(fromEpoch, toEpoch);
		}
	}

}
