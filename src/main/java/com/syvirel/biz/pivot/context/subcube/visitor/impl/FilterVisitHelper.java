package com.syvirel.biz.pivot.context.subcube.visitor.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.context.subcube.visitor.IFilterVisitor;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.IQueryCache;
import com.syvirel.biz.pivot.query.impl.QueryCache;

import java.util.List;
import java.util.function.Function;

/** A helper class to perform filter visits */
public class FilterVisitHelper {

    /**
     * Visit a security filter and a request filter.
     *
     * @param filter request filter (required)
     * @param hierarchies the hierarchies
     * @param mapping Mapping
     * @param visitor filter visitor
     * @param <T> visit result
     * @return the result of the visit
     */
    public static <T> T visit(ICubeFilter filter, List<? extends IHierarchy> hierarchies, IHierarchicalMapping mapping,
            IFilterVisitor<T> visitor) {
        // Hierarchies and mapping are assumed to be index-aligned. This is only checked when
        // assertions are enabled.
        assert hierarchies.size() == mapping.getHierarchyCount() : "The hierarchical mapping must be aligned with the hierarchies.";
        final FilterWalker<T> walker = new FilterWalker<>(visitor, hierarchies, mapping);
        return walker.walkFilter(filter);
    }

    /**
     * Visits a security filter and a request filter.
     *
     * @param filter request filter (required)
     * @param context the service's context
     * @param epoch the epoch used as both bounds of the validity interval of the memoized result
     * @param hierarchies the hierarchies
     * @param mapping Mapping
     * @param visitor the visitor
     * @param key An object identifying the filter visitor; memoized result will be managed by key.
     * @param <T> visit result
     * @return the result of the visit
     */
    public static <T> T memoizedFilterVisit(ICubeFilter filter, IContext context, long epoch,
            List<? extends IHierarchy> hierarchies, IHierarchicalMapping mapping, IFilterVisitor<T> visitor,
            final String key) {
        // The request filter is intersected with the context's security before being cached, so
        // the key covers both. The same epoch is used as both bounds of the interval.
        return memoizedFilterVisit(CubeFilter.intersectWithSecurity(filter, context), QueryCache.getFromContext(context),
                epoch, epoch, hierarchies, mapping, visitor, key, Function.identity());
    }

    /**
     * Visits a security filter and a request filter. The memoized result is reused only if the
     * requested interval [minEpoch, maxEpoch] lies within the interval of the cached entry.
     *
     * @param securityAndFilters filter intersected with the one from the security service (required)
     * @param queryCache the cache of the query
     * @param minEpoch Minimum revision of the datastore.
     * @param maxEpoch Maximum revision of the datastore.
     * @param hierarchies the hierarchies
     * @param mapping Mapping
     * @param visitor the visitor
     * @param key An object identifying the filter visitor; memoized result will be managed by key.
     * @param wrapVisit a continuation applied on the visit result before it is cached
     * @param <T> visit result
     * @param <R> result of the continuation
     * @return the result of the visit
     */
    public static <T, R> R memoizedFilterVisit(ICubeFilter securityAndFilters, IQueryCache queryCache, long minEpoch,
            long maxEpoch, List<? extends IHierarchy> hierarchies, IHierarchicalMapping mapping,
            IFilterVisitor<T> visitor, final String key, Function<T, R> wrapVisit) {

        // The visit runs lazily, only on a cache miss or when there is no cache. The continuation
        // is applied before the result is stored.
        final Function<Object, R> compileFilterFunction = ignored -> wrapVisit
                .apply(visit(securityAndFilters, hierarchies, mapping, visitor));
        final R result;

        if (queryCache != null) {
            // The key's equality ignores startEpoch. An entry stored for another lower bound is
            // still found, and reuse is then decided by its interval.
            final FilterVisitKey filterKey = new FilterVisitKey(securityAndFilters, mapping, key, minEpoch, maxEpoch);
            @SuppressWarnings("unchecked")
            final FilterVisitEntry<R> visitEntry = (FilterVisitEntry<R>) queryCache.get(filterKey);

            // Example: an entry valid on [5, 10] serves a request for [6, 10]. A request for [4,
            // 10] does not. A request with minEpoch -1 skips the lower-bound check.
            if (visitEntry != null && visitEntry.canReuse(minEpoch, maxEpoch)) {
                result = visitEntry.value;
            } else if (visitEntry != null) {
                // An entry that cannot be reused is left in place and the filter is visited again.
                result = compileFilterFunction.apply(null);
            } else {
                // On a miss, the result is wrapped with its key so that later lookups can check
                // the interval.
                result = ((FilterVisitEntry<R>) queryCache.computeIfAbsent(
                        filterKey,
                        compileFilterFunction
                                .andThen(r -> new FilterVisitEntry<>(filterKey, r)))
                )
                        .value;
            }
        } else {
            // With no query cache, every call visits the filter again.
            result = compileFilterFunction.apply(null);
        }

        return result;
    }

