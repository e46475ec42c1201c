package com.syvirel.biz.pivot.definitions.impl;

import com.selsaren.util.impl.QfsToStringBuilder;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.ICatalogDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Description of a catalog: its id and the ids of the active pivots it contains.
 *
 */
public class CatalogDescription implements ICatalogDescription {
  private static final long serialVersionUID = -1649597188294057503L;

  /** ID of this catalog description (matching the pivot catalog name) */
  protected String id;
  /** IDs of the active pivots in this catalog */
  protected List<String> activePivotIds;

  /**
   * No-arg constructor for descriptions to be set using their mutators {@link #setId(String)} and
   * {@link #setActivePivotIds(List)}.
   */
  public CatalogDescription() {
  }

  /**
   * Constructor
   * 
   * @param id the catalog id
   * @param activePivotIds the ids of the active pivots
   */
  public CatalogDescription(final String id, final List<String> activePivotIds) {
    super();
    this.id = id;
    // The list is kept by reference, so later changes made by the caller show through.
    this.activePivotIds = activePivotIds;
  }

  @Override
  public List<String> getActivePivotIds() {
    return this.activePivotIds;
  }

  @Override
  public String getId() {
    return this.id;
  }

  @Override
  public void setActivePivotIds(List<String> activePivotIds) {
    this.activePivotIds = activePivotIds;
  }

  @Override
  public void setId(String id) {
    this.id = id;
  }

  @Override
  public CatalogDescription clone() {
    CatalogDescription clone;
    try {
      // super.clone copies fields shallowly. The id string is shared.
      clone = (CatalogDescription) super.clone();
    } catch (CloneNotSupportedException e) {
      // cannot be thrown
      return null;
    }

    // The list is copied so that the clone and the original can be changed independently. A null
    // list stays null.
    clone.activePivotIds = this.activePivotIds != null ? new ArrayList<>(this.activePivotIds) : null;
    return clone;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.activePivotIds == null) ? 0 : this.activePivotIds.hashCode());
    result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class match, so a subclass instance never equals a plain CatalogDescription.
    if (this.getClass() != obj.getClass()) {
      return false;
    }
    final CatalogDescription other = (CatalogDescription) obj;
    if (this.activePivotIds == null) {
      if (other.activePivotIds != null) {
        return false;
      }
    } else if (!this.activePivotIds.equals(other.activePivotIds)) {
      return false;
    }
    if (this.id == null) {
      if (other.id != null) {
        return false;
      }
    } else if (!this.id.equals(other.id)) {
      return false;
    }
    return true;
  }

  @Override
  public void validate(final Object... parameters) throws DescriptionException {
    // The id is checked before the list. An empty list passes validation.
    if (this.id == null) {
      throw new DescriptionException("The id must not be null.");
    } else if (this.activePivotIds == null) {
      throw new DescriptionException("Invalid catalog description for id=" + this.id
          + ": The list of activePivotIds must not be null.");
    }
  }

  @Override
  public String toString() {
    return QfsToStringBuilder.describe(this)
        .append("id", this.id)
        .append("activePivotIds", this.activePivotIds)
        .toString();
  }

}
