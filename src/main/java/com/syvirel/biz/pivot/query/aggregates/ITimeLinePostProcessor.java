package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.postprocessing.IPartitionedPostProcessor;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;

/**
 * Extended postprocessor specifically targeting the production of time-related measures. It allows to implicitly
 * compute new locations for the elements of a stream for one or more members of a particular aggregation
 * hierarchy. The produce of this process is a flat ordered time line shared by multiple streams.
 *
 */
public interface ITimeLinePostProcessor extends IPartitionedPostProcessor {

	/**
	 * Available positions in the stream. These values allow to translate from a given value of the stream to its time
	 * position.
	 */
	public enum PositionTypes {
		/**
		 * getPositionType returns one of these to say where the value read at a location from
		 * computeRequiredLocations sits on the line built by buildReferenceTimeLine. Reordering
		 * the constants changes their ordinal() and compareTo results, so any code that stores or
		 * compares ordinals would see different values. Add new constants at the end to keep
		 * existing positions.
		 */
		PREVIOUS_STREAM, CURRENT_STREAM;
	}

	/**
	 * Returns the time hierarchy index relative to this post processor.
	 *
	 * @return hierarchy index
	 */
	public int getTimeHierarchyIdx();

	/**
	 * Computes a new location based on a base location. At this location, the stream aggregated value will be fixed
	 * over the aggregation hierarchy of time.
	 *
	 * @param baseLocation
	 *            base location for the stream
	 * @param coordinates
	 *            coordinates on the target time line
	 * @param locations
	 *            received computed locations
	 * @return The positions of the newly computed locations in the provided locations.
	 */
	public Object[] computeRequiredLocations(ILocation baseLocation, Collection<Object[]> coordinates,
			Collection<ILocation> locations);

	/**
	 * Computes the position of a value of the stream in this ancestor stream. The time line is shared by multiple
	 * streams at once. This method allows to translate the position of a stream's element to a position on an implicit
	 * time line.
	 *
	 * @param values
	 *            list of coordinates for each time hierarchy levels
	 * @return time series
	 */
	public SortedSet<IAxisMember> buildReferenceTimeLine(List<Object[]> values);

	/**
	 * Returns the time's comparator relative to this post processor.
	 *
	 * @return the time's comparator
	 */
	public Comparator<Object> getTimeComparator();

	/**
	 * Returns the position in the stream of this post processor. The value of the stream relative to the location
	 * returned by {@link #computeRequiredLocations(ILocation, Collection, Collection)} will be located at this position
	 * in the time line in {@link #buildReferenceTimeLine(List)}
	 *
	 * @return the position type
	 */
	public PositionTypes getPositionType();

}
