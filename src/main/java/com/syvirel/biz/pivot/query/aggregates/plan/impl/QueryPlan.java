/*
 * Records how one aggregates query was planned and renders that record as a readable text report.
 * The constructor copies descriptive values from the retriever, its pivot, its context snapshot
 * and its aggregates cache, and keeps the timings map it is given. The retrieval lists, dependency
 * maps and counters start empty, and the getters return them as they are. Whatever is added
 * through those getters is what `toString` later prints. The report ends with a depth-first walk
 * that starts from the ids stored under key -1 in the dependencies map, so that entry must exist
 * before `toString` is called.
 */
package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import static com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren.NEWLINE;
import static com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren.indent;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.query.aggregates.IAggregateRetrievalInfo;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesCache;
import com.syvirel.biz.pivot.query.aggregates.IExternalRetrievalInfo;
import com.syvirel.biz.pivot.query.aggregates.IQueryPlan;
import com.syvirel.biz.pivot.query.aggregates.impl.ActivePivotAggregatesRetriever;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Retrieval ids in `dependencies` are used directly as indexes into `retrievals` and into the
 * visited array sized from it. External ids in `externalDependencies` are likewise indexes into
 * `externalRetrievals`. Every id must therefore be below the size of its list when the report is
 * rendered.
 */
public class QueryPlan implements IQueryPlan {

    private static final long serialVersionUID = 51100L;

    /** The pivot's class name. */
    protected final String pivotType;
    /** The pivot's id. */
    protected final String pivotId;
    /** The pivot's epoch. */
    protected final String epoch;
    /** The pivot's branch. */
    protected final String branch;
    /** Name of the MDX pass which the query fulfilled. */
    protected String mdxPass;
    /** The {@link ActivePivotAggregatesRetriever} class name. */
    protected final String retrieverType;
    /** MemberName of the top level node in a cluster, if applicable. */
    protected String clusterMemberId;
    /** All the context values */
    protected final Map<String, String> contextValues;
    /** If data is continuously refreshed or not */
    protected final boolean isContinuous;
    /** Maximum range sharing limit */
    protected final int rangeSharing;
    /** How behaves the retriever on missed prefetches */
    protected final String missedPrefetchBehavior;
    /** Description of the state of the pivot's aggregates cache */
    protected final String aggregatesCache;

    /** Map containing the global timings of the different phases which are involved in an aggregates query. */
    protected final Map<GlobalTimings, Long> globalTimings;


    /** The set of aggregated values to read */
    protected final Set<String> measures = new HashSet<>();

    /** Total number of query plan's {@link #retrievals} */
    protected int totalRetrievals;
    /** The number of retrievals issued counter by retriever type */
    protected final Map<String, Integer> retrievalsCountByType = new HashMap<>();
    /** The number of retrievals issued per partition */
    protected final Map<String, Integer> retrievalsCountByPartitioning = new HashMap<>();
    /** Number of aggregates read at this partitioning for this specific location */
    protected final Map<String, Integer> resultSizeByPartitioning = new HashMap<>();
    /** Providers which have already partial data for the query. */
    protected final Set<String> partialProviders = new HashSet<>();

    /** The query's filters in the form of {@link ICubeFilter} */
    protected final List<ICubeFilter> queryFilters = new ArrayList<>();

    /** Holds an {@link IAggregateRetrievalInfo} for each of the query plan's retrievals */
    protected final List<IAggregateRetrievalInfo> retrievals = new ArrayList<>();
    /**
     * Map whose keys are retrieval ids and values are the ids of the retrievals on which they depend.
     */
    protected final Map<Integer, Set<Integer>> dependencies = new LinkedHashMap<>();

    /** Holds an {@link IExternalRetrievalInfo} for each of the query plan's external retrievals */
    protected final List<IExternalRetrievalInfo> externalRetrievals = new ArrayList<>();
    /**
     * Map whose keys are retrieval ids and values are the ids of the external retrievals on which a
     * given retrieval depends
     */
    protected final Map<Integer, Set<Integer>> externalDependencies = new HashMap<>();

    /** Total result size of the query plan's {@link #externalRetrievals} */
    protected int totalExternalResultSize;

