package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.selsaren.trove.impl.QIntSet;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.ILocationBuilder;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.impl.LocationUtil;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;

import java.util.Arrays;
import java.util.Objects;

/**
 * Utility class to more easily modify the given base location. Locations are immutable, so this
 * class is here to avoid recopying the location each time. Uses a map to store a coordinate path
 * only if the path is longer than the base location, or if its members are different from the base
 * location.
 *
 * <p>This builder can be configured to reject operations that would alter the original location. If
 * such an operation is performed an {@link UnsupportedOperationException} is thrown.
 *
 * <p>By default, the builder allows every operation.
 *
 */
public class LocationBuilder implements ILocationBuilder {

  /** The original location (warning: can be another builder) */
  protected final ILocation baseLocation;
  /** A map of the modified path for each hierarchy */
  protected final TIntObjectMap<Object[]> modifiedCoordinates;
  /** Set of hierarchies that contains a path with a range. Initialised from the base location. */
  protected final TIntSet rangeHierarchies;
  /** The mask describing what operations are allowed. Default is all of them. */
  protected final int controlMask;

  /**
   * Create a new builder from the given location. If no flag is given, all operations are possible.
   *
   * @param location the location to use as base
   * @param flags the allowed operations
   */
  public LocationBuilder(ILocation location, OperationFlag... flags) {
    // Reads fall through to this location for every hierarchy with no entry in
    // modifiedCoordinates.
    baseLocation = location;
    modifiedCoordinates = new TIntObjectHashMap<>();
    rangeHierarchies = new QIntSet(-1);
    // init the control mask from the parameters, default is all operations allowed
    controlMask =
        OperationFlag.toMask(flags == null || flags.length <= 0 ? OperationFlag.values() : flags);
    // Only a range base can contain range members. The scan records each hierarchy holding at
    // least one, and stops at the first one found.
    if (baseLocation.isRange()) {
      final int maxH = baseLocation.getHierarchyCount();
      for (int hierarchyIdx = 0; hierarchyIdx < maxH; hierarchyIdx++) {
        final int maxL = baseLocation.getLevelDepth(hierarchyIdx);
        for (int levelIdx = 0; levelIdx < maxL; levelIdx++) {
          if (LocationUtil.isRangeMember(baseLocation.getCoordinate(hierarchyIdx, levelIdx))) {
            rangeHierarchies.add(hierarchyIdx);
            break;
          }
        }
      }
    }
  }

  @Override
  public ILocation getBaseLocation() {
    return baseLocation;
  }

  // IPeekableLocation

  @Override
  public int getHierarchyCount() {
    return baseLocation.getHierarchyCount();
  }

  @Override
  public int getLevelDepth(int hierarchyIndex) {
    // Once a hierarchy has a modified path, that path fully replaces the base path, including its
    // depth.
    final Object[] modifiedPath = modifiedCoordinates.get(hierarchyIndex);
    if (modifiedPath != null) {
      return modifiedPath.length;
    } else {
      return baseLocation.getLevelDepth(hierarchyIndex);
    }
  }

  @Override
  public boolean isRange() {
    // Correct only because every mutation below re-evaluates the range status of the hierarchy it
    // touches.
    return !rangeHierarchies.isEmpty();
  }

  @Override
  public Object getCoordinate(int hierarchyIndex, int levelIndex) {
    final Object[] modifiedPath = modifiedCoordinates.get(hierarchyIndex);
    if (modifiedPath != null) {
      return modifiedPath[levelIndex];
    } else {
      return baseLocation.getCoordinate(hierarchyIndex, levelIndex);
    }
  }

  // ILocationBuilder

