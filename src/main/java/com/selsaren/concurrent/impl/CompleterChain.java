package com.selsaren.concurrent.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.pool.impl.QFSPools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;

/**
 * Implementation of {@link ICompleterChain}.
 * <p>
 * Each step runs in a {@link StepTask} whose completer is the parent of the chain. The work of the
 * step is attached to the step task; once it has completed, the step task starts the task of the
 * next step (or of the next iteration) before completing, so that the parent stays pending until
 * the last step has completed.
 */
public class CompleterChain implements ICompleterChain {

	/** The parent of the chain, may be {@code null}. */
	protected final CountedCompleter<?> parent;

	/** The steps. */
	protected final List<IStep> steps = new ArrayList<>();

	/** The actions of the step being built by {@link #execute(ICompleterAction)}. */
	protected List<ICompleterAction> currentActions = null;

	/**
	 * Constructor.
	 *
	 * @param parent the parent of the chain, may be {@code null}
	 */
	protected CompleterChain(final CountedCompleter<?> parent) {
		this.parent = parent;
	}

	/**
	 * @param parent the completer completed once the chain has completed
	 * @return a new chain
	 */
	public static ICompleterChain from(final CountedCompleter<?> parent) {
		return new CompleterChain(parent);
	}

	/**
	 * @return a new chain without parent, to run with {@link ForkJoinTask#invoke()}
	 */
	public static ICompleterChain headless() {
		return new CompleterChain(null);
	}

	@Override
	public ICompleterChain execute(final ICompleterAction action) {
		if (this.currentActions == null) {
			final List<ICompleterAction> actions = new ArrayList<>();
			this.currentActions = actions;
			this.steps.add(completer -> {
				for (final ICompleterAction a : actions) {
					fork(completer, a.run(completer));
				}
				return false;
			});
		}
		this.currentActions.add(action);
		return this;
	}

	@Override
	public ICompleterChain andThen() {
		this.currentActions = null;
		return this;
	}

	@Override
	public ICompleterChain doWhile(final ICompleterWhileLoop loop) {
		andThen();
		this.steps.add(loop::runIteration);
		return this;
	}

	@Override
	public ICompleterChain runWhile(final ICompleterActionLoop loop) {
		andThen();
		this.steps.add(completer -> {
			final Collection<? extends CountedCompleter<?>> tasks = loop.runIteration(completer);
			if (tasks == null || tasks.isEmpty()) {
				return false;
			}
			fork(completer, tasks);
			return true;
		});
		return this;
	}

	@Override
	public CancellableCountedCompleterWithChildren<?> buildChain() {
		andThen();
		return new StepTask(this.parent, Collections.unmodifiableList(new ArrayList<>(this.steps)), 0);
	}

	/**
	 * Attaches tasks to a completer and starts them.
	 *
	 * @param completer the completer of the tasks
	 * @param tasks the tasks
	 */
	protected static void fork(final CancellableCountedCompleterWithChildren<?> completer, final Collection<? extends CountedCompleter<?>> tasks) {
		if (tasks == null) {
			return;
		}
		for (final CountedCompleter<?> task : tasks) {
			CancellableCountedCompleterWithChildren.addChild(completer, task);
		}
		for (final CountedCompleter<?> task : tasks) {
			if (ForkJoinTask.inForkJoinPool()) {
				task.fork();
			} else {
				QFSPools.commonPool().execute(task);
			}
		}
	}

	/**
	 * One run of a step.
	 */
	@FunctionalInterface
	protected interface IStep {

		/**
		 * Runs the step once.
		 *
		 * @param completer the completer the work must be attached to
		 * @return {@code true} if the step must run again once the work has completed
		 */
		boolean run(CancellableCountedCompleterWithChildren<?> completer);
	}

	/**
	 * The task running a step of the chain.
	 */
	protected static class StepTask extends CancellableCountedCompleterWithChildren<Void> {

		private static final long serialVersionUID = 1L;

		/** The steps of the chain. */
		protected final transient List<IStep> steps;

		/** The index of the step to run. */
		protected int stepIndex;

		/**
		 * Constructor.
		 *
		 * @param parent the parent of the chain
		 * @param steps the steps of the chain
		 * @param stepIndex the index of the step to run
		 */
		protected StepTask(final CountedCompleter<?> parent, final List<IStep> steps, final int stepIndex) {
			super(parent);
			this.steps = steps;
			this.stepIndex = stepIndex;
		}

		@Override
		protected void computeSafely() {
			// The steps that attach no work run at once, without a task of their own
			while (this.stepIndex < this.steps.size()) {
				final boolean again = this.steps.get(this.stepIndex).run(this);
				if (!again) {
					++this.stepIndex;
				}
				if (getPendingCount() > 0) {
					return;
				}
				// Stops the chain if it was interrupted
				this.interruptor.checkInterruption();
			}
		}

		@Override
		protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
			if (this.stepIndex < this.steps.size()) {
				// The parent waits for the next step before this one completes it
				final CountedCompleter<?> parent = getCompleter();
				if (parent != null) {
					parent.addToPendingCount(1);
				}
				final StepTask next = new StepTask(parent, this.steps, this.stepIndex);
				if (parent == null) {
					// Without parent, this task is the one waited for: it completes after the next one
					next.invoke();
				} else if (ForkJoinTask.inForkJoinPool()) {
					next.fork();
				} else {
					QFSPools.commonPool().execute(next);
				}
			}
			super.onRegularCompletion(caller);
		}
	}

}
