package com.selsaren.pool.impl;

import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.IMixedWorkloadPool;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

/**
 * {@link ATasksPerNumaNode} that runs the tasks of a node on the transaction pool of the
 * {@link QFSPools mixed workload pool} of that node, and the other tasks on the common pool.
 */
public class TasksPerNumaNode extends ATasksPerNumaNode {

	/**
	 * @return a new group without task
	 */
	public static TasksPerNumaNode empty() {
		return new TasksPerNumaNode();
	}

	@Override
	protected ForkJoinTask<?> submit(final int numaNode, final Runnable task) {
		ForkJoinPool pool = QFSPools.commonPool();
		for (int i = 0; i < QFSPools.getPoolCount(); ++i) {
			final IMixedWorkloadPool candidate = QFSPools.getMixedWorkloadPool(i);
			if (candidate.getNumaNode() == numaNode) {
				pool = candidate.getTransactionPool();
				break;
			}
		}
		return pool.submit(task);
	}

}
