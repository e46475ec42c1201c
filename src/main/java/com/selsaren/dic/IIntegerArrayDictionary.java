/*
 * Dictionary of int arrays that also serves as a columnar point list and can clone itself.
 */
package com.selsaren.dic;

import com.ixdaro.util.cells.IWritableCell;
import com.syvirel.fwk.IClone;

public interface IIntegerArrayDictionary extends IDictionary<int[]>, IPointList, IClone<IIntegerArrayDictionary> {
	@Override
	default void copyInto(int position, IWritableCell writer) {
		// Writes the whole array at the position into the cell as a single value.
		writer.write(this.read(position));
	}

}
