package com.selsaren.store.query.plan.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IClearableBitmap;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.util.impl.LazyObject;
import com.selsaren.util.impl.QfsArrays;

/**
 * Utility class to provide different methods used to merge multiple bitmap of rows
 * together.
 *
 * <ul>
 * <b>Odd names</b>
 * <li> bitmap : the queried rows
 * <li> Row reference : the query will not return rows of the current store but rows of a connected store. The result
 * will
 * use a back reference to connect to it.
 * <li> Backward reference : An index over rows used to iterate over matching rows of a lookup store for the current
 * store. The index is stored on the current store.
 * </ul>
 */
public class ResultMerger {

    /**
     * 1024 * 1024 = 1,048,576 positions, used when no size is passed.
     */
    private static final int LAZY_BITMAP_DEFAULT_SIZE = 1024 * 1024;

    private ResultMerger() {
    }

    /**
     * Create a lazy query plan result value holder.
     *
     * @return a lazy bitmap with the default size
     */
    public static LazyObject<IBitmap> createLazyBitmap() {
        return ResultMerger.createLazyBitmap(ResultMerger.LAZY_BITMAP_DEFAULT_SIZE);
    }

    /**
     * Create a lazy query plan result value holder. When the result is needed this method will request the size
     * of the storage to create an appropriate result object.
     *
     * @param size
     *            the size of the bitmap, higher values will use more memory up-front but will be faster to create
     * @return a lazy bitmap
     */
    public static LazyObject<IBitmap> createLazyBitmap(int size) {
        LazyObject<? extends IBitmap> lazy = ResultMerger.createLazyUncastedBitmap(size);
        // Only ChunkedBitmap instances come out of the holder, and they are clearable, so reading
        // through either declared type is consistent.
        return (LazyObject<IBitmap>) lazy; // uncasted so the cast is safe
    }

    /**
     * Create a lazy clearable query plan result value holder.
     *
     * @return a lazy clearable bitmap with the default size
     */
    public static LazyObject<IClearableBitmap> createLazyClearableBitmap() {
        return ResultMerger.createLazyClearableBitmap(ResultMerger.LAZY_BITMAP_DEFAULT_SIZE);
    }

    /**
     * Create a lazy clearable query plan result value holder. When the result is needed this method will request the
     * size
     * of the storage to create an appropriate result object.
     *
     * @param size
     *            the size of the bitmap, higher values will use more memory up-front but will be faster to create
     * @return a lazy clearable bitmap
     */
    public static LazyObject<IClearableBitmap> createLazyClearableBitmap(int size) {
        LazyObject<? extends IBitmap> lazy = ResultMerger.createLazyUncastedBitmap(size);
        return (LazyObject<IClearableBitmap>) lazy; // uncasted so the cast is safe
    }

    /**
     * Create a lazy query plan result value holder. When the result is needed this method will request the size
     * of the storage to create an appropriate result object.
     *
     * @param size
     *            the size of the bitmap, higher values will use more memory up-front but will be faster to create
     * @return a lazy bitmap
     */
    protected static LazyObject<? extends IBitmap> createLazyUncastedBitmap(int size) {
        // The factory captures size, so the bitmap is only allocated with that size when the
        // holder creates it; the shared read-only empty bitmap is given to the holder as well.
        return new LazyObject<>(() -> ResultMerger.createEmptyBitmap(size), EmptyChunkedBitmap.INSTANCE);
    }

    /**
     * Create an empty result bitmap
     *
     * @return an empty result bitmap
     */
    public static IClearableBitmap createEmptyBitmap() {
        // Returns the shared read-only instance, so callers must not set or clear bits on it.
        return EmptyChunkedBitmap.INSTANCE;
    }

    /**
     * Create an empty result bitmap optimized for the partition size
     *
     * @param size
     *            the partition size
     * @return an empty result bitmap
     */
    public static IClearableBitmap createEmptyBitmap(int size) {
        return new ChunkedBitmap(size);
    }

    /**
     * Create a clearable bitmap with the passed position set to true. The size is computed by the minimum size to
     * allow storage of the bit at the position
     *
     * @param pos
     *            the position of the bit
     * @return the new clearable bitmap
     */
    public static IClearableBitmap createBitmapAndSet(int pos) {
        // Positions start at 0, so pos 7 needs size 8; pos must stay below Integer.MAX_VALUE or
        // pos + 1 wraps to a negative size.
        IClearableBitmap bitmap = ResultMerger.createEmptyBitmap(pos + 1);
        bitmap.set(pos);
        return bitmap;
    }

