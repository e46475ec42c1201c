package com.syvirel.biz.pivot.query.aggregates;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Common API implemented by retrieval information.
 *
 */
public interface IRetrievalInfo extends Serializable {
	
	/** Available explicitly named timings written on the report. */
	enum TimingDescription {
		/** Timing of the start of an operation (as duration since the start of the global retrieval). */
		START("startTime"), 
		/** Timing of the duration of an operation. */
		ELAPSED("elapsedTime"),
		/** Timing of the remote execution of the retrieval. */
		BROADCASTING("broadcastingTime"),
		/** Timing of the execution of fact scanning. */
		EXECUTION("executionTime"),
		/** Timing of a postprocessing execution. */
		PROCESSING("processingTime"),
		/** Timing of the aggregation procedure. */
		AGGREGATION_PROCEDURE("aggregationProcedureTime"),
		/** Timing of the start of an execution context. */
		EXECUTION_CONTEXT_START("executionContextStartTime"),
		/** Timing of the duration of the execution context. */
		EXECUTION_CONTEXT_ELAPSED("executionContextElapsedTime");
		
		protected final String description;
		
		private TimingDescription(String description) {
			this.description = description;
		}

		/**
		 * @return true if otherName matches the current TimingDescription.
		 */
		public boolean equalsName(final String otherName) {
			return description.equals(otherName);
		}
		
		/**
		 * Concatenation and logging therefore show "startTime" rather than START.
		 */
		@Override
		public String toString() {
			return description;
		}
	}

	/**
	 * Append a detailed info header of this retrieval
	 *
	 * @param indentation the indentation
	 * @param sb  the string builder to append to
	 */
	void appendRetrievalHeader(int indentation, StringBuilder sb);
	
	/**
	 * Append details of this retrieval
	 *
	 * @param indentation the indentation
	 * @param sb  the string builder to append to
	 */
	void appendRetrievalDetail(int indentation, StringBuilder sb);

	/**
	 * Append the timings of this retrieval to a string builder.
	 *
	 * @param indentation the indentation
	 * @param sb  the string builder to append to
	 */
	void appendTiming(int indentation, StringBuilder sb);
	
	/** @return the id */
	int getRetrievalId();
	
	/** @return the retrieval type */
	String getType();
	/** @return the number of returned cells. (Two in on arrays) */
	int[] getResultSizes();
	
	/**
	 * @return the details about the retrieval {@link TimingDescription timings}
	 */
	Map<TimingDescription, long[]> getTimingInfo();

	/**
	 * Builds the timing details of a retrieval.
	 *
	 * @param siblings the retrievals that were planned at the same time as this retrieval
	 * @param originTimestamp the {@link System#nanoTime()} corresponding to the start of the query evaluation (used in order to compute relative timings between different retrievals of a same retriever)
	 * @return the timing information
	 */
	static EnumMap<TimingDescription, long[]> buildTimingDetails(
			IRetrieval[] siblings,
			long originTimestamp
	) {
		// An EnumMap iterates keys in declaration order, so START always comes before ELAPSED.
		final EnumMap<TimingDescription, long[]> timingInfo = new EnumMap<>(TimingDescription.class);

		// Important: only the shown patterns in the builder must be taken into account in order to print
		// the patterns in the right order. That's why we use IRetrieval[]
		// instead of Collection<? extends IRetrieval> for the siblings
		final long[] startTime = new long[siblings.length];
		final long[] elapsedTime = new long[siblings.length];
		
		final int len = siblings.length;
		for (int i = 0; i < len; i++) {
			// Siblings that are not printed keep their slot with value 0, so index i in both
			// arrays still matches siblings[i].
			if (siblings[i].shouldBePrinted()) {
				// Start is relative to the query origin and truncated to milliseconds. A start
				// 5,300,000 ns after origin gives 5. A start before the origin gives a negative
				// value.
				startTime[i] = TimeUnit.NANOSECONDS.toMillis(siblings[i].getStartTime() - originTimestamp);
				// Truncation means a retrieval shorter than 1 ms reports 0.
				elapsedTime[i] = TimeUnit.NANOSECONDS.toMillis(siblings[i].getElapsedTime());
			}
		}
		
		// Only START and ELAPSED are filled. The other timing keys are absent from the map.
		timingInfo.put(TimingDescription.START, startTime);
		timingInfo.put(TimingDescription.ELAPSED, elapsedTime);

		return timingInfo;
	}
}
