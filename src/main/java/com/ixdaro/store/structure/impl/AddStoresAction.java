/*
 * Stateless action for adding stores; any IAddStoresAction implies any other, so repeated requests
 * of this kind collapse into one.
 */
package com.ixdaro.store.structure.impl;

import com.ixdaro.store.structure.IAddStoresAction;
import com.ixdaro.store.structure.IUpdateAction;
import com.ixdaro.store.structure.IUpdateActionVisitor;

/**
 * Default implementation of {@link IAddStoresAction}.
 */
public class AddStoresAction implements IAddStoresAction {

  @Override
  public void accept(IUpdateActionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public boolean implies(IUpdateAction otherAction) {
    return otherAction instanceof IAddStoresAction;
  }
}
