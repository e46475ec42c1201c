package com.selsaren.chunk.direct.allocator.impl;

import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.jmx.JmxChildren;
import com.selsaren.jmx.JmxOperation;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.util.ui.impl.HistogramBuilder;
import com.syvirel.fwk.util.MessageUtil;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Memory allocator that forwards calls to an underlying {@link INativeMemoryAllocator} and tracks
 * allocations by size.
 *
 */
public class TrackerNativeMemoryAllocator implements INativeMemoryAllocator {

	/** Default max number of stack trace elements saved for a sampled allocation */
	public static final int MAX_STACKTRACE_DEPTH_DEFAULT = 30;

	/** Max number of stack trace elements saved for a sampled allocation */
	public static final int MAX_STACKTRACE_DEPTH =
			PropertyRegistry.getInteger(IxdaRoProperty.MAX_STACKTRACE_DEPTH_PROPERTY, MAX_STACKTRACE_DEPTH_DEFAULT);

	/** Default memory sampling frequency, in percentage of allocations sampled */
	protected static final double DEFAULT_SAMPLING_PERCENT = 1d;

	/** Number of stack trace elements skipped before the first relevant one. */
	protected static final int SAMPLING_STACKTRACE_DEPTH = 3;

	/** Allocated memory stack trace trees. Trees have a maximum allowable depth of {@link #MAX_STACKTRACE_DEPTH}. */
	protected final Tree<StackTraceElement, LongAdder>[] trees;

	/** Memory allocation sampling modulo.  */
	protected final AtomicInteger samplingModulo = new AtomicInteger();

	/** Memory allocation sampling modulo for the next sampled memory allocation. Randomized between sampling cycles. */
	protected final AtomicInteger nextSamplingModulo = new AtomicInteger();

	/** Count of sampled-mode {@link #allocateMemory(long, int)} calls.  **/
	protected final AtomicLong currentAllocs = new AtomicLong();

	/** If true, allocations stack traces are collected. */
	volatile boolean sampleMemoryAllocs = false;

	/**
	 * Table used to count how many times {@link #allocateMemory(long, int)} and
	 * {@link #freeMemory(long, long, int)} was called for each power of 2 buckets.
	 */
	protected final LongAdder[] memoryTracking;

	/** Underlying allocator */
	protected INativeMemoryAllocator underlying;

	/**
	 * @param underlying
	 *          The allocator to which tracking is added.
	 */
	public TrackerNativeMemoryAllocator(INativeMemoryAllocator underlying) {
		this.underlying = underlying;
		// One counter per order 0..63, holding live allocations (allocations minus frees) in that
		// bucket.
		this.memoryTracking = new LongAdder[64];

		this.trees = QfsArrays.genericArray(Tree.class, 64);

		for (int i = 0; i < this.memoryTracking.length; ++i) {
			this.memoryTracking[i] = new LongAdder();
			// Roots have a null key; a root's counter holds the number of samples in its tree and
			// is the denominator of the report's T percentage.
			this.trees[i] = new Tree<>(null, new LongAdder());
		}

		boolean doSample = PropertyRegistry.getBoolean(IxdaRoProperty.START_ON_INIT_PROPERTY, false);
		if (doSample) {
			double percent = PropertyRegistry.getDouble(IxdaRoProperty.SAMPLING_PERCENT_PROPERTY, DEFAULT_SAMPLING_PERCENT);

			// The range (0, 100] keeps the modulo 100 / percent at least 1; 100 samples every
			// allocation.
			if (percent <= 0 || percent > 100) {
				throw new IllegalArgumentException("The sampling percoent should be between 0.0 and 100.0.");
			}

			startMemorySampling(percent);
		}
	}

	@Override
	public long allocateMemory(long bytes, int numaNodeId) {
		trackAlloc(bytes);

		// forwarding to underlying
		return this.underlying.allocateMemory(bytes, numaNodeId);
	}

	@Override
	public void freeMemory(long address, long size, int numaNodeId) {
		// forwarding to underlying
		this.underlying.freeMemory(address, size, numaNodeId);

		// Tracking the free event
		trackFree(size);
	}

	/**
	 * {@link TrackerNativeMemoryAllocator allocators} do not have an origin node.
	 */
	@Override
	public int getNode() {
		return 0;
	}

