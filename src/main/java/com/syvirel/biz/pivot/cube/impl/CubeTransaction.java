package com.syvirel.biz.pivot.cube.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.concurrent.impl.BoundedAction;
import com.selsaren.concurrent.impl.RecursiveBoundedAction;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IMultiVersionOperations;
import com.selsaren.multiversion.ITransaction;
import com.syvirel.biz.pivot.cube.ICubeTransaction;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinTask;

/**
 * Cube implementation of ITransaction
 */
public class CubeTransaction implements ICubeTransaction {
	/** Base of the cube version */
	protected final CubeBase base;

	/**
	 * Constructor
	 * 
	 * @param base
	 *            Base of the cube version
	 */
	public CubeTransaction(CubeBase base) {
		this.base = base;
	}

	@Override
	public boolean isEmpty() {
		// A missing (null) transaction counts as empty, so a cube where nothing opened a
		// transaction is empty.
		return isEmpty(base.aggregateProviderHolder.getTransaction())
				&& base.mvHierarchies.stream().map(IMultiVersionHierarchy::getTransaction).allMatch(this::isEmpty);
	}

	/**
	 * @param t a transaction, possibly {@code null}
	 * @return whether the transaction is absent or empty
	 */
	private boolean isEmpty(final ITransaction t) {
		return t == null || t.isEmpty();
	}

	@Override
	public void prepareCommit(IEpoch epoch) {
		try {
			// This action covers only the dimensions. The provider holder is committed afterwards,
			// and only if every dimension committed without throwing.
			final ATransactionAction commitAction = new ATransactionAction(epoch, true) {
				@Override
				protected void doExecute(IMultiVersionOperations component, IEpoch epoch) {
					component.commit(epoch);
				}
			};
			commitAction.execute();
			base.aggregateProviderHolder.commit(epoch);
		} catch (Exception ex) {
			// Any checked or unchecked failure is rethrown wrapped in IxdaRoRuntimeException.
			throw new IxdaRoRuntimeException(ex);
		}
	}

	/**
	 * All commit work happens in prepareCommit.
	 */
	@Override
	public void commit(IEpoch epoch) {
		// no op
	}

	@Override
	public void rollback() {
		try {
			// Rollback covers the provider holder as well as the dimensions; no epoch is passed
			// because rollback does not take one.
			final ATransactionAction rollbackAction = new ATransactionAction(null, false) {
				@Override
				protected void doExecute(IMultiVersionOperations component, IEpoch epoch) {
					component.rollback();
				}
			};
			rollbackAction.execute();
		} catch (Exception ex) {
			throw new IxdaRoRuntimeException(ex);
		}
	}

	/**
	 * A task able to perform the given transformation on all members of this cube version (dimensions and
	 * possibly the provider holder).
	 */
	protected abstract class ATransactionAction extends BoundedAction {
		/** The epoch used by the transaction */
		protected final IEpoch epoch;
		/** The components that will need to be executed */
		protected final List<IMultiVersionOperations> underlyings;

		/**
		 * With onlyDimensions false, the provider holder is placed first, followed by the
		 * dimensions in list order.
		 */
		protected ATransactionAction(IEpoch epoch, boolean onlyDimensions) {
			this.epoch = epoch;
			final CubeBase base = CubeTransaction.this.base;
			if (onlyDimensions) {
				this.underlyings = new ArrayList<>(base.dimensions.size());
				this.underlyings.addAll(base.dimensions);
			} else {
				this.underlyings = new ArrayList<>(base.dimensions.size() + 1); /* The +1 is for the provider */
				this.underlyings.add(base.aggregateProviderHolder);
				this.underlyings.addAll(base.dimensions);
			}
		}

		public void execute() throws Exception {
			// RecursiveBoundedAction is used only when already running inside a fork-join pool;
			// otherwise executeAll is called directly.
			if (ForkJoinTask.inForkJoinPool()) {
				RecursiveBoundedAction.execute(this);
			} else {
				executeAll();
			}
		}

		@Override
		public void execute(final int from, final int to) throws Exception {
			// To speed things up
			final IEpoch epoch = this.epoch;
			final List<IMultiVersionOperations> underlyings = this.underlyings;
			// Covers the half-open index range [from, to) of underlyings.
			for (int t = from; t < to; t++) {
				doExecute(underlyings.get(t), epoch);
			}
		}

		/**
		 * Performs a transformation corresponding to the action done on a particular sub-member of the version.
		 * 
		 * @param component A sub-member of this version.
		 * @param epoch The epoch used by the transaction.
		 * @throws Exception Thrown in case of problem when performing the transformation.
		 */
		protected abstract void doExecute(IMultiVersionOperations component, IEpoch epoch) throws Exception;

		@Override
		public int getSize() {
			return this.underlyings.size();
		}

		@Override
		public int getThreshold() {
			// A threshold of 1 allows ranges to be split down to a single component.
			return 1;
		}
	}
}