  @Override
  public LocationBuilder setCoordinate(int hierarchyIdx, int levelIdx, Object value) {
    // Expand is checked before modify. Beyond the base depth canModify always passes, so adding a
    // level only needs EXPAND.
    if (!canExpand(hierarchyIdx, levelIdx)) {
      throw new UnsupportedOperationException(
          "This builder forbids to expand the initial location to level #"
              + hierarchyIdx
              + "/"
              + levelIdx
              + ". Initial location = "
              + baseLocation);
    }
    if (!canModify(hierarchyIdx, levelIdx, value)) {
      throw new UnsupportedOperationException(
          "This builder forbids to modify the initial location on level #"
              + hierarchyIdx
              + "/"
              + levelIdx
              + ". Initial location = "
              + baseLocation);
    }
    // Copy-on-write: the base path is copied into the map on the first change to this hierarchy.
    Object[] path = modifiedCoordinates.get(hierarchyIdx);
    if (path == null) {
      // Copy the path only if it is modified
      path = new Object[Math.max(levelIdx + 1, baseLocation.getLevelDepth(hierarchyIdx))];
      // Levels between the base depth and levelIdx stay null. For example, base depth 2 and
      // setCoordinate(h, 4, v) give [b0, b1, null, null, v].
      final int maxDepth = baseLocation.getLevelDepth(hierarchyIdx);
      for (int depth = 0; depth < maxDepth; depth++) {
        path[depth] = baseLocation.getCoordinate(hierarchyIdx, depth);
      }
      path[levelIdx] = value;
      modifiedCoordinates.put(hierarchyIdx, path);
    } else {
      if (path.length <= levelIdx) {
        // Resize the coordinates if needed
        path = Arrays.copyOf(path, levelIdx + 1);
        path[levelIdx] = value;
        modifiedCoordinates.put(hierarchyIdx, path);
      } else {
        // Update the coordinates
        path[levelIdx] = value;
      }
    }
    // The whole path is rescanned because overwriting a range member with a plain one can clear
    // the range status.
    if (LocationUtil.isRangeMember(value) || isRangePath(path)) {
      rangeHierarchies.add(hierarchyIdx);
    } else {
      rangeHierarchies.remove(hierarchyIdx);
    }
    return this;
  }

  @Override
  public LocationBuilder expandToLevel(ILevelInfo levelInfo) {
    // The location index of a hierarchy is its ordinal minus one.
    final int hierarchyIdx = levelInfo.getHierarchyInfo().getOrdinal() - 1;
    final int levelIdx = levelInfo.getOrdinal();
    if (!canExpand(hierarchyIdx, levelIdx)) {
      throw new UnsupportedOperationException(
          "This builder forbids to expand the initial location to level "
              + levelInfo.getDetails()
              + ". Initial location = "
              + baseLocation);
    }
    // Only add the coordinate if it is not already present, else do nothing.
    if (getLevelDepth(hierarchyIdx) <= levelIdx) {
      // Explicitly call "setCoordinate" to go through all the modify operation logic.
      setCoordinate(hierarchyIdx, levelIdx, null);
    }
    return this;
  }

  @Override
  public LocationBuilder restrictToLevel(ILevelInfo levelInfo) {
    final int hierarchyIdx = levelInfo.getHierarchyInfo().getOrdinal() - 1;
    if (!canRestrict(hierarchyIdx, levelInfo.getOrdinal())) {
      throw new UnsupportedOperationException(
          "This builder forbids to reduce the initial location to level "
              + levelInfo.getDetails()
              + ". Initial location = "
              + baseLocation);
    }
    final Object[] path = modifiedCoordinates.get(hierarchyIdx);
    // For example, level ordinal 2 keeps levels 0 to 2, which is 3 coordinates. Restricting only
    // shortens a path and never lengthens it.
    final int maxDepth = levelInfo.getOrdinal() + 1;
    if (path != null) {
      if (path.length > maxDepth) {
        // Build a new path
        final Object[] newPath = Arrays.copyOf(path, maxDepth);
        modifiedCoordinates.put(hierarchyIdx, newPath);
        // Check the range status
        if (isRangePath(newPath)) {
          rangeHierarchies.add(hierarchyIdx);
        } else {
          rangeHierarchies.remove(hierarchyIdx);
        }
      }
    } else {
      // An unmodified base path only needs copying when it is deeper than the target.
      if (baseLocation.getLevelDepth(hierarchyIdx) > maxDepth) {
        final Object[] newPath = new Object[maxDepth];
        boolean isRange = false; // Check that a coordinate is a range member
        for (int i = 0; i < maxDepth; i++) {
          newPath[i] = baseLocation.getCoordinate(hierarchyIdx, i);
          isRange |= LocationUtil.isRangeMember(newPath[i]);
        }
        modifiedCoordinates.put(hierarchyIdx, newPath);
        if (isRange) {
          rangeHierarchies.add(hierarchyIdx);
        } else {
          rangeHierarchies.remove(hierarchyIdx);
        }
      }
    }
    return this;
  }

  @Override
  public ILocation build() {
    // A snapshot: later changes to the builder do not affect the built location.
    return new Location(arrayCopy());
  }

  @Override
  public ILocation buildCleansed(IHierarchicalMapping mapping) {
    // cleanseLocation can return this builder itself when nothing is removed.
    final ILocation cleansedLocation = LocationUtil.cleanseLocation(this, mapping, false);
    // If nothing was cleansed, return a location built from this builder rather than the builder.
    return cleansedLocation == this ? build() : cleansedLocation;
  }

