package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IValuesProcedure;

/**
 * Values procedure interruptible by current thread. Code that aims at executing any logic over an entire CellSet (e.g.
 * locations, cells, etc.), such as procedure classes, must be interruptible. There is a piece of code in every CellSet
 * implementation that is in charge of checking the interruption flag of the current thread.
 * <p>
 * This check is only performed every 256 iterations, for performance reasons. A CellSet procedure implementation must
 * extend this class so as to be interruptible during its main iteration.
 *
 *
 */
public abstract class AInterruptibleValuesProcedure implements IValuesProcedure {

	/**
	 * The check fires when the low 8 bits of count are all ones. After the pre-increment that is
	 * the 255th, 511th, 767th... call: once per 256 calls.
	 */
	protected static final int INTERRUPTION_MASK = 0x00FF;
	/**
	 * Never reset. An int wrap to negative still leaves the low 8 bits cycling, so checks stay 256
	 * calls apart.
	 */
	protected int count;
	protected IInterruptor interruptor;

	@Override
	public boolean execute(final IPointLocationReader pointReader, final int rowId, final IRecordReader values) {
		// Interruption is checked before doExecute, so a cancelled query does not process that
		// row.
		if ((++count & INTERRUPTION_MASK) == INTERRUPTION_MASK) {
			checkInterruption();
		}
		return doExecute(pointReader, rowId, values);
	}


	/**
	 * Method to implement. This class is here to provide interruption mechanism, the method here to implement endure the
	 * actual production code is run.
	 */
	protected abstract boolean doExecute(IPointLocationReader pointReader, int rowId, IRecordReader values);

	/** Looks for the interruptor and checks if the current query execution has been cancelled */
	protected void checkInterruption() {
		// Looked up lazily from the thread that performs the first check, then cached. Later
		// checks on another thread still use that interruptor.
		IInterruptor interruptor = this.interruptor;
		if (interruptor == null) {
			interruptor = this.interruptor = CancellationUtils.getCurrentInterruptor();
		}
		interruptor.checkInterruption();
	}

}
