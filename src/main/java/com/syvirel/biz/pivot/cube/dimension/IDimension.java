package com.syvirel.biz.pivot.cube.dimension;

import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IOlapElement;

import java.util.List;

/**
 * Representation of a dimension of a cube.
 * It contains {@link IHierarchy hierarchies}.
 * 
 * <p>
 *  A Dimension also has a {@link DimensionType type}.
 * </p>
 * 
 *
 * @param <H> the type of {@link IHierarchy hierarchies} contained in this dimension
 */
public interface IDimension<H extends IHierarchy> extends IOlapElement {
    /**
     * Name of the epoch dimension: "Epoch" when the legacy name property is set (the default),
     * "Branch" otherwise.
     */
    String EPOCH_DIMENSION_NAME = PropertyRegistry.getBoolean(IxdaRoProperty.EPOCH_DIMENSION_LEGACY_NAME_PROPERTY, true) ? "Epoch"
            : "Branch";

    /**
     * Name of the axis dimension.
     */
    String AXIS = "Axis";

    /**
     * Name of the measure dimension.
     */
    String MEASURES = "Measures";

    /**
     * The type of a dimension, each with its own code.
     *
     */
    public enum DimensionType {
        /**
         * Codes are not consecutive and do not follow declaration order: GEOGRAPHY has ordinal 3
         * but code 0x11, that is 17. Store and compare getCode(), never ordinal().
         */
        TIME(1),
        MEASURE(2),
        REGULAR(3),
        GEOGRAPHY(0x11);

        /**
         * This is fixed per constant and independent of the enum's ordinal, so reordering the
         * constants does not change it.
         */
        private final int code;

        private DimensionType(final int code) {
            this.code = code;
        }

        /**
         * Returns the code representing this dimension type.
         *
         * @return the code representing this dimension type.
         */
        public int getCode() {
            return code;
        }
    }

    /**
     * @return the appearance order of the dimension
     */
    int getOrdinal();

    /**
     * @return the {@link IDimensionInfo} of this {@link IDimension}.
     */
    IDimensionInfo getDimensionInfo();

    /**
     * @return the {@link List} of {@link IHierarchy hierarchies} of this {@link IDimension}.
     */
    List<? extends H> getHierarchies();

    /**
     * @return the default {@link IHierarchy} of this {@link IDimension}
     */
    H getDefaultHierarchy();

}