  @Override
  public Object[][] arrayCopy() {
    final Object[][] copy = new Object[getHierarchyCount()][];
    final int maxH = baseLocation.getHierarchyCount();
    for (int hierarchyIdx = 0; hierarchyIdx < maxH; hierarchyIdx++) {
      final Object[] path = modifiedCoordinates.get(hierarchyIdx);
      if (path != null) {
        // Copied so that the built location never shares arrays with this builder.
        copy[hierarchyIdx] = Arrays.copyOf(path, path.length);
      } else {
        final Object[] newPath = new Object[baseLocation.getLevelDepth(hierarchyIdx)];
        for (int levelIdx = 0; levelIdx < newPath.length; levelIdx++) {
          newPath[levelIdx] = baseLocation.getCoordinate(hierarchyIdx, levelIdx);
        }
        copy[hierarchyIdx] = newPath;
      }
    }
    return copy;
  }

  @Override
  public ILocationPattern createPattern(boolean[][] pattern) {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  @Override
  public ILocationPattern createRangeCoordPattern() {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  @Override
  public int hashCode() {
    // Identity hash code, consistent with the identity-based equals
    return super.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // Another builder is equal only if it is the same instance. Comparing against a plain
    // ILocation throws instead of returning false.
    if (obj == null) {
      return false;
    } else if (obj == this) {
      return true;
    } else if (obj instanceof ILocation && !(obj instanceof LocationBuilder)) {
      throw new UnsupportedOperationException(
          "Cannot test use this builder as a location and compare it to other location");
    }
    // Only return true if the two references are the same.
    return false;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" + LocationUtil.locationToString(this) + "}";
  }

  // Internal methods

  /**
   * Check if an array of coordinates contains a range member.
   *
   * @param path a coordinate path to check
   * @return true if the path contains at least one range
   */
  protected boolean isRangePath(Object[] path) {
    for (Object member : path) {
      if (LocationUtil.isRangeMember(member)) {
        return true;
      }
    }
    return false;
  }

  // Operation control management

  /**
   * Enum used to define what operations are allowed. If an operation is not allowed, an exception
   * should be thrown. It is possible to have more than one flag for an operation.
   */
  public enum OperationFlag {
    /**
     * Shifts 1 to 3 give masks 2, 4 and 8; all three flags give 14.
     */
    EXPAND(1),
    REDUCE(2),
    MODIFY(3);

    private final int mask;

    private OperationFlag(int shift) {
      this.mask = 1 << shift;
    }

    /**
     * Return true if flag can be found in mask.
     *
     * @param mask the mask we want to check
     * @return true if this flag is allowed
     */
    public boolean isAllowed(int mask) {
      return (mask & this.mask) != 0;
    }

    /**
     * Create a flag-mask from a list of flags.
     *
     * @param flags the flags list
     * @return the flags in one integer
     */
    public static int toMask(OperationFlag... flags) {
      int mask = 0;
      for (OperationFlag flag : flags) {
        // Distinct flags have disjoint bits, so the sum equals a bitwise OR.
        mask += flag.mask;
      }
      return mask;
    }
  }

  /**
   * Check if an expand operation is allowed.
   *
   * @param hierarchyIdx the index of the hierarchy
   * @param levelIdx the index of the level
   * @return true if expanding is allowed at this coordinate
   */
  protected boolean canExpand(int hierarchyIdx, int levelIdx) {
    // Setting a level the base already has is not an expansion. For example, with base depth 3,
    // levelIdx 2 is always allowed.
    return baseLocation.getLevelDepth(hierarchyIdx) > levelIdx
        || OperationFlag.EXPAND.isAllowed(controlMask);
  }

  /**
   * Check if a restrict operation is allowed.
   *
   * @param hierarchyIdx the index of the hierarchy
   * @param levelIdx the index of the level
   * @return true if restricting is allowed at this coordinate
   */
  protected boolean canRestrict(int hierarchyIdx, int levelIdx) {
    // Restricting to the base's last level or deeper removes no base coordinate. For example, with
    // base depth 3, levelIdx 2 is allowed without REDUCE.
    return baseLocation.getLevelDepth(hierarchyIdx) <= levelIdx + 1
        || OperationFlag.REDUCE.isAllowed(controlMask);
  }

  /**
   * Check if a modify operation is allowed. If the value is already at this coordinate return true.
   *
   * @param hierarchyIdx the index of the hierarchy
   * @param levelIdx the index of the level
   * @param value the new value of the coordinate
   * @return true if modifying is allowed at this coordinate with this value
   */
  protected boolean canModify(int hierarchyIdx, int levelIdx, Object value) {
    // The check compares against the base location, not the builder's current state. Writing back
    // the base value counts as no change.
    return baseLocation.getLevelDepth(hierarchyIdx) <= levelIdx
        || Objects.equals(baseLocation.getCoordinate(hierarchyIdx, levelIdx), value)
        || OperationFlag.MODIFY.isAllowed(controlMask);
  }
}
