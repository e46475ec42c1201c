package com.selsaren.bitmap.impl;

/**
 * Cursor over the runs of a compressed {@link QFSBitmap} buffer.<br/>
 * A run is a marker word holding a fill, an optional sparse literal
 * and the number of uncompressed literal words that follow it.<br/>
 */
public class QFSRun {

	/** Array (sub-buffer) of compressed bitmap. */
	final long[] buffer;

	/** Buffer position of the run within the bitmap. */
	public int pos;

	/** true if current word is a fill, false if an literal. */
	boolean isFill;

	/** value of the fill bits : true means fill by 0xFFFF...FFL, false means 0L for each {@link #fillLength}. */
	boolean fillBit;

	/**
	 * number of extra fill words using the same {@link #fillBit}.
	 */
	int fillLength;

	/**
	 * true if the marker word also encodes a sparse literal, counted as one word of the run.<br/>
	 */
	boolean isSparse;

	/** Index of the last fill word of the sub-buffer in the buffer. */
	private final int lastFillWord;

	/** current word decoded in this run. */
	long currentWord;

	/** Number of uncompressed words following this run.<br/> */
	int literalCount;

	/** index of the next fill (always {@link #literalCount} word after the current word {@link #pos}).<br/> */
	protected int nextFill;

	/** Number of word used by this run (sparse, fill and literals books). Can be zero if the run is empty. */
	protected long runSize;

	/** index of the first literal (always {@link #pos} + 1 word after the current word).<br/> */
	int nextLiteral;

	/** true while the end of the sub-buffer has not been reached. */
	boolean hasMoreWords;

	/**
	 * Create a run over a sub-buffer of a bitmap.
	 * It encapsulates the decoding of the marker words and the advance in the buffer.
	 * @param buffer - sub-buffer containing compress words (bit fields).
	 * @param startPos - buffer position of the first word of the bitmap sub-buffer.
	 * @param endPos - index of the last fill word of sub-buffer in the buffer.
	 */
	public QFSRun(long[] buffer, int startPos, int endPos) {
		this.buffer = buffer;
		this.pos = startPos;
		this.lastFillWord = endPos;
		// The first marker word sits at index 2, and a zero there means the bitmap holds no run.
		// decode() still reads buffer[startPos], so startPos must lie within the buffer.
		this.hasMoreWords = this.buffer[QFSBitmap.FIRST_MARKER] != 0 && this.pos <= this.lastFillWord;
		decode();
	}

	/**
	 * Rewind this run to the first marker word of the buffer.
	 */
	public void rewind() {
		// Same start as a new run, keeping lastFillWord.
		this.pos = QFSBitmap.FIRST_MARKER;
		this.hasMoreWords = this.buffer[QFSBitmap.FIRST_MARKER] != 0 && this.pos <= this.lastFillWord;
		decode();
	}

	/**
	 * Decode the current word to set the main fields of this run from the buffer.
	 */
	private void decode() {
		// -- set members with no offset calculation
		this.currentWord = this.buffer[this.pos];

		// -- set members based up the current word
		// fill word has at least one bit active in the fill's field
		this.isFill = (this.currentWord & QFSBitmap.FILL_MASK) != 0;
		// sparse bit
		this.isSparse = ((this.currentWord & QFSBitmap.SPARSE_BIT) != 0);

		// Marker layout: bits 0-21 fill length, bits 22-43 literal count, bit 62 sparse, bit 63
		// fill bit. For example, fill length 3, literal count 2 and sparse set give runSize 3 + 2
		// + 1 = 6, nextLiteral pos + 1 and nextFill pos + 3.
		this.literalCount = (int) ((this.currentWord & 0xfffffc00000L) >>> QFSBitmap.LITERAL_SHIFT);
		this.fillLength = (int) (this.currentWord & QFSBitmap.FILL_MASK);
		this.fillBit = (this.currentWord & QFSBitmap.FILL_BIT) != 0;

		// -- run global offsets
		this.nextLiteral = this.pos + 1;
		this.nextFill = this.pos + 1 + this.literalCount;
		// Invariant kept by every discard and by getWord: runSize == fillLength + literalCount +
		// (isSparse ? 1 : 0).
		this.runSize = this.fillLength + this.literalCount + ((this.currentWord & QFSBitmap.SPARSE_BIT) >>> 62);
	}

