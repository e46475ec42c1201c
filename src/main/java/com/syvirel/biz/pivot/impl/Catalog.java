package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Basic implementation of a catalog.
 *
 */
public class Catalog implements ICatalog {

	/** Identifier of this catalog */
	protected final String id;

	/** This catalog's multiversion active pivots */
	protected final Map<String, IMultiVersionActivePivot> activePivots;

	/** Case insensitive variant of activePivots field for id retrieval support*/
	protected final Map<String, IMultiVersionActivePivot> caseInsensitivePivots;

	/**
	 * Constructor
	 *
	 * @param id the catalog identifier
	 * @param activePivots the catalog content
	 */
	public Catalog(String id, Map<String, IMultiVersionActivePivot> activePivots) {
		super();

		this.id = id;
		// The map is held as given. Pivots added to it later are found by exact id only, since the
		// upper-case copy is built once here.
		this.activePivots = activePivots;

		this.caseInsensitivePivots = new LinkedHashMap<>(activePivots.size());
		for (Map.Entry<String, IMultiVersionActivePivot> entry : activePivots.entrySet()) {
			// Ids that differ only in case keep the value that comes last in the source map's
			// iteration order.
			caseInsensitivePivots.put(entry.getKey().toUpperCase(), entry.getValue());
		}
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public Set<String> getActivePivots() {
		return this.activePivots.keySet();
	}

	@Override
	public IMultiVersionActivePivot getActivePivot(String id) {
		// An exact match is tried first, so it always wins over a case-insensitive one.
		IMultiVersionActivePivot pivot = this.activePivots.get(id);
		if (pivot == null) {
			// fall back to a case insensitive lookup
			pivot = this.caseInsensitivePivots.get(id.toUpperCase());
		}
		return pivot;
	}

	@Override
	public String toString() {
		return new StringBuilder("Catalog: ")
				.append(this.id)
				.append("\n ActivePivots: ")
				.append(getActivePivots())
				.toString();
	}

}