    /**
     * Filter Visit - Cache Entry
     */
    protected static class FilterVisitEntry<R> {

        /** Entry key - Key of the associated FilterVisitKey */
        protected final FilterVisitKey key;

        /** Entry value - FilterVisitor result */
        protected final R value;

        /**
         * Constructor.
         *
         * @param key object
         * @param value visit result
         */
        protected FilterVisitEntry(FilterVisitKey key, R value) {
            // The entry holds its key so that reuse can be checked against the key's epoch
            // interval.
            this.key = key;
            this.value = value;
        }

        /**
         * Checks that the entry can be reused.
         *
         * @param minEpoch minimum revision.
         * @param maxEpoch maximum revision.
         * @return True if the entry can be reused.
         */
        protected boolean canReuse(long minEpoch, long maxEpoch) {
            return key.contains(minEpoch, maxEpoch);
        }
    }

    /**
     * Filter Visit - Keys
     */
    protected static class FilterVisitKey {

        /** Combined filter */
        protected final ICubeFilter filter;

        /** Mapping */
        protected final IHierarchicalMapping mapping;

        /** Key identifying the visitor. */
        protected final String key;

        /** Minimum revision of the datastore for which the cache is valid. */
        protected final long startEpoch;

        /** Maximum revision of the datastore for which the cache is valid. */
        protected final long endEpoch;

        /**
         * Constructor.
         *
         * @param filter visited filter
         * @param mapping visited mapping
         * @param key the visitor id
         * @param startEpoch minimum revision for which the key is valid.
         * @param endEpoch the maximum revision for which the key is valid.
         */
        protected FilterVisitKey(ICubeFilter filter, IHierarchicalMapping mapping, String key, long startEpoch,
                long endEpoch) {
            this.filter = filter;
            this.mapping = mapping;
            this.key = key;
            this.startEpoch = startEpoch;
            this.endEpoch = endEpoch;
        }

        /**
         * @param minEpoch minimum revision.
         * @param maxEpoch maximum revision.
         * @return true if the interval between minEpoch and maxEpoch is included in the valid interval of this key
         */
        protected boolean contains(long minEpoch, long maxEpoch) {
            // A minEpoch of -1 disables the lower-bound check. Only maxEpoch <= endEpoch must then
            // hold.
            return (minEpoch == -1 || startEpoch <= minEpoch) &&
                    maxEpoch <= endEpoch;
        }

        @Override
        public int hashCode() {
            // startEpoch is left out, consistent with equals. endEpoch is folded the way
            // Long.hashCode folds a long.
            final int prime = 31;
            int result = 1;
            result = prime * result + (int) (endEpoch ^ (endEpoch >>> 32));
            result = prime * result + ((filter == null) ? 0 : filter.hashCode());
            result = prime * result + ((mapping == null) ? 0 : mapping.hashCode());
            result = prime * result + ((key == null) ? 0 : key.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final FilterVisitKey other = (FilterVisitKey) obj;
            // startEpoch is not compared. Keys differing only in their lower bound are equal.
            if (endEpoch != other.endEpoch) {
                return false;
            }
            if (filter == null) {
                if (other.filter != null) {
                    return false;
                }
            } else if (!filter.equals(other.filter)) {
                return false;
            }
            if (mapping == null) {
                if (other.mapping != null) {
                    return false;
                }
            } else if (!mapping.equals(other.mapping)) {
                return false;
            }
            if (key == null) {
                if (other.key != null) {
                    return false;
                }
            } else if (!key.equals(other.key)) {
                return false;
            }
            return true;
        }

    }
}