    /**
     * Takes a snapshot at construction: pivot type, id, epoch, branch, context, retriever settings
     * and cache state are all computed once and become strings or primitives. Later changes to the
     * retriever or the cache are not reflected in the plan. `globalTimings` is kept by reference
     * and may be null.
     */
    public QueryPlan(final ActivePivotAggregatesRetriever retriever,
            final Map<GlobalTimings, Long> globalTimings) {
        final IActivePivotVersion pivot = retriever.getActivePivot();
        this.pivotType = pivot.getClass().getSimpleName();
        this.pivotId = pivot.getId();
        // The epoch is stored through `String.valueOf`, so the plan keeps only its text form,
        // while the branch is read from the pivot's epoch object on the next lines.
        this.epoch = String.valueOf(retriever.getActivePivot().getEpoch());
        this.retrieverType = retriever.getClass().getSimpleName();
        this.branch = pivot.getEpoch().getBranch();

        final IContextSnapshot contextSnapshot = retriever.getContextValues();
        // An empty snapshot skips both the filter extraction and the map building, leaving
        // `queryFilters` empty and `contextValues` set to an empty map.
        if (!contextSnapshot.isEmpty()) {
            // Extract the context filters from the context values
            final ICubeFilter filter = (ICubeFilter) contextSnapshot.getContextValues().get(ICubeFilter.class);
            // At most one filter is taken from the context, keyed by `ICubeFilter.class`. It goes
            // into `queryFilters` and is removed from the context map below, so it is printed only
            // in the plan summary.
            if (filter != null) {
                this.queryFilters.add(filter);
            }

            // Add all the rest
            this.contextValues = contextSnapshot.getContextValues().entrySet().stream()
                    // Do not store filter as it is available in the dedicated section
                    .filter(e -> e.getKey() != ICubeFilter.class)
                    .collect(Collectors.toMap(e -> e.getKey().getSimpleName(),
                            e -> String.valueOf(e.getValue())));
        } else {
            // `Collections.emptyMap()` is immutable, so this plan's context map cannot be added to
            // later.
            this.contextValues = Collections.emptyMap();
        }
        this.isContinuous = retriever.isContinuous();
        this.rangeSharing = retriever.getRangeSharingLimit();
        this.missedPrefetchBehavior = String.valueOf(retriever.getMissedPrefetchBehavior());
        final IAggregatesCache<?> cache = pivot.getAggregatesCache();
        // The cache description takes one of three forms: "None" when the pivot has no cache,
        // "Discarded" when it has been discarded, and otherwise text such as "capacity=100,
        // size=42", built from the cache's capacity and its current number of entries.
        if (cache == null) {
            this.aggregatesCache = "None";
        } else if (cache.isDiscarded()) {
            this.aggregatesCache = "Discarded";
        } else {
            this.aggregatesCache = "capacity=" + cache.getCapacity() + ", size=" + cache.getNbOfEntries();
        }
        // Not copied, so later changes to the caller's map show up in the report; a null map makes
        // the report omit the whole Planning section.
        this.globalTimings = globalTimings;
    }

    @Override
    public String getPivotType() {
        return this.pivotType;
    }

    @Override
    public String getPivotId() {
        return this.pivotId;
    }

    @Override
    public String getEpoch() {
        return this.epoch;
    }

    @Override
    public String getBranch() {
        return this.branch;
    }

    @Override
    public String getRetrieverType() {
        return this.retrieverType;
    }

    /**
     * Returns the live set rather than a copy, so providers added through it become part of this
     * plan.
     */
    @Override
    public Set<String> getPartialProviders() {
        return this.partialProviders;
    }

    @Override
    public String getClusterMemberId() {
        return this.clusterMemberId;
    }

    /**
     * Optional; the report prints the member line only after this has been set to a non-null
     * value.
     */
    public void setClusterMemberId(String id) {
        this.clusterMemberId = id;
    }

    @Override
    public String getMdxPass() {
        return this.mdxPass;
    }

    /**
     * Stored and exposed through the getter but not printed by `retrievalsPlanAsString`.
     */
    public void setMdxPass(String mdxPass) {
        this.mdxPass = mdxPass;
    }

    @Override
    public boolean getIsContinuous() {
        return this.isContinuous;
    }

    @Override
    public int getRangeSharing() {
        return this.rangeSharing;
    }

    @Override
    public String getMissedPrefetchBehavior() {
        return this.missedPrefetchBehavior;
    }

    @Override
    public String getAggregatesCache() {
        return this.aggregatesCache;
    }

    @Override
    public Map<GlobalTimings, Long> getGlobalTimings() {
        return this.globalTimings;
    }

    @Override
    public Map<String, String> getContextValues() {
        return this.contextValues;
    }

    /**
     * The returned list is the field itself, so retrievals added through it are the ones the
     * depth-first walk indexes and prints.
     */
    @Override
    public List<IAggregateRetrievalInfo> getRetrievals() {
        return this.retrievals;
    }

