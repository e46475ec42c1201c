package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IPointProcedure;

/**
 * Point procedure interruptible by current thread. Code that aims at executing any logic over an entire CellSet
 * (e.g. locations, cells, etc.), such as procedure classes, must be interruptible. There is a piece of code in every
 * CellSet implementation that is in charge of checking the interruption flag of the current thread.
 * <p>
 * This check is only performed every 256 iterations, for performance reasons. A CellSet procedure implementation must
 * extend this class so as to be interruptible during its main iteration.
 *
 *
 */
public abstract class AInterruptiblePointProcedure implements IPointProcedure {

	/**
	 * The check runs when the low 8 bits of count are all ones. With the pre-increment below, that
	 * is the 255th, 511th, 767th... call: once every 256 calls.
	 */
	protected static final int INTERRUPTION_MASK = 0x00FF;
	/**
	 * Never reset. When the int wraps to negative, the low 8 bits keep cycling, so the 256-call
	 * rhythm holds.
	 */
	protected int count;
	protected IInterruptor interruptor;

	@Override
	public boolean execute(final IPointLocationReader pointReader, final int rowId) {
		// The check comes before doExecute, so a cancellation stops the row before it is
		// processed.
		if ((++count & INTERRUPTION_MASK) == INTERRUPTION_MASK) {
			checkInterruption();
		}
		return doExecute(pointReader, rowId);
	}

	/**
	 * Method to implement. This class is here to provide interruption mechanism, the method here to implement endure the
	 * actual production code is run.
	 */
	protected abstract boolean doExecute(IPointLocationReader pointReader, int rowId);

	/** Looks for the interruptor and checks if the current query execution has been cancelled */
	protected void checkInterruption() {
		// Resolved on the first check from the thread running it, then cached. A reused instance
		// keeps that first thread's interruptor.
		IInterruptor interruptor = this.interruptor;
		if (interruptor == null) {
			interruptor = this.interruptor = CancellationUtils.getCurrentInterruptor();
		}
		interruptor.checkInterruption();
	}

}