	/**
	 * Counts an allocation of the given size.
	 *
	 */
	protected void trackAlloc(long bytes) {
		// Getting the nearest power of 2
		int order = 64 - Long.numberOfLeadingZeros(bytes - 1L);

		// Counting the allocation event
		this.memoryTracking[order].increment();

		// Sampling uses the same order, so a stack trace lands in the tree of the size bucket it
		// was counted in.
		sampleAlloc(order);
	}

	/**
	 * Counts every allocation while sampling runs and records the stack of those whose count is a
	 * multiple of nextSamplingModulo. After each sample the modulo is redrawn from 1 to 2m-1 for a
	 * base modulo m, so samples do not lock onto a fixed period.
	 */
	protected void sampleAlloc(int order) {
		// Have stack traces been requested?
		if (!this.sampleMemoryAllocs) {
			return;
		}

		// Get the number of allocations
		long nbrAllocs = this.currentAllocs.getAndIncrement();

		// Sampling once every nbrAllocs.get() allocations because it is not possible
		// to sample one of every 2^-7 allocation for example
		if (nbrAllocs % this.nextSamplingModulo.get() != 0L) {
			// Most allocations leave here without taking the lock.
			return;
		}

		// Getting the stack trace and counting it
		synchronized (this) {
			// Check again within lock to see if the memory allocation is being sampled
			if ((nbrAllocs % this.nextSamplingModulo.get() != 0L)) {
				// Another thread may have replaced the modulo between the unlocked test and taking
				// the lock, so the count is tested again against the current one.
				return;
			}

			// Set a new random modulo to sample the next memory allocation from.
			this.nextSamplingModulo.set(ThreadLocalRandom.current().nextInt(1, this.samplingModulo.get() * 2));

			// Get the tracking tree.
			Tree<StackTraceElement, LongAdder> tree = this.trees[order];

			// Get the stack trace for this allocation.
			StackTraceElement[] fullStack = Thread.currentThread().getStackTrace();

			// Save up to max levels of the stack trace.
			contributeStackTraceToTree(fullStack, tree, SAMPLING_STACKTRACE_DEPTH, MAX_STACKTRACE_DEPTH, 1L);
		}

	}

	/**
	 * Fills the given tree with the given stack trace.
	 *
	 * @param fullStack  The stack trace to save.
	 * @param tree       The tree to contribute the stack trace to.
	 * @param start      The index at which to start saving in the stack trace.
	 * @param max        The number of elements of the stack trace to save.
	 * @param increment  The increment to add to every stack trace element.
	 */
	protected static void contributeStackTraceToTree(
			StackTraceElement[] fullStack,
			Tree<StackTraceElement, LongAdder> tree,
			int start,
			int max,
			long increment) {
		// Modifying the tree structure
		synchronized (tree) {
			// Is the trace too big?
			int totalMax = start + max;

			// Get the part of the stack that will be stored in the tree
			// Setting a marker if the stack trace is too deep
			StackTraceElement[] stackToSave = Arrays.copyOfRange(fullStack, start, Math.min(fullStack.length, totalMax + 1));
			if (stackToSave.length > max) {
				stackToSave[max] = new StackTraceElement(
						(fullStack.length - start) + " more elements",
						"...",
						"",
						-1);
			}

			// Every node on the path, root included, gets the increment, so a node counts all
			// samples passing through it.
			Node<StackTraceElement, LongAdder> parent = tree.root;
			for (int i = 0; i < stackToSave.length; ++i) {
				// Increasing the count of the current parent element
				parent.value.add(increment);
				// What is the current node to increase/add?
				StackTraceElement childKey = stackToSave[i];

				// Does it exist?
				Node<StackTraceElement, LongAdder> child = parent.getChild(childKey);

				// Get-or-create. HashMap is not thread-safe, so every read and write of the tree
				// holds its monitor.
				if (child == null) {
					parent.addChild(childKey, new LongAdder());
					// addChild returns the previous mapping, not the new node, so the child is
					// read back.
					child = parent.getChild(childKey);
				}

				parent = child;
			}
			// The loop adds to each node before descending, so the last node gets its share here.
			parent.value.add(increment);
		}
	}

