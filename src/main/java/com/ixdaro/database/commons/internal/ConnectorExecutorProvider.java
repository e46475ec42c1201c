package com.ixdaro.database.commons.internal;

import com.selsaren.pool.impl.PoolFactoryPlugin;
import com.selsaren.util.impl.NamedThreadFactory;
import com.selsaren.util.impl.QfsConcurrency;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

/** Pool Manager for connector related operations */
public class ConnectorExecutorProvider {

  private static final String FJP_SUFFIX = "-fjp";
  private static final String EXECUTOR_SUFFIX = "-sql";

  private final ForkJoinPool threadPool;
  private final ExecutorService executorService;

  public ConnectorExecutorProvider(final String databaseQualifier) {
    // Fork-join pool name is the qualifier wrapped in "ixdaro-" and "-fjp", e.g. qualifier
    // "db" gives "ixdaro-db-fjp".
    final String threadPoolName = "ixdaro-" + databaseQualifier + FJP_SUFFIX;
    this.threadPool =
        PoolFactoryPlugin.getFactory("MONITORED_POOL").create(threadPoolName, -1);

    // Executor thread names use the qualifier plus "-sql", without the "ixdaro-" prefix; the
    // cached pool creates threads on demand and reuses idle ones.
    final String executorName = databaseQualifier + EXECUTOR_SUFFIX;
    this.executorService = Executors.newCachedThreadPool(new NamedThreadFactory(executorName));
  }

  /**
   * Retrieve the forkJoinPool used for async operations.
   *
   * @return the forkJoinPool used for async operations.
   */
  public ForkJoinPool getForkJoinPool() {
    return this.threadPool;
  }

  public Executor getExecutor() {
    return this.executorService;
  }

  /**
   * Submit a task in the pool.
   *
   * @param task the submitted task
   */
  public void submitTask(final ForkJoinTask<?> task) {
    QfsConcurrency.submitInPool(getForkJoinPool(), task);
  }
}
