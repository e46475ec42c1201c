package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.selsaren.bitmap.IWritableBitmapIndex;
import com.selsaren.multiversion.IEpoch;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Basic implementation of a ActivePivot aggregate provider version.
 *
 */
public class MultiVersionBitmapAggregateProvider
		extends AMultiVersionIndexedAggregateProvider<IWritableBitmapIndex> {

	/**
	 * Constructor
	 *
	 * @param base the base
	 * @param epoch the initial epoch
	 */
	public MultiVersionBitmapAggregateProvider(BitmapAggregateProviderBase base, IEpoch epoch) {
		super(base, epoch);
	}

	@Override
	protected BitmapAggregateProviderTransaction createNewTransaction() {
		// The cast expects the base to be a BitmapAggregateProviderBase, as the constructor
		// requires; any other base type fails here with a ClassCastException.
		return new BitmapAggregateProviderTransaction((BitmapAggregateProviderBase) base);
	}

	@Override
	protected AMultiVersionIndexedAggregateProvider<IWritableBitmapIndex> createMultiVersionIndexedAggregateProvider(
			AIndexedAggregateProviderBase<IWritableBitmapIndex> base) {
		// The new provider starts at the epoch of the current latest version, not at a fresh
		// epoch.
		return new MultiVersionBitmapAggregateProvider((BitmapAggregateProviderBase) base, latest.getEpoch());
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		// The inherited attributes are copied into a new list so the two bitmap attributes can be
		// appended without modifying the list the superclass returned.
		List<IProperty> res = new ArrayList<>(super.getAvailableAttributes());
		res.addAll(Arrays.asList(
				new Property("Size of Bitmap Index (MB)", "bitmapIndexSize"),
				new Property("Size of Bitmap Index (data only, MB)", "bitmapIndexDataSize")));
		return res;
	}

	/**
	 * Returns the bitmap index.
	 *
	 * @return The used bitmap matcher.
	 * @see AIndexedAggregateProviderBase#bitmapMatcher
	 */
	public IWritableBitmapIndex getBitmapIndex() {
		return (IWritableBitmapIndex) ((AIndexedAggregateProviderBase<?>) this.base).bitmapMatcher;
	}

	/**
	 * Returns the size of the internal bitmap index.
	 *
	 * @return The size of the bitmap index in MB.
	 */
	public long getBitmapIndexSize() {
		// Integer division truncates, so 3,000,000 bytes reports as 2 MB and anything under
		// 1,048,576 bytes reports as 0.
		return this.getBitmapIndex().sizeInBytes() / MB;
	}

	/**
	 * Returns the amount of memory that is needed to store the internal bitmap index data. This differs from
	 * {@link #getBitmapIndexSize()} in that the latter returns the allocated memory while this returns the needed memory.
	 *
	 * @return The size of the bitmap index data in MB.
	 */
	public long getBitmapIndexDataSize() {
		// Truncates the same way as getBitmapIndexSize, so small indexes report 0 MB.
		return this.getBitmapIndex().dataSizeInBytes() / MB;
	}

	@Override
	public void initializeMeters() {
		super.initializeMeters();

		// Both gauges share this provider id tag, which gives each provider its own series.
		final Tags tags = Tags.of("aggregate_provider", String.valueOf(this.getBase().getId()));

		// Micrometer keeps only a weak reference to this provider and calls the method on each
		// read, so the gauge stops reporting once the provider is no longer referenced elsewhere.
		Metrics.globalRegistry.gauge(
				"aggregate_provider_bitmap_memory_footprint",
				tags,
				this,
				MultiVersionBitmapAggregateProvider::getBitmapIndexSize
		);

		Metrics.globalRegistry.gauge(
				"aggregate_provider_bitmap_data_memory_footprint",
				tags,
				this,
				MultiVersionBitmapAggregateProvider::getBitmapIndexDataSize
		);
	}

	@Override
	public void rewriteMultiVersion(PivotMultiVersionRewriteContext context) {
		// Both the base and the latest version are replaced from the rewrite context; the base
		// cast requires a BitmapAggregateProviderBase.
		this.base = context.getRewrittenBase((BitmapAggregateProviderBase) this.base);
		this.latest = context.getRewrittenVersion(this.latest);
	}

}
