package com.ixdaro.desc.build.dimensions;

/**
 * BuilderT lets each builder keep its own type after this call.
 */
public interface ICanBeDefaultHierarchy<BuilderT> {

  /** Marks the hierarchy as the dimension's default one. */
  BuilderT asDefaultHierarchy();
}
