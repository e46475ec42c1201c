package com.ixdaro.properties.impl;

/**
 * The properties that configure the application, each read under its key from the system
 * properties or, failing that, from the environment (see {@link DefaultPropertyResolver}).
 */
public enum IxdaRoProperty {

	/** Whether a cube may be defined without any dimension. */
	ALLOW_NO_DIMENSIONS_PROPERTY("ixdaro.cube.allowNoDimensions", Boolean.class),

	/** Maximum time, in seconds, that a continuous selection listener may take to catch up. */
	CATCH_UP_MAX_TIME_PROPERTY("ixdaro.selection.catchUpMaxTime", Long.class),

	/** Fully qualified name of the chunk allocator class. */
	CHUNK_ALLOCATOR_CLASS_PROPERTY("ixdaro.chunk.allocatorClass", String.class),

	/** Ratio of the most frequent value above which a chunk is compressed. */
	CHUNK_FREQUENCY_COMPRESSION_RATIO_PROPERTY("ixdaro.chunk.frequencyCompressionRatio", Double.class),

	/** Ratio of deleted rows above which a chunk is collected. */
	CHUNK_GARBAGE_COLLECTION_FACTOR_PROPERTY("ixdaro.chunk.garbageCollectionFactor", Double.class),

	/** Lifetime of the context values kept by a context value manager. */
	CONTEXT_VALUE_MANAGER_VALUE_LIFETIME_PROPERTY("ixdaro.contextValues.lifetime", Long.class),

	/** Number of threads building the indexes of joined external retrievals. */
	COPPER_JOIN_INDEX_PARALLELISM("ixdaro.copper.joinIndexParallelism", Integer.class),

	/** Default size of the chunks. */
	DEFAULT_CHUNK_SIZE_PROPERTY("ixdaro.chunk.defaultSize", String.class),

	/** Whether partitioned post-processors partition on range levels by default. */
	DEFAULT_PARTITIONING_ON_RANGE_LEVELS_PROPERTY("ixdaro.postprocessor.partitioningOnRangeLevels", Boolean.class),

	/** Maximum number of sub-queries a query split on clustering fields may produce. */
	DIRECT_QUERY_SUB_QUERY_LIMIT("ixdaro.directquery.subQueryLimit", Integer.class),

	/** Whether the compression of chunk sets is disabled. */
	DISABLE_CHUNKSET_COMPRESSION_PROPERTY("ixdaro.chunkset.disableCompression", Boolean.class),

	/** Whether memory-mapped allocations are tracked. */
	ENABLE_MMAP_TRACKING_PROPERTY("ixdaro.mmap.tracking", Boolean.class),

	/** Whether the epoch dimension keeps its legacy name. */
	EPOCH_DIMENSION_LEGACY_NAME_PROPERTY("ixdaro.epochDimension.legacyName", Boolean.class),

	/** Period, in seconds, of the polling of the expired queries. */
	EXPIRED_QUERIES_POLLING_PROPERTY("ixdaro.queries.expiredPollingPeriod", Long.class),

	/** Maximum size of an external retrieval that gets indexed. */
	EXTERNAL_RETRIEVAL_MAX_SIZE_PROPERTY("ixdaro.externalRetrieval.maxSize", Integer.class),

	/** Separator between hierarchies in a formatted location. */
	HIERARCHY_SEPARATOR_SYSTEM_PROPERTY("ixdaro.location.hierarchySeparator", String.class),

	/** Separator between levels in a formatted location. */
	LEVEL_SEPARATOR_SYSTEM_PROPERTY("ixdaro.location.levelSeparator", String.class),

	/** Whether suppressed exceptions are logged. */
	LOG_SUPPRESSED_PROPERTY("ixdaro.logSuppressed", Boolean.class),

	/** Timeout of the initial feeding of the cubes, negative for none. */
	MANAGER_FEEDING_TIMEOUT("ixdaro.manager.feedingTimeout", Integer.class),

	/** Name of the master branch. */
	MASTER_BRANCH_NAME_PROPERTY("ixdaro.masterBranchName", String.class),

	/** Maximum number of impacted locations handled before a full refresh. */
	MAX_IMPACT_SIZE_PROPERTY("ixdaro.query.maxImpactSize", Integer.class),

	/** Maximum number of lookups on a secondary index for a condition. */
	MAX_LOOKUPS_ON_SECONDARY_INDEX("ixdaro.datastore.maxLookupsOnSecondaryIndex", Integer.class),

	/** Maximum number of lookups on a unique index for a condition. */
	MAX_LOOKUPS_ON_UNIQUE_INDEX("ixdaro.datastore.maxLookupsOnUniqueIndex", Integer.class),

