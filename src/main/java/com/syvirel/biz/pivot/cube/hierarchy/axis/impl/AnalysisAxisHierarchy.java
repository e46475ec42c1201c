package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;

import java.util.List;

/**
 * An analysis axis hierarchy is associated with a level which keeps track of every introspected
 * value.
 *
 */
public class AnalysisAxisHierarchy extends AxisHierarchy {

	/** Serial version UID. */
	private static final long serialVersionUID = -5903785123051000721L;

	/** Parent hierarchy. */
	protected final AMultiVersionAnalysisHierarchy mvHierarchy;

	public AnalysisAxisHierarchy(IHierarchyInfo hierarchyInfo, List<? extends ILevel>
	analysisLevels, AMultiVersionAnalysisHierarchy mvHierarchy) {

		// The superclass constructor gets null, so the root member and the levels are set here,
		// with the given analysis levels used as they are.
		super(hierarchyInfo, null);
		this.rootMember = createRootMember();
		this.levels = analysisLevels;
		this.mvHierarchy = mvHierarchy;
	}

	@Override
	public void contributeMember(Object[] memberPath, long contributionCount) throws
	ContributionException {
		// Contributions go through the parent multi-version hierarchy rather than straight to the
		// superclass.
		mvHierarchy.contributeIntrospectedMember(this, memberPath, contributionCount);
	}

	/**
	 * Contribute the given member normally after having introduced its member path when it was
	 * missing.
	 *
	 * @param memberPath the member path
	 * @param contributionCount the number of facts to contribute
	 * @throws ContributionException If the member can not be contributed in this hierarchy.
	 */
	final public void doContributeMember(Object[] memberPath, long contributionCount)
		throws ContributionException {
		// Calling contributeMember here would route back to mvHierarchy, so this call goes to the
		// superclass directly.
		super.contributeMember(memberPath, contributionCount);
	}
}
