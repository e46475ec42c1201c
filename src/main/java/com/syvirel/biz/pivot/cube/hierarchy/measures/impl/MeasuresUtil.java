package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.context.subcube.ISubCubeHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IJoinMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessorCreationContext;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IWriteableMeasuresProvider;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.postprocessing.PostProcessorInitializationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;

/**
 * Static method collection for measure-related operations.
 *
 */
public class MeasuresUtil {

	/** No instantiation */
	private MeasuresUtil() {
	  // No instantiation
	}

	/**
	 * Retrieves the measure hierarchy registered in local hierarchies to calculate measures.
	 * <p>
	 * If a {@link ISubCubeHierarchy} is wrapping around the
	 * {@link IMeasureHierarchy "true" MeasureHierarchy} implementation, this is actually the wrapped
	 * value that is returned.
	 *
	 * @param localHierarchies localHierarchies to get measure hierarchy from
	 * @return the measure hierarchy.
	 */
	public static IMeasureHierarchy getUnfilteredMeasureHierarchy(List<? extends IHierarchy> localHierarchies) {
		// The measure hierarchy is expected at index 0. An empty list throws
		// IndexOutOfBoundsException.
		IHierarchy hier = localHierarchies.get(0);
		IMeasureHierarchy measureHier = (IMeasureHierarchy) hier;

		// A sub-cube wrapper is unwrapped, so callers get the base measure hierarchy rather than
		// the filtered view.
		if (hier instanceof ISubCubeHierarchy) {
			IHierarchy baseHier = ((ISubCubeHierarchy) hier).getBaseHierarchy();
			measureHier =  (IMeasureHierarchy) baseHier;
		}

		return measureHier;
	}

	/**
	 * Retrieves, for a specific pivot, the measure hierarchy registered to calculate measures.
	 *
	 * @param pivot for which to get the measure hierarchy
	 * @return the measure hierarchy.
	 *
	 * @see #getUnfilteredMeasureHierarchy(List)
	 */
	public static IMeasureHierarchy getUnfilteredMeasureHierarchy(IActivePivot pivot) {
		return getUnfilteredMeasureHierarchy(pivot.getHierarchies());
	}

	/**
	 * Filters a collection of {@link IMeasureMember}, keeping only the {@link IMeasureMember} that are also aggregated
	 * measures.
	 * <p>
	 * The method never returns null.
	 *
	 * @param measures the collection to extract the {@link IMeasureMember} from.
	 * @return the extracted {@link IMeasureMember}.
	 */
	public static Collection<IAggregatedMeasure<?, ?>> getAggregatedMeasures(
			Collection<? extends IMeasureMember> measures) {
		return getAggregatedMeasures(measures, true);
	}

	/**
	 * Filters a collection of {@link IMeasureMember}, keeping the aggregated ones, filtered according to join measure
	 * content.
	 * <p>
	 * The method never returns null.
	 *
	 * @param measures the collection to extract the {@link IMeasureMember} from.
	 * @param withJoinMeasures if join measure needs to be rendered.
	 * @return the extracted {@link IMeasureMember}.
	 * @see #getAggregatedMeasures(Collection)
	 */
	public static Collection<IAggregatedMeasure<?, ?>> getAggregatedMeasures(
			Collection<? extends IMeasureMember> measures,
			boolean withJoinMeasures) {

		// Null and empty input both give the shared immutable empty set, so callers must not add
		// to the result.
		if (measures == null || measures.isEmpty()) {
			return Collections.emptySet();
		}
		// Duplicates collapse, and the iteration order does not follow the input.
		final Set<IAggregatedMeasure<?, ?>> aggregatedMeasures = new HashSet<>(measures.size());

		for (IMeasureMember measure : measures) {
			// With withJoinMeasures false, join measures are dropped even though they are
			// aggregated.
			if (measure instanceof IAggregatedMeasure
					&& (withJoinMeasures || !(measure instanceof IJoinMeasure))) {
				aggregatedMeasures.add((IAggregatedMeasure<?, ?>) measure);
			}
		}
		return aggregatedMeasures;
	}

	/**
	 * Filters a collection of {@link IMeasureMember}, keeping only the {@link IMeasureMember} that are also aggregated
	 * measures.
	 * <p>
	 * The method may return null, or a simple array.
	 *
	 * @param measures the collection to extract the {@link IMeasureMember} from.
	 * @return the extracted {@link IMeasureMember}.
	 *
	 * @see #getAggregatedMeasures(Collection)
	 */
	public static IAggregatedMeasure<?, ?>[] getAggregatedMeasuresAsArray(Collection<? extends IMeasureMember> measures) {
		// Gives null rather than an empty array when no aggregated measure is found.
		final Collection<? extends IAggregatedMeasure<?, ?>> aggMeasures = getAggregatedMeasures(measures);

		if (aggMeasures == null || aggMeasures.isEmpty()) {
			return null;
		}
		return aggMeasures.toArray(new IAggregatedMeasure[aggMeasures.size()]);
	}

