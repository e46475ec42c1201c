/*
 * Holds context values for a multi-version pivot, refusing changes to shared values while the
 * agent is started. Its main job is to build snapshots holding only the context values that the
 * queried measures and aggregation procedures declare as dependencies, plus a fixed set of values
 * always kept. Each dependency value is cloned, and each value class is checked once, in a static
 * cache shared by all instances, that its clone equals the original. It also offers a static way
 * to snapshot user values while leaving some classes out, and it can rebuild itself for a
 * rewritten pivot with a fresh MDX context.
 */
package com.syvirel.biz.pivot.context.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.pivot.internal.structure.IPivotBaseTreeRewriting;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IContextValueStore;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.IQueriesResultLimit;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.impl.MultiVersionActivePivot;
import com.syvirel.biz.pivot.query.IQueryMonitoring;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import lombok.SneakyThrows;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of the active pivot {@link IContextValue} cache.
 *
 *
 */
public class ActivePivotContext extends Context implements IActivePivotContext,
        IPivotBaseTreeRewriting<ActivePivotContext> {
    /**
     * Logs unknown measure names at INFO level while filtering contexts.
     */
    private static final Logger LOGGER = Logger.getLogger(ActivePivotContext.class.getName());

    /**
     * Per value class: absent means the clone check has not run yet, TRUE means the clone equaled
     * the original, FALSE means it did not; being static, one result serves every context.
     */
    protected final static Map<Class<? extends IContextValue>, Boolean> CHECKED_CONTEXT_VALUES = new ConcurrentHashMap<>();

    /**
     * Context values that should be kept in the snapshot passed to the aggregation procedures and the postprocessors
     * even if they are not explicitly used by measures and procedures.
     */
    protected static final List<Class<? extends IContextValue>> CONTEXT_VALUES_TO_RETAIN_IN_SNAPSHOT = Arrays.asList(IQueryMonitoring.class,
            IQueriesResultLimit.class);

    /**
    *
    * @param activePivot the active pivot
    */
   public ActivePivotContext(MultiVersionActivePivot activePivot) {
       // Takes the pivot as its agent; setShared later reads that agent back through
       // originatingAgentRef.
       super(activePivot);
   }

   /**
    * Shared values may change only while the agent's status is something other than STARTED.
    */
   @Override
   public <T extends IContextValue > void setShared(final Class<T> contextType, T contextInstance) throws AgentException {
        final IAgent agent = originatingAgentRef.get();
        final IAgent.State state = agent.getStatus();
        if (state == IAgent.State.STARTED) {
                throw new AgentException("Agent illegal state : {0}.", state);
        }
        // Only reached when the agent is not started, so the superclass stores the value.
        super.setShared(contextType, contextInstance);
   }

    /** {@inheritDoc} */
    @Override
    public IContextSnapshot computeMeasureFilteredContext(Collection<String> measureNames,
                                                           IMeasuresProvider measuresProvider,
                                                           Collection<? extends IAnalysisAggregationProcedure<?>> aggregationProcedures) {
        // Uses this context itself as the source of values, so the snapshot reflects the current
        // values of this context.
        final Map<Class<? extends IContextValue>, IContextValue> values = this.computeMeasureFilteredContext(measureNames,
                measuresProvider,
                aggregationProcedures,
                this);
        // The local-access restriction is taken from this context.
        return new ContextSnapshot(values, isRestrictedToLocalAccess());
    }

    /** {@inheritDoc} */
    @Override
    public IContextSnapshot computeMeasureFilteredContext(Collection<String> measureNames,
                                                          IMeasuresProvider measuresProvider,
                                                          Collection<? extends IAnalysisAggregationProcedure<?>> aggregationProcedures,
                                                          IContextSnapshot contextSnapshot) {
        // The snapshot is cast to IContextValueStore, so a snapshot that does not implement that
        // interface fails with ClassCastException here.
        final Map<Class<? extends IContextValue>, IContextValue> values = this.computeMeasureFilteredContext(measureNames,
                                                                                                             measuresProvider,
                                                                                                             aggregationProcedures,
                                                                                                             (IContextValueStore) contextSnapshot);
        // Here the local-access restriction comes from the given snapshot rather than from this
        // context.
        return new ContextSnapshot(values, contextSnapshot.isRestrictedToLocalAccess());
    }

    /**
     * Collects values in three passes: measure dependencies, then procedure dependencies, then the
     * always-kept classes.
     */
    protected Map<Class<? extends IContextValue>, IContextValue> computeMeasureFilteredContext(Collection<String> measureNames,
                                                                                               IMeasuresProvider measuresProvider,
                                                                                               Collection<? extends IAnalysisAggregationProcedure<?>> aggregationProcedures,
                                                                                               IContextValueStore contextSnapshot) {
        // Keys may map to null: a declared dependency with no value in the store is still
        // recorded.
        final Map<Class<? extends IContextValue>, IContextValue> result = new HashMap<>();

        for (String measure : measureNames) {
            final IMeasureMember measureMember = measuresProvider.getMeasure(measure);
            // Unknown measures are logged and skipped.
            if (measureMember == null) {
                LOGGER.log(Level.INFO, "Unknown measure: " + measure);
                continue;
            }
            // Dependencies of every known measure are added, skipping classes already in the map.
            addContextValues(result, measureMember.getContextDependencies(), contextSnapshot);
        }

        // Procedures are added after measures, so a class already taken from a measure is not
        // looked up again.
        for (IAnalysisAggregationProcedure<?> procedure : aggregationProcedures) {
            addContextValues(result, procedure.getContextDependencies(), contextSnapshot);
        }
        // Runs last and uses an unconditional put, so a retained class that a measure also
        // declared ends up holding whatever tryGetContext returned, not the clone from cloneValue.
        for (Class<? extends IContextValue> cv : CONTEXT_VALUES_TO_RETAIN_IN_SNAPSHOT) {
            IContextValue value = ContextUtils.tryGetContext(contextSnapshot, cv);
            // Classes absent from the store are left out here, unlike missing dependencies, which
            // get a null entry.
            if(value != null) {
                result.put(cv, value);
            }
        }

        return result;
    }

    /**
     * Produces a user snapshot without the given classes by clearing them on the live context,
     * snapshotting, then putting them back.
     */
    @SafeVarargs
    public static final IContextSnapshot getAllUserExcept(
            IActivePivotContext context,
            Class<? extends IContextValue>... excludedClasses) {
        // A null varargs array is treated like an empty one.
        final int numExcluded = (excludedClasses != null) ? excludedClasses.length : 0;
        // With nothing to exclude the context is not touched at all.
        if (numExcluded == 0) {
            return context.getAllUser();
        }

        // One slot per excluded class; a slot stays null when the class had no value, which tells
        // the restore loop to skip it.
        final IContextValue[] excludedValues = new IContextValue[numExcluded];

        // Clearing excluded values
        for (int i = 0; i < numExcluded; i++) {
            // With the same class listed twice, the second lookup sees the value already cleared,
            // so only the first slot holds it and the restore still works.
            IContextValue excludedValue = context.get(excludedClasses[i]);
            if (excludedValue != null) {
                excludedValues[i] = excludedValue;
                context.set(excludedClasses[i], null);
            }
        }

        // Taken while the excluded values are cleared, so they are missing from this snapshot.
        final IContextSnapshot snapshot = context.getAllUser();

        // Restoring excluded values
        for (int i = 0; i < numExcluded; i++) {
            final IContextValue excludedValue = excludedValues[i];
            if (excludedValue != null) {
                // Only classes that had a value are set back; for excluded [A, B] where only A had
                // a value, A is restored and B stays unset.
                context.set(excludedClasses[i], excludedValues[i]);
            }
        }

        return snapshot;
    }

    /**
     * Convenience method to add context values to a map.
     *
     * @param contextValuesToFill the map to fill
     * @param values the classes of the context values to add to the map
     * @param contextValues the source of the context value instances themselves
     */
    protected void addContextValues(Map<Class<? extends IContextValue>, IContextValue> contextValuesToFill,
                                    Collection<? extends Class<? extends IContextValue>> values, IContextValueStore contextValues) {
        /*
         * Measures and aggregation procedures can depend on the same context values, so the ones already
         * present in the map are skipped.
         */
        if (values != null) {
            // A null dependency collection adds nothing.
            for (Class<? extends IContextValue> contextType : values) {
                // Checking containsKey rather than get also skips classes recorded earlier with a
                // null value.
                if (!contextValuesToFill.containsKey(contextType)) {
                    // Values come from the given store, which may be this context or a snapshot.
                    final IContextValue value = contextValues.get(contextType);
                    if (value == null) {
                        /*
                         *  Add it anyway, although its value is null, so that this key is not looked up twice.
                         */
                        contextValuesToFill.put(contextType, null);
                    } else {
                        // Store a clone of the context value rather than the instance itself.
                        contextValuesToFill.put(contextType, cloneValue(value));
                    }
                }
            }
        }
    }

    /**
     * Clones a context value, checking once per class that the clone equals the original.
     *
     * @param value the context value to clone
     * @return the clone
     */
    @SneakyThrows
    protected IContextValue cloneValue(IContextValue value) throws IxdaRoRuntimeException {
        // Callers in this class only pass non-null values, because null values are stored without
        // cloning.
        assert value != null;
        // Looked up by the runtime class, so each concrete implementation is checked separately.
        final Boolean previousTest = CHECKED_CONTEXT_VALUES.get(value.getClass());

        // Identity comparison works because the cache only ever receives autoboxed booleans, which
        // are the canonical Boolean.TRUE and Boolean.FALSE.
        if (previousTest == Boolean.FALSE) {
            throw new IxdaRoRuntimeException(
                    "Uncompliant context value : the clone of a context value should be equal to the value it was cloned from. "
                            + "Please check equals() and hashCode() methods in the class {0}.", value.getClass());
        }

        // A class already known to fail never reaches this clone; a class known to pass is cloned
        // without comparing again.
        final IContextValue clone = value.clone();

        // Only the first time a class is seen is its clone compared to the original.
        if (previousTest == null) {
            final boolean equals = clone.equals(value);
            // The result is recorded before throwing, so a failing class throws on every later
            // call without being cloned.
            CHECKED_CONTEXT_VALUES.put(value.getClass(), equals);
            if (!equals) {
                throw new IxdaRoRuntimeException(
                        "Uncompliant context value : the clone of a context value should be equal to the value it was cloned from. "
                                + "Please check equals() and hashCode() methods in the class {0}.", value.getClass());
            }
        }
        // The clone, not the stored instance, goes into snapshots.
        return clone;
    }

    /**
     * Builds a new context for the same agent with the current shared values, except the MDX
     * context.
     */
    @Override
    public ActivePivotContext rewriteBase(PivotMultiVersionRewriteContext rewriteContext) {
        final ActivePivotContext newContext = new ActivePivotContext((MultiVersionActivePivot) originatingAgentRef.get());
        // Copies the map entries, so the new context refers to the same value instances as this
        // one.
        newContext.sharedContexts.putAll(sharedContexts);
        // The MDX context is taken from the new description rather than copied.
        newContext.sharedContexts.remove(IMdxContext.class);
        // Reads the MDX context from the shared contexts of the new pivot description.
        final IMdxContext mdxContext = ContextUtils.getContextValue(rewriteContext.getNewDescription().getSharedContexts()
                .getValues(), IMdxContext.class);
        // When the new description has no MDX context, the rewritten context has none either.
        if (mdxContext != null) {
            newContext.sharedContexts.put(IMdxContext.class, mdxContext);
        }
        return newContext;
    }
}
