package com.syvirel.biz.pivot.context;

/**
 * Interface implemented by all {@link IContextValue IContextValues} containing user information.
 */
public interface IUserAuthentication extends IContextValue {

    /**
     * Name of the user stored in the context value.
     * @return the name of the user
     */
    String getName();

    /** {@inheritDoc} */
    @Override
    IUserAuthentication clone();
}
