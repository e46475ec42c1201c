package com.selsaren.desc;

import com.syvirel.fwk.IPair;

import java.util.List;

/**
 * The description of a reference from the records of an owner store to the records of a target store,
 * joined on pairs of fields.
 */
public interface IReferenceDescription {

	/**
	 * @return the name of the store the reference points to
	 */
	String getTargetStore();

	/**
	 * @return the name of the store owning the reference
	 */
	String getOwnerStore();

	/**
	 * @return the name of the reference
	 */
	String getName();

	/**
	 * @return whether the owner fields of the reference are indexed
	 */
	boolean isIndexed();

	/**
	 * @return the pairs of fields joined by the reference: a field of the owner store and a field of the target store
	 */
	List<? extends IPair<String, String>> getFieldsMapping();

}
