package com.ixdaro.store.structure;

/**
 * Update index structures.
 *
 */
public interface IUpdateIndexesAction extends IUpdateStoreAction {

}
