/*
 * Describes a flat selection as a base store name plus a SelectionFieldsDescription that holds the
 * aliased fields. getFields reads through to that holder. validate requires both parts to be
 * non-null and then hands off to the holder's own validation. clone builds a new holder filled
 * with the current fields instead of sharing this one's holder.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.selsaren.util.impl.QfsToStringBuilder;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;
import com.syvirel.biz.pivot.definitions.ISelectionFieldsDescription;

import java.util.List;

/**
 * Description of a flat selection.
 * 
 * 
 */
public class SelectionDescription implements ISelectionDescription {

	private static final long serialVersionUID = 60000L;

	// _______________________________________________________
	// Attributes

	/** @see #getBaseStore() */
	protected String baseStore;

	/** @see #getSelectionFields() */
	protected ISelectionFieldsDescription selectionFields;

	// _______________________________________________________
	// Constructors

	public SelectionDescription() {
		super();

		// The holder is created eagerly so getFields and toString work on a description built with
		// no arguments.
		this.selectionFields = new SelectionFieldsDescription();
	}

	/**
	 * @param baseStore
	 *            {@link #getBaseStore()}
	 * @param fields
	 *            replace all the current {@link #getSelectionFields() fields}
	 */
	public SelectionDescription(String baseStore, final List<AliasedField> fields) {
		this.baseStore = baseStore;

		this.selectionFields = new SelectionFieldsDescription();
		// The fields go into the holder created just above, so no holder is shared with another
		// instance.
		getSelectionFields().addValues(fields);
	}

	@Override
	public String getBaseStore() {
		return baseStore;
	}

	/**
	 * @param baseStore
	 *            {@link #getBaseStore()}
	 */
	@Override
	public void setBaseStore(final String baseStore) {
		this.baseStore = baseStore;
	}

	@Override
	public ISelectionFieldsDescription getSelectionFields() {
		return selectionFields;
	}

	@Override
	public void setSelectionFields(ISelectionFieldsDescription selectionFields) {
		this.selectionFields = selectionFields;
	}

	@Override
	public List<AliasedField> getFields() {
		// This throws NullPointerException if the holder has been set to null.
		return getSelectionFields().getValues();
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		if (baseStore == null) {
			throw new DescriptionException("The baseStore must not be null.");
		}

		if (selectionFields == null) {
			throw new DescriptionException("The selectionFields must not be null.");
		}
		// Only reached with both parts set; duplicate and field checks happen in the holder.
		selectionFields.validate(parameters);
	}

	@Override
	public SelectionDescription clone() {
		final SelectionDescription clone;
		try {
			clone = (SelectionDescription) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e); // Never
		}
		// The copy always gets a SelectionFieldsDescription, whatever the runtime type of the
		// original holder, and it is filled from getFields, which fails when the holder is null.
		clone.selectionFields = new SelectionFieldsDescription();
		clone.selectionFields.addValues(getFields());

		return clone;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((baseStore == null) ? 0 : baseStore.hashCode());
		// The fields count through the holder's own hashCode, in step with equals comparing the
		// holders.
		result = prime * result + ((selectionFields == null) ? 0 : selectionFields.hashCode());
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
		if (getClass() != obj.getClass()) {
			return false;
		}
		SelectionDescription other = (SelectionDescription) obj;
		if (baseStore == null) {
			if (other.baseStore != null) {
				return false;
			}
		} else if (!baseStore.equals(other.baseStore)) {
			return false;
		}
		if (selectionFields == null) {
			if (other.selectionFields != null) {
				return false;
			}
		} else if (!selectionFields.equals(other.selectionFields)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Shows how many fields there are, not the fields themselves. This needs a non-null
		// holder.
		return QfsToStringBuilder.describe(this).append("store", baseStore)
				.appendCount("fields", this.selectionFields.getValues()).toString();
	}
}
