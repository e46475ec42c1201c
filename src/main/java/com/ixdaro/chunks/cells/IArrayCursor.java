package com.ixdaro.chunks.cells;

import com.ixdaro.util.cells.IWritableCell;

/**
 * A {@link IArrayCursor} is the same thing as an {@link IReadableArrayCursor} but it's also writable.
 */
@SuppressWarnings("restriction")
public interface IArrayCursor extends IReadableArrayCursor, IWritableCell {

}
