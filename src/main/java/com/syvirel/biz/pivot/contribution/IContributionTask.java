package com.syvirel.biz.pivot.contribution;

import com.syvirel.biz.pivot.ContributionException;

/**
 *
 * An object able to perform a series of contributions.
 *
 */
public interface IContributionTask {

	/**
	 * Tries to perform the contribution.
	 * The effective call to the contribution will only be made if the write lock can be acquired.
	 *
	 * @return <code>true</code> if the lock could be acquired and the contribution was done, <code>false</code> otherwise
	 *
	 * @throws ContributionException If perform fails because of a contribution exception
	 */
	boolean tryPerform() throws ContributionException;

	/**
	 * Performs a series of contributions.
	 * The effective call to the contribution won't be executed until the write lock can be acquired.
	 * That means that this method is blocking until the write lock is released.
	 *
	 * @throws ContributionException If perform fails because of a contribution exception
	 */
	void perform() throws ContributionException;

}
