package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMergeProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IParentAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.ITransactionalAxisMember;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Class that hosts utils for merging axis hierarchies.
 * 
 * 
 */
public class MergeUtils {

	/**
	 * 
	 * Return the next level of the specified member.
	 * 
	 * @param hierarchy the hierarchy from this party is expected
	 * @param member the member
	 *
	 * @return next level of the specified member
	 */
	public static ILevel getChildLevel(IHierarchy hierarchy, IParentAxisMember member) {
		// The child level sits at depth + 1 in the level list, so a member at depth -1 maps to
		// level 0. A member on the last level has no next level, and List.get then throws
		// IndexOutOfBoundsException.
		return hierarchy.getLevels().get(member.getDepth() + 1);
	}

	/**
	 * 
	 * Return the next level name of the specified member.
	 * 
	 * @param hierarchy the hierarchy from this party is expected
	 * @param member the member
 	 * 
	 * @return name of the next level of the specified member
	 */
	public static String getChildLevelName(IHierarchy hierarchy, IParentAxisMember member) {
		return getChildLevel(hierarchy, member).getName();
	}

	/**
	 * Reflect removal of toMergeMember by recursively removing elements from targetMember.
	 * 
	 * @param targetHierarchy Hierarchy 
	 * @param toMergeHierarchy Hierarchy to adjust 
	 * @param targetMember Actual member 
	 * @param toMergeMember Member to reflect union 
	 * @param changedMembers Accumulator for changed leaves 
	 * @throws MergeException if an expected member cannot be found
	 */
	public static void removeMerge(IHierarchy targetHierarchy,
			IHierarchy toMergeHierarchy,
			IParentAxisMember targetMember,
			IParentAxisMember toMergeMember,
			List<IMember> changedMembers) throws MergeException {
		
		IParentAxisMember selectChild;
		
		if (targetMember.isLeaf() && toMergeMember.isLeaf()) {
			targetMember.mergeLeafMemberValues(targetHierarchy, toMergeHierarchy, toMergeMember, true);
		} else {

			Map<Object, ? extends IParentAxisMember> children = targetMember.getChildren();

			// When both hierarchies name the same next level, children match one to one by
			// discriminator. Otherwise the target has an extra level here, which is bridged
			// through its "AllMember" or "EMPTY" child.
			if (getChildLevelName(targetHierarchy,targetMember).equals(getChildLevelName(toMergeHierarchy,toMergeMember))) {

				for(IParentAxisMember member : toMergeMember.getChildren().values()){
					selectChild = children.get(member.getDiscriminator());

					// Both hierarchies are expected to agree, so a removal must find every child
					// it removes; a missing child always ends in a MergeException.
					if(selectChild == null){
						Collection<? extends IParentAxisMember> childrenOfChildren=children.values();
						// With at most 1000 children, a linear scan with equals() looks for the
						// missing discriminator. A match means the map lookup disagrees with
						// equals(), which is reported as a comparator problem. Above 1000 the scan
						// is skipped to bound its cost, and only the generic error is thrown.
						if(children.size() <= 1000){
							for(IParentAxisMember child : childrenOfChildren){
								if(child.getDiscriminator().equals(member.getDiscriminator())){
									throw new MergeException(member.getDiscriminator()+" cannot been found. The comparator ("+member.getLevelInfo().getComparator().toString()+") is not transitive.");
								}
							}
						}
	                    throw new MergeException(member.getDiscriminator() + " should have existed ");
	                }

					if (member.isLeaf()) { // Leaf Switching

						selectChild.mergeLeafMemberValues(targetHierarchy, toMergeHierarchy, member, true);
						// Only leaves left empty by the removal are reported; changedMembers may
						// be null to skip reporting.
						if (selectChild.isEmpty() && changedMembers != null){
							changedMembers.add(selectChild);
						}
					} else { // Go deeper
						removeMerge(targetHierarchy, toMergeHierarchy , selectChild, member, changedMembers);
					}

					// Emptied children are pruned after their subtree is processed, so a branch
					// with nothing left disappears from the target.
					if(selectChild.isEmpty()){
						children.remove(selectChild.getDiscriminator());
					}
				}
			} else {// Entry to toMerge
				
				// These keys must stay identical to the ones addProcedureMerge creates, or removal
				// cannot find the bridging member.
				String selectChildName = getChildLevel(targetHierarchy, targetMember).getLevelInfo().getClassificationType() == ILevelInfo.ClassificationType.ALL ? "AllMember" : "EMPTY";
				selectChild = children.get(selectChildName);

				if(selectChild == null){
					throw new MergeException(selectChildName + " should have existed ");
				}

				if(toMergeMember.isLeaf() && targetMember.isEmpty()){// Leaf Switching
					selectChild.mergeLeafMemberValues(targetHierarchy, toMergeHierarchy, toMergeMember, true);
					if (selectChild.isEmpty() && changedMembers != null){
						changedMembers.add(selectChild);
					}
				} else{// Go deeper through the ALL or EMPTY member
					// The target descends one level while toMergeMember stays the same, until the
					// level names line up again.
					removeMerge(targetHierarchy, toMergeHierarchy, selectChild, toMergeMember, changedMembers);
				}
				if(selectChild.isEmpty()){
					children.remove(selectChild.getDiscriminator());
				}
			}
			// The parent is updated only after all its children, so values are adjusted bottom-up.
			targetMember.mergeMemberValues(targetHierarchy, toMergeHierarchy, toMergeMember, true);
		}

	}

