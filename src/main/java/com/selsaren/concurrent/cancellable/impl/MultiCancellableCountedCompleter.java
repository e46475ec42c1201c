package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.pool.IThreadPoolSelector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

/**
 * A {@link CancellableCountedCompleterWithChildren} that several parents wait for.
 * <p>
 * Its completer is a {@link ParentsCompleter}: once this task has completed, the parents completer
 * completes, through a {@link SingleParentCompleter} each, every parent registered with
 * {@link #addParent(CancellableCountedCompleter)}, then the completer given to the constructor. Registering a
 * parent does not change the pending count of the parent: the caller counts this task in it.
 * <p>
 * When a {@link #setPreferredCompletionPoolId(int) preferred pool} is set, the parents are completed
 * in the pool given by the {@link IThreadPoolSelector selector} for that id.
 *
 * @param <T> the type of the result
 */
public abstract class MultiCancellableCountedCompleter<T> extends CancellableCountedCompleterWithChildren<T> {

	private static final long serialVersionUID = 1L;

	/** The selector of the pool the parents are completed in. */
	protected final transient IThreadPoolSelector poolSelector;

	/**
	 * Constructor.
	 *
	 * @param completer the completer completed after this task and its parents, may be {@code null}
	 * @param poolSelector the selector of the pool the parents are completed in
	 */
	protected MultiCancellableCountedCompleter(final CountedCompleter<?> completer, final IThreadPoolSelector poolSelector) {
		this(completer, retrieveInterruptor(completer), poolSelector);
	}

	/**
	 * Constructor of a task without completer.
	 *
	 * @param interruptor the interruptor of the task
	 * @param poolSelector the selector of the pool the parents are completed in
	 */
	protected MultiCancellableCountedCompleter(final IInterruptor interruptor, final IThreadPoolSelector poolSelector) {
		this(null, interruptor, poolSelector);
	}

	/**
	 * Constructor.
	 *
	 * @param completer the completer completed after this task and its parents, may be {@code null}
	 * @param interruptor the interruptor of the task
	 * @param poolSelector the selector of the pool the parents are completed in
	 */
	protected MultiCancellableCountedCompleter(
			final CountedCompleter<?> completer,
			final IInterruptor interruptor,
			final IThreadPoolSelector poolSelector) {
		super(new ParentsCompleter(completer, interruptor), interruptor);
		this.poolSelector = poolSelector;
		getParentsCompleter().multiCompleter = this;
	}

	/**
	 * @return the completer that completes the parents of this task
	 */
	public ParentsCompleter getParentsCompleter() {
		return (ParentsCompleter) getCompleter();
	}

	/**
	 * Registers a parent, completed once this task completes.
	 *
	 * @param parent the parent
	 */
	public void addParent(final CancellableCountedCompleter<?> parent) {
		getParentsCompleter().addParent(parent);
	}

	/**
	 * Registers a parent while this task may already have completed: the parent is then completed
	 * at once.
	 *
	 * @param parent the parent
	 */
	public void addInFlightParent(final CancellableCountedCompleter<?> parent) {
		getParentsCompleter().addInFlightParent(parent);
	}

	/**
	 * Unregisters a parent.
	 *
	 * @param parent the parent
	 * @return {@code true} if the parent was registered
	 */
	public boolean removeParent(final CancellableCountedCompleter<?> parent) {
		return getParentsCompleter().removeParent(parent);
	}

	/**
	 * Unregisters a parent if this task has not completed yet.
	 *
	 * @param parent the parent
	 * @return {@code true} if the parent was unregistered before this task completed
	 */
	public boolean removeInFlightParent(final CancellableCountedCompleter<?> parent) {
		return getParentsCompleter().removeInFlightParent(parent);
	}

	/**
	 * @return the registered parents
	 */
	public List<CancellableCountedCompleter<?>> getParents() {
		return getParentsCompleter().getParents();
	}

	/**
	 * @return the number of registered parents
	 */
	public int getNumberOfParents() {
		return getParentsCompleter().getParents().size();
	}

	/**
	 * Completes a parent, in the preferred pool of this task if it has one and it is not the current
	 * pool.
	 *
	 * @param parentCompleter the completer of the parent
	 */
	protected void completeParent(final SingleParentCompleter parentCompleter) {
		final int poolId = getPreferredCompletionPoolId();
		final ForkJoinPool pool = poolId == WHATEVER_POOL || this.poolSelector == null ? null : this.poolSelector.apply(poolId);
		if (pool != null && ForkJoinTask.getPool() != pool) {
			pool.execute(parentCompleter);
		} else {
			parentCompleter.tryComplete();
		}
	}

