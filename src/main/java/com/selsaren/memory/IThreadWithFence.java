/*
 * Lets a thread store and return one fence object of any type.
 */
package com.selsaren.memory;

import com.ixdaro.annotations.DeprecatedApi;

@DeprecatedApi(forRemoval = "6.1.0")
public interface IThreadWithFence {

	Object getLocalFence();

	void setLocalFence(Object localFence);
}
