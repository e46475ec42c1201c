package com.syvirel.biz.pivot.impl;

import com.selsaren.logging.MessagesCore;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.fwk.util.MessageUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link IActivePivotSchema} rebuilder facility.
 * 
 *
 * @param <T> self template type
 */
public abstract class AActivePivotSchemaRebuilder<T> {
	private static final Logger logger =
			MessagesCore.getLogger(AActivePivotSchemaRebuilder.class);

	/** Counter used to name the executor threads */
	protected final static AtomicInteger threadId = new AtomicInteger(0);
	/**
	 * Static, so it is shared by every rebuilder. With a single thread, tasks scheduled on it run
	 * one after another. Daemon threads do not keep the JVM alive.
	 */
	protected static final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1,
	    new ThreadFactory() {
	      @Override
	      public Thread newThread(Runnable r) {
	        Thread t = new Thread(r,
	            AActivePivotSchemaRebuilder.class.getSimpleName() + AActivePivotSchemaRebuilder.threadId.getAndIncrement());
	        t.setDaemon(true);
	        return t;
	      }
	    });

  protected Set<IActivePivotSchema> schemas;
  protected IActivePivotManager manager;
  protected ScheduledFuture<?> periodicTask = null;
  protected AtomicReference<Throwable> lastRebuildException = new AtomicReference<>();

  /**
   * Associates an {@link IActivePivotManager}.
   * 
   * @param manager {@link IActivePivotManager}
   * 
   * @return the current instance
   */
  public T setManager(IActivePivotManager manager) {
    this.manager = manager;
    return (T) this;
  }

  /**
   * Associates a set of {@link IActivePivotSchema} by name.
   * 
   * @param schemaNames schema names
   * 
   * @return the current instance
   */
	public T setSchemaNames(Collection<String> schemaNames) {
		// The manager must be set first because names are resolved against it immediately.
		if (manager == null)
			throw new NullPointerException("The manager is not set");

		// A null or empty collection leaves the previous schema set in place rather than clearing
		// it.
		if(schemaNames != null && !schemaNames.isEmpty()) {
		    Set<IActivePivotSchema> newSchemas = new HashSet<>(schemaNames.size());
		    for (String schemaName : schemaNames) {
        IActivePivotSchema schema = manager.getSchemas().get(schemaName);
        // The field is replaced only once every name is resolved. An unknown name therefore leaves
        // the previous schema set in place.
        if (schema == null)
          throw new IllegalArgumentException("Unknown schema [" + schemaName + "]");

        newSchemas.add(schema);
      }
		    schemas = newSchemas;
    }
		
		return (T) this;
	}
	
	/**
	 * Associates an {@link IActivePivotSchema} by name.
	 * 
	 * @param schemaName schema name
	 * 
	 * @return the current instance
	 */
	public T setSchemaName(String schemaName) {
		return setSchemaNames(Collections.singleton(schemaName));
	}
	
	/**
	 * Create and schedule the periodic task with the schedule of your choice.
	 * 
	 * @return the ({@link ScheduledFuture}) periodic task
	 */
	protected abstract ScheduledFuture<?> createAndSchedulePeriodicTask();

	/** Start the rebuider schedule */
	public synchronized void start() {
	  periodicTask = createAndSchedulePeriodicTask();
	}

	/** Stop the rebuider schedule */
	public synchronized void stop() {
	  if (periodicTask != null) {
      // cancel(false) lets a rebuild that is already running finish. The field is not cleared, so
      // calling stop again is harmless.
      periodicTask.cancel(false);
    }
	}

  /**
   * @return the last throwable thrown when rebuilding (null if success)
   */
	public Throwable getLastRebuildException() {
    return lastRebuildException.get();
  }

	/**
	 * Rebuild every associated {@link IActivePivotSchema},
	 * recording any failure in the last rebuild exception
	 */
	protected void rebuild() {
		// Nothing is rebuilt and the last recorded exception is left untouched.
		if (schemas == null || schemas.isEmpty())
			return;

		// Each schema is rebuilt with its own reference. After the loop the shared reference holds
		// the first failure, or null if every schema was rebuilt successfully.
		AtomicReference<Throwable> schemaException = new AtomicReference<>();
		Throwable failure = null;
		for (IActivePivotSchema schema : schemas) {
			rebuild(schema, schemaException);
			if (failure == null)
				failure = schemaException.get();
		}
		lastRebuildException.set(failure);
	}
	
	/**
	 * Trigger an {@link IActivePivotSchema} rebuild
	 * 
	 * @param schema to rebuild
   * @throws Throwable if an error occurred during the rebuild process
	 */
	public static void rebuild(IActivePivotSchema schema) throws Throwable {
	  AtomicReference<Throwable> exceptionRef = new AtomicReference<>();
	  rebuild(schema, exceptionRef);
	  if(exceptionRef.get() != null) {
	    throw exceptionRef.get();
    }
  }

  /**
   * Trigger an {@link IActivePivotSchema} rebuild
   * 
   * @param schema to rebuild
   * @param exceptionRef reference to the thrown exception if any (null otherwise)
   */
  public static void rebuild(IActivePivotSchema schema, AtomicReference<Throwable> exceptionRef) {
    // The reference is cleared first so that a success does not report a failure from an earlier
    // run.
    exceptionRef.set(null);
    try {
      logger.log(Level.INFO, "Rebuilding schema [" + schema.getId() + "]");
      schema.rebuild();
      logger.log(Level.INFO, "Schema [" + schema.getId() + "] has been successfully rebuilt");
    } catch (Throwable t) {
      logger.log(MessageUtil.logRecord(Level.WARNING, t, "Unexpected exception"));
      exceptionRef.set(t);
    }
  }
}
