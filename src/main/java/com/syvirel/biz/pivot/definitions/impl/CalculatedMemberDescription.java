package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.builder.ICanStartBuildingCalculatedMember;
import com.syvirel.biz.pivot.definitions.builder.impl.ResultConsumerCalculatedMemberDescriptionBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Default implementation of {@link ICalculatedMemberDescription}.
 *
 *
 */
public class CalculatedMemberDescription extends AMdxDescription implements ICalculatedMemberDescription {
  private static final long serialVersionUID = 56L;

  /** The BACK_COLOR MDX property. */
  protected static final String BACK_COLOR = "BACK_COLOR";
  /** The CAPTION MDX property. */
  protected static final String CAPTION = "CAPTION";
  /** The COMPANION MDX property. */
  protected static final String COMPANION = "COMPANION";
  /** The DESCRIPTION MDX property. */
  protected static final String DESCRIPTION = "DESCRIPTION";
  /** The MEASURE_DISPLAY_FOLDER MDX property. */
  public static final String FOLDER = "MEASURE_DISPLAY_FOLDER";
  /** The FONT_FLAGS MDX property. */
  protected static final String FONT_FLAGS = "FONT_FLAGS";
  /** The FONT_NAME MDX property. */
  protected static final String FONT_NAME = "FONT_NAME";
  /** The FONT_SIZE MDX property. */
  protected static final String FONT_SIZE = "FONT_SIZE";
  /** The FORE_COLOR MDX property. */
  protected static final String FORE_COLOR = "FORE_COLOR";
  /** The FORMAT_STRING MDX property. */
  protected static final String FORMAT_STRING = "FORMAT_STRING";
  /** The SOLVE_ORDER MDX property. */
  protected static final String SOLVE_ORDER = "SOLVE_ORDER";
  /** The VISIBLE MDX property. */
  protected static final String VISIBLE = "VISIBLE";

