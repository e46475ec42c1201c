package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandler;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.IImpact;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * Base definition of {@link IAggregatesContinuousHandler} computing the impact asynchronously through
 * {@link #computeImpactAsync(CountedCompleter, ILocation, Object)}.
 *
 *
 * @param <EventT>
 *            Type of the events
 *
 */
public abstract class AAsyncAggregatesContinuousHandler<EventT> implements IAggregatesContinuousHandler<EventT> {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** The pivot which contains the computed measures expected to be updated continuously */
	protected final IActivePivotVersion pivot;

	/** The info associated to this {@link IAggregatesContinuousHandler} */
	protected volatile IAggregatesContinuousHandlerInfo info;

	/**
	 * Construct
	 *
	 * @param pivot
	 *            the pivot which contains the computed measures expected to be updated continuously
	 */
	protected AAsyncAggregatesContinuousHandler(IActivePivotVersion pivot) {
		this.pivot = pivot;
	}

	/** @return a new info instance */
	protected IAggregatesContinuousHandlerInfo createInfo() {
		// Called lazily from getInfo, not from the constructor, so the abstract getType and
		// getStreamKey run after subclass fields are set. The type becomes the info's plugin key.
		return new AggregatesContinuousHandlerInfo(getType(), getStreamKey());
	}

	@Override
	public abstract Future<IImpact> computeImpactAsync(CountedCompleter<?> completer, ILocation location, EventT event);

	@Override
	public abstract String getStreamKey();

	@Override
	public abstract String getType();

	@Override
	public IAggregatesContinuousHandlerInfo getInfo() {
		IAggregatesContinuousHandlerInfo info;
		// Double-checked lazy initialisation. The field is volatile, so a thread that reads a
		// non-null info sees it fully built. The lock makes createInfo run at most once per
		// handler. Copying into a local avoids a second volatile read on the fast path.
		if ((info = this.info) == null) {
			synchronized (this) {
				if ((info = this.info) == null) {
					info = this.info = createInfo();
				}
			}
		}
		return info;
	}

	@Override
	public int hashCode() {
		// Equality and hash use only getType, so two handlers of the same class and type are equal
		// even with different pivots or stream keys. A null type hashes to 0.
		return getType() == null ? 0 : getType().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact same class, so a subclass instance never equals a parent instance,
		// and equals stays symmetric.
		if (getClass() != obj.getClass()) {
			return false;
		}
		AAsyncAggregatesContinuousHandler<?> other = (AAsyncAggregatesContinuousHandler<?>) obj;
		if (getType() == null) {
			if (other.getType() != null) {
				return false;
			}
		} else if (!getType().equals(other.getType())) {
			return false;
		}
		return true;
	}

	/** Default {@link IAggregatesContinuousHandlerInfo} implementation */
	protected static class AggregatesContinuousHandlerInfo implements IAggregatesContinuousHandlerInfo {

		/** The plugin key */
		protected final String pluginKey;

		/** The stream key */
		protected final String streamKey;

		/**
		 * Construct
		 *
		 * @param pluginKey
		 *            the plugin key
		 * @param streamKey
		 *            the stream key
		 */
		public AggregatesContinuousHandlerInfo(final String pluginKey, final String streamKey) {
			this.pluginKey = pluginKey;
			this.streamKey = streamKey;
		}

		@Override
		public String getPluginKey() {
			return pluginKey;
		}

		@Override
		public String getStreamKey() {
			return streamKey;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((pluginKey == null) ? 0 : pluginKey.hashCode());
			result = prime * result + ((streamKey == null) ? 0 : streamKey.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			AggregatesContinuousHandlerInfo other = (AggregatesContinuousHandlerInfo) obj;
			if (pluginKey == null) {
				if (other.pluginKey != null) {
					return false;
				}
			} else if (!pluginKey.equals(other.pluginKey)) {
				return false;
			}
			if (streamKey == null) {
				if (other.streamKey != null) {
					return false;
				}
			} else if (!streamKey.equals(other.streamKey)) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return "AggregatesContinuousHandlerInfo [pluginKey=" + pluginKey + ", streamKey=" + streamKey + "]";
		}

	}

}
