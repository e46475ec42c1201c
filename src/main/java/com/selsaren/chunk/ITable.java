/*
 * Read-only access to cells addressed by column and row, either as an Object or as one of five
 * primitive types, plus a null check.
 */
package com.selsaren.chunk;

public interface ITable {

	abstract boolean isNull(int column, int row);
	
	abstract Object read(int column, int row);
	
	abstract boolean readBoolean(int column, int row);
	
	abstract int readInt(int column, int row);
	
	abstract long readLong(int column, int row);
	
	abstract double readDouble(int column, int row);
	
	abstract float readFloat(int column, int row);
	
}
