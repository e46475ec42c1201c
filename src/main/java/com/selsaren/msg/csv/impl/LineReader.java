/*
 * Gives parsers column-by-column access to one CSV line held in a shared char buffer, where the
 * line's field boundaries arrive as an int array of start/end pairs. Callers call reset once per
 * source, then setLineData for each line, then any of the read, parse or equals methods. Each
 * column owns one reusable StringView that is lazily trimmed and re-pointed at the current line.
 * Materialized strings are kept per line in readFields, and each view keeps a small string cache
 * across lines, so repeated values in a column can share one String instance.
 */
package com.selsaren.msg.csv.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.msg.reporting.ICsvFileParsingReport;
import com.selsaren.msg.csv.ICSVParserConfiguration;
import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.msg.csv.ILineReader;
import com.selsaren.util.impl.CharArraySubSequence;
import com.syvirel.fwk.format.IParser;

import gnu.trove.list.array.TIntArrayList;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javolution.text.TypeFormat;

/**
 * Reusable implementation of a line reader parsing utility.
 *
 */
public class LineReader implements ILineReader {

    /** Short value for no value */
    protected static final String EMPTY_FIELD = new String();

    /** Short value for a null value */
    protected static final String NULL_FIELD = new String();

    /** Parser configuration, if defined. */
    protected final ICSVParserConfiguration cfg;

    /** Cached fields that have been read from the current line */
    protected final String[]                readFields;

    /**
     * One view per column, allocated once and reused for every line; getStringView moves it onto
     * the current line's range.
     */
    protected final StringView[]            views;

    /** File info. */
    protected IFileInfo<?> fileInfo;

    /** Underlying content. */
    protected char[]                 underlying;

    /** Starting and ending boundaries for each field */
    protected int[]                  fieldIndices;

    /** Current line index in file. */
    protected long                   lineIndex = -1;

    /** Current file parsing report */
    protected ICsvFileParsingReport report;

    /**
     * Constructor
     *
     * @param columns Column count
     */
    public LineReader(int columns) {
        // No configuration here, so getParserConfiguration returns null for readers built this
        // way.
        this(null, columns);
    }

    /**
     * Constructor
     *
     * @param cfg Parser configuration
     */
    public LineReader(ICSVParserConfiguration cfg) {
        // The column count comes from the configuration, so cfg must be non-null here.
        this(cfg, cfg.getColumnCount());
    }

    /**
     * Constructor
     *
     * @param cfg     Parser configuration
     * @param columns Column count
     */
    protected LineReader(ICSVParserConfiguration cfg, int columns) {
        this.cfg = cfg;
        // The length of this array is the fixed column count reported by getColumnCount.
        this.readFields = new String[columns];

        this.views = new StringView[columns];
        for (int c = 0; c < columns; c++) {
            // An empty range makes computeHashCode skip the loop, so building views before any
            // buffer is set does not touch underlying.
            views[c] = new StringView(0, 0);
        }
    }

    /**
     * Reset the reader state for a new source.
     * <p>
     * Note: this method <i>must</i> be called before moving to the next line.
     *
     * @param fileInfo   current file info
     * @param underlying underlying content
     * @param report     the current file parsing report
     */
    public void reset(final IFileInfo<?> fileInfo, final char[] underlying, ICsvFileParsingReport report) {
        this.fileInfo = fileInfo;
        this.underlying = underlying;
        // Clearing the boundaries means any read before the next setLineData fails instead of
        // returning data from the old buffer.
        this.fieldIndices = null;
        this.report = report;
        // Cached strings from the previous source are dropped; the views themselves are only
        // marked dirty by setLineData.
        Arrays.fill(readFields, null);
    }

    /**
     * Reset the reader state for a new source.
     * <p>
     * Note: this method <i>must</i> be called before moving to the next line.
     *
     * @param fileInfo   current file info
     * @param underlying underlying content
     */
    public void reset(final IFileInfo<?> fileInfo, final char[] underlying) {
        this.fileInfo = fileInfo;
        this.underlying = underlying;
        this.fieldIndices = null;
        // With this overload getParsingReport returns null until the other reset is used.
        this.report = null;
        Arrays.fill(readFields, null);
    }

