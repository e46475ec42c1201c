package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.fwk.query.impl.AQuery;

import java.util.Collection;
import java.util.List;

/**
 * Default implementation of {@link IGetAggregatesQuery}.
 *
 */
public class GetAggregatesQuery extends AQuery<ICellSet> implements IGetAggregatesQuery {

	/**
	 * Keep this value unchanged, or serialized instances written earlier will no longer
	 * deserialize.
	 */
	private static final long serialVersionUID = 7111164184947904113L;
	/**
	 * Pivot id.
	 */
	protected String pivotId;

	/** Locations of interests. */
	protected Collection<ILocation> locations;

	/** Selected measures. */
	protected Collection<String> measureSelection;

	/** Optional additional measures configuration.*/
	protected Collection<IMeasureMemberDescription> additionalMeasures;

	/** Optional context values. */
	protected List<? extends IContextValue> contextValues;

	/** Default constructor. */
	public GetAggregatesQuery() {
	}

	/**
	 * Creates a {@link GetAggregatesQuery} that will compute the measures given as parameter for the given
	 * locations.
	 *
	 * @param locations {@linkplain ILocation Locations} for which to compute the {@code measures}
	 * @param measureSelections Names of the measures to compute
	 */
	public GetAggregatesQuery(Collection<ILocation> locations, Collection<String> measureSelections) {
		// The collections are stored as given, not copied, so later changes by the caller show up
		// in this query, in its equality and in its hash.
		this.locations = locations;
		this.measureSelection = measureSelections;
	}

	/**
	 * Creates a {@link GetAggregatesQuery} that will compute the measures and additional measures given as parameter for the given
	 * locations.
	 *
	 * @param locations {@linkplain ILocation Locations} for which to compute the {@code measures}
	 * @param measureSelections Names of the measures to compute
	 * @param additionalMeasures optional measures not defined in the subcube config measures but are created on the fly to handle this query.
	 */
	public GetAggregatesQuery(
			Collection<ILocation> locations,
			Collection<String> measureSelections,
			Collection<IMeasureMemberDescription> additionalMeasures) {
		this.locations = locations;
		this.measureSelection = measureSelections;
		this.additionalMeasures = additionalMeasures;
	}

	/**
	 * Creates a {@link GetAggregatesQuery} that will compute the measures given as parameter for the given
	 * locations, using the pivot with the given id and the given context values.
	 *
	 * @param pivotId Identifier of the queried pivot
	 * @param locations {@linkplain ILocation Locations} for which to compute the {@code measures}
	 * @param measureSelections Names of the measures to compute
	 * @param contextValues Optional or overriding context values
	 */
	public GetAggregatesQuery(
			String pivotId,
			Collection<ILocation> locations,
			Collection<String> measureSelections,
			List<? extends IContextValue> contextValues) {
		this.pivotId = pivotId;
		this.locations = locations;
		this.measureSelection = measureSelections;
		this.contextValues = contextValues;
	}

	@Override
	public Collection<ILocation> getLocations() {
		return locations;
	}

	@Override
	public Collection<String> getMeasureSelections() {
		return measureSelection;
	}

	@Override
	public Collection<IMeasureMemberDescription> getAdditionalMeasures() {
		return additionalMeasures;
	}

	public void setLocations(Collection<ILocation> locations) {
		this.locations = locations;
	}

	public void setMeasureSelections(Collection<String> measureSelection) {
		this.measureSelection = measureSelection;
	}

	public void setAdditionalMeasures(Collection<IMeasureMemberDescription> additionalMeasures) {
		this.additionalMeasures = additionalMeasures;
	}

	@Override
	public List<? extends IContextValue> getContextValues() {
		return contextValues;
	}

	public void setContextValues(List<? extends IContextValue> contextValues) {
		this.contextValues = contextValues;
	}

	@Override
	public String getPivotId() {
		return pivotId;
	}

	public void setPivotId(String pivotId) {
		this.pivotId = pivotId;
	}

	@Override
	public String getType() {
		return "GET_AGGREGATES";
	}

	@Override
	public String toString() {
		return "GetAggregatesQuery [pivotId="
				+ pivotId
				+ ", locations="
				+ locations
				+ ", measureSelection="
				+ measureSelection
				+ ", additionalMeasures="
				+ additionalMeasures
				+ ", contextValues="
				+ contextValues
				+ "]";
	}

	/**
	 * additionalMeasures is left out of the hash but checked in equals. Queries that differ only
	 * there therefore share a hash yet stay unequal, which is still consistent. All fields are
	 * mutable, so changing a query held in a hash-based collection breaks later lookups.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result =
				prime
						* result
						+ ((contextValues == null) ? 0 : contextValues.hashCode());
		result = prime * result + ((locations == null) ? 0 : locations.hashCode());
		result =
				prime
						* result
						+ ((measureSelection == null) ? 0 : measureSelection.hashCode());
		result = prime * result + ((pivotId == null) ? 0 : pivotId.hashCode());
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
		// Comparison is by exact class, so an instance never equals an instance of a subclass.
		// Collection fields compare with their own equals, so a List and a Set holding the same
		// items are not equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final GetAggregatesQuery other = (GetAggregatesQuery) obj;
		if (contextValues == null) {
			if (other.contextValues != null) {
				return false;
			}
		} else if (!contextValues.equals(other.contextValues)) {
			return false;
		}
		if (locations == null) {
			if (other.locations != null) {
				return false;
			}
		} else if (!locations.equals(other.locations)) {
			return false;
		}
		if (measureSelection == null) {
			if (other.measureSelection != null) {
				return false;
			}
		} else if (!measureSelection.equals(other.measureSelection)) {
			return false;
		}
		if (pivotId == null) {
			if (other.pivotId != null) {
				return false;
			}
		} else if (!pivotId.equals(other.pivotId)) {
			return false;
		}
		if (additionalMeasures == null) {
			return other.additionalMeasures == null;
		} else {
			return additionalMeasures.equals(other.additionalMeasures);
		}
	}
}
