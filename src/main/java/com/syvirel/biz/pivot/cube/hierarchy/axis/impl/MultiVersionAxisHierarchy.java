/*
 * Serves axis-hierarchy reads by handing each query to the most recent version, while all versions
 * and transactions share one hierarchy base. The constructors chain down to the superclass with
 * that base and a starting epoch, and the public one builds the base from hierarchy info, level
 * infos and level dictionaries. Writes go through transactions created over the base, and each
 * version pairs the same base with an epoch. Range views, discarding of old versions, cloning and
 * memory statistics go straight to the base rather than through a version.
 */
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.ixdaro.biz.pivot.cube.hierarchy.axis.impl.IAxisHierarchyBase;
import com.ixdaro.biz.pivot.cube.hierarchy.axis.impl.VirtualAxisHierarchyBase;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.pivot.hierarchy.IAxisHierarchyTransaction;
import com.selsaren.util.IRangeUnion;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisHierarchy;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * In memory multi-version axis hierarchy.
 */
public class MultiVersionAxisHierarchy
		extends
			AMultiVersionAxisHierarchy<IAxisHierarchyBase, IAxisHierarchyTransaction, AxisHierarchyVersion>
		implements
			IMultiVersionAxisHierarchy {

	/** Serial UID */
	private static final long serialVersionUID = 8284418874078062374L;

	/** Name of the property holding the store name */
	public static final String STORE_NAME_PROPERTY = "storeName";

	/** Name of the property holding the field path */
	public static final String FIELD_PATH_PROPERTY = "fieldPath";
	
	/** this hierarchy type's plugin key (ie "Axis" when implemented by this class) */
	public static final String PLUGIN_KEY = "Axis";

	/**
	 * Constructor
	 * 
	 * @param hierarchyInfo the hierarchy info
	 * @param levels the level infos
	 * @param levelDictionaries the dictionaries of the levels
	 */
	public MultiVersionAxisHierarchy(IHierarchyInfo hierarchyInfo, List<? extends ILevelInfo> levels, IWritableDictionary<Object>[] levelDictionaries) {
		// The hierarchy info's virtual flag picks which base class is built; both kinds get the
		// same levels and dictionaries, and construction then continues through the single-base
		// constructor.
		this(hierarchyInfo.isVirtual() ? new VirtualAxisHierarchyBase(hierarchyInfo, levels, levelDictionaries) : new AxisHierarchyBase(hierarchyInfo, levels, levelDictionaries));
	}

	/**
	 * Constructor
	 * 
	 * @param base the hierarchy base of that version.
	 */
	public MultiVersionAxisHierarchy(AAxisHierarchyBase base) {
		// With no epoch given, the hierarchy starts at Epoch.INITIAL_EPOCH.
		this(base, Epoch.INITIAL_EPOCH);
	}

	/**
	 * Constructor
	 * 
	 * @param base the version's hierarchy base.
	 * @param initialEpoch the initial epoch.
	 */
	protected MultiVersionAxisHierarchy(AAxisHierarchyBase base, IEpoch initialEpoch) {
		super(base, initialEpoch);
	}

	/**
	 * Constructor.
	 * 
	 * @param base the version's hierarchy base.
	 * @param initialEpoch the initial version.
	 * @param initialTransaction the initial transaction.
	 */
	protected MultiVersionAxisHierarchy(AAxisHierarchyBase base, AxisHierarchyVersion initialEpoch, IAxisHierarchyTransaction initialTransaction) {
		super(base, initialEpoch, initialTransaction);
	}

	@Override
	protected IAxisHierarchyTransaction createNewTransaction() {
		// Every new transaction wraps the same shared base, so what it writes lands in the
		// structure that the versions read from.
		return new AxisHierarchyTransaction(base);
	}

	@Override
	protected AxisHierarchyVersion createVersion(IEpoch epoch, IAxisHierarchyTransaction transaction) {
		// A version is built from the shared base and the epoch alone, so versions differ only by
		// the epoch they read at.
		return new AxisHierarchyVersion(this.base, epoch);
	}

	@Override
	public void discard(IRangeUnion.Range deallocatedVersions) {
		// Freeing the deallocated version range is left wholly to the base, which holds the
		// per-version data.
		this.base.discard(deallocatedVersions);
	}

	@Override
	public boolean hasMdxLeafMember(int lvlOrdinal) {
		// Like the other read methods below, this asks the most recent version at the moment of
		// the call, so two calls can see different versions if a new one appears in between.
		return getMostRecentVersion().hasMdxLeafMember(lvlOrdinal);
	}
	
	@Override
    public String getType() {
	    return PLUGIN_KEY;
	}

	@Override
	public List<? extends ILevel> getLevels() {
		return getMostRecentVersion().getLevels();
	}

	@Override
	public IAxisHierarchy cloneWithMembers(List<? extends IMember> members) {
		// Cloning goes through the base's axis-hierarchy view rather than a version, so it is not
		// tied to any epoch.
		return this.base.asAxisHierarchy().cloneWithMembers(members);
	}

	@Override
	public boolean isEmpty() {
		return getMostRecentVersion().isEmpty();
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(int depth) {
		return getMostRecentVersion().retrieveMembers(depth);
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(String[] stringPath) {
		return getMostRecentVersion().retrieveMembers(stringPath);
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(Object[] objectPath) {
		return getMostRecentVersion().retrieveMembers(objectPath);
	}

	@Override
	public Iterator<? extends IAxisMember> membersIterator(int depth) {
		return getMostRecentVersion().membersIterator(depth);
	}

	@Override
	public Iterator<? extends IAxisMember> membersIterator(String[] stringPath) {
		return getMostRecentVersion().membersIterator(stringPath);
	}

	@Override
	public Iterator<? extends IAxisMember> membersIterator(Object[] objectPath) {
		return getMostRecentVersion().membersIterator(objectPath);
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return getMostRecentVersion().getHierarchyInfo();
	}

	@Override
	public int getOrdinal() {
		return getMostRecentVersion().getOrdinal();
	}

	@Override
	public String getName() {
		return getMostRecentVersion().getName();
	}

	@Override
	public Properties getProperties() {
		return getMostRecentVersion().getProperties();
	}

	@Override
	public IAxisMember getChild(IAxisMember parent, Object discriminator) {
		return getMostRecentVersion().getChild(parent, discriminator);
	}

	@Override
	public IAxisMember retrieveChild(IAxisMember parent, String name) {
		return getMostRecentVersion().retrieveChild(parent, name);
	}

	@Override
	public List<? extends IAxisMember> getChildren(IAxisMember parent) {
		return getMostRecentVersion().getChildren(parent);
	}

	@Override
	public Iterator<? extends IAxisMember> getChildrenIterator(IAxisMember parent) {
		return getMostRecentVersion().getChildrenIterator(parent);
	}

	@Override
	public int estimateLevelCardinality(int levelOrdinal) {
		return getMostRecentVersion().estimateLevelCardinality(levelOrdinal);
	}

	@Override
	public int estimateChildren(IAxisMember parent) {
		return getMostRecentVersion().estimateChildren(parent);
	}

	@Override
	public IAxisHierarchy getRange(long fromEpoch, long toEpoch) {
		// Unlike the reads above, this does not use the most recent version; it builds a new view
		// over the base bounded by the two given epochs.
		return new RangeAxisHierarchy(this.base, fromEpoch, toEpoch);
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		// The simple class name is read at run time, so a subclass prints its own name, giving for
		// example "MultiVersionAxisHierarchy(info=...)".
		b.append(this.getClass().getSimpleName());
		b.append("(info=").append(getHierarchyInfo());
		b.append(')');
		return b.toString();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The base computes the statistic, with the most recent version passed so that the figures
		// match the current state.
		return this.base.getMemoryStatistic(getMostRecentVersion());
	}
}
