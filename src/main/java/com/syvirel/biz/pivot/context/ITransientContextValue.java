package com.syvirel.biz.pivot.context;

/**
 * Marker interface of transient {@link IContextValue IContextValues}.
 *
 */
public interface ITransientContextValue extends IContextValue {
}
