package com.selsaren.store;

import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.flatten.IRecordFlattenerFactory;

import java.util.List;

/**
 * Bundles the compiled condition with the flattener factory and field list needed to evaluate it
 * on records.
 */
public interface IInsertionTimeUpdateWhereInfo extends IUpdateWhereInfo {

    /**
     * @return the condition specifying which records should be affected by the
     *         update;
     */
    ICompiledConditionInstance getCondition();

    /**
     * @return the record flattener factory required to apply the where condition;
     */
    IRecordFlattenerFactory getFlattenerFactory();

    /**
     * @return the fields used by the condition;
     */
    List<String> getAccessedFields();

}
