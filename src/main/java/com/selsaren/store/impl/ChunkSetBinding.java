package com.selsaren.store.impl;

import com.selsaren.chunk.IChunkBinding;
import com.selsaren.chunk.impl.Chunks;

/**
 * Class that bind the fields from a chunk set to another.
 */
public class ChunkSetBinding implements IChunkBinding {
	
	/**
	 * One binding per requested column, in the order the columns were given.
	 */
	final IChunkBinding[] bindings;
	
	/**
	 * Creates an instance binding the first chunk set to the second.
	 */
	public ChunkSetBinding(ChunkSet src, ChunkSet dest, int[] columns) {
		// Column c of the source is bound to the same column index c of the destination. An empty
		// columns array makes every operation a no-op.
		IChunkBinding[] bindings = new IChunkBinding[columns.length];
		for (int i = 0; i < columns.length; i++) {
			int c = columns[i];
			bindings[i] = Chunks.bind(src.getColumn(c), dest.getColumn(c));
		}
		this.bindings = bindings;
	}

	/** Applies the operation to every bound column. **/
	@Override
	public void transferContiguously(int[] sourcePositions, int length) {
		// Each column is transferred in turn, so the bound columns are not updated together as one
		// step.
		IChunkBinding[] bindings = this.bindings;
		for (int i = 0; i < bindings.length; i++) {
			bindings[i].transferContiguously(sourcePositions, length);
		}
	}

	/** Applies the operation to every bound column. **/
	@Override
	public void transfer(int[] rowsMapping, int length) {
		IChunkBinding[] bindings = this.bindings;
		for (int i = 0; i < bindings.length; i++) {
			bindings[i].transfer(rowsMapping, length);
		}
	}

	/** Applies the operation to every bound column. **/
	@Override
	public void copy(int srcPos, int destPos, int length) {
		IChunkBinding[] bindings = this.bindings;
		for (int i = 0; i < bindings.length; i++) {
			bindings[i].copy(srcPos, destPos, length);
		}
	}

}
