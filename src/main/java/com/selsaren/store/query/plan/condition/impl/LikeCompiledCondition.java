package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.query.plan.condition.IOperand;
import com.selsaren.store.record.IRecordReader;

import java.util.regex.Pattern;

/**
 * A compiled condition matching the records whose field value, as a string, matches a regular
 * expression in full.
 */
public class LikeCompiledCondition implements ICompiledCondition {

    private final int fieldIndex;

    private final IDictionary<Object> dictionary;

    private final IOperand operand;

    public LikeCompiledCondition(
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
        // The pattern is bound and compiled once per instance, not once per record.
        final Object rawValue = this.operand.getValue(parameters).iterator().next();
        final Pattern pattern;
        if (rawValue == null) {
            pattern = null;
        } else if (rawValue instanceof Pattern) {
            pattern = (Pattern) rawValue;
        } else {
            pattern = Pattern.compile(rawValue.toString());
        }
        return new LikeCompiledConditionInstance(this.dictionary, this.fieldIndex, pattern);
    }

    /** The instance matching the values against a compiled pattern. */
    protected static class LikeCompiledConditionInstance implements ICompiledConditionInstance {

        protected final IDictionary<Object> dictionary;

        protected final int fieldIndex;

        /** The pattern the values must match, <code>null</code> to match only the null values */
        protected final Pattern pattern;

        public LikeCompiledConditionInstance(IDictionary<Object> dictionary, int fieldIndex, Pattern pattern) {
            this.dictionary = dictionary;
            this.fieldIndex = fieldIndex;
            this.pattern = pattern;
        }

        @Override
        public boolean evaluate(IRecordReader r) {
            // A dictionarized field stores a position, which is decoded before matching.
            final Object o = this.dictionary != null ? this.dictionary.read(r.readInt(this.fieldIndex)) : r.read(this.fieldIndex);
            if (this.pattern == null) {
                return o == null;
            }
            // A null record value never matches a pattern.
            return o != null && this.pattern.matcher(o.toString()).matches();
        }

        @Override
        public boolean willNeverMatch() {
            return false;
        }
    }
}
