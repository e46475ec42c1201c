/*
 * Base for primitive integer chunks that derives addInt and equals from the subclass's readInt and
 * writeInt, and compresses through the shared integer compression helper.
 */
package com.selsaren.chunk.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkPrimitiveInteger;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.store.IChunkFactory;

/**
 * Implementation of {@link IChunkPrimitiveInteger}
 */
public abstract class AChunkPrimitiveInteger extends AChunk<Integer> implements IChunkPrimitiveInteger {

    @Override
    public void addInt(final int position, final int addedValue) {
        // A separate read then write, with int overflow wrapping before writeInt sees the sum.
        this.writeInt(position, this.readInt(position) + addedValue);
    }

    @Override
    public boolean equals(final int position, final int value) {
        return this.readInt(position) == value;
    }

    @Override
    public IChunk<Integer> compress(
        final IRowMapping mapping,
        final int[] arrayMapping,
        final int newChunkSize,
        final IChunkFactory<Integer> defaultChunkCreator) {
        // Passes this chunk to the helper, so compression reads through this class's methods.
        return ChunkCompressionUtil.compressChunkInteger(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
    }

}