	/**
	 * Remove an allocation of the given size.
	 *
	 */
	protected void trackFree(long bytes) {
		// Must match the formula in trackAlloc so a free decrements the bucket its allocation
		// incremented. The order is the ceiling of log2(bytes): 1 gives 0, 5 and 8 give 3 (4 has
		// 61 leading zeros, 7 has 61), 9 gives 4. Positive sizes map to 0..63.
		int order = 64 - Long.numberOfLeadingZeros(bytes - 1L);

		// Counting the free event
		this.memoryTracking[order].decrement();
	}

	// ------------------------------------ Memory Sampling -----------------------

	/**
	 * Start collecting stack traces for future allocations.
	 *
	 * @param samplingFreq
	 *          The frequency at which allocation stack traces are taken, in % of allocations.
	 */
	public void startMemorySampling(double samplingFreq) {
		// A running session must be stopped first. Restarting clears the trees.
		if (this.sampleMemoryAllocs) {
			throw new IllegalStateException("Memory sampling is currently running. Please stop the current one.");
		}

		synchronized (this) {
			// Integer truncation: 1% gives 100, 3% gives 33, 100% gives 1.
			this.samplingModulo.set((int) (100 / samplingFreq));

			this.nextSamplingModulo.set(this.samplingModulo.get());

			// Clear all collected data.
			for (int i = 0; i < this.trees.length; ++i) {
				// Root counters are reset as well as children, so a new run reports only its own
				// samples.
				this.trees[i].root.children.clear();
				this.trees[i].root.value.reset();
			}

			// Set last: the volatile write publishes the modulo and the cleared trees to
			// allocating threads.
			this.sampleMemoryAllocs = true;
		}
	}

	/**
	 * Start collecting stack traces for future allocations.
	 *
	 * @param samplingFreq
	 *          The frequency at which to sample, if empty or not a double, defaults to
	 *          {@link #DEFAULT_SAMPLING_PERCENT}.
	 */
	@JmxOperation(
			desc = "Start the memory sampling",
			name = "startMemorySampling",
			params = { "The frequency at which to sample, in % of allocations. Default to 1.", })
	public void jmxStartMemorySampling(String samplingFreq) {
		// A null or unparsable string falls back to 1%.
		double samplingFreqDouble = tryParseDouble(samplingFreq, DEFAULT_SAMPLING_PERCENT);

		if (!(samplingFreqDouble > 0 && samplingFreqDouble <= 100)) {
			throw new IllegalArgumentException("The sampling percent should be between 0.0 and 100.0.");
		}

		startMemorySampling(samplingFreqDouble);
	}

	/**
	 * Stop collecting stack traces for future allocations.
	 */
	@JmxOperation(desc = "Stop the memory sampling", name = "stopMemorySampling", params = {})
	public void stopMemorySampling() {
		// Cleared before reporting, so no sample is added while the report is built. The trees
		// stay readable until the next start.
		this.sampleMemoryAllocs = false;
		// A null threshold means the default of 5%.
		jmxReportMemorySampling(null);
	}

	/**
	 * Returns a report of the stack traces of the sampled memory allocation.
	 *
	 * @param thresholdStr
	 *          Minimum percentage of contribution to the total for a stacktrace element to be returned in the
	 *          report (as a number between 0 and 100). Default to 5.
	 *
	 */
	@JmxOperation(
			desc = "Report the collected memory sampling.",
			name = "reportMemorySampling",
			params = { "Minimum percentage of contribution to the total for a stacktrace element to"
					+ " be returned in the report (as a number between 0 and 100). Default to 5", })
	public String jmxReportMemorySampling(String thresholdStr) {
		double threshold = tryParseDouble(thresholdStr, 5d);

		// Only orders up to the highest bucket with live allocations are reported, even if higher
		// trees hold samples. With no live allocations, order 0 is still printed.
		int lastNonZero = maxAllocatedOrder();

		// Create a report containing the memory sampling stored for each order.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= lastNonZero; ++i) {
			Tree<StackTraceElement, LongAdder> tree = this.trees[i];
			sb.append(System.lineSeparator())
					.append("===============================================================")
					.append(System.lineSeparator()).
					append("For order ").append(i).append(':').
					append(System.lineSeparator())
					.append(System.lineSeparator());
			treeToString(tree, threshold, sb);
			sb.append(System.lineSeparator())
					.append("===============================================================")
					.append(System.lineSeparator());
		}

