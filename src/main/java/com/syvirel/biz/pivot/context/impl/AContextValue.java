package com.syvirel.biz.pivot.context.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.biz.pivot.context.IContextValue;

/**
 *
 * Abstract context value class used as a base to create context value implementation.
 * <br>
 * Declare equals, hashcode and clone.
 *
 */
public abstract class AContextValue implements IContextValue {
    /**
     * Generated UID
     */
    private static final long serialVersionUID = -8101163655036794355L;

    /**
     * @see Object#clone()
     */
    @Override
    public IContextValue clone() {
        // Object.clone() copies fields shallowly, so a subclass holding mutable state must copy it
        // itself. The checked exception is wrapped so callers do not have to handle it.
        try {
            IContextValue clone = (IContextValue) super.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IxdaRoRuntimeException("Context value implementation does not support cloning.", e);
        }
    }


    /**
     * Subclasses must define value equality, because ActivePivotContext.cloneValue() rejects any
     * class whose clone is not equal to the original.
     */
    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract int hashCode();


}
