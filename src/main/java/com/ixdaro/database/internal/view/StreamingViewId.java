/*
 * Issues unique ids for streamed views from one static atomic counter shared by all instances, and
 * compares and hashes instances by that number only.
 */
package com.ixdaro.database.internal.view;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * Class used to uniquely identify a streamed view.
 *
 */
public class StreamingViewId {

	/**
	 * Supplier used to guarantee the unicity of the id of each {@link StreamingViewId} instance.
	 */
	private static final LongSupplier idGenerator;

	static {
		final AtomicLong counter = new AtomicLong(0);
		idGenerator = () -> counter.incrementAndGet();
	}

	public static StreamingViewId create() {
		return new StreamingViewId(generateId());
	}

	private static long generateId() {
		long value = idGenerator.getAsLong();
		// Ids start at 1; incrementAndGet returns 0 again only after the counter wraps past
		// Long.MAX_VALUE through every negative value.
		if (value == 0) {
			throw new IllegalStateException("Generator exhausted");
		}
		return value;
	}

	private final long id;

	private StreamingViewId(long id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof StreamingViewId)) return false;
		final StreamingViewId other = (StreamingViewId) o;
		// Both sides must accept each other through canEqual before the ids are compared.
		if (!other.canEqual((Object) this)) return false;
		if (id != other.id) return false;
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof StreamingViewId;
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final long $id = id;
		// Folds the high and low 32 bits together; for id 5 this gives 0 ^ 5 = 5, so the hash is
		// 59 * 1 + 5 = 64.
		result = result * PRIME + (int) ($id >>> 32 ^ $id);
		return result;
	}

	@Override
	public String toString() {
		return "StreamingViewId(id=" + id + ")";
	}
}
