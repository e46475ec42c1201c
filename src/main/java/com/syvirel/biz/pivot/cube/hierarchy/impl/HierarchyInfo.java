/*
 * Holds the description of one cube hierarchy: name, properties, ordinal, folder, default
 * visibility and virtual flag. These are final, while the link to the owning dimension can be
 * replaced later through setDimensionInfo. Instances are made directly or through
 * HierarchyInfoBuilder. The from method copies any IHierarchyInfo into a builder, and the builder
 * methods start from a name and ordinal. getIdentifier and toString both combine the dimension's
 * name with the hierarchy name, so the dimension info must be set before either is called.
 * Equality and hashing cover every field, including the dimension info.
 */
package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.ixdaro.copper.HierarchyIdentifier;
import com.selsaren.util.impl.QfsToStringBuilder;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;

import java.util.Properties;

public class HierarchyInfo implements IHierarchyInfo {
  /** Serial version UID  */
  private static final long serialVersionUID = 51100L;
  protected final String name;
  protected final Properties properties;
  protected final int ordinal;
  protected final boolean visible;
  protected final String folder;
  protected final boolean virtual;
  /**
   * The only non-final field: it is set by the constructor and can be replaced through
   * setDimensionInfo, and equals, hashCode, getIdentifier and toString all read it.
   */
  protected IDimensionInfo dimensionInfo;

  /**
   * Rejects a null or empty name with IllegalArgumentException; every other argument is stored as
   * given without a null check, so properties, folder and dimensionInfo may be null.
   */
  public HierarchyInfo(String name, Properties properties, int ordinal, String folder, boolean visible, boolean virtual, IDimensionInfo dimensionInfo) {
    if (null == name) throw new IllegalArgumentException("The name of a hierarchy cannot be null");
    if (name.isEmpty()) throw new IllegalArgumentException("The name of a hierarchy cannot be empty");
    this.name = name;
    this.folder = folder;
    this.properties = properties;
    this.ordinal = ordinal;
    this.visible = visible;
    this.virtual = virtual;
    this.dimensionInfo = dimensionInfo;
  }
  
  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public Properties getProperties() {
    return this.properties;
  }

  @Override
  public boolean getDefaultVisibility() {
    return this.visible;
  }
  
  @Override
  public boolean isVirtual() {
    return this.virtual;
  }

  @Override
  public HierarchyIdentifier getIdentifier() {
    // Builds a new identifier on each call from the dimension's name and this name, so it throws
    // NullPointerException when no dimension info is set.
    return new HierarchyIdentifier(getDimensionInfo().getName(), getName());
  }

  @Override
  public int getOrdinal() {
    return this.ordinal;
  }

  @Override
  public String getFolder() {
    return this.folder;
  }
  
  @Override
  public IDimensionInfo getDimensionInfo() {
    return this.dimensionInfo;
  }
  
  /**
   * Sets the underlying dimension information
   * @param dimensionInfo the dimension information
   */
  public void setDimensionInfo(IDimensionInfo dimensionInfo) {
    this.dimensionInfo = dimensionInfo;
  }
  
  @Override
  public String toString() {
    // The id part comes from HierarchyIdentifier.toDescription over the dimension and hierarchy
    // names, so it also needs the dimension info to be set.
    return QfsToStringBuilder.describe(this)
                 .append("id", HierarchyIdentifier.toDescription(dimensionInfo.getName(), name))
                 .append("ordinal", ordinal)
                 .toString();
  }

  /**
   * Copies every property of an existing hierarchy into a new builder but does not build it, so
   * callers can override fields before build(); the dimension info reference is shared with the
   * source.
   */
  public static HierarchyInfoBuilder from(final IHierarchyInfo info) {
    return
        builder(info.getName(), info.getOrdinal(), info.getDimensionInfo())
            .properties(info.getProperties())
            .visible(info.getDefaultVisibility())
            .folder(info.getFolder())
            .virtual(info.isVirtual())
    ;
  }
  /**
   * Starts a builder without dimension info; visibility defaults to true and virtual to false
   * unless they are set.
   */
  public static HierarchyInfoBuilder builder(final String name, final int ordinal) {
    return new HierarchyInfoBuilder()
        .name(name)
        .ordinal(ordinal);
  }
  public static HierarchyInfoBuilder builder(final String name,
                                             final int ordinal,
                                             final IDimensionInfo info) {
    return builder(name, ordinal)
          .dimensionInfo(info);
  }

