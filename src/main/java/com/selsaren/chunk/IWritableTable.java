/*
 * Adds writing to a table, with one setter for each typed read that ITable offers, taking the cell
 * position and the new value.
 */
package com.selsaren.chunk;

public interface IWritableTable extends ITable {

	abstract void write(int column, int row, Object value);
	
	abstract void writeBoolean(int columnBase, int columnOffset, boolean booleanValue);

	abstract void writeInt(int column, int row, int value);
	
	abstract void writeLong(int column, int row, long value);
	
	abstract void writeDouble(int column, int row, double value);
	
	abstract void writeFloat(int column, int row, float value);
	
}
