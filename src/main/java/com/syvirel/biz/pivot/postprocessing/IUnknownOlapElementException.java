package com.syvirel.biz.pivot.postprocessing;

/**
 * Olap element that is unknown to the current cube, may be a measure, level,
 * hierarchy or dimension.
 * Definition of the properties common to the exceptions {@link UnknownOlapElementException}
 * and {@link UnknownOlapElementRuntimeException}
 *
 */
public interface IUnknownOlapElementException {

    /**
     * Type of Olap element: measure, level, hierarchy or dimension.
     */
    public static enum OlapElementType {
        /**
         * Measure
         */
        MEASURE,

        /**
         * Level
         */
        LEVEL,

        /**
         * Hierarchy
         */
        HIERARCHY,

        /**
         * Dimension
         */
        DIMENSION
    }

    /**
     * Name of the unknown olap element.
     *
     * @return name of the unknown olap element.
     */
    String getOlapElementName();

    /**
     * Type of the unknown olap element.
     *
     * @return Type of the unknown Olap element.
     */
    OlapElementType getType();
}