    /**
     * Also the live map; it must hold a -1 entry listing the root retrieval ids before `toString`
     * runs, because the walk iterates that entry directly.
     */
    @Override
    public Map<Integer, Set<Integer>> getDependencies() {
        return this.dependencies;
    }

    @Override
    public List<IExternalRetrievalInfo> getExternalRetrievals() {
        return this.externalRetrievals;
    }

    @Override
    public Map<Integer, Set<Integer>> getExternalDependencies() {
        return this.externalDependencies;
    }

    @Override
    public Set<String> getMeasures() {
        return this.measures;
    }

    @Override
    public int getTotalRetrievals() {
        return this.totalRetrievals;
    }

    @Override
    public Map<String, Integer> getResultSizeByPartitioning() {
        return resultSizeByPartitioning;
    }

    @Override
    public Map<String, Integer> getRetrievalsCountByPartitioning() {
        return this.retrievalsCountByPartitioning;
    }

    @Override
    public int getTotalExternalResultSize() {
        return this.totalExternalResultSize;
    }

    @Override
    public Map<String, Integer> getRetrievalsCountByType() {
        return this.retrievalsCountByType;
    }

    @Override
    public List<ICubeFilter> getQueryFilters() {
        return this.queryFilters;
    }

    /**
     * Writes the sections in a fixed order: header, general information, context values,
     * additional properties, optional planning timings, plan summary, then the dependency tree.
     * `indent` returns the builder, which lets each line be chained after its indentation.
     */
    protected String retrievalsPlanAsString() {

        final StringBuilder sb = new StringBuilder();

        indent(sb, 2)
                .append(NEWLINE);
        indent(sb, 2)
                .append("GetAggregatesQuery explanation")
                .append(NEWLINE);
        indent(sb, 2)
                .append("==============================")
                .append(NEWLINE);
        sb.append(NEWLINE);

        indent(sb, 2)
                .append("General information:")
                .append(NEWLINE);
        indent(sb, 2)
                .append("-------------------")
                .append(NEWLINE);
        indent(sb, 3)
                .append("ActivePivot: ")
                .append(pivotType)
                .append(NEWLINE);
        indent(sb, 3)
                .append("Retriever: ")
                .append(retrieverType)
                .append(NEWLINE);

        // The member line appears only after `setClusterMemberId` has been called with a non-null
        // value.
        if (this.clusterMemberId != null) {
            indent(sb, 3)
                    .append("MemberName in Top Retriever: ")
                    .append(this.clusterMemberId)
                    .append(NEWLINE);
        }

        sb.append(NEWLINE);

        indent(sb, 2)
                .append("Context values:")
                .append(NEWLINE);
        indent(sb, 2)
                .append("--------------")
                .append(NEWLINE);
        // When there are no context values, a single notice is printed at the heading's
        // indentation in place of the entries.
        if (this.contextValues.isEmpty()) {
            indent(sb, 2)
                    .append("No context values defined.")
                    .append(NEWLINE);
        } else {
            // Entries are printed in the map's own iteration order; the map built in the
            // constructor by `Collectors.toMap` gives no fixed order.
            this.contextValues.forEach((k, v) -> {
                indent(sb, 3).append(k).append(": ").append(v).append(NEWLINE);
            });
        }

        sb.append(NEWLINE);

        indent(sb, 2)
                .append("Additional properties:")
                .append(NEWLINE);
        indent(sb, 2)
                .append("---------------------")
                .append(NEWLINE);
        indent(sb, 3)
                .append("Continuous: ")
                .append(this.isContinuous)
                .append(NEWLINE);
        indent(sb, 3)
                .append("Range sharing: ")
                .append(this.rangeSharing)
                .append(NEWLINE);
        indent(sb, 3)
                .append("Missed prefetches: ")
                .append(this.missedPrefetchBehavior)
                .append(NEWLINE);
        indent(sb, 3)
                .append("Cache: ")
                .append(this.aggregatesCache)
                .append(NEWLINE);
        sb.append(NEWLINE);

        // The timings are printed in the key order of the map the caller passed in; with a map
        // ordered by enum, such as an `EnumMap`, that is declaration order.
        if (this.globalTimings != null) {
            indent(sb, 2)
                    .append("Planning:")
                    .append(NEWLINE);
            indent(sb, 2)
                    .append("---------")
                    .append(NEWLINE);
            this.globalTimings.keySet().stream().forEachOrdered(k -> {
                // Keys whose ordinal is 1 or 3 get one extra indentation level before the usual
                // three, so they appear nested under the line above them.
                if (k.ordinal() == 1 || k.ordinal() == 3) {
                    indent(sb, 1);
                }
                indent(sb, 3)
                        .append(k)
                        .append(": ")
                        .append(this.globalTimings.get(k))
                        .append(NEWLINE);
            });
            sb.append(NEWLINE);
        }

        indent(sb, 2)
                .append("Plan Summary:")
                .append(NEWLINE);
        indent(sb, 2)
                .append("-------------")
                .append(NEWLINE);
        indent(sb, 3)
                .append("measures               : ")
                .append(this.measures)
                .append(NEWLINE);
        indent(sb, 3)
                .append("totalRetrievals        : ")
                .append(this.totalRetrievals)
                .append(NEWLINE);
        indent(sb, 3)
                .append("retrievalsCountByType  : ")
                .append(this.retrievalsCountByType)
                .append(NEWLINE);
        indent(sb, 3)
                .append("retrievalsCountByPartitioning: ")
                .append(this.retrievalsCountByPartitioning)
                .append(NEWLINE);
        indent(sb, 3)
                .append("queryFiltersById       : ")
                .append(this.queryFilters)
                .append(NEWLINE);
        // `dependencies` is a `LinkedHashMap`, so it prints in insertion order, while
        // `externalDependencies` is a `HashMap` with no fixed order.
        indent(sb, 3)
                .append("AggregatesRetrievalDependencies  : ")
                .append(this.dependencies)
                .append(NEWLINE);
        sb.append(NEWLINE);

        indent(sb, 3)
                .append("ExternalRetrievalDependencies  : ")
                .append(this.externalDependencies)
                .append(NEWLINE);
        sb.append(NEWLINE);


        // Both arrays are created once and shared by every root's walk. A retrieval reachable from
        // two roots is printed in full the first time and only as a header afterwards.
        boolean visited[] = new boolean[this.retrievals.size()];
        boolean visitedExternals[] = new boolean[this.externalRetrievals.size()];
        // The retrievals depended on by the -1 key are the roots of the plan
        for (final int v : this.dependencies.get(-1)) {
            // Roots start at indentation 2, the same level as the section headings, and each level
            // of dependency adds one.
            dfs(v, visited, visitedExternals, 2, sb);
        }

        return sb.toString();
    }

