/*
 * Collects several pivot transaction infos in the order they are added and presents them as one
 * event. Id, epoch, properties, version and heads come from the last added info, and fact counts
 * are summed over all of them. complete() merges each info's new and removed members into one
 * deduplicated list per hierarchy. The member getters and the hierarchy ordinal getters read
 * fields that complete() fills, so it must run first. Processing-task calls are forwarded to every
 * collected info.
 */
package com.syvirel.biz.pivot.transaction.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ICompositeActivePivotTransactionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;

/**
 * Abstract type for composite pivot transaction info.
 * 
 */
public abstract class ACompositeActivePivotTransactionInfo<InfoT extends IActivePivotTransactionInfo, PivotT extends IMultiVersionActivePivot>
		implements ICompositeActivePivotTransactionInfo {
	
	protected final PivotT mvPivot;
	
	/**
	 * Synchronized so that concurrent addInfo calls append safely.
	 */
	protected final List<InfoT> infos = Collections.synchronizedList(new ArrayList<InfoT>());
	
	/**
	 * Stays null until complete() runs over a number of infos other than one.
	 */
	protected Map<IHierarchy, List<? extends IMember>> newMembers;
	protected Map<IHierarchy, List<? extends IMember>> removedMembers;
	
	/**
	 * Zero means nothing has been added yet.
	 */
	protected long firstInfoAddTime = 0L;
	
	protected ACompositeActivePivotTransactionInfo(PivotT pivot){
		this.mvPivot = pivot;
	}
	
	@Override
	public boolean isEmpty(){
		return infos.isEmpty();
	}
	
	@Override
	public int getSize(){
		return infos.size();
	}
	
	/**
	 * Throws IndexOutOfBoundsException while no info has been added. This matters because every
	 * getter that reads the last info depends on it.
	 */
	protected InfoT getFirstInfo(){
		return infos.get(0);
	}
	
	protected InfoT getLastInfo(){
		return infos.get(infos.size() - 1);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void addInfo(IActivePivotTransactionInfo info){
		// Only the first add stamps the time, so the value measures from when this composite began
		// collecting.
		if(firstInfoAddTime == 0L) {
			firstInfoAddTime = System.nanoTime();
		}
		infos.add((InfoT) info);
	}
	
	@Override
	public IActivePivotTransactionInfo complete(){
		final int numInfos = infos.size();
		// With exactly one info, that info itself is returned rather than this composite, and the
		// member fields here stay null. With zero infos, both merges return empty maps and this
		// composite is returned.
		if(numInfos == 1){
			return infos.get(0);
		}
		
		final Map<IHierarchy, List<? extends IMember>>[] newMembersArray = new Map[numInfos];
		for(int i = 0; i < numInfos; ++i){
			newMembersArray[i] = infos.get(i).getNewMembers();
		}
		
		newMembers = mergeMembers(newMembersArray);
		
		final Map<IHierarchy, List<? extends IMember>>[] removedMembersArray = new Map[numInfos];
		for(int i = 0; i < numInfos; ++i){
			removedMembersArray[i] = infos.get(i).getRemovedMembers();
		}
		
		removedMembers = mergeMembers(removedMembersArray);
		
		return this;
	}
	
	/**
	 * Example: one info maps H to [m1, m2] and another maps H to [m2, m3]. The result maps H to a
	 * list of m1, m2 and m3 in HashSet order, with duplicates removed through IMember equals and
	 * hashCode.
	 */
	protected Map<IHierarchy, List<? extends IMember>> mergeMembers(Map<IHierarchy, List<? extends IMember>>[] membersArray){
		// Collect the distinct members of each hierarchy
		Map<IHierarchy, Set<IMember>> uniqueMembers = new HashMap<IHierarchy, Set<IMember>>();
		for(int i = 0, len = membersArray.length; i < len; ++i){
			final Map<IHierarchy, List<? extends IMember>> members = membersArray[i];
			if(members == null || members.isEmpty()){
				continue;
			}
			for(Map.Entry<IHierarchy, List<? extends IMember>> entry : members.entrySet()){
				final IHierarchy hier = entry.getKey();
				Set<IMember> hierMembers = uniqueMembers.get(hier);
				if(hierMembers == null){
					hierMembers = new HashSet<IMember>(entry.getValue());
					uniqueMembers.put(hier, hierMembers);
				}
				else{
					hierMembers.addAll(entry.getValue());
				}
			}
		}
		
		// No members in any input yields the immutable empty map.
		if(uniqueMembers.isEmpty()){
			return Collections.<IHierarchy, List<? extends IMember>>emptyMap();
		}
		
		final Map<IHierarchy, List<? extends IMember>> mergedMembers = new HashMap<IHierarchy, List<? extends IMember>>(uniqueMembers.size());
		for(Map.Entry<IHierarchy, Set<IMember>> entry : uniqueMembers.entrySet()){
			mergedMembers.put(entry.getKey(), new ArrayList<IMember>(entry.getValue()));
		}
		
		return mergedMembers;
	}
	
	@Override
	public long getId(){
		// The composite reports the latest transaction's id.
		return getLastInfo().getId();
	}
	
	@Override
	public IEpoch getEpoch(){
		return getLastInfo().getEpoch();
	}
	
	@Override
	public Properties getProperties(){
		return getLastInfo().getProperties();
	}
	
	@Override
	public IActivePivotVersion getActivePivotVersion(){
		return getLastInfo().getActivePivotVersion();
	}
	
	@Override
	public long getNbAddedFacts(){
		long count = 0;
		// Counts add up across all infos, so two infos with 3 and 5 added facts give 8.
		for(int i = 0, numInfos = infos.size(); i < numInfos; ++i){
			count += infos.get(i).getNbAddedFacts();
		}
		return count;
	}
	
	@Override
	public long getNbRemovedFacts(){
		long count = 0;
		for(int i = 0, numInfos = infos.size(); i < numInfos; ++i){
			count += infos.get(i).getNbRemovedFacts();
		}
		return count;
	}
	
	@Override
	public Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getHeads() {
		return getLastInfo().getHeads();
	}
	
	/**
	 * Unsupported.
	 */
	@Override
	public void setHeads(String branch, Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @return the oldest epoch id covered by this transaction info.
	 */
	public long getOldestEpochId(){
		return infos.get(0).getEpoch().getId();
	}
	
	@Override
	public long getLatestEpochId(){
		return getLastInfo().getEpoch().getId();
	}
	
	@Override
	public long[] getAllEpochIds(){
		final long[] result = new long[infos.size()];
		final Iterator<InfoT> iterator = infos.iterator();
		// The ids follow add order, so index 0 holds the first added info's epoch id.
		for(int i = 0; iterator.hasNext(); ++i){
			result[i] = iterator.next().getEpoch().getId();
		}
		return result;
	}
	
	@Override
	public int[] getHierarchiesWithNewMember() {
		// Requires complete() to have run over a number of infos other than one, since newMembers
		// is null otherwise.
		return HierarchiesUtil.extractOrdinals(newMembers.keySet());
	}
	
	@Override
	public int[] getHierarchiesWithRemovedMember() {
		return HierarchiesUtil.extractOrdinals(removedMembers.keySet());
	}
	
	@Override
	public Map<IHierarchy, List<? extends IMember>> getNewMembers(){
		return newMembers;
	}
	
	@Override
	public Map<IHierarchy, List<? extends IMember>> getRemovedMembers(){
		return removedMembers;
	}
	
	@Override
	public void setProcessingTask(ForkJoinTask<?> task){
		// Every grouped info receives the same task.
		for(IActivePivotTransactionInfo info : infos){
			info.setProcessingTask(task);
		}
	}
	
	@Override
	public void notifyProcessingTaskCompletion(ForkJoinTask<?> task){
		for(IActivePivotTransactionInfo info : infos){
			info.notifyProcessingTaskCompletion(task);
		}
	}
	
	@Override
	public long getFirstInfoAddTime(){
		return firstInfoAddTime;
	}
	
	@Override
	public String toString() { return this.getClass().getSimpleName() + " [infos=" + infos + "]"; }
	
}
