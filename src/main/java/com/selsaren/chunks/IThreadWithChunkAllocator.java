package com.selsaren.chunks;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.vector.IVectorAllocator;

/**
 * Gives each thread its own vector allocators, looked up by allocation settings and by whether the
 * data is transient.
 */
public interface IThreadWithChunkAllocator {

	/**
	 * Gets the vector allocator for the current thread.
	 * 
	 * @param settings the allocation settings
	 * @param isTransient whether the allocator is used for transient data
	 * @return the vector allocator
	 */
	IVectorAllocator getVectorAllocator(IAllocationSettings settings, boolean isTransient);

	/**
	 * Sets the vector allocator for the current thread.
	 * 
	 * @param settings the allocation settings
	 * @param allocator the vector allocator
	 * @param isTransient whether the allocator is used for transient data
	 */
	void setVectorAllocator(IAllocationSettings settings, IVectorAllocator allocator, boolean isTransient);
}
