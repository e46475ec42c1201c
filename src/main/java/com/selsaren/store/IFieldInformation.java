package com.selsaren.store;

import com.ixdaro.pivot.private_.source.ISelectionMapping;

/**
 * Implemented by selection sessions to expose their selection mapping.
 */
public interface IFieldInformation {

  /**
   * @return An {@link ISelectionMapping} instance which knows the mapping between selection fields and datastore store/field pairs.
   */
  ISelectionMapping getSelectionMapping();

}
