package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.bitmap.IWritableBitmapIndex;
import com.selsaren.bitmap.impl.QFSBitmap;

import gnu.trove.list.array.TIntArrayList;

import java.util.function.Function;

/**
 * Filter compiler for the bitmap provider. Compiles filter into functions that take a {@link IWritableBitmapIndex}
 * and return an {@link IBitmap}
 * 
 * <ul>
 * <li>hard coded TRUE_BITMAP for functions that match everything</li>
 * <li>hard coded FALSE_BITMAP for functions that match nothing</li>
 * </ul>
 */
public class BitmapFilterCompiler extends AIndexedFilterCompiler<IWritableBitmapIndex>  {

    /** TRUE_BITMAP is null, FALSE_BITMAP a shared empty bitmap */
    public static final IBitmap FALSE_BITMAP = new QFSBitmap(3);
    /**
     * Null means "match everything". A result must be tested for null before being used as a
     * bitmap, and null never means "no match".
     */
    public static final IBitmap TRUE_BITMAP = null;
    
    public static final Function<IWritableBitmapIndex, IBitmap> ALWAYS_TRUE = bitmapMatcher -> TRUE_BITMAP;
    public static final Function<IWritableBitmapIndex, IBitmap> ALWAYS_FALSE = bitmapMatcher -> FALSE_BITMAP;
    
    @Override
    protected IBitmapIndex getBitmapMatcher(IWritableBitmapIndex index) {
        return index;
    }

    @Override
    protected IBitmap falseBitmap() {
        return FALSE_BITMAP;
    }

    @Override
    protected IBitmap trueBitmap() {
        return TRUE_BITMAP;
    }

    @Override
    public Function<IWritableBitmapIndex, IBitmap> alwaysFalse() {
        return ALWAYS_FALSE;
    }

    @Override
    public Function<IWritableBitmapIndex, IBitmap> alwaysTrue() {
        return ALWAYS_TRUE;
    }

    @Override
    public Function<IWritableBitmapIndex, IBitmap> equals(int mappingCoord, final int value) {
        return index -> {
            IBitmap bitmap = index.getBitmap(mappingCoord, value);
            // A missing bitmap means no point has this value. It maps to the empty FALSE_BITMAP
            // because a null here would read as TRUE.
            return bitmap == null ? FALSE_BITMAP : bitmap;
        };
    }

    @Override
    public Function<IWritableBitmapIndex, IBitmap> in(int mappingCoord, final TIntArrayList values) {
        // The caller's list is sorted in place once, before the lambda captures it, not at each
        // evaluation.
        values.sort();
        return memoize(bitmapMatcher -> bitmapMatcher.matchInCondition(mappingCoord, values, TRUE_BITMAP, FALSE_BITMAP));
    }
}
