/*
 * Accumulates expanded locations and removal candidates, with an optional cap on how many expanded
 * locations are kept. When the cap is exceeded, or when addExpandedLocations receives null,
 * markOverflow drops both sets and sets the flag, and from then on both add methods return false.
 * A maxSize of -1 means no cap.
 */
package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.syvirel.biz.pivot.ILocation;

import java.util.HashSet;
import java.util.Set;

public class ExpandLocationResult implements IExpandLocationsResult {

  /**
   * Any negative value disables the cap.
   */
  protected final int maxSize;
  protected Set<ILocation> expandedLocations;
  protected Set<ILocation> removedLocationsCandidates;
  protected boolean hasOverflowed = false;

  /**
   * The given sets are used directly, not copied.
   */
  protected ExpandLocationResult(
      Set<ILocation> expandedLocations,
      Set<ILocation> removedLocationsCandidates,
      int maxSize
  ) {
    this.expandedLocations = expandedLocations;
    this.removedLocationsCandidates = removedLocationsCandidates;
    this.maxSize = maxSize;
  }

  public ExpandLocationResult(Set<ILocation> expandedLocations, Set<ILocation> removedLocationsCandidates) {
    this(expandedLocations, removedLocationsCandidates, -1);
  }

  public ExpandLocationResult() {
    this(new HashSet<>(), new HashSet<>());
  }

  public ExpandLocationResult(int maxSize) {
    this(new HashSet<>(), new HashSet<>(), maxSize);
  }

  @Override
  public int getExpandedLocationsMaxSize() {
    return maxSize;
  }

  @Override
  public Set<ILocation> getExpandedLocations() {
    return this.expandedLocations;
  }

  @Override
  public Set<ILocation> getRemovedLocationsCandidates() {
    return removedLocationsCandidates;
  }

  @Override
  public boolean addExpandedLocation(ILocation expandedLocation) {
    // A null set means overflow has already happened, so the location is ignored.
    if (this.expandedLocations != null) {
      this.expandedLocations.add(expandedLocation);
      // The location is added before the check: with maxSize 2, a third distinct location gives
      // size 3 > 2, so overflow is marked; a duplicate does not grow the set and so never triggers
      // it.
      if (this.maxSize >= 0 && this.expandedLocations.size() > this.maxSize) {
        markOverflow();
        return false;
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean addExpandedLocations(Set<ILocation> locationsToAdd) {
    if (this.expandedLocations != null) {
      // A null argument is treated as an overflow signal.
      if (locationsToAdd == null) {
        markOverflow();
        return false;
      }

      this.expandedLocations.addAll(locationsToAdd);
      if (this.maxSize >= 0 && this.expandedLocations.size() > this.maxSize) {
        markOverflow();
        return false;
      }
      return true;
    }
    return false;
  }

  @Override
  public void markOverflow() {
    // After this, both getters return null.
    this.expandedLocations = null;
    this.removedLocationsCandidates = null;
    this.hasOverflowed = true;
  }

  @Override
  public boolean hasOverflowed() {
    return this.hasOverflowed;
  }

  @Override
  public void addRemovedLocationCandidates(ILocation removedLocationsCandidate) {
    // Must not be called after overflow, since the set is null then and is dereferenced directly.
    this.removedLocationsCandidates.add(removedLocationsCandidate);
  }

  @Override
  public void addRemovedLocationsCandidates(Set<ILocation> removedLocationsCandidates) {
    this.removedLocationsCandidates.addAll(removedLocationsCandidates);
  }
}
