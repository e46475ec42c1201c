/*
 * Adapts the multi-version partitioned indexed provider to partitions that are
 * MultiVersionBitmapAggregateProvider instances. It builds each new transaction and each version
 * over the shared base. It also exposes monitoring attributes and operations: the size getters add
 * up the bitmap index bytes of every partition and report whole megabytes, while the check-level
 * operations write a static setting held by BitmapChecks rather than state of this instance. Tree
 * rewriting replaces both the base and the latest version through the rewrite context.
 */
package com.selsaren.pivot.cube.provider.partition.impl;

import com.ixdaro.pivot.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.selsaren.bitmap.impl.BitmapChecks;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.bitmap.impl.IndexedPartitionedAggregateProviderBase;
import com.selsaren.pivot.cube.provider.bitmap.impl.IndexedPartitionedAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.bitmap.impl.MultiVersionBitmapAggregateProvider;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.impl.OperationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Multi-version wrapper for a partitioned {@link MultiVersionBitmapAggregateProvider}.
 *
 */
public class MultiVersionPartitionedBitmapAggregateProvider extends AMultiVersionPartitionedIndexedAggregateProvider implements IPivotMultiVersionTreeRewriting {

	/**
	 * Creates a new {@link MultiVersionPartitionedBitmapAggregateProvider}
	 * @param base the base aggregate provider to wrap
	 * @param initialEpoch
	 */
	public MultiVersionPartitionedBitmapAggregateProvider(IndexedPartitionedAggregateProviderBase base, IEpoch initialEpoch) {
		// Wraps an existing base, starting at the given epoch.
		super(base, initialEpoch);
	}

	/**
	 * Construction from {@link AggregateProviderCreationParts}.
	 * @param parts
	 * @param context
	 */
	public MultiVersionPartitionedBitmapAggregateProvider(AggregateProviderCreationParts parts, AggregateProviderCreationContext context) {
		// Builds a fresh base from the creation parts and context, then uses the superclass
		// constructor that takes no epoch.
		super(new IndexedPartitionedAggregateProviderBase(parts, context));
	}

	@Override
	protected MultiVersionBitmapAggregateProvider getPartition(int partition) {
		// The cast holds only if the base's partitions are bitmap providers, otherwise it throws
		// ClassCastException; an empty slot stays null, which the size loops below count as zero.
		return (MultiVersionBitmapAggregateProvider) super.getPartition(partition);
	}

	@Override
	protected IndexedPartitionedAggregateProviderVersion createVersion(IEpoch epoch, IGlobalAggregateProviderTransaction transaction) {
		// Each version pairs the given epoch with the base field as it is at call time.
		return new IndexedPartitionedAggregateProviderVersion(epoch, base);
	}

	@Override
	protected BitmapPartitionedAggregateProviderTransaction createNewTransaction(IEpoch currentEpoch) {
		// The transaction works on getBase() at the epoch current when it is opened.
		return new BitmapPartitionedAggregateProviderTransaction(this.getBase(), currentEpoch);
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		// The inherited attributes are copied into a new ArrayList so the bitmap entries can be
		// appended without modifying the superclass's list.
		final List<IProperty> attributes = new ArrayList<>(super.getAvailableAttributes());
		// The second argument of each Property matches a getter below, for example
		// bitmapCheckLevel and getBitmapCheckLevel.
		attributes.addAll(Arrays.asList(
				new Property("Bitmaps Check level (for debugging)", "bitmapCheckLevel"),
				new Property("Size of Bitmap Index (MB)", "totalBitmapIndexSize"),
				new Property("Size of Bitmap Index (data only, MB)", "totalBitmapIndexDataSize")
		));
		return attributes;
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		// Each name matches a public no-argument method below, hence the empty parameter arrays;
		// only these three are returned, and the superclass's operations are not added.
		return Arrays.asList(
				new OperationInfo(
						"setBitmapChecksLevelToFast",
						"Sets the level of Bitmap correctness checks to FAST. "
								+ "Each bitmap logical"
								+ "operation will also look for malformations within the bitmaps' metadata. "
								+ "Moderately affects performance.",
						new String[] {},
						new Class[] {},
						null
				),
				new OperationInfo(
						"setBitmapChecksLevelToAll",
						"Sets the level of Bitmap correctness checks to ALL. "
								+ "Each bitmap logical"
								+ "operation will thoroughly check, one bit at a time, for bitmap malformations. "
								+ "Very strongly affects performance. "
								+ "Only use for debugging",
						new String[] {},
						new Class[] {},
						null
				),
				new OperationInfo(
						"disableBitmapChecks",
						"Remove the additional malformation checks on the bitmaps."
								+ "This is the default configuration for production.",
						new String[] {},
						new Class[] {},
						null
				)
		);
	}

	public static String getBitmapCheckLevel(){
		// The method is static and reports the shared check level as text.
		return BitmapChecks.getShouldCheckBitmaps().toString();
	}

	public long getTotalBitmapIndexSize(){
		long nb = 0;
		// Every slot up to the partition capacity is visited, and null slots add nothing.
		for(int p = 0; p < getPartitionCapacity(); ++p){
			final MultiVersionBitmapAggregateProvider partition = getPartition(p);
			nb += (partition == null) ? 0 : partition.getBitmapIndex().sizeInBytes();
		}
		// Integer division truncates, so 3,145,727 bytes gives 2 MB and anything under 1,048,576
		// bytes gives 0.
		return nb / (1024 * 1024);
	}

	public long getTotalBitmapIndexDataSize(){
		long nb = 0;
		for(int p = 0; p < getPartitionCapacity(); ++p){
			final MultiVersionBitmapAggregateProvider partition = getPartition(p);
			// This uses dataSizeInBytes instead of sizeInBytes, with the same truncation to whole
			// megabytes.
			nb += (partition == null) ? 0 : partition.getBitmapIndex().dataSizeInBytes();
		}
		return nb / (1024 * 1024);
	}

	public void setBitmapChecksLevelToAll(){
		BitmapChecks.setShouldCheckBitmaps(BitmapChecks.CheckLevel.ALL);
	}

	public void setBitmapChecksLevelToFast(){
		BitmapChecks.setShouldCheckBitmaps(BitmapChecks.CheckLevel.FAST);
	}

	public void disableBitmapChecks(){
		BitmapChecks.setShouldCheckBitmaps(BitmapChecks.CheckLevel.NONE);
	}

	@Override
	public void rewriteMultiVersion(PivotMultiVersionRewriteContext context) {
		// The base is rewritten first, then the latest version.
		base = context.getRewrittenBase(base);
		latest = context.getRewrittenVersion(latest);
	}

}