    /**
     * Initialize the parser to the given line.
     *
     * @param lineIndex    the new line index
     * @param fieldIndexes the new field indexes
     */
    public void setLineData(long lineIndex, int[] fieldIndexes) {
        this.lineIndex = lineIndex;
        this.fieldIndices = fieldIndexes;
        // Drops strings materialized for the previous line so read and readSequence do not return
        // stale values.
        Arrays.fill(readFields, null);
        for (int i = 0; i < views.length; i++) {
            // Forces getStringView to recompute each view's trimmed range from the new boundaries;
            // without this, views would keep pointing at the previous line.
            views[i].dirty = true;
        }
    }

    /**
     * Sets the removal characters indexes
     *
     * @param index          Column index
     * @param removalCharsIdx Removal character indexes
     */
    public void setRemovalChars(int index, TIntArrayList removalCharsIdx) {
        // Elements at even positions are absolute indexes into the underlying buffer, and they
        // must be ascending for materializeString. setLineData does not clear them, so they stay
        // until replaced.
        views[index].removalIdxs = removalCharsIdx;
    }

    /**
     * @return Parser configuration
     */
    public ICSVParserConfiguration getParserConfiguration() {
        return this.cfg;
    }

    @Override
    public IFileInfo<?> getCurrentFile() {
        return this.fileInfo;
    }

    @Override
    public int getColumnCount() {
        return this.readFields.length;
    }

    @Override
    public int getLength(int columnIndex) {
        return this.getStringView(columnIndex).length();
    }

    @Override
    public long getLineIndex() {
        return this.lineIndex;
    }

    @Override
    public int getFieldPosition(int fieldIndex) {
        // Uses the untrimmed start of the field, relative to the start of field 0. Example:
        // boundaries {10,13,14,20} give position 4 for field 1.
        return this.fieldIndices[fieldIndex << 1] - this.fieldIndices[0];
    }

    /**
     * @param fieldIndex Field index
     * @return Corresponding view, trimmed of surrounding whitespace
     */
    protected StringView getStringView(int fieldIndex) {
        final StringView view = this.views[fieldIndex];
        if (view.dirty) {
            int from = this.fieldIndices[2 * fieldIndex];
            int to = this.fieldIndices[2 * fieldIndex + 1];
            // Any char up to and including space (space and control chars) is trimmed from both
            // ends. Example: " ab " spanning 0..4 becomes offset 1, count 2, and an all-blank
            // field ends with count 0.
            while (from < to && this.underlying[from] <= ' ') {
                from++;
            }
            while (from < to && this.underlying[to - 1] <= ' ') {
                to--;
            }
            view.reset(from, to - from);
            // The trimming is done at most once per column per line.
            view.dirty = false;
        }
        return view;
    }

    /**
     * Read a column as a CharSequence.
     *
     * @param columnIndex Column index
     * @return Value
     */
    @Override
    public CharSequence readSequence(final int columnIndex) {
        if (null != this.readFields[columnIndex]) {
            // Returns the String built by an earlier read call on this line; otherwise it returns
            // the shared view, which is only valid until the next setLineData or reset.
            return NULL_FIELD == this.readFields[columnIndex] ? null : this.readFields[columnIndex];
        }
        return this.getStringView(columnIndex);
    }

    /**
     * Read a column as a string
     *
     * @param columnIndex Column index
     * @return Value
     */
    @Override
    public String read(final int columnIndex) {
        if (null != this.readFields[columnIndex]) {
            return NULL_FIELD == this.readFields[columnIndex] ? null : this.readFields[columnIndex];
        }

        StringView view = this.getStringView(columnIndex);
        if (view.length() == 0) {
            // Empty fields are stored as the EMPTY_FIELD instance (equal to "") so later reads of
            // this column hit the check above.
            this.readFields[columnIndex] = EMPTY_FIELD;
            return EMPTY_FIELD;
        }

        // This may return a cached String instance shared with earlier lines.
        final String readResult = view.toString();
        this.readFields[columnIndex] = readResult;
        return readResult;
    }

