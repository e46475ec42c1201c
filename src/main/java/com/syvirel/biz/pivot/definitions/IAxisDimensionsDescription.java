package com.syvirel.biz.pivot.definitions;

/**
 * Description of the collection of {@code IAxisDimension} that will compose the
 * axis dimensions of the {@code IActivePivot}.
 * <p>
 * For each dimension, a list of the hierarchies and levels contained in this
 * dimension must be provided.
 *
 * @see IAxisDimensionDescription IAxisDimensionDescription for more information
 *      on the level and hierarchy description.
 */
public interface IAxisDimensionsDescription extends IDescriptionWithImports<IAxisDimensionDescription> {

}
