package com.syvirel.biz.pivot.context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.syvirel.fwk.IClone;

import java.io.Serializable;

/**
 * An object to put in the context to pass positionning information to the MDX engine.
 *
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.CLASS,property="className")
public interface IContextValue extends Serializable, IClone<IContextValue> {

    /**
     * Returns the key of the context value class.
     * Must be equal to the IContextValue implemented interface.
     *
     * @return key of the context value class
     */
    @JsonIgnore
    Class<? extends IContextValue> getContextInterface();

}