  @Override
  @SuppressWarnings("all")
  public boolean equals(final Object o) {
  if (o == this) return true;
  if (!(o instanceof HierarchyInfo)) return false;
    final HierarchyInfo other = (HierarchyInfo) o;
    // canEqual lets a subclass that overrides it refuse equality with a plain HierarchyInfo, which
    // keeps equals symmetric.
    if (!other.canEqual((Object) this)) return false;
    // The cheap primitive fields are compared first; the object fields after them use null-safe
    // equals.
    if (this.getOrdinal() != other.getOrdinal()) return false;
    if (this.visible != other.visible) return false;
    if (this.isVirtual() != other.isVirtual()) return false;
    final Object this$name = this.getName();
    final Object other$name = other.getName();
    if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
    final Object this$properties = this.getProperties();
    final Object other$properties = other.getProperties();
    if (this$properties == null ? other$properties != null : !this$properties.equals(other$properties)) return false;
    final Object this$folder = this.getFolder();
    final Object other$folder = other.getFolder();
    if (this$folder == null ? other$folder != null : !this$folder.equals(other$folder)) return false;
    final Object this$dimensionInfo = this.getDimensionInfo();
    final Object other$dimensionInfo = other.getDimensionInfo();
    if (this$dimensionInfo == null ? other$dimensionInfo != null : !this$dimensionInfo.equals(other$dimensionInfo)) return false;
    return true;
  }

  @SuppressWarnings("all")
  protected boolean canEqual(final Object other) {
    return other instanceof HierarchyInfo;
  }

  @Override
  @SuppressWarnings("all")
  public int hashCode() {
    // Mixes each field into the result with prime 59, with booleans counted as 79 or 97 and nulls
    // as 43; int overflow wraps silently. Example: ordinal 0, visible and not virtual gives
    // 1*59+0=59, then 59*59+79=3560, then 3560*59+97=210137 before the name, properties, folder
    // and dimension hashes are added.
    final int PRIME = 59;
    int result = 1;
    result = result * PRIME + this.getOrdinal();
    result = result * PRIME + (this.visible ? 79 : 97);
    result = result * PRIME + (this.isVirtual() ? 79 : 97);
    final Object $name = this.getName();
    result = result * PRIME + ($name == null ? 43 : $name.hashCode());
    final Object $properties = this.getProperties();
    result = result * PRIME + ($properties == null ? 43 : $properties.hashCode());
    final Object $folder = this.getFolder();
    result = result * PRIME + ($folder == null ? 43 : $folder.hashCode());
    final Object $dimensionInfo = this.getDimensionInfo();
    result = result * PRIME + ($dimensionInfo == null ? 43 : $dimensionInfo.hashCode());
    return result;
  }
  /**
   * Chainable builder whose setters overwrite a field and return the same builder; defaults are
   * visible true, virtual false and ordinal -1.
   */
  public static class HierarchyInfoBuilder {
    private String name;
    private Properties properties;
    private String folder;
    private IDimensionInfo dimensionInfo;
    private boolean visible = true;
    private boolean virtual = false;
    private int ordinal = -1;

    /**
     * Package-private, so outside code gets a builder only through HierarchyInfo.builder or from.
     */
    HierarchyInfoBuilder() {
    }

    public HierarchyInfoBuilder name(final String name) {
      this.name = name;
      return this;
    }

    public HierarchyInfoBuilder properties(final Properties properties) {
      this.properties = properties;
      return this;
    }

    public HierarchyInfoBuilder ordinal(final int ordinal) {
      this.ordinal = ordinal;
      return this;
    }

    public HierarchyInfoBuilder folder(final String folder) {
      this.folder = folder;
      return this;
    }

    public HierarchyInfoBuilder visible(final boolean visible) {
      this.visible = visible;
      return this;
    }

    public HierarchyInfoBuilder virtual(final boolean virtual) {
      this.virtual = virtual;
      return this;
    }

    public HierarchyInfoBuilder dimensionInfo(final IDimensionInfo dimensionInfo) {
      this.dimensionInfo = dimensionInfo;
      return this;
    }

    /**
     * Each call creates a new HierarchyInfo from the current fields and throws
     * IllegalArgumentException if name was never set or is empty.
     */
    public HierarchyInfo build() {
      return new HierarchyInfo(this.name, this.properties, this.ordinal, this.folder, this.visible, this.virtual, this.dimensionInfo);
    }

    @Override
    public String toString() {
      return "HierarchyInfo.HierarchyInfoBuilder(name=" + this.name + ", properties=" + this.properties + ", ordinal=" + this.ordinal + ", folder=" + this.folder + ", visible=" + this.visible + ", virtual=" + this.virtual + ", dimensionInfo=" + this.dimensionInfo + ")";
    }
  }
}
