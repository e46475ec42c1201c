/*
 * Translates text into discrete range context values, accepting only numbers that fall within a
 * fixed closed interval. The bounds and step are validated once in the constructor, which also
 * precomputes a description string of the form RANGE(min,max,step). Parsing delegates number
 * conversion to the double translator superclass and then rejects values outside the interval, and
 * new values are wrapped in DiscreteRangeContextValue.
 */
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.ContextValueTranslationException;
import com.syvirel.biz.pivot.context.IContextValueDiscreteRange;
import com.syvirel.biz.pivot.context.IContextValueTranslator;

import java.util.Collections;
import java.util.Map;

/**
 *
 * Abstract implementation of {@link IContextValueTranslator}.
 *
 *
 */
public abstract class ADiscreteRangeContextValueTranslator extends DoubleContextValueTranslator<IContextValueDiscreteRange> {

    /** Default value separator */
    protected static final String SEPARATOR = ",";

    /** Higher allowed value */
    protected final double max;
    /** Lower allowed value */
    protected final double min;
    /** Step between acceptable values */
    protected final double step;
    /** Translator description */
    protected final String desc;

    /**
     * Constructor
     */
    protected ADiscreteRangeContextValueTranslator(double min, double max, double step) {
        // Validation runs before any field is assigned, so invalid bounds throw before an instance
        // exists.
        validateAttributes(min, max, step);
        this.min = min;
        this.max = max;
        this.step = step;
        // Built once from the validated values so getAvailableProperties can return it without
        // rebuilding.
        this.desc = makeDescription(min, max, step);
    }

    /**
     * Validates translator attributes
     *
     * @throws IllegalArgumentException if any of the attributes is not valid.
     */
    protected static void validateAttributes(double min, double max, double step) {
        // An empty or inverted range is rejected; for example min=5, max=5 throws here.
        if (min >= max) {
            throw new IllegalArgumentException("Invalid values for min, max attributes: min=" + min + ", max=" + max + ".");
        }
        // Zero or negative steps are rejected, so step=0 throws even with a valid range.
        if (step <= 0) {
            throw new IllegalArgumentException("Step attribute must be positive.");
        }
        // The step may equal but not exceed the range width; with min=0, max=10 a step of 10
        // passes and a step of 10.5 throws.
        if (step > (max-min)) {
            throw new IllegalArgumentException("Step attribute must not exceed the range width.");
        }
    }

    /**
     * Returns a description for this translator.
     *
     * @return Translator description.
     */
    protected static String makeDescription(double min, double max, double step) {
        StringBuilder sb = new StringBuilder();
        // Appending doubles prints them in Java's double format, so min=0, max=10, step=2 gives
        // RANGE(0.0,10.0,2.0).
        sb.append("RANGE").append("(").append(min).append(",").append(max).append(",").append(step).append(")");
        return sb.toString();
    }

    @Override
    public Map<String, String> getAvailableProperties() {
        // Exposes exactly one property: this translator's key mapped to the range description.
        return Collections.singletonMap(key(), desc);
    }

    // DoubleContextValueTranslator implementation

    @Override
    public Class<IContextValueDiscreteRange> getContextInterface() {
        return IContextValueDiscreteRange.class;
    }

    @Override
    protected Double getContent(IContextValueDiscreteRange instance) {
        // Returns the boxed double held by the context value; the superclass works with this
        // Double as the translated content.
        return instance.getValue();
    }

    @Override
    protected Double parse(String property) throws ContextValueTranslationException {
        // The superclass does the text-to-number conversion; its Double result is unboxed here
        // before the bounds check.
        double value = super.parse(property);
        // Both bounds are inclusive: with min=0 and max=10, the text 10 is accepted and 10.5
        // throws with the key and the original text attached.
        if (value < min || max < value) {
            throw new ContextValueTranslationException("Value is not in the range [" + min + "," + max + "]", key(), property, null);
        }
        return value;
    }

    @Override
    protected IContextValueDiscreteRange createInstance(Double content) {
        // Wraps the parsed number in the concrete value class that implements
        // IContextValueDiscreteRange.
        return new DiscreteRangeContextValue(content);
    }

}