	/** Maximum number of operands with several values in a range lookup. */
	MAX_RANGE_OPERANDS_WITH_MULTIPLE_VALUES("ixdaro.datastore.maxRangeOperandsWithMultipleValues", Integer.class),

	/** Depth of the stack traces kept by the native memory tracker. */
	MAX_STACKTRACE_DEPTH_PROPERTY("ixdaro.memoryTracking.maxStackTraceDepth", Integer.class),

	/** Logical address of the messenger. */
	MESSENGER_LOGICAL_ADDRESS_PROPERTY("ixdaro.messenger.logicalAddress", String.class),

	/** Minimal size of the chunks. */
	MINIMAL_CHUNK_SIZE_PROPERTY("ixdaro.chunk.minimalSize", Integer.class),

	/** Size from which native memory is memory-mapped. */
	MMAP_THRESHOLD_PROPERTY("ixdaro.mmap.threshold", Long.class),

	/** Mapping of the NUMA nodes used by the native memory allocator. */
	NATIVE_MMAPING_PROPERTY("ixdaro.numa.mapping", String.class),

	/** Range of ports of the messenger. */
	NETTY_PORT_RANGE_PROPERTY("ixdaro.messenger.portRange", String.class),

	/** Maximum size of a point index. */
	POINT_INDEX_MAXSIZE_PROPERTY("ixdaro.pointIndex.maxSize", Integer.class),

	/** Type of the point indexes. */
	POINT_INDEX_TYPE_PROPERTY("ixdaro.pointIndex.type", String.class),

	/** Whether primitive retrievals are always fully forked. */
	PRIMITIVE_FULL_FORK_PROPERTY("ixdaro.query.primitiveFullFork", Boolean.class),

	/** Whether query executions check the usages of their retrievals. */
	QUERY_EXECUTION_USAGE_CHECKS("ixdaro.query.usageChecks", Boolean.class),

	/** Percentage of native allocations the memory tracker samples. */
	SAMPLING_PERCENT_PROPERTY("ixdaro.memoryTracking.samplingPercent", Double.class),

	/** Whether the native memory tracker samples from its creation. */
	START_ON_INIT_PROPERTY("ixdaro.memoryTracking.startOnInit", Boolean.class),

	/** Wildcard of a formatted location. */
	WILDCARD_SYSTEM_PROPERTY("ixdaro.location.wildcard", String.class);

	/** The key under which the property is read. */
	private final String key;

	/** The type of the values of the property. */
	private final Class<?> type;

	IxdaRoProperty(final String key, final Class<?> type) {
		this.key = key;
		this.type = type;
	}

	/**
	 * Returns the key under which the property is read.
	 *
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Returns the type of the values of the property: one of {@link String}, {@link Boolean},
	 * {@link Integer}, {@link Long} and {@link Double}.
	 *
	 * @return the type
	 */
	public Class<?> getType() {
		return type;
	}

	/**
	 * Converts a value into the type of this property. A string is parsed, a number is converted
	 * to the numeric type of the property.
	 *
	 * @param value the value, not {@code null}
	 * @return the converted value
	 * @throws IllegalArgumentException if the value cannot be converted
	 */
	public Object convert(final Object value) {
		if (type.isInstance(value)) {
			return value;
		}
		if (value instanceof String) {
			final String text = ((String) value).trim();
			try {
				if (type == Boolean.class) {
					if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
						return Boolean.valueOf(text);
					}
				} else if (type == Integer.class) {
					return Integer.valueOf(text);
				} else if (type == Long.class) {
					return Long.valueOf(text);
				} else if (type == Double.class) {
					return Double.valueOf(text);
				}
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(invalid(value), e);
			}
		} else if (value instanceof Number && !(value instanceof Double || value instanceof Float)) {
			if (type == Long.class) {
				return ((Number) value).longValue();
			} else if (type == Double.class) {
				return ((Number) value).doubleValue();
			} else if (type == Integer.class && ((Number) value).longValue() == ((Number) value).intValue()) {
				return ((Number) value).intValue();
			} else if (type == String.class) {
				return String.valueOf(value);
			}
		} else if (value instanceof Number && type == Double.class) {
			return ((Number) value).doubleValue();
		} else if (type == String.class) {
			return String.valueOf(value);
		}
		throw new IllegalArgumentException(invalid(value));
	}

	private String invalid(final Object value) {
		return "Invalid value for the property " + key + " of type " + type.getSimpleName() + ": " + value;
	}

}
