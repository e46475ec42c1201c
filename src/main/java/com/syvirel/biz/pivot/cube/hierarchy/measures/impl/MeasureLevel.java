package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.ALevel;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureLevel;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The measure level is made of the measure members given at construction.
 */
public class MeasureLevel extends ALevel implements IMeasureLevel {

	private static final long serialVersionUID = 4264815171769229839L;

	/** the list of measure members */
	protected final List<IMeasureMember> members;
	
	/**
	 * Each given member has its level info overwritten with this level's info. The list is wrapped
	 * as a read-only view, not copied.
	 */
	public MeasureLevel(ILevelInfo info, List<IMeasureMember> members) {
		super(info);
		// Fill members levelInfo field
		setMembersInfo(members);
		this.members = Collections.unmodifiableList(members);
	}

	@Override
	public List<IMeasureMember> getMembers() {
		return members;
	}

	@Override
	public String getType() {
		return "Measure";
	}

	@Override
	public IMeasureLevel clone() {
		// Deep-clone the members instead of sharing the list
		List<IMeasureMember> clonedMembers = new ArrayList<>(members.size());
		for (IMeasureMember member : members) {
			clonedMembers.add(member.clone());
		}
		// The constructor sets the level info on every cloned member, so the clones end up with
		// this level's info.
		return new MeasureLevel(getLevelInfo(), clonedMembers);
	}
	
	/**
	 * Sets levelInfo field on members.
	 * @param mbrs List of members
	 */
	protected void setMembersInfo(List<IMeasureMember> mbrs) {
		for(IMeasureMember mbr : mbrs) {
			mbr.setLevelInfo(getLevelInfo());
		}
	}

}
