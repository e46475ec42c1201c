package com.syvirel.biz.pivot.definitions;

/**
 * Description of an analysis {@code IHierarchy}.
 */
public interface IAnalysisHierarchyDescription extends IHierarchyDescription {

	/**
	 * Get the key of the plugin this description is destined to.
	 *
	 * @return the key of the plugin this description is destined to.
	 */
	String getPluginKey();
}