	/**
	 * Reflect union of two axis hierarchies by adding new members to {@link AxisHierarchy} composition.
	 * 
	 * @param targetHierarchy Hierarchy to update
	 * @param toMergeHierarchy Hierarchy union from
	 * @param targetMember Member in hierarchy to update
	 * @param toMergeMember Member in hierarchy unioned from
	 * @param changedMembers Proxy for leaves created
	 * @throws MergeException if the merge fails
	 */
	@SuppressWarnings("unchecked")
	public static void addMerge(AxisHierarchy targetHierarchy,
								IHierarchy toMergeHierarchy,
								ITransactionalAxisMember targetMember,
								IParentAxisMember toMergeMember,
								List<IMember> changedMembers) throws MergeException {
		// Always uses a StandardMergeProcedure; call addProcedureMerge to pass another or none.
		addProcedureMerge(targetHierarchy, toMergeHierarchy, targetMember, toMergeMember, changedMembers, new StandardMergeProcedure());
	}
	
	/**
	 * Reflect union of two axis hierarchies by adding new members to {@link AxisHierarchy} composition
	 * and optionally execute a merge procedure when processing members.
	 * 
	 * @param targetHierarchy Hierarchy to update
	 * @param toMergeHierarchy Hierarchy union from
	 * @param targetMember Member in hierarchy to update
	 * @param toMergeMember Member in hierarchy unioned from
	 * @param changedMembers Proxy for leaves created
	 * @param mergeProcedure Fact table processing behavior
	 * @throws MergeException if the merge fails
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T extends IParentAxisMember> void addProcedureMerge(AxisHierarchy targetHierarchy,
										IHierarchy toMergeHierarchy,
										ITransactionalAxisMember targetMember,
										T toMergeMember,
										List<IMember> changedMembers,
										IMergeProcedure<T> mergeProcedure) throws MergeException {
		
		ITransactionalAxisMember selectChild;
		boolean hasAll;
		
		if (targetMember.isLeaf() && toMergeMember.isLeaf()) {
			if(mergeProcedure != null){
                mergeProcedure.merge(targetHierarchy, toMergeHierarchy, targetMember, toMergeMember);
            }
			// Returns early so the procedure is not applied a second time by the final call below.
			return;
		} else {
			
			Map<Object, ITransactionalAxisMember> children = (Map<Object, ITransactionalAxisMember>) targetMember.getChildren();
			
			if (getChildLevelName(targetHierarchy,targetMember).equals(getChildLevelName(toMergeHierarchy,toMergeMember))) {

				for(IParentAxisMember m : toMergeMember.getChildren().values()){
					T member = (T) m;
					boolean toAdd = false;
					
					selectChild = children.get(member.getDiscriminator());
					if(selectChild == null){
						// A target at depth -1 has no member parent, so the created member gets
						// null as its parent.
						selectChild = targetHierarchy.createMember(member.getDiscriminator(), member.getName(), targetMember.getDepth() == -1 ? null : targetMember);
						children.put(selectChild.getDiscriminator(), selectChild);
						toAdd = true;
					}
					// Only leaves that did not exist before this merge are reported as changed.
					if (member.isLeaf() && toAdd && changedMembers != null){
						changedMembers.add(selectChild);
					}
					
					// The recursion runs before the emptiness check, so a newly created child that
					// received nothing is removed again.
					addProcedureMerge(targetHierarchy, toMergeHierarchy, selectChild, member, changedMembers, mergeProcedure);
					// Junk one member if empty.
					if(selectChild.isEmpty()){
						children.remove(selectChild.getDiscriminator());
					}
				}
			} else {
				// An empty incoming leaf under an empty target adds nothing, so no ALL or EMPTY
				// member is created for it.
				if(toMergeMember.isLeaf() && targetMember.isEmpty() &&  toMergeMember.isEmpty()){
					return;
				}
				
				// Add an ALL or EMPTY member if necessary
				hasAll = getChildLevel(targetHierarchy, targetMember).getLevelInfo().getClassificationType() == ILevelInfo.ClassificationType.ALL;
					
				// The bridging member's key depends on the classification of the target's next
				// level: "AllMember" for ALL, otherwise "EMPTY".
				selectChild = hasAll ? children.get("AllMember") : children.get("EMPTY");
				
				if(selectChild == null){
					String childName = hasAll ? "AllMember" : "EMPTY";
					selectChild = targetHierarchy.createMember(childName, childName, targetMember.getDepth() == -1 ? null : targetMember);
					children.put(selectChild.getDiscriminator(), selectChild);
					
					// A newly created bridging member is reported even when it is not a leaf.
					if (changedMembers != null){
						changedMembers.add(selectChild);
					}
				}

				addProcedureMerge(targetHierarchy, toMergeHierarchy, selectChild, toMergeMember, changedMembers, mergeProcedure);
				
			}
		}
		// The procedure runs on the parent after all children are merged, so values build up
		// bottom-up; a null procedure skips this step.
		if(mergeProcedure != null){
            mergeProcedure.merge(targetHierarchy, toMergeHierarchy, targetMember, toMergeMember);
        }

	}

	/**
	 * Check integrity of the {@link AxisHierarchy}.
	 *	
	 * @param hierarchy the hierarchy to check
	 */
	public void isCoherent(AxisHierarchy hierarchy){
		long count;
		List<? extends IParentAxisMember> child;

		List<? extends ILevel> currentLevels = hierarchy.getLevels();
		// Starts at the second-to-last level because members of the last level have no children to
		// sum.
		for(int i = currentLevels.size()-2; i >= 0 ; i--) {
			List<? extends IParentAxisMember> members = hierarchy.retrieveMembers(i);

			for (final IParentAxisMember member : members) {
				count = 0;
				// The member's object path is extended by one null entry at the child depth; the
				// members retrieved with it are summed as its children.
				Object[] array=new Object[member.getObjectPath().length+1];
				int j=0;
				for(final Object path : member.getObjectPath()){

					array[j]=path;
					j++;
				}
				array[member.getObjectPath().length]=null;

				child = hierarchy.retrieveMembers(array);

				for(final IParentAxisMember c : child){
					count += ((ITransactionalAxisMember)c).getContributorsCount();
				}
				// Invariant: a member's contributors count equals the sum of its children's
				// counts. For example, children with counts 2 and 3 require a parent count of 5.
				if(count != ((ITransactionalAxisMember)member).getContributorsCount()){
					throw new IllegalStateException(member + " has count "
							+((ITransactionalAxisMember)member).getContributorsCount()+" but "+child+" has count "+count);
				}
			}
		}
	}
}