	/**
	 * Returns the measures registered in a specific pivot (with its local hierarchies), indexed by name.
	 *
	 * @param localHierarchies Pivot local hierarchies for having measures
	 */
	public static Map<String, IMeasureMember> getMeasureMembers(List<? extends IHierarchy> localHierarchies) {
		List<? extends IMeasureMember> measureMembers = MeasuresUtil
				.getUnfilteredMeasureHierarchy(localHierarchies)
				.retrieveMembers();

		// Keyed by name, so when names are duplicated the last member wins.
		Map<String, IMeasureMember> measureIndex = new HashMap<>(measureMembers.size());
		for (IMeasureMember measure : measureMembers) {
			measureIndex.put(measure.getName(), measure);
		}

		return measureIndex;
	}

	/**
	 * Utility method returning the names of {@link IMeasureMember measures} from a given collection of {@link IMeasureMember measures}.
	 *
	 * @return the corresponding set of names.
	 */
	public static Set<String> getMeasureNames(Collection<? extends IMeasureMember> measures) {
		// A null collection throws NullPointerException. Duplicate names collapse into one entry.
		final Set<String> names = new HashSet<>(measures.size());

		for (IMeasureMember measure : measures) {
			names.add(measure.getName());
		}
		return names;
	}

	/**
	 * Utility method which takes a collection of {@link IMeasureMember} and
	 * returns them as a Map indexed by the measure names.
	 *
	 * @param measures the {@link IMeasureMember} to index.
	 * @return the indexed {@link IMeasureMember}
	 */
	public static <T extends IMeasureMember> Map<String, T> indexMeasuresByName(Collection<? extends T> measures) {
		// Null or empty input gives the immutable empty map. Otherwise a later duplicate name
		// overwrites an earlier one.
		if (measures == null || measures.isEmpty()) {
			return Collections.emptyMap();
		}
		final Map<String, T> indexedMeasures = new HashMap<>(measures.size());

		for (T measure : measures) {
			indexedMeasures.put(measure.getName(), measure);
		}
		return indexedMeasures;
	}

	/**
	 * Measures that are internal, do not suffix per application.
	 */
	public static final boolean isNativeMeasure(IMeasureMember measure) {
		// Only aggregated measures count as native. A measure of another kind with a native name
		// does not.
		return measure instanceof IAggregatedMeasure && isNativeMeasure(measure.getName());
	}

	/**
	 * Measures that are internal, do not suffix per application.
	 */
	public static boolean isNativeMeasure(String measureName) {
		return isCountMeasure(measureName) || "update.TIMESTAMP".equals(measureName);
	}

	/**
	 * Determines if a measure is a count measure for tuple filtering. Checks only its name, not its type or plugin key.
	 *
	 * @param measureName the measure name.
	 * @return if the measure is a count measure for tuple filtering.
	 */
	public static boolean isCountMeasure(String measureName) {
		// This is a suffix test, so "x.contributors.COUNT" matches as well as
		// "contributors.COUNT". A null name throws.
		return measureName.endsWith("contributors.COUNT");
	}

	/**
	 * Determines the name of the tuple filter associated with a count measure for tuple filtering.
	 *
	 * @param measureName the measure name.
	 * @return the name of the tuple filter associated with the count measure for tuple filtering.
	 *
	 * @see #isCountMeasure(String)
	 */
	public static String extractFactSelectionNameFromCountMeasure(String measureName) {
		// With assertions disabled, a non-count name still loses its last 18 characters, or throws
		// StringIndexOutOfBoundsException if it is shorter.
		assert isCountMeasure(measureName) : '"' + measureName + "\" is not a count measure";

		// For example, "abc.contributors.COUNT" gives "abc.", and "contributors.COUNT" gives "".
		return measureName.substring(0, measureName.length()
				- "contributors.COUNT".length());
	}

	/**
	 *
	 * Measures that are internal get a unique new name per application.
	 */
	public static final String getGlobalMeasureName(String nativeMeasureName, String applicationId) {
		// For example, ("contributors.COUNT", "a1") gives "contributors.COUNT.a1".
		// cleanseMeasureName reverses this.
		return nativeMeasureName + '.' + applicationId;
	}

	/**
	 * Returns a new list in the input's iteration order. The given collection is not modified.
	 */
	public static List<String> cleanseMeasureNames(Collection<String> measures, boolean clientConnectionType, String applicationId) {
		final List<String> clonedMeasures = new ArrayList<>(measures);
		final ListIterator<String> it = clonedMeasures.listIterator();
		while (it.hasNext()) {
			it.set(cleanseMeasureName(it.next(), clientConnectionType, applicationId));
		}
		return clonedMeasures;
	}