    /**
     * @see com.selsaren.msg.csv.ILineReader#readAll()
     */
    @Override
    public String[] readAll() {
        for (int i = 0; i < this.readFields.length; i++) {
            // Fills every slot of readFields as a side effect.
            this.read(i);
        }
        // Returns a copy, so the caller's array is not cleared by the next setLineData.
        return this.readFields.clone();
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(int columnIndex, String text) {
        final StringView view = this.getStringView(columnIndex);
        // Compares the trimmed range in place without building a String; removal indexes are not
        // applied here.
        return view.isString(text);
    }

    @Override
    public String toString() {
        // Materializes and caches every column of the current line.
        return Arrays.asList(this.readAll()).toString();
    }

    /**
     * Light implementation of a {@link CharSequence} referencing a subset of
     * the line.
     *
     */
    protected class StringView implements CharSequence {
        /** Maximum size of an string view */
        static final int            MAX_FIELD_LENGTH = 64;

        /** Whether this view is dirty */
        boolean                     dirty            = true;

        /** First char index */
        int                         offset;

        /** Character count */
        int                         count;

        /** Hash code */
        int                         hash;

        /** Materialized value */
        String                      materialized     = null;

        /** Cache enabled flag */
        boolean                     cacheEnabled     = true;

        /** Cache counters and stats */
        int                         cacheAccesses    = 0;

        /**
         * Together with cacheAccesses this sets the hit ratio that decides whether caching stays
         * on.
         */
        int                         cacheHits        = 0;

        /** Removal character indexes */
        protected TIntArrayList     removalIdxs;

        /**
         * The cache belongs to one view and so to one column; values are shared only within that
         * column.
         */
        final StringCache           cache;

        /**
         * Reused buffer for building strings; reset clears it for each new line.
         */
        protected StringBuilder     sb;

        @SuppressWarnings("javadoc")
        StringView(int offset, int count) {
            this.offset = offset;
            this.count = count;

            this.hash = computeHashCode();

            // cacheEnabled is always true at this point, so every view starts with a cache.
            this.cache = cacheEnabled ? new StringCache() : null;
            this.sb = new StringBuilder();
        }

        @SuppressWarnings("javadoc")
        void reset(int offset, int count) {
            this.offset = offset;
            this.count = count;
            // The hash is recomputed from the new content because the cache lookup in toString
            // depends on it.
            this.hash = computeHashCode();
            this.materialized = null;
            this.sb.setLength(0);
        }

        @Override
        public int length() {
            return this.count;
        }

        @Override
        public char charAt(int index) {
            return LineReader.this.underlying[this.offset + index];
        }

        @Override
        public String toString() {
            if (this.materialized == null) {
                // Only fields of at most 64 chars with no removal indexes use the cache, since the
                // lookup key is the raw view content and would not match a string with chars
                // removed.
                if (cacheEnabled && count <= MAX_FIELD_LENGTH && (removalIdxs == null || removalIdxs.isEmpty())) {

                    // HashMap calls the view's equals against each stored String key, and the
                    // view's hash uses the same formula as String.hashCode, so a view finds a
                    // String with the same content.
                    this.materialized = cache.get(this);
                    cacheAccesses++;
                    if (materialized == null) {
                        this.materialized =
                                this.materializeString(LineReader.this.underlying, this.offset, this.count, removalIdxs);
                        // The String is both key and value, so later views with equal content get
                        // this exact instance back.
                        cache.put(this.materialized, this.materialized);
                    } else {
                        cacheHits++;
                    }
                    // Disable caching if hit ratio is too low
                    if (cacheAccesses == 100000) {
                        // The check runs only when the counter reaches exactly 100000. If the
                        // ratio is at least 0.7 it is never checked again, and if caching is
                        // turned off the counter stops, so the decision is final for this view.
                        double hitRatio = (double) cacheHits / (double) cacheAccesses;
                        if (hitRatio < 0.7) {
                            // Below 70000 hits out of 100000, this column stops using the cache
                            // for the rest of the reader's life.
                            this.cacheEnabled = false;
                            cache.clear();
                        }
                    }
                } else {
                    this.materialized =
                            this.materializeString(LineReader.this.underlying, this.offset, this.count, removalIdxs);
                }
            }
            return this.materialized;
        }

        protected String materializeString(
                final char[] underlying,
                final int offset,
                final int count,
                final TIntArrayList removalIdxs) {
            // A negative count yields the empty field instead of an append failure.
            if (count < 0) {
                return EMPTY_FIELD;
            }
            this.sb.setLength(0);
            this.sb.append(underlying, offset, count);

            if (removalIdxs != null) {
                int numRemovals = 0;
                // Each deletion shifts later chars left by one, so numRemovals is subtracted.
                // Example: offset 10 holding a"b"c with indexes 11 and 13 deletes position 1 and
                // then position 13-1-10=2, which gives abc.
                for (int i = 0; i < removalIdxs.size(); i = i + 2) {
                    this.sb =
                            this.sb.deleteCharAt(removalIdxs.get(i) - numRemovals - offset);
                    numRemovals++;
                }
            }

            return this.sb.toString();
        }

        int computeHashCode() {
            int h = 0;
            int off = this.offset;
            for (int i = 0; i < this.count; i++) {
                // Same 31-based formula as String.hashCode, so a view and a String with equal
                // content have the same hash.
                h = 31 * h + LineReader.this.underlying[off++];
            }
            return h;
        }

        @Override
        public int hashCode() {
            return this.hash;
        }

        /**
         * Same char-by-char comparison as equals, but typed for a CharSequence argument.
         */
        public boolean isString(CharSequence value) {
            int n = this.count;
            if (n == value.length()) {
                int i = 0, j = 0;
                while (n-- != 0) {
                    if (this.charAt(i++) != value.charAt(j++)) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean equals(Object anObject) {
            if (anObject == null) {
                return false;
            }

            if (this == anObject) {
                return true;
            }

            // Equality is by content against any CharSequence, including String.
            if (anObject instanceof CharSequence) {
                final CharSequence anotherCharSequence = (CharSequence) anObject;
                int n = this.count;
                if (n == anotherCharSequence.length()) {
                    int i = 0, j = 0;
                    while (n-- != 0) {
                        if (this.charAt(i++) != anotherCharSequence.charAt(j++)) {
                            return false;
                        }
                    }
                    return true;
                }
            }
            return false;
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Shares the underlying array instead of copying; start and end are relative to this
            // view's trimmed offset.
            return new CharArraySubSequence(this.offset + start, end - start, LineReader.this.underlying);
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////
    ///// Convenient field parsing methods
    //////////////////////////////////////////////////////////////////////////////////////////

    /** {@inheritDoc} */
    @Override
    public Integer parseInteger(int columnIndex) throws NumberFormatException {
        final StringView view = this.getStringView(columnIndex);
        // A field that is blank after trimming yields null rather than a NumberFormatException.
        if (view == null || view.length() == 0) {
            return null;
        }
        // Parses the view directly with the CharSequence overload, without creating a String;
        // malformed text throws NumberFormatException.
        return Integer.parseInt(view, 0, view.length(), 10);
    }

    /** {@inheritDoc} */
    @Override
    public Short parseShort(int columnIndex) throws NumberFormatException {
        final StringView view = this.getStringView(columnIndex);
        if (view == null || view.length() == 0) {
            return null;
        }
        // The Javolution parser reads the CharSequence directly, so no String is created.
        return TypeFormat.parseShort(view);
    }

    /** {@inheritDoc} */
    @Override
    public Long parseLong(int columnIndex) throws NumberFormatException {
        final StringView view = this.getStringView(columnIndex);
        if (view == null || view.length() == 0) {
            return null;
        }
        return Long.parseLong(view, 0, view.length(), 10);
    }

    /** {@inheritDoc} */
    @Override
    public Double parseDouble(int columnIndex) throws NumberFormatException {
        final StringView view = this.getStringView(columnIndex);
        if (view == null || view.length() == 0) {
            return null;
        }
        return TypeFormat.parseDouble(view);
    }

    /** {@inheritDoc} */
    @Override
    public Float parseFloat(int columnIndex) throws NumberFormatException {
        final StringView view = this.getStringView(columnIndex);
        if (view == null || view.length() == 0) {
            return null;
        }
        return TypeFormat.parseFloat(view);
    }

    @Override
    public <T> T parse(int columnIndex, IParser<T> parser)
            throws IxdaRoRuntimeException {
        final StringView view = this.getStringView(columnIndex);
        // A missing parser also yields null instead of an exception.
        if (view == null || view.length() == 0 || parser == null) {
            return null;
        }
        return parser.parse(view);
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public ICsvFileParsingReport getParsingReport() {
        // Null after the two-argument reset or before any reset.
        return this.report;
    }

    /**
     * Uses insertion order, so once a put makes the size exceed 8192, the oldest inserted entry is
     * evicted, whatever was used last.
     */
    protected static class StringCache extends LinkedHashMap<Object, String> {

        static final int MAX_RECORDS       = 8192;

        private static final long serialVersionUID = -4357253889189095644L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<Object, String> eldest) {
            return size() > MAX_RECORDS;
        }
    }
}
