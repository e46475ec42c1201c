/*
 * Holds the update-where procedure, the dictionaries it reads and writes, a priority and a name,
 * all fixed at construction, and exposes each through a getter.
 */
package com.selsaren.store.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.IUpdateWhereInfo;
import com.selsaren.store.transaction.ITransactionManager;

/**
 * Abstract implementation for {@link IUpdateWhereInfo}.
 */
public abstract class AUpdateWhereInfo implements IUpdateWhereInfo {

  /**
   * Returned as is by getPriority; nothing here orders or compares it.
   */
  protected final int priority;

  protected final String name;

  protected final ITransactionManager.IUpdateWhereProcedure updateWhereProcedure;

  /**
   * The getters return this array and writeDictionnaries exactly as passed to the constructor, not
   * copies, so a change to an element is seen by every holder.
   */
  protected final IDictionary<Object>[] readDictionnaries;

  protected final IWritableDictionary<Object>[] writeDictionnaries;

  protected AUpdateWhereInfo(final ITransactionManager.IUpdateWhereProcedure updateWhereProcedure,
          final IDictionary<Object>[] readDictionnaries, final IWritableDictionary<Object>[] writeDictionnaries,
          final int priority, final String name) {
    this.updateWhereProcedure = updateWhereProcedure;
    this.readDictionnaries = readDictionnaries;
    this.writeDictionnaries = writeDictionnaries;
    this.priority = priority;
    this.name = name;
  }

  @Override
  public ITransactionManager.IUpdateWhereProcedure getUpdateWhereProcedure() {
    return this.updateWhereProcedure;
  }

  @Override
  public IDictionary<Object>[] getReadDictionnaries() {
    return this.readDictionnaries;
  }

  @Override
  public IWritableDictionary<Object>[] getWriteDictionnaries() {
    return this.writeDictionnaries;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public int getPriority() {
    return this.priority;
  }
}