	/**
	 * The completer of a {@link MultiCancellableCountedCompleter}, that completes its parents.
	 */
	public static class ParentsCompleter extends CancellableCountedCompleter<Void> {

		private static final long serialVersionUID = 1L;

		/** The task whose parents are completed. */
		protected transient MultiCancellableCountedCompleter<?> multiCompleter;

		/** The completers of the parents. */
		protected final transient List<SingleParentCompleter> parents = new ArrayList<>();

		/** Whether the parents were completed. */
		protected boolean completed = false;

		/**
		 * Constructor.
		 *
		 * @param completer the completer completed after the parents, may be {@code null}
		 * @param interruptor the interruptor shared with the task
		 */
		protected ParentsCompleter(final CountedCompleter<?> completer, final IInterruptor interruptor) {
			super(completer, interruptor);
		}

		/**
		 * Registers a parent.
		 *
		 * @param parent the parent
		 */
		public void addParent(final CancellableCountedCompleter<?> parent) {
			synchronized (this.parents) {
				if (this.completed) {
					throw new IllegalStateException(this.multiCompleter + " has already completed its parents.");
				}
				this.parents.add(new SingleParentCompleter(parent, this.multiCompleter));
			}
		}

		/**
		 * Registers a parent, completing it at once if the parents were already completed.
		 *
		 * @param parent the parent
		 */
		public void addInFlightParent(final CancellableCountedCompleter<?> parent) {
			final SingleParentCompleter parentCompleter = new SingleParentCompleter(parent, this.multiCompleter);
			synchronized (this.parents) {
				if (!this.completed) {
					this.parents.add(parentCompleter);
					return;
				}
			}
			this.multiCompleter.completeParent(parentCompleter);
		}

		/**
		 * Unregisters a parent.
		 *
		 * @param parent the parent
		 * @return {@code true} if the parent was registered
		 */
		public boolean removeParent(final CancellableCountedCompleter<?> parent) {
			synchronized (this.parents) {
				for (final Iterator<SingleParentCompleter> it = this.parents.iterator(); it.hasNext();) {
					if (it.next().parent == parent) {
						it.remove();
						return true;
					}
				}
				return false;
			}
		}

		/**
		 * Unregisters a parent if the parents were not completed yet.
		 *
		 * @param parent the parent
		 * @return {@code true} if the parent was unregistered
		 */
		public boolean removeInFlightParent(final CancellableCountedCompleter<?> parent) {
			synchronized (this.parents) {
				return !this.completed && removeParent(parent);
			}
		}

		/**
		 * @return the registered parents
		 */
		public List<CancellableCountedCompleter<?>> getParents() {
			synchronized (this.parents) {
				final List<CancellableCountedCompleter<?>> result = new ArrayList<>(this.parents.size());
				for (final SingleParentCompleter parent : this.parents) {
					result.add(parent.parent);
				}
				return result;
			}
		}

		@Override
		protected void computeSafely() {
			// Never computed: it is completed by its multi completer
		}

		@Override
		protected void onRegularCompletion(final CountedCompleter<?> caller) {
			completeParents();
		}

		@Override
		protected void performExceptionalCompletion(final Throwable t, final CountedCompleter<?> caller) {
			// The parents share the interruptor: they see the failure when they complete
			completeParents();
			super.performExceptionalCompletion(t, caller);
		}

		/**
		 * Completes every registered parent, once.
		 */
		protected void completeParents() {
			final List<SingleParentCompleter> toComplete;
			synchronized (this.parents) {
				if (this.completed) {
					return;
				}
				this.completed = true;
				toComplete = new ArrayList<>(this.parents);
			}
			for (final SingleParentCompleter parent : toComplete) {
				this.multiCompleter.completeParent(parent);
			}
		}
	}

	/**
	 * The completer that completes one parent of a {@link MultiCancellableCountedCompleter}: its own
	 * completer is the parent.
	 */
	public static class SingleParentCompleter extends CountedCompleter<Void> {

		private static final long serialVersionUID = 1L;

		/** The task the parent waits for. */
		protected final transient MultiCancellableCountedCompleter<?> multiCompleter;

		/** The parent. */
		protected final transient CancellableCountedCompleter<?> parent;

		/**
		 * Constructor.
		 *
		 * @param parent the parent
		 * @param multiCompleter the task the parent waits for
		 */
		protected SingleParentCompleter(final CancellableCountedCompleter<?> parent, final MultiCancellableCountedCompleter<?> multiCompleter) {
			super(parent);
			this.parent = parent;
			this.multiCompleter = multiCompleter;
		}

		/**
		 * @return the task the parent waits for
		 */
		public MultiCancellableCountedCompleter<?> getMultiCompleter() {
			return this.multiCompleter;
		}

		@Override
		public void compute() {
			tryComplete();
		}
	}

}
