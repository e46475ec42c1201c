/*
 * Declares a plugin type whose values are IAnalysisHierarchyDescriptionProvider instances, adding
 * nothing beyond Plugin.
 */
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IAnalysisHierarchyDescriptionProvider;
import com.syvirel.fwk.types.impl.Plugin;

public class AnalysisHierarchyDescriptionProviderPlugin
		extends Plugin<IAnalysisHierarchyDescriptionProvider> {

}
