package com.ixdaro.store.structure;

/**
 * Action to add one or several stores.
 *
 */
public interface IAddStoresAction extends IUpdateAction {}