		String res = sb.toString();

		// Output to the logs
		PrintStream printerToKeepReportInLogs = System.out;
		printerToKeepReportInLogs.println(res);

		return res;
	}

	/**
	 * Returns a report of the memory usage of the allocator, based on the number of live allocations
	 * per power of 2 bucket, followed by the total estimated memory usage.
	 *
	 * @return The histogram.
	 */
	@JmxOperation(desc = "Report the memory usage for this allocator.", name = "printMemoryUsage", params = {})
	public String jmxReportMemoryUsage() {
		int lastNonZero = maxAllocatedOrder();

		long memoryUsage = 0L;

		// Get the histogram from powers of 2 to actual values.
		int[] histo = new int[lastNonZero + 1];
		for (int i = 0; i <= lastNonZero; ++i) {
			// Live count truncated to int.
			histo[i] = this.memoryTracking[i].intValue();
			// Each bucket is valued at its upper bound 2^i, so the total is an upper estimate.
			long nbrBytes = 1L << i;

			// Sizes above MMAP_THRESHOLD and below PAGE_SIZE are counted as one full page each.
			if ((nbrBytes > MmapNativeMemoryAllocator.MMAP_THRESHOLD) && (nbrBytes < PAGE_SIZE)) {
				nbrBytes = PAGE_SIZE;
			}
			memoryUsage += histo[i] * nbrBytes;
		}

		// Get the report of the number of allocation per order
		String stringHist = HistogramBuilder.getStringHistogram(
				histo,
				"Allocation size in bytes",
				"Number of live allocations",
				value -> "2^" + value + " -- 2^" + (value + 1) + "-1");

		String memoryReport = stringHist;
		memoryReport += "\n";
		memoryReport += (("Total estimated memory usage = ") + (MessageUtil.printDataSize(memoryUsage)));

		// Output to the logs
		PrintStream printerToKeepReportInLogs = System.out;
		printerToKeepReportInLogs.println(memoryReport);

		return memoryReport;
	}

	@JmxChildren
	public Map<String,Object> getChildren(){
		Map<String,Object> children = new HashMap<>();
		children.put(this.underlying.getClass().getSimpleName(), this.underlying);
		return children;
	}

	// ------------------------------------ Helper methods -----------------------

	/**
	 * Finds the highest order that has at least one live allocation.
	 *
	 * @return The highest order that has at least one live allocation, or 0 if there is none.
	 */
	protected int maxAllocatedOrder() {
		int lastNonZero = 0;

		// Scans from the top and stops at the first non-zero count. A return of 0 cannot tell
		// "none" from "only order 0".
		for (int i = this.memoryTracking.length - 1; i >= 0; --i) {
			if (this.memoryTracking[i].intValue() != 0) {
				lastNonZero = i;
				break;
			}
		}
		return lastNonZero;
	}

	/**
	 *  @param str
	 *          The string to parse as a double.
	 * @param defaultValue
	 * @return The double value of the string, or defaultValue.
	 */
	private double tryParseDouble(String str, double defaultValue) {
		if (str == null) {
			return defaultValue;
		}
		try {
			return Double.parseDouble(str);
		} catch (@SuppressWarnings("unused") NumberFormatException e) {
			return defaultValue;
		}
	}

	// ------------------------------------- Tree methods -------------------------
	/**
	 * Produces a synthetic report of the given tree.
	 *
	 * @param tree
	 *          The tree to generate a string from.
	 * @param res
	 *          The current text builder in which to add tree.
	 * @param threshold
	 *          Minimum percentage of contribution to the total for a stacktrace element to be
	 *          returned (as a number between 0 and 100)
	 *
	 * @return The string of the tree
	 */
	protected static String treeToString(Tree<StackTraceElement, LongAdder> tree, double threshold, StringBuilder res) {
		// Sampling threads may be modifying the tree's maps at the same time.
		synchronized (tree) {
			treeChildrenToString(tree, tree.root, 0, threshold, res);
		}

		// Returns the whole builder content, not only this tree's part.
		return res.toString();
	}

	/**
	 * Creates a new representation of this tree as a string and adds it to a {@link StringBuilder}.
	 *
	 * @param tree
	 *          The tree to convert to a string.
	 * @param parent
	 *          The node representing this tree.
	 * @param level
	 *          The current level of the child node in the tree.
	 * @param threshold
	 *          The threshold under which elements are not returned.
	 * @param sb
	 *          The current string out.
	 */
	protected static void treeChildrenToString(
			Tree<StackTraceElement, LongAdder> tree,
			Node<StackTraceElement, LongAdder> parent,
			int level,
			double threshold,
			StringBuilder sb) {
		// The comparator to sort the node per decreasing number of value.val of the direct children.
		class MemoryTrackingTreeNodeComparator implements Comparator<Node<StackTraceElement, LongAdder>> {

			@Override
			public int compare(Node<StackTraceElement, LongAdder> o1, Node<StackTraceElement, LongAdder> o2) {
				// Negated to sort by decreasing count. Long.compare returns -1, 0 or 1, so
				// negating cannot overflow.
				return -1 * Long.compare(o1.value.longValue(), o2.value.longValue());
			}
		}

		// Obtaining and sorting the direct children of the current node
		List<Node<StackTraceElement, LongAdder>> list = new ArrayList<>(parent.children.values());
		// The descending order is what lets the loop stop at the first child below the threshold.
		Collections.sort(list, new MemoryTrackingTreeNodeComparator());

		// For each child
		double total = tree.root.value.doubleValue();
		for (Node<StackTraceElement, LongAdder> el : list) {
			long value = el.value.longValue();
			// T is relative to all samples of this order, P to the parent. With root 200, a node
			// of 50 shows T 25.00%; its child of 10 shows T 5.00% P 20.00%. An empty root has no
			// children, so no division by zero happens.
			double percentTotal = ((100d * value) / total);

			if (percentTotal < threshold) {
				// Siblings are sorted by decreasing count, so all remaining ones are below the
				// threshold too.
				return;
			}

			// Add the child value to the string
			indent(level, sb).append(el.key).
			append(" T ").append(String.format("%.2f", percentTotal)).append("% P ").
			append(String.format("%.2f", (100d * value) / parent.value.doubleValue())).append("% ").
			append('(').append(value).append(')')
			.append(System.lineSeparator());

			// recursive call for processing its children
			treeChildrenToString(tree, el, level + 1, threshold, sb);
		}
	}

	/**
	 * Inserts enough tabs to match a given indentation level.
	 *
	 * @param level
	 * @param sb
	 * @return sb with the given indentation added
	 */
	protected static StringBuilder indent(int level, StringBuilder sb) {
		for (int i = 0; i < level; ++i) {
			sb.append("|  ");
		}
		return sb;
	}

	/**
	 * Represents a Tree data structure.
	 *
	 */
	protected static class Tree<K, V> {

		/** Root Node of the tree */
		final Node<K, V> root;

		/**
		 * Protected constructor
		 *
		 * @param key
		 * @param value
		 */
		protected Tree(K key, V value) {
			this.root = new Node<>(key, value);
		}
	}

	/**
	 * Represents a Node of a {@link Tree}, with its children indexed by key.
	 *
	 */
	protected static class Node<K, V> {
		/** Map to the children of a given node */
		final HashMap<K, Node<K, V>> children = new HashMap<>();

		/** Key of the given node */
		final K key;

		/** Value of the given node */
		final V value;

		/**
		 * Constructor.
		 *
		 * @param key
		 * @param value
		 */
		protected Node(K key, V value) {
			this.key = key;
			this.value = value;
		}

		/**
		 * Adds a child to the children of the node.
		 *
		 * @return The child previously mapped to the key, or null if there was none.
		 */
		protected Node<K, V> addChild(K key, V value) {
			// Replaces any existing child, so callers add only after getChild returned null.
			return this.children.put(key, new Node<>(key, value));
		}

		/**
		 * Gets a specific children of the node.
		 *
		 * @return The child or null if not present.
		 */
		protected Node<K, V> getChild(K key) {
			return this.children.get(key);
		}
	}
}