    /**
     * Create a clearable bitmap with the passed positions set to true. The size is computed from the maximum
     * position in the array
     *
     * @param source
     *            the positions of the bits
     * @return the new clearable bitmap
     */
    public static IClearableBitmap createBitmap(int[] source) {
        final int size = source.length;
        // The size hint comes from the largest position in source.
        IClearableBitmap bitmap = ResultMerger.createEmptyBitmap(QfsArrays.max(source));
        for (int i = 0; i < size; i++) {
            // Every listed position is set; a duplicate position just sets the same bit again.
            bitmap.set(source[i]);
        }
        return bitmap;
    }

    /**
     * Create a new bitmap of the passed row where all bit will have passed the filter. Optionally the method will apply
     * a limit to the number of row returned/
     *
     * @param rows
     *            the rows to take into account
     * @param filter
     *            the filter to apply, null will also be accepted and the returned result will not be filtered
     * @param limit
     *            the limit of the result, only valid row until the limit is reached will be returned.
     * @return the bitmap of all remaining rows
     */
    public static IBitmap mergeWithFilter(IBitmap rows, IBitmap filter, int limit) {
        // A null filter means the rows are only limited, not filtered.
        if (filter == null) {
            return ResultMerger.limitRows(rows, limit);
        }
        // Only rows present in both bitmaps are kept, and the limit is applied afterwards.
        return ResultMerger.limitRows(rows.and(filter), limit);
    }

    /**
     * Apply a limit to the valid rows of a bitmap
     *
     * @param rows
     *            the rows
     * @param limit
     *            the limit of the result, only valid row until the limit is reached will be returned.
     * @return the rows with limit applied
     */
    protected static IBitmap limitRows(IBitmap rows, int limit) {
        // A limit of 0 means no limit; a null bitmap is passed back as null.
        if (limit == 0 || rows == null) {
            return rows;
        }
        int maxValue = rows.getLast();
        // With last row 4 and limit 10 at most 5 rows are set, so nothing would be cut.
        if (maxValue < limit) { // limit will reduce exactly nothing
            return rows;
        }
        // A fresh bitmap receives the kept rows, so the input bitmap is left unchanged.
        IBitmap result = ResultMerger.createEmptyBitmap(maxValue + 1); // maxIndex is included so plus 1
        rows.forEachBit(new LimitReduceResult(result, limit));
        return result;
    }

    /**
     * Implementation of the limit check of rows. This implementation is used in the {@link ResultMerger} but in any case
     * when we cannot stop the search in time. The search will stop as soon as the limit is reached
     * This procedure is STATEFULL and cannot be reused.
     */
    protected static class LimitReduceResult implements IMatchProcedure {

        /** Where the result will be stored */
        protected final IBitmap result;
        /** The maximum number of rows to accept */
        protected final int limit;

        /** Current number of accepted rows */
        protected int accepted;

        /**
         * Constructor.
         *
         * @param result
         *            where the accepted rows are stored
         * @param limit
         *            the maximum number of rows to accept, must not be 0 (checked by an assertion)
         */
        public LimitReduceResult(IBitmap result, int limit) {
            // Limit 0 stands for no limit and is filtered out in limitRows before this procedure
            // is built.
            assert limit != 0;
            this.result = result;
            this.limit = limit;
            this.accepted = 0;
        }

        public boolean match(int row) {
            this.result.set(row);
            this.accepted++;
            // The row is set before the check, so exactly limit rows are kept: with limit 3 the
            // third row returns false.
            return this.accepted < this.limit;
        }
    }

    /**
     * An extension of the chunked bitmap that cannot be modified nor cleared.
     */
    protected static class EmptyChunkedBitmap extends ChunkedBitmap {

        /** Serial Version UID */
        private static final long serialVersionUID = 57;

        /** The shared instance of the object */
        protected static final EmptyChunkedBitmap INSTANCE = new EmptyChunkedBitmap();

        /**
         * Constructor
         */
        protected EmptyChunkedBitmap() {
            // Size 1 is the smallest storage, as this bitmap never holds a bit.
            super(1); // minimal size
        }

        @Override
        public void set(int index) {
            // The instance is shared across all callers, so any write must fail rather than leak
            // bits into other results.
            throw new IllegalStateException("Read only " + index);
        }

        @Override
        public void clear() {
            throw new IllegalStateException("Read only");
        }

        @Override
        public void clear(int index) {
            throw new IllegalStateException("Read only " + index);
        }

        @Override
        public boolean isEmpty() {
            // Answered without looking at the storage, since no bit can ever be set.
            return true;
        }

        @Override
        public int cardinality() {
            return 0;
        }

    }
}
