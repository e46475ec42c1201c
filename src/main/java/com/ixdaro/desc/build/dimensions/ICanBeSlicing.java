package com.ixdaro.desc.build.dimensions;

/**
 * BuilderT returns the caller's own builder type so the chain keeps going.
 */
public interface ICanBeSlicing<BuilderT> {

  /** Marks the hierarchy as slicing. */
  BuilderT slicing();
}
