package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.ALevel;

/**
 * {@link ILevel} in an {@link AAxisHierarchy}.
 *
 */
public class AxisLevel extends ALevel {

    /** Serial UID */
    private static final long serialVersionUID = -8464693573882896338L;

    /**
     * Constructor.
     *
     * @param levelInfo level metadata
     */
    public AxisLevel(ILevelInfo levelInfo) {
        super(levelInfo);
    }

    @Override
    public AxisLevel clone() {
        // The clone is a new level that shares the same level info.
        return new AxisLevel(getLevelInfo());
    }

    @Override
    public String getType() {
        // This matches the plugin key AxisHierarchy uses to create its levels.
        return "Axis";
    }

}
