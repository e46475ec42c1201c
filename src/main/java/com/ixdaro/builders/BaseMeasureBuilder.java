/*
 * An immutable set of display settings for one measure (name, visibility, folder, measure groups
 * and formatter) that can be copied onto any IMeasureMemberDescription. Callers start from the
 * one-argument constructor, which fills the other four settings from SimpleCubeDescriptionBuilder
 * constants, and change settings with the with* methods, each of which returns a new builder and
 * leaves the original untouched.
 */
package com.ixdaro.builders;

import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;

public class BaseMeasureBuilder {

    protected final String name;
    protected final boolean visible;
    protected final String folder;
    protected final String measureGroups;
    protected final String formatter;

    /**
     * Visible by default; folder, groups and formatter come from the SimpleCubeDescriptionBuilder
     * default constants.
     */
    public BaseMeasureBuilder(String name) {
        this(
                name,
                true,
                SimpleCubeDescriptionBuilder.DEFAULT_FOLDER,
                SimpleCubeDescriptionBuilder.DEFAULT_MEASURE_GROUPS, SimpleCubeDescriptionBuilder.DEFAULT_PP_FORMATTER
        );
    }

    public BaseMeasureBuilder(
            String name,
            boolean visible,
            String folder,
            String measureGroups,
            String formatter
    ) {
        this.visible = visible;
        this.folder = folder;
        this.measureGroups = measureGroups;
        this.formatter = formatter;
        this.name = name;
    }

    /**
     * Overwrites all five settings on the target, including setting the name, so anything
     * previously set there for them is replaced.
     */
    public void applyParametersToMeasureDescription(final IMeasureMemberDescription target) {
        target.setName(name);
        target.setFolder(folder);
        target.setFormatter(formatter);
        target.setGroup(measureGroups);
        target.setVisible(visible);
    }

    /**
     * Every with* method copies the other four settings into a new instance, so a shared builder
     * can be reused as a template.
     */
    public BaseMeasureBuilder withVisibility(boolean visibility) {
        return new BaseMeasureBuilder(name, visibility, folder, measureGroups, formatter);
    }

    public BaseMeasureBuilder withFolder(String folder) {
        return new BaseMeasureBuilder(name, visible, folder, measureGroups, formatter);
    }

    /**
     * The groups are combined into one string by SimpleCubeDescriptionBuilder.joinMeasureGroups
     * before being stored in measureGroups.
     */
    public BaseMeasureBuilder withMeasureGroups(String ... groups) throws IllegalArgumentException {
        return new BaseMeasureBuilder(name, visible, folder, SimpleCubeDescriptionBuilder.joinMeasureGroups(groups), formatter);
    }

    public BaseMeasureBuilder withFormatter(String formatter) {
        return new BaseMeasureBuilder(name, visible, folder, measureGroups, formatter);
    }

    public BaseMeasureBuilder withName(String name) {
        return new BaseMeasureBuilder(name, visible, folder, measureGroups, formatter);
    }
}
