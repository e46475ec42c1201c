/*
 * Compiles an ICustomCondition so it can be run against store records. createInstance ignores the
 * partition id and parameters and wraps the shared mapping array in a new RecordReaderMapper. Each
 * evaluate call points that mapper at the current record and then passes the mapper to the custom
 * condition.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.ixdaro.datastore.condition.ICustomCondition;
import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IRecordMapper;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.RecordReaderMapper;

public class CustomCompiledCondition implements ICompiledCondition {

  protected final ICustomCondition description;

  protected final int[] mapping;

  @Override
  public ICompiledConditionInstance createInstance(int partitionId, Object[] parameters) {
    // A new mapper is built for each instance because evaluate changes its underlying reader. It
    // starts with a null reader, so it has nothing to read until the first evaluate call sets one.
    return new CustomCompiledConditionInstance(
        description, new RecordReaderMapper(null, this.mapping));
  }

  public CustomCompiledCondition(ICustomCondition description, int[] mapping) {
    this.description = description;
    this.mapping = mapping;
  }

  protected static class CustomCompiledConditionInstance implements ICompiledConditionInstance {
    protected final ICustomCondition description;

    protected final IRecordMapper mapper;

    public CustomCompiledConditionInstance(ICustomCondition description, IRecordMapper mapper) {
      this.description = description;
      this.mapper = mapper;
    }

    @Override
    public boolean evaluate(IRecordReader r) {

      // This must run before the custom condition reads anything, or the condition would see the
      // previous record, or the initial null reader.
      this.mapper.setUnderlying(r);

      return this.description.evaluate(this.mapper);
    }

    @Override
    public boolean willNeverMatch() {
      // A custom predicate can only be judged record by record, so this instance never reports
      // that it can be skipped.
      return false;
    }
  }
}
