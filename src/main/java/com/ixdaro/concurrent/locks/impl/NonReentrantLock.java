/*
 * Wraps a ReentrantLock so that a thread that already holds it gets an IllegalStateException
 * carrying its name instead of a second hold. Each acquire method runs that check first and then
 * delegates. Unlock rejects a thread that does not hold the lock.
 */
package com.ixdaro.concurrent.locks.impl;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Simple {@link ReentrantLock} wrapper that checks you are not trying to acquire the lock twice
 * using the same thread.
 */
public class NonReentrantLock implements Lock {

	protected final ReentrantLock underlying;

	public NonReentrantLock() {
		this(false);
	}

	public NonReentrantLock(boolean fair) {
		this.underlying = new ReentrantLock(fair);
	}

	/**
	 * Because this runs before acquiring, even tryLock throws rather than returning false when the
	 * caller already owns the lock.
	 */
	protected void check() throws IllegalStateException {
		if (this.underlying.isHeldByCurrentThread()) {
			throw new IllegalStateException(Thread.currentThread().getName());
		}
	}

	@Override
	public void lock() {
		this.check();
		this.underlying.lock();
	}

	@Override
	public void lockInterruptibly() throws InterruptedException {
		this.check();
		this.underlying.lockInterruptibly();
	}

	@Override
	public boolean tryLock() {
		this.check();
		return this.underlying.tryLock();
	}

	@Override
	public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
		this.check();
		return this.underlying.tryLock(time, unit);
	}

	@Override
	public void unlock() {
		// Gives a non-owner the same exception type as a re-entry, instead of ReentrantLock's
		// IllegalMonitorStateException.
		if (!this.underlying.isHeldByCurrentThread()) {
			throw new IllegalStateException(Thread.currentThread().getName());
		}
		this.underlying.unlock();
	}

	@Override
	public Condition newCondition() {
		return this.underlying.newCondition();
	}

}
