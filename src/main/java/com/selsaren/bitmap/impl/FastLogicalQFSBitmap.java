package com.selsaren.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IMatchProcedure;

import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Logical operations on several {@link QFSBitmap}s at once, combining their words in one pass.
 */
public class FastLogicalQFSBitmap {

	private FastLogicalQFSBitmap() {
		// Utility class
	}

	/**
	 * @param bitmaps bitmaps
	 * @return their intersection, or null when no bitmap is given
	 */
	public static QFSBitmap and(final IBitmap... bitmaps) {
		if (bitmaps.length == 0) {
			return null;
		}
		long[] words = AWordBitmap.wordsOf(bitmaps[0]);
		for (int i = 1; i < bitmaps.length; i++) {
			words = AWordBitmap.combine(words, AWordBitmap.wordsOf(bitmaps[i]), AWordBitmap.AND);
		}
		return QFSBitmap.of(words);
	}

	/**
	 * Runs a procedure on the rows of the intersection of bitmaps.
	 *
	 * @param procedure the procedure
	 * @param bitmaps the bitmaps
	 */
	public static void and(final IMatchProcedure procedure, final QFSBitmap[] bitmaps) {
		final QFSBitmap intersection = and((IBitmap[]) bitmaps);
		if (intersection != null) {
			intersection.forEachBit(procedure);
		}
	}

	/**
	 * @param bitmaps bitmaps
	 * @return their union
	 */
	public static QFSBitmap or(final List<QFSBitmap> bitmaps) {
		long[] words = new long[0];
		for (final QFSBitmap bitmap : bitmaps) {
			words = AWordBitmap.combine(words, bitmap.toWords(), AWordBitmap.OR);
		}
		return QFSBitmap.of(words);
	}

	/**
	 * Computes the union of bitmaps one after the other, stopping if the thread is interrupted.
	 *
	 * @param bitmaps bitmaps
	 * @return their union
	 * @throws CancellationException when the thread is interrupted
	 */
	public static IBitmap interruptibleNaiveOr(final List<IBitmap> bitmaps) {
		long[] words = new long[0];
		for (final IBitmap bitmap : bitmaps) {
			if (Thread.currentThread().isInterrupted()) {
				throw new CancellationException("The union of " + bitmaps.size() + " bitmaps was interrupted.");
			}
			words = AWordBitmap.combine(words, AWordBitmap.wordsOf(bitmap), AWordBitmap.OR);
		}
		return QFSBitmap.of(words);
	}

}