	/**
	 * Removes the application id suffix from a measure name when requested. The native count and timestamp
	 * measures always lose their application id suffix.
	 */
	public static String cleanseMeasureName(final String measure, boolean clientConnectionType, String applicationId) {
		// With app id "a1": "pnl.a1" becomes "pnl" only when clientConnectionType is true.
		// "contributors.COUNT.a1" becomes "contributors.COUNT" either way.
		String appidSuffix = "." + applicationId;
		if (clientConnectionType && measure.endsWith(appidSuffix)) {
			return measure.substring(0, measure.length() - appidSuffix.length());
		} else {
			// The "contributors.COUNT" and "update.TIMESTAMP" measures never keep the application id
			if (measure.equals("contributors.COUNT" + appidSuffix)) {
				return "contributors.COUNT";
			}
			if (measure.equals("update.TIMESTAMP" + appidSuffix)) {
				return "update.TIMESTAMP";
			}
		}
		return measure;
	}

	/**
	 * Return the member named {@code memberName} in the list of members {@code members}
	 *
	 * @param members is a list of Measure Member
	 * @param memberName is the name of the target Member
	 * @return Member named {@code memberName} in the list of members {@code members} if it exists
	 * @return null if the target member with name {@code memberName} can't be found
	 */
	public static IMeasureMember getMemberNamed(List<? extends IMeasureMember> members, Object memberName){
		// A null name matches nothing. Otherwise the first member whose name equals memberName is
		// returned.
		if (memberName!= null) {
			for(IMeasureMember member : members) {
				if(member.getName().equals(memberName)) {
					return member;
				}
			}
		}
		return null;
	}

	/**
	 * Every measure and post-processor is registered with the provider before any init runs, so an
	 * init sees all measures whatever their input order.
	 */
	public static Set<? extends IMeasureMember> initMeasures(
			Collection<? extends IMeasureMember> measures,
			IActivePivot pivot,
			IWriteableMeasuresProvider measuresProvider,
			BiFunction<IMeasureMember, Exception, Boolean> initializationExceptionHandler)
			throws PostProcessorInitializationException {

		// Build and register PostProcessors
		final IPostProcessorCreationContext ppCreationContext =
				new PostProcessorCreationContext(pivot, measuresProvider);

		// Finds the measures that needs to post processed
		final Map<IPostProcessedMeasure, IPostProcessor> postProcessors = new TreeMap<>(
				new Comparator<IPostProcessedMeasure>() {
					@Override
					public int compare(IPostProcessedMeasure o1, IPostProcessedMeasure o2) {
						if (o1 != null && o1.getName() != null) {
							if (o2 != null && o2.getName() != null) {
								return o1.getName().compareTo(o2.getName());
							} else {
								return 1;
							}
						} else {
							return -1;
						}
					}
				});

		// Create PostProcessor and register them in the measure provider
		for (final IMeasureMember measure : measures) {
			measuresProvider.addMeasure(measure);
			if (measure instanceof IPostProcessedMeasure) {
				final IPostProcessedMeasure ppMeasure = (IPostProcessedMeasure) measure;
				final IPostProcessor pp = ppMeasure.createPostProcessor(ppCreationContext);
				// register the pp in the measure post-processed measure
				ppMeasure.prepareInit(pp);
				// A measure whose name equals an earlier one's replaces that entry, so only one of
				// them is initialized below, though both were registered.
				postProcessors.put(ppMeasure, pp);
				// register the pp in the measure provider
				measuresProvider.addPostProcessor(ppMeasure, pp);
			}
		}

		/*
		 *  Init Post Processors:
		 *  - wrap any pp Exception inside a PostProcessorInitializationException,
		 *  - rethrow any exception that occurs during the invocation of the callback
		 */
		// uninitializedMeasures remains null unless there are any exceptions during PostProcessor initialization
		Set<IMeasureMember> uninitializedMeasures = null;
		// Init runs in ascending name order, not in input order.
		for (IPostProcessedMeasure measure: postProcessors.keySet()) {
			try {
				measure.init();
			} catch (Exception e) {
				// If the handler returns true, the measure is recorded and the loop goes on. If it
				// returns false, the loop aborts and later measures stay uninitialized. Exceptions
				// thrown by the handler propagate unwrapped.
				if (initializationExceptionHandler.apply(measure, e)) {
					if (uninitializedMeasures == null) {
						uninitializedMeasures = new HashSet<>();
					}
					uninitializedMeasures.add(measure);
				} else {
					final String nameToDisplay = measure.getName() + " - " + measure.getPostProcessorType();
					throw new PostProcessorInitializationException(
							e,
							"PostProcessor {0}: an exception occurred during initialization with the following properties {1}",
							nameToDisplay,
							measure.getProperties());
				}
			}
		}
		// Null when every init succeeded, never an empty set.
		return uninitializedMeasures;
	}
}
