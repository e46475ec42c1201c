package com.ixdaro.desc.build.dimensions;

/** A sub-builder to create an Epoch Dimension. */
public interface ICanStartBuildingEpochDimension<DescriptionT> {

  /**
   * Marks the builder to start the creation of the Epoch Dimension.
   *
   * @return the current builder
   */
  IEpochDimensionBuilder<DescriptionT> withEpochDimension();
}
