/*
 * Keeps a list of context values in the values field inherited from ADescriptionWithImports;
 * validate accepts any content, including a null or empty list.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IContextValuesDescription;

import java.util.List;

/**
 * Default implementation of {@link IContextValuesDescription}.
 *
 */
public class ContextValuesDescription extends ADescriptionWithImports<IContextValue> implements IContextValuesDescription {

  private static final long serialVersionUID = -3046518013325440654L;

  /** Empty constructor. */
  public ContextValuesDescription() {
    super();
  }

  /**
   * Constructor
   *
   * @param imported List of imported context values.
   */
  public ContextValuesDescription(List<IContextValue> imported) {
    // The given list is stored as is, so later changes made through the caller's reference are
    // seen here.
    super();
    this.values = imported;
  }

  @Override
  public void validate(Object... parameters) throws DescriptionException {
    // nothing
  }

}
