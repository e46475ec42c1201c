package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.query.plan.condition.IOperand;
import com.selsaren.store.record.IRecordReader;

/**
 * Compiled condition following the 'CONTAINS_IGNORE_CASE' pattern.
 * If the operand is {@code null}, the condition matches if and only if
 * the value is {@code null}.
 * 
 */
public class ContainsIgnoreCaseCompiledCondition implements ICompiledCondition {

    /** Index of the field to test. */
    private final int fieldIndex;
    
    /** Dictionary of the field to test, if it is dictionarized. */
    private final IDictionary<Object> dictionary;
    
    /** Operand of the condition. */
    private final IOperand operand;
    
    /**
     * @param fieldIndex Index of the field to test
     * @param dictionary Dictionary of the field
     * @param operand Operand of the condition
     */
    public ContainsIgnoreCaseCompiledCondition(
            int fieldIndex,
            IDictionary<Object> dictionary,
            IOperand operand) {
        this.fieldIndex = fieldIndex;
        this.dictionary = dictionary;
        this.operand = operand;
        
        assert this.operand.hasAtMostOneValue();
    }

    @Override
    public ICompiledConditionInstance createInstance(int partitionId, Object[] parameters) {
        // Only the first operand value is used. It is bound once per instance from the parameters.
        final Object rawValue = this.operand.getValue(parameters).iterator().next();
        
        if (rawValue == null) {
            // A null operand yields an instance that matches only null values.
            return new ContainsIgnoreCaseConditionInstance(this.dictionary, this.fieldIndex, null);
        }
        
        return new ContainsIgnoreCaseConditionInstance(this.dictionary, this.fieldIndex, rawValue.toString());
    }
    
    /**
     * {@link ICompiledConditionInstance} produced by the {@link ContainsIgnoreCaseCompiledCondition}.
     */
    protected static class ContainsIgnoreCaseConditionInstance implements ICompiledConditionInstance {

        /** Dictionary of the field to test, if it is dictionarized. */
        protected final IDictionary<Object> dictionary;

        /** Index of the field to test. */
        protected final int fieldIndex;
        
        /** The lower case substring to look for, or {@code null}. */
        protected final String lowerCaseSubstring; 

        /**
         * @param dictionary Dictionary of the field to test
         * @param fieldIndex Index of the field to test
         * @param substring Substring to look for
         */
        public ContainsIgnoreCaseConditionInstance(IDictionary<Object> dictionary, int fieldIndex, String substring) {
            this.dictionary = dictionary;
            this.fieldIndex = fieldIndex;

            // Lowercased once here, so evaluate only lowercases the record value.
            // String.toLowerCase uses the default locale.
            this.lowerCaseSubstring = substring != null ? substring.toLowerCase() : null;
        }

        @Override
        public boolean evaluate(IRecordReader r) {
            // A dictionarized field stores a position, which is decoded before comparison.
            final Object o = dictionary != null ? dictionary.read(r.readInt(this.fieldIndex)) : r.read(this.fieldIndex);
            
            if (this.lowerCaseSubstring == null) {
                return null == o;
            }
            
            // A null record value never matches a non-null substring.
            return (null != o && o.toString().toLowerCase().contains(this.lowerCaseSubstring));
        }
        
        @Override
        public boolean willNeverMatch() {
            // Always false, since a match depends on each record.
            return false;
        }
    }
}
