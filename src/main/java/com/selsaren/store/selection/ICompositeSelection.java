package com.selsaren.store.selection;

import java.util.List;

public interface ICompositeSelection {
  /** @return List of selections in the scope of this composite selection. */
  List<ISelection> getSelections();

  /**
   * Priority is 0 unless an implementation overrides it.
   */
  default int getPriority() {
    return 0;
  }
}
