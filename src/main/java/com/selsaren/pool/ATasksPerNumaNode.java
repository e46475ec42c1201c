package com.selsaren.pool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ForkJoinTask;

/**
 * Tasks to run, grouped by the NUMA node whose memory they work on, so that each group can run on
 * the threads of its node. Tasks without preference are kept under {@link #ANY_NODE}.
 */
public abstract class ATasksPerNumaNode {

	/** The node of the tasks that can run anywhere. */
	public static final int ANY_NODE = -1;

	/** The tasks by NUMA node. */
	protected final Map<Integer, List<Runnable>> tasks = new TreeMap<>();

	/**
	 * Adds a task that can run on any node.
	 *
	 * @param task the task
	 * @return this
	 */
	public ATasksPerNumaNode add(final Runnable task) {
		return add(ANY_NODE, task);
	}

	/**
	 * Adds a task for a node.
	 *
	 * @param numaNode the node
	 * @param task the task
	 * @return this
	 */
	public synchronized ATasksPerNumaNode add(final int numaNode, final Runnable task) {
		this.tasks.computeIfAbsent(numaNode, k -> new ArrayList<>()).add(task);
		return this;
	}

	/**
	 * Adds all the tasks of another group, each to its own node.
	 *
	 * @param other the other tasks, may be {@code null}
	 * @return this
	 */
	public ATasksPerNumaNode merge(final ATasksPerNumaNode other) {
		if (other != null && other != this) {
			for (final Map.Entry<Integer, List<Runnable>> entry : other.snapshot().entrySet()) {
				for (final Runnable task : entry.getValue()) {
					add(entry.getKey(), task);
				}
			}
		}
		return this;
	}

	/**
	 * Adds all the tasks of another group to a node.
	 *
	 * @param numaNode the node the tasks must run on
	 * @param other the other tasks, may be {@code null}
	 * @return this
	 */
	public ATasksPerNumaNode merge(final int numaNode, final ATasksPerNumaNode other) {
		if (other != null && other != this) {
			for (final List<Runnable> nodeTasks : other.snapshot().values()) {
				for (final Runnable task : nodeTasks) {
					add(numaNode, task);
				}
			}
		}
		return this;
	}

	/**
	 * @return the number of tasks
	 */
	public synchronized int size() {
		return this.tasks.values().stream().mapToInt(List::size).sum();
	}

	/**
	 * @return a copy of the tasks by node
	 */
	protected synchronized Map<Integer, List<Runnable>> snapshot() {
		final Map<Integer, List<Runnable>> copy = new TreeMap<>();
		this.tasks.forEach((node, nodeTasks) -> copy.put(node, new ArrayList<>(nodeTasks)));
		return copy;
	}

	/**
	 * Runs all the tasks in parallel and waits for them. The first failure is thrown once all the
	 * tasks have ended.
	 */
	public void execute() {
		final List<ForkJoinTask<?>> running = new ArrayList<>();
		for (final Map.Entry<Integer, List<Runnable>> entry : snapshot().entrySet()) {
			for (final Runnable task : entry.getValue()) {
				running.add(submit(entry.getKey(), task));
			}
		}
		RuntimeException failure = null;
		for (final ForkJoinTask<?> task : running) {
			try {
				task.join();
			} catch (RuntimeException e) {
				if (failure == null) {
					failure = e;
				} else {
					failure.addSuppressed(e);
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Starts a task on the threads of a node.
	 *
	 * @param numaNode the node, or {@link #ANY_NODE}
	 * @param task the task
	 * @return the started task
	 */
	protected abstract ForkJoinTask<?> submit(int numaNode, Runnable task);

}