	/**
	 * Discard N words from run, moving to the following runs when needed.
	 * @see #discard2(long)
	 *
	 * @param n - number of words to discard. This number cannot be negative.
	 */
	protected void discard(long n) {
		// We consider that we may not discard negative words (credits).
		while (true) {
			if (n < this.runSize) {
				// The run is larger.

				// The fill is larger than the number/length of words to discard.
				if (this.fillLength >= n) {

					this.fillLength = (int) (this.fillLength - n);
					// this.isFill and this.isSparse don't change.
					this.runSize -= n;

					// The marker stays current while fill words or the sparse literal remain.
					if (this.fillLength != 0 || this.isSparse) {
						// discard only fill, and still some fills left.
						return;
					}
					// The fill is gone but literals remain, so reads now come from nextLiteral.
					if (this.literalCount > 0) {
						// discarded all the fill, and still some literals left.
						// this is not a fill anymore.
						this.isFill = false;
						return;
					}

					// discarded the fill and the literals.
					// The run as consumed one word, read the next by shifting.
					safeNextRun();
					return;
				}

				// The fill is smaller than the number of words to discard.
				// We need to get rid of the literal to free words.
				this.runSize -= this.fillLength;
				n -= this.fillLength; // count the discarded fills
				this.fillLength = 0;
				this.isFill = false; // not a fill anymore
				if (this.isSparse) {
					--n;
					--this.runSize;
					this.isSparse = false;
				}
				// Here n < literalCount, because n started below runSize. At least one literal
				// stays and the run is kept.
				this.literalCount = (int) (this.literalCount - n);
				this.runSize -= n;
				this.nextLiteral = (int) (this.nextLiteral+ n);
				return;
			}

			// The run is smaller.
			n -= this.runSize;
			// The whole run is consumed. Move to the next marker, or stop past lastFillWord with
			// nothing left.
			this.pos = this.nextFill;

			if (this.nextFill > this.lastFillWord) {
				this.hasMoreWords = false;
				this.isSparse = false;
				this.fillLength = 0;
				return;
			}
			decode();
			// Exact boundary: stop on the freshly decoded run.
			if (n == 0) {
				return;
			}
		}
	}

	/**
	 * Discard one word from run.
	 *
	 */
	protected void discardOne() {
		// We consider that we may not discard negative words (credits).
		--this.runSize;

		// if the run is exhausted
		if (this.runSize == 0) {
			// Reaching 0 means the run is used up. Calling this with runSize already 0 would drive
			// it negative instead.
			safeNextRun();
			return;
		}

		// if there is a fill to reduce
		if (this.fillLength > 0) {
			// Words leave in the order fill words, sparse literal, literals, matching getWord.
			--this.fillLength;
			if (this.fillLength == 0 && !this.isSparse && this.literalCount > 0) {

				// fill has disappeared
				this.isFill = false;
				return;
			}
			return;
		}
		if (this.isSparse) {
			this.isFill = false;
			this.isSparse = false;
			return;
		}
		// there is a literal to reduce
		--this.literalCount;
		++this.nextLiteral;
	}

	/**
	 * Discard the fill and sparse words of the current run, keeping only its literals.
	 * Moves to the next run when no literal is left.
	 */
	protected void discardFillAndSparse() {
		// Skips the fill with the sparse literal; runSize then counts only the literals.
		if (this.literalCount == 0) {
			this.runSize = 0;
			safeNextRun();
		} else {
			this.runSize = this.literalCount;

			this.isFill = false;
			this.isSparse = false;
			this.fillLength = 0;
		}
	}

	protected void discardFill() {

		// Unlike discardFillAndSparse, a pending sparse literal is kept, so the marker stays
		// current with isFill unchanged.
		if (this.isSparse) {
			this.runSize -= this.fillLength;
			this.fillLength = 0;
			return;
		}
		if (this.literalCount == 0) {
			this.runSize = 0;
			safeNextRun();
		} else {
			this.runSize = this.literalCount;
			this.isFill = false;
			this.fillLength = 0;
		}
	}

	/**
	 * lastFillWord is inclusive: a marker at exactly lastFillWord is still a run.
	 */
	public boolean hasNextRun() {
		return this.nextFill <= this.lastFillWord;
	}

	/**
	 * No bounds check; call hasNextRun first or use safeNextRun.
	 */
	public void nextRun() {
		this.pos = this.nextFill;
		decode();
	}

	protected void safeNextRun() {

		if (this.nextFill <= this.lastFillWord) {
			this.pos = this.nextFill;
			decode();
		} else {
			// Past the last marker, these are cleared so that later fill and sparse checks see
			// nothing left.
			this.hasMoreWords = false;
			this.isSparse = false;
			this.fillLength = 0;
		}
	}

	/**
	 * call when this.isSparse is true.
	 * @return the literal encoded in the current sparse word.
	 */
	protected long getSparseLiteral() {
		return QFSBitmap.getSparseLiteral(this.currentWord);
	}