  /**
   * Keys that have dedicated accessors. Any other key in the properties map counts as an
   * additional property in getAdditionalProperties and setAdditionalProperties.
   */
  protected static final Set<String> CORE_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(
      Arrays.asList("name", "expression", BACK_COLOR, CAPTION, COMPANION, DESCRIPTION, FOLDER, FONT_FLAGS, FONT_NAME,
                    FONT_SIZE, FORE_COLOR, FORMAT_STRING, SOLVE_ORDER, VISIBLE)));

  /** Default constructor. */
  public CalculatedMemberDescription() {
    super();
  }

  /**
   * Constructor.
   *
   * @param uniqueName Unique name
   * @param expression MDX expression
   */
  public CalculatedMemberDescription(final String uniqueName, final String expression) {
    super();
    this.setUniqueName(uniqueName);
    this.setExpression(expression);
  }

  /**
   * Creates a new {@link CalculatedMemberDescription} using the given {@link Map of properties}.
   *
   * @param properties the map of properties
   */
  public CalculatedMemberDescription(final Map<String, String> properties) {
    super(properties);
  }

  /**
   * Copy constructor.
   *
   * @param toCopy the {@link ICalculatedMemberDescription} to copy.
   */
  public CalculatedMemberDescription(ICalculatedMemberDescription toCopy) {
    // Goes through asMap, so a copy of any implementation ends up as one flat property map.
    super(asMap(toCopy));
  }

  /**
   * Creates a {@link ICanStartBuildingCalculatedMember.ICalculatedMemberDescriptionBuilder}.
   *
   * @return a {@link ICanStartBuildingCalculatedMember.ICalculatedMemberDescriptionBuilder}
   */
  public static ICanStartBuildingCalculatedMember.ICalculatedMemberDescriptionBuilder<ICalculatedMemberDescription> builder() {
    // The identity function means the builder hands back the built description as it is.
    return new ResultConsumerCalculatedMemberDescriptionBuilder<>(Function.identity());
  }

  @Override
  public String getUniqueName() {
    // Null until a name is set, as with the default constructor.
    return this.properties.get("name");
  }

  @Override
  public void setUniqueName(String value) {
    // setProperty("name", null) is routed here too, so a null name cannot be stored by any path.
    if (null == value) {
      throw new IllegalArgumentException("The unique name must not be null");
    }
    this.setProperty("name", value);

  }

  @Override
  public String getExpression() {
    return this.properties.get("expression");
  }

  @Override
  public void setExpression(String value) {
    if (null == value) {
      // The unique name in this message may itself be null if it has not been set yet.
      throw new IllegalArgumentException("The expression must not be null. unique name: " + this.getUniqueName());
    }
    this.setProperty("expression", value);
  }

  @Override
  public String getBackColorExpression() {
    return this.properties.get(BACK_COLOR);
  }

  @Override
  public void setBackColorExpression(String value) {
    this.setProperty(BACK_COLOR, value);
  }

  @Override
  public String getCaption() {
    return this.properties.get(CAPTION);
  }

  @Override
  public void setCaption(String value) {
    this.setProperty(CAPTION, value);
  }

  @Override
  public String getDescription() {
    return this.properties.get(DESCRIPTION);
  }

  @Override
  public void setDescription(String value) {
    this.setProperty(DESCRIPTION, value);
  }

  @Override
  public String getFolder() {
    return this.properties.get(FOLDER);
  }

  @Override
  public void setFolder(String value) {
    this.setProperty(FOLDER, value);
  }

  @Override
  public String getFontFlagsExpression() {
    return this.properties.get(FONT_FLAGS);
  }

  @Override
  public void setFontFlagsExpression(String value) {
    this.setProperty(FONT_FLAGS, value);
  }

  @Override
  public String getFontNameExpression() {
    return this.properties.get(FONT_NAME);
  }

  @Override
  public void setFontNameExpression(String value) {
    this.setProperty(FONT_NAME, value);
  }

  @Override
  public String getFontSizeExpression() {
    return this.properties.get(FONT_SIZE);
  }

  @Override
  public void setFontSizeExpression(String value) {
    this.setProperty(FONT_SIZE, value);
  }

  @Override
  public String getForeColorExpression() {
    return this.properties.get(FORE_COLOR);
  }

  @Override
  public void setForeColorExpression(String value) {
    this.setProperty(FORE_COLOR, value);
  }

  @Override
  public String getFormatStringExpression() {
    return this.properties.get(FORMAT_STRING);
  }

  @Override
  public void setFormatStringExpression(String value) {
    this.setProperty(FORMAT_STRING, value);
  }

  @Override
  public Integer getSolveOrder() {
    return this.getIntProperty(SOLVE_ORDER);
  }

  @Override
  public void setSolveOrder(Integer value) {
    // A null value removes the key, so getSolveOrder then returns null.
    this.setProperty(SOLVE_ORDER, value);
  }

  @Override
  public Boolean isVisible() {
    // Boolean.valueOf gives true only for "true", ignoring case. Any other stored text, such as
    // "yes", reads as false.
    return this.geBooleanProperty(VISIBLE);
  }

  @Override
  public void setVisible(Boolean visible) {
    this.setProperty(VISIBLE, visible);
  }

  @Override
  public String getCompanion() {
    return this.properties.get(COMPANION);
  }

  @Override
  public void setCompanion(String value) {
    this.setProperty(COMPANION, value);
  }

  /**
   * Returns an int value of a property
   *
   * @param name property name
   * @return int value, null if undefined
   */
  protected Integer getIntProperty(String name) throws IxdaRoRuntimeException {
    // Null when the key is absent. Integer.valueOf does not trim, so "10" gives 10 but " 10"
    // throws IxdaRoRuntimeException.
    String value = this.properties.get(name);
    if (null == value) {
      return null;
    }
    try {
      return Integer.valueOf(value);
    } catch (NumberFormatException e) {
      throw new IxdaRoRuntimeException(e,
          "Expected an int for the property {0} of the calculated member {1} but was {2}",
          name,
          this.getUniqueName(),
          value);
    }
  }

  /**
   * Returns a boolean value of a property
   *
   * @param name property name
   * @return boolean value, null if undefined
   */
  protected Boolean geBooleanProperty(String name) {
    final String value = this.properties.get(name);
    if (null == value) {
      return null;
    } else {
      return Boolean.valueOf(value);
    }
  }

  @Override
  public Map<String, String> getAdditionalProperties() {
    // The returned map is a fresh copy with the core keys removed. Editing it does not change this
    // description.
    final Map<String, String> map = new HashMap<>(this.properties);
    for (final String p : CORE_PROPERTIES) {
      map.remove(p);
    }
    return map;
  }

  @Override
  public void setAdditionalProperties(Map<String, String> properties) {
    // Replaces rather than merges: every non-core key is dropped first. putAll then writes
    // straight into the map, so a core key in the argument overwrites that core property as well.
    final Iterator<String> it = this.properties.keySet().iterator();
    while (it.hasNext()) {
      if (!CORE_PROPERTIES.contains(it.next())) {
        it.remove();
      }
    }
    this.properties.putAll(properties);
  }

  /**
   * Adds an additional property to the member description.
   *
   * @param key the key to add.
   * @param value the value for the key.
   */
  public void addAdditionalProperty(final String key, final String value) {
    // Nothing restricts the key to non-core names. Passing "name" or "expression" sets that core
    // property.
    this.setProperty(key, value);
  }

  @Override
  public void setProperty(final String name, final String value) {
    // The name and the expression cannot be set to null
    if (null == value) {
      // A null name or expression is sent to its setter, which throws IllegalArgumentException,
      // instead of reaching the parent's setProperty.
      if ("name".equals(name)) {
        this.setUniqueName(value);
        return;
      } else if ("expression".equals(name)) {
        this.setExpression(value);
        return;
      }  // else fallback to super
    }

    super.setProperty(name, value);
  }

  /**
   * Stored in decimal form, for example 5 becomes "5". Null removes the key instead of storing
   * anything.
   */
  protected void setProperty(final String name, final Integer value) {

    if (null != value) {
      this.properties.put(name, value.toString());
    } else {
      this.properties.remove(name);
    }
  }

  /**
   * Stored as "true" or "false". Null removes the key.
   */
  protected void setProperty(final String name, final Boolean value) {

    if (null != value) {
      this.properties.put(name, value.toString());
    } else {
      this.properties.remove(name);
    }
  }

  /**
   * Checks run in this order: unique name present, unique name shaped like an MDX unique name,
   * expression present, and solve order readable. A solve order that is not an int throws
   * IxdaRoRuntimeException from getSolveOrder, not DescriptionException.
   */
  @Override
  public void validate(final Object... parameters) throws DescriptionException {
    final String uniqueName = this.getUniqueName();
    if (uniqueName == null) {
      throw new DescriptionException("The calculated member's unique name is null.");
    }

    // verify the uniqueName is an actual MDX uniqueName (at least two entries between "[...]")
    if (!(uniqueName.startsWith("[") && uniqueName.endsWith("]") && uniqueName.indexOf("[", 1) >= 0)) {
      // For example, "[Measures].[Total]" passes, while "[Total]" and "Measures.Total" fail.
      throw new DescriptionException(uniqueName + " is not a real unique name.");
    }
    if (this.getExpression() == null) {
      throw new DescriptionException("The expression of the calculated member " + uniqueName + " is null.");
    }

    // now check the solveOrder
    this.getSolveOrder();
  }

  @Override
  public CalculatedMemberDescription clone() {
    return (CalculatedMemberDescription) super.clone();
  }

  /**
   * For this concrete class the raw map is copied, additional keys included. For other
   * implementations the additional properties go in first and the core getters then overwrite
   * them, so a core value wins over a same-named additional key. Null values are left out.
   */
  public static Map<String, String> asMap(final ICalculatedMemberDescription desc) {
    if (desc instanceof CalculatedMemberDescription) {
      return new HashMap<>(((CalculatedMemberDescription) desc).properties);
    }

    final Map<String, String> map = new HashMap<>();
    map.putAll(desc.getAdditionalProperties());

    String v;
    if (null != (v = desc.getUniqueName())) {
      map.put("name", v);
    }
    if (null != (v = desc.getExpression())) {
      map.put("expression", v);
    }
    if (null != (v = desc.getBackColorExpression())) {
      map.put(BACK_COLOR, v);
    }
    if (null != (v = desc.getCaption())) {
      map.put(CAPTION, v);
    }
    if (null != (v = desc.getCompanion())) {
      map.put(COMPANION, v);
    }
    if (null != (v = desc.getDescription())) {
      map.put(DESCRIPTION, v);
    }
    if (null != (v = desc.getFolder())) {
      map.put(FOLDER, v);
    }
    if (null != (v = desc.getFontFlagsExpression())) {
      map.put(FONT_FLAGS, v);
    }
    if (null != (v = desc.getFontNameExpression())) {
      map.put(FONT_NAME, v);
    }
    if (null != (v = desc.getFontSizeExpression())) {
      map.put(FONT_SIZE, v);
    }
    if (null != (v = desc.getForeColorExpression())) {
      map.put(FORE_COLOR, v);
    }
    if (null != (v = desc.getFormatStringExpression())) {
      map.put(FORMAT_STRING, v);
    }
    if (null != desc.getSolveOrder()) {
      map.put(SOLVE_ORDER, desc.getSolveOrder().toString());
    }
    if (null != desc.isVisible()) {
      map.put(VISIBLE, desc.isVisible().toString());
    }
    return map;
  }

}