    /**
     * Prints retrieval `v` in full, then its aggregate dependencies and its external ones. For
     * example, with root 0 and dependencies 0->{1,2} and 1->{2}, it prints 0, opens a block and
     * recurses into 1 at depth 3. From 1 it recurses into 2 at depth 4. Back at 0, 2 is already
     * visited, so only its header is printed at depth 3, followed by the "see above" note.
     */
    protected void dfs(final int v,
            final boolean[] visited,
            final boolean[] visitedExternals,
            final int indentation,
            final StringBuilder sb) {
        // Marking before recursing ends any cycle: an edge back to a retrieval still being printed
        // prints only its header.
        visited[v] = true;
        this.retrievals.get(v).appendRetrievalDetail(indentation, sb);

        // A retrieval with no entry in `dependencies` prints only its own detail, with no braces.
        // Its external dependencies are printed only inside this block, so without an aggregate
        // entry they are not shown.
        if (this.dependencies.get(v) != null) {
            indent(sb, indentation)
                    .append("which depends on {")
                    .append(NEWLINE);
            for (int next : this.dependencies.get(v)) {
                if (visited[next]) {
                    this.retrievals.get(next).appendRetrievalHeader(indentation + 1, sb);
                    sb.append(" (see above for dependencies)")
                            .append(NEWLINE);
                } else {
                    dfs(next, visited, visitedExternals, indentation + 1, sb);
                }
            }
            // External dependencies are displayed underneath their aggregate dependency, not as a tree.
            if (this.externalDependencies.get(v) != null) {
                for (int next : this.externalDependencies.get(v)) {
                    // External retrievals are never walked further: the first time an id is seen
                    // its detail is printed and it is marked, and later occurrences print only the
                    // header and the note.
                    if (visitedExternals[next]) {
                        this.externalRetrievals.get(next).appendRetrievalHeader(indentation + 1, sb);
                        sb.append(" (see above for dependencies)")
                                .append(NEWLINE);
                    } else {
                        visitedExternals[next] = true;
                        this.externalRetrievals.get(next).appendRetrievalDetail(indentation + 1, sb);
                    }
                }
            }
            indent(sb, indentation)
                    .append("}")
                    .append(NEWLINE);
        } // Do not display if not dependencies
    }

    /**
     * Each call rebuilds the whole report with fresh visited arrays, so repeated calls on an
     * unchanged plan return the same text.
     */
    @Override
    public String toString() {
        return retrievalsPlanAsString();
    }

}
