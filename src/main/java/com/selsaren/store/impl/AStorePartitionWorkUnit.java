/*
 * Gates data intake with an atomic flag: until markReadOnly is called, consume forwards to the
 * subclass's doConsume, and afterwards it returns false without calling it.
 */
package com.selsaren.store.impl;

import com.selsaren.store.IStorePartitionWorkUnit;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AStorePartitionWorkUnit implements IStorePartitionWorkUnit {

  /** Whether this unit no longer accepts data */
  final protected AtomicBoolean readonly;

  protected AStorePartitionWorkUnit() {
    super();
    this.readonly = new AtomicBoolean(false);
  }

  @Override
  public boolean consume(final Object dataType, final WorkType type) {
    if (!readonly.get()) {
      return doConsume(dataType, type);
    } else {
      return false;
    }
  }

  /**
   * Called only while the unit is not read-only; its return value is passed back to the caller of
   * consume.
   */
  protected abstract boolean doConsume(Object dataType, WorkType type);

  @Override
  public void markReadOnly() {
    readonly.set(true);
  }

  @Override
  public boolean isReadOnly() {
    return readonly.get();
  }
}
