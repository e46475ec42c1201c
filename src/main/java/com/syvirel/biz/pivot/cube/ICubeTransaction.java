package com.syvirel.biz.pivot.cube;

import com.selsaren.multiversion.ITransaction;

/**
 * {@link ITransaction} for the cube.
 * 
 *
 */
public interface ICubeTransaction extends ITransaction {

}