	/**
	 * Return the next uncompressed word of the run and move one word further:
	 * a fill word, then the sparse literal, then the literals.<br/>
	 * When no literal is left, this method returns zero.
	 *
	 */
	protected long getWord() {

		long result;
		--this.runSize;

		// if there is a fill to reduce
		if (this.fillLength > 0) {
			// A fill word expands to all ones (-1L) or to all zeros, depending on fillBit.
			result = this.fillBit ? -1l : 0;
			--this.fillLength;
			if (this.fillLength != 0 || this.isSparse) {
				return result;
			}
			if (this.literalCount > 0) {
				// it was the last fill word
				this.isFill = false;
				return result;
			}
			safeNextRun();
			return result;
		}

		if (this.isSparse) {
			result = getSparseLiteral();
			if (this.literalCount == 0) {
				safeNextRun(); // no literal after sparse, shift to the next fill
			} else {
				this.isFill = false;
				this.isSparse = false;
			}
			return result;
		}

		// there is a literal to reduce
		if (this.literalCount <= 0) {
			// Returns 0 with no word left. Callers need runSize or hasMoreWords to tell this apart
			// from a zero literal.
			return 0;
		}
		result = this.buffer[this.nextLiteral];
		--this.literalCount;
		++this.nextLiteral;
		// After the last literal, move to the next marker so the cursor never rests on an empty
		// run.
		if (this.literalCount == 0) {
			safeNextRun();
		}
		return result;
	}

	/**
	 * @return true if the run has more words after the fill: a following run,
	 * a sparse literal or literals.
	 */
	protected boolean hasMoreWordAfterFill() {

		// True while another marker may follow, or this run still holds a sparse literal or
		// literals.
		return this.pos < this.lastFillWord || this.isSparse || this.literalCount != 0;
	}

	/**
	 * Discards n words, moving to the following runs when needed.
	 * Return true if the end of the sub-buffer was reached.
	 *
	 * @param n - number of words to discard.
	 * @return - true if the end of the sub-buffer was reached.
	 */
	protected boolean discard2(long n) {
		// We consider that we may not discard negative words (credits).

		while (n >= this.runSize) {
			// The run is smaller.
			this.pos = this.nextFill;
			// Whole runs are skipped here. Unlike discard, hasMoreWords is not updated; the return
			// value tells the caller the end was reached.
			n -= this.runSize;
			if (this.nextFill > this.lastFillWord) {
				return true; // All data were discarded
			}
			decode();
			if (n == 0) {
				return false; // Exact amount of data were discarded
			}

		}
		// The run is larger.

		if (this.fillLength >= n) {
			// The fill is larger (or equal) than the number/length of words to discard.
			this.fillLength = (int) (this.fillLength - n);
			// this.isFill and this.isSparse don't change.
			this.runSize -= n;
			if (this.fillLength == 0) {
				this.isFill = this.isSparse; // when sparse, isFill is true although fillLength = 0
				return false; // Exact amount of data were discarded
			}
			return false; // Exact amount of data were discarded
		}

		// now, this.fillLength < n

		// The fill is smaller than the number of words to discard.
		// We need to get rid of the literal to free words.
		this.runSize -= this.fillLength;
		n -= this.fillLength; // count the discarded fills
		this.fillLength = 0;
		this.isFill = false; // not a fill anymore
		if (this.isSparse) {
			--n; // the sparse bit to be discarded
			--this.runSize;
			this.isSparse = false;
		}

		// all fills have been discarded. No sparse.
		// Need to discard only literals.

		this.literalCount = (int) (this.literalCount - n);
		// As in discard, n is now below literalCount, so at least one literal remains.
		this.runSize -= n;
		this.nextLiteral = (int) (this.nextLiteral+ n);
		return false;
	}

	@Override
	public String toString() {
		final String lineSeparator = System.lineSeparator();
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("currentWord 0x" + Long.toHexString(this.buffer[this.pos]));

		// Debug checks of the invariants: isFill with no fill holds only for a sparse marker, and
		// runSize must equal fill + literals + sparse.
		if (this.isFill && this.fillLength == 0 && !this.isSparse) {
			strBuf.append(lineSeparator);
			strBuf.append("#ERROR with isFill");
		}
		if (this.fillLength + this.literalCount + (this.isSparse? 1 : 0) != this.runSize) {
			strBuf.append(lineSeparator);
			strBuf.append("#ERROR with runSize");
		}

		strBuf.append(lineSeparator);
		if (this.isFill) {
			strBuf.append((this.fillBit?"1":"0") + "-fill");
		} else {
			strBuf.append("isFill \t= " + this.isFill);
		}
		strBuf.append(lineSeparator);
		strBuf.append("isSparse = " + this.isSparse);
		strBuf.append(lineSeparator);
		strBuf.append("runSize \t= " + this.runSize);
		strBuf.append(lineSeparator);
		strBuf.append("fillLength \t= " + this.fillLength);
		strBuf.append(lineSeparator);
		strBuf.append("literalCount = " + this.literalCount);
		strBuf.append(lineSeparator);
		strBuf.append("pos \t= " + this.pos);
		strBuf.append(lineSeparator);
		strBuf.append("nextLiteral = " + this.nextLiteral);
		strBuf.append(lineSeparator);
		// nextLiteral + literalCount stays equal to the stored nextFill, since consuming a literal
		// moves one up and the other down by the same amount.
		strBuf.append("nextFill = " + (this.nextLiteral + this.literalCount) + " (end = " + this.lastFillWord + ")");
		strBuf.append(lineSeparator);
		strBuf.append("hasMoreWords \t= " + this.hasMoreWords);
		return strBuf.toString();
	}
}
