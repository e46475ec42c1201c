package com.syvirel.biz.pivot.context.impl;

import com.selsaren.logging.MessagesCore;
import com.selsaren.pivot.util.impl.MdxNamingUtil;
import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatterFactory;
import com.syvirel.biz.pivot.cube.formatter.impl.IdentityCubeFormatter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.INamedSetDescription;
import com.syvirel.biz.pivot.definitions.impl.CalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiDescription;
import com.syvirel.biz.pivot.definitions.impl.NamedSetDescription;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.format.IPatternFormatter;
import com.syvirel.fwk.format.impl.ALocalizable;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.fwk.util.MessageUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility methods for {@link IMdxContext}.
 *
 */
public class MdxContextUtil {

  /** Logger */
  private static Logger logger = MessagesCore.getLogger(MdxContextUtil.class);

  /**
   * Parses the specified {@link String} to a {@link Locale} value.
   *
   * @param expression
   *          The {@link String} representation of a {@link Locale}.
   *
   * @return A {@link Locale}
   */
  public static Locale parseLocale(String expression) {
    // Expects a hyphenated language tag such as "fr-FR". A null expression throws
    // NullPointerException.
    return Locale.forLanguageTag(expression);
  }

  /**
   * Creates a Cube Formatter using the specified {@link IActivePivot} and {@link IMdxContext} settings.
   *
   * @param pivot
   *          an {@link IActivePivot} to use for retrieving the default cube formatter information.
   * @param _ctx
   *          a {@link IMdxContext} to use for finding out the plugin key.
   * @return a {@link ICubeFormatter}
   */
  public static ICubeFormatter createCubeFormatter(IActivePivot pivot, IMdxContext _ctx) {
    final IMdxContext defaultMdxContext = getCubeFormatters(pivot);
    // A null context falls back to the defaults built from the pivot's measure and level
    // formatters.
    final IMdxContext ctx = _ctx == null ? defaultMdxContext : _ctx.intersect(defaultMdxContext);
    // "MDX_CONTEXT" is the plugin key used when the context names no cube formatter.
    final String pluginKey = get(ctx.getCubeFormatter(), "MDX_CONTEXT");
    ICubeFormatterFactory factory = Registry.getPlugin(ICubeFormatterFactory.class).valueOf(pluginKey);

    if (factory == null) {
      logger.warning("No " + ICubeFormatterFactory.class.getName() + " with key " + pluginKey
          + ". Available: " + Registry.getPlugin(ICubeFormatterFactory.class).values() + ". "
          + IdentityCubeFormatter.class.getName() + " is used instead.");
      // An unknown key is logged with the available keys, and an identity formatter is returned,
      // so this method never returns null.
      return new IdentityCubeFormatter(pivot.getId());
    } else {
      return factory.create(pivot.getId(), ctx);
    }
  }

  /**
   * Creates a Formatter from a format string and a locale.
   *
   * @param format
   *           The format string. Like DecimalFormatter[#,###.##].
   * @param locale
   *           the locale
   *
   * @return A {@link IFormatter}
   */
  public static IFormatter createFormatter(String format, Locale locale) {
    // "DecimalFormatter[#,###.##]" splits into "DecimalFormatter" and "#,###.##". With no
    // brackets, or with empty ones as in "X[]", the pattern is null. A pattern containing a
    // bracket is cut at that bracket.
    String[] groups = format.split("\\[|\\]");
    String plugin = groups[0];
    String pattern = groups.length > 1 ? groups[1] : null;

    IFactoryValue<IFormatter> factory = Registry.getExtendedPlugin(IFormatter.class).valueOf(plugin);
    if (factory == null) {
      logger.log(Level.WARNING, "There is no formatter associated with plugin key " + plugin);
      // An unknown plugin gives null rather than an exception, so callers must handle null.
      return null;
    }

    try {
      IFormatter formatter;
      // Only localizable implementations receive the locale. Others are built from the pattern
      // alone, or with no arguments.
      if (ALocalizable.class.isAssignableFrom(factory.getImplementationClass())) {
        if (pattern != null)
          formatter = factory.create(locale, pattern);
        else
          formatter = factory.create(locale);
      } else if (pattern != null)
        formatter = factory.create(pattern);
      else
        formatter = factory.create();
      return formatter;
    } catch (RuntimeException e) {
      // Construction failures are logged and mapped to null, the same as an unknown key.
      logger.log(Level.WARNING, MessageUtil.formMessage(
          "Exception while instantiating the formatter {0} with the optional pattern {1}.", plugin, pattern), e);
      return null;
    }
  }

  /**
   * Return a string representing the formatter.
   *
   * @param formatter
   *          the formatter to translate
   *
   * @return the plugin key of the formatter and the optional pattern
   *
   * @see #createFormatter(String, Locale)
   */
  public static String formatterToString(IFormatter formatter) {
    String plugin = formatter.getType();
    if (formatter instanceof IPatternFormatter) {
      String pattern = ((IPatternFormatter) formatter).getPattern();
      if (pattern != null) {
        // Produces the form createFormatter reads back, for example "DecimalFormatter[#,###.##]".
        return plugin + "[" + pattern + "]";
      } else {
        return plugin;
      }
    } else {
      return plugin;
    }
  }

  /**
   * Returns the aggressive formula evaluation boolean property.
   *
   * @param ctx
   *            An {@link IMdxContext} to get the required value.
   *
   * @return {@code true} if the optimization has to be done, {@code false} otherwise.
   */
  public static boolean getAggressiveFormulaEvaluation(IMdxContext ctx) {
    return get(ctx.getAggressiveFormulaEvaluation(), true);
  }

  public static int getAxisPositionLimit(IMdxContext ctx) {
    // -1 is returned when the context leaves this limit unset.
    return get(ctx.getAxisPositionLimit(), -1);
  }

  public static boolean getCaseSensitive(IMdxContext ctx) {
    return get(ctx.getCaseSensitive(), true);
  }

  public static boolean getDisableEpochDimension(IMdxContext ctx) {
    return get(ctx.getDisableEpochDimension(), false);
  }

  public static boolean getIgnoreInvalidMembers(IMdxContext ctx) {
    return get(ctx.getIgnoreInvalidMembers(), true);
  }

  public static boolean getLightCrossJoinEnabled(IMdxContext ctx) {
    return get(ctx.getLightCrossJoinEnabled(), true);
  }

  public static boolean getMemberNamePathStyleEnabled(IMdxContext ctx) {
    return get(ctx.getMemberNamePathStyleEnabled(), true);
  }

  public static boolean getDisableMdxCompilation(IMdxContext ctx) {
    return get(ctx.getDisableMdxCompilation(), false);
  }

  /**
   * Returns the value of an additional property or {@code defaultValue} if it was not set.
   *
   * @param ctx
   *            An {@link IMdxContext} to get the required value.
   * @param additionalPropertyName
   *            The key of the additional property.
   * @param defaultValue
   *            The default value of the additional property.
   *
   * @return The additional property value.
   */
  public static String getAdditionalProperty(IMdxContext ctx, String additionalPropertyName, String defaultValue) {
    // getAdditionalProperties() must not return null here. Only a missing entry falls back to
    // defaultValue.
    return get(ctx.getAdditionalProperties().get(additionalPropertyName), defaultValue);
  }

  public static int getResultLimit(IMdxContext ctx) {
    return get(ctx.getResultLimit(), -1);
  }

  public static void addCalculatedMember(IMdxContext ctx, ICalculatedMemberDescription desc) {
    // Validation runs before anything is written, so an invalid description leaves the context
    // unchanged.
    desc.validate();
    Map<String, String> values = CalculatedMemberDescription.asMap(desc);
    StringBuilder key = new StringBuilder();
    // Dots are stripped because they separate segments of flat keys: "[Measures].[X]" becomes the
    // single segment "[Measures][X]", which getContextKey can cut out.
    key.append(desc.getUniqueName().replace(".", ""));
    Map<String, String> member = new HashMap<>(values.size());
    // Entries are built in a separate map under the "member" prefix, then added to the context in
    // one putAll.
    StringMapRepositoryAdapter adapter = new StringMapRepositoryAdapter("member" , member);
    adapter.putInRepository(key.toString(), values);
    ctx.putAll(member);
  }

  public static boolean removeCalculatedMember(IMdxContext ctx, String uniqueName) {
    // Lookup is by the stored ".name" value, i.e. the unique name, not by the stripped key.
    return removeElement(ctx, "member", uniqueName);
  }

  public static void addNamedSet(IMdxContext ctx, INamedSetDescription desc) {
    desc.validate();
    Map<String, String> values = NamedSetDescription.asMap(desc);
    StringBuilder key = new StringBuilder();
    key.append(desc.getUniqueName().replace(".", ""));
    Map<String, String> member = new HashMap<>(values.size());
    StringMapRepositoryAdapter adapter = new StringMapRepositoryAdapter("set" , member);
    adapter.putInRepository(key.toString(), values);
    ctx.putAll(member);
  }

  public static boolean removeNamedSet(IMdxContext ctx, String uniqueName) {
    return removeElement(ctx, "set", uniqueName);
  }

  public static void addKpi(IMdxContext ctx, IKpiDescription kpi) {
    kpi.validate();
    Map<String, String> values = KpiDescription.asContext(kpi);
    String key = kpi.getUniqueName().replace(".", "");
    Map<String, String> member = new HashMap<>(values.size());
    StringMapRepositoryAdapter adapter = new StringMapRepositoryAdapter("kpi" , member);
    adapter.putInRepository(key, values);
    ctx.putAll(member);
  }

  public static boolean removeKpi(IMdxContext ctx, String name) {
    return removeElement(ctx, "kpi", name);
  }

  /**
   * Utility method to remove an element from the context
   *
   * @param ctx
   *          the context
   * @param prefix
   *          the prefix of the element (like "kpi","member",...)
   * @param name
   *          the name of the element to remove
   *
   * @return true if something was removed; false otherwise
   */
  private static boolean removeElement(IMdxContext ctx, String prefix, String name) {
    String toRemove = getContextKey(ctx, prefix, name);
    if(null == toRemove){
      return false;
    }else{
      // A null prefix makes the adapter remove the full "prefix.segment" key found above.
      StringMapRepositoryAdapter adapter = new StringMapRepositoryAdapter(null, ctx);
      return adapter.removeMap(toRemove);
    }
  }

  /**
   * Finds the key prefix of the context element whose name is the given unique name
   *
   * @param ctx
   *          the context to search in
   * @param prefix
   *          prefix of the key
   * @param uniqueName
   *          name to find
   *
   * @return the key prefix of the matching element if any or null.
   */
  public static String getContextKey(IMdxContext ctx, String prefix, String uniqueName) {
    String start = prefix + ".";
    String end = ".name";

    for (Map.Entry<String, String> entry : ctx.entrySet()) {
      String key = entry.getKey();
      // "member.[Measures][X].name" with the value "[Measures].[X]" yields "member.[Measures][X]".
      // When several keys match, the first in iteration order wins.
      if (key.endsWith(end) && uniqueName.equals(entry.getValue()) && key.startsWith(start)) {
        int index = key.indexOf('.', start.length()); // find first
        // A key like "member.name" has no segment between the prefix and ".name", so it is
        // skipped.
        if (index < 0) {
          continue;
        }
        return key.substring(0, index);
      }
    }
    return null;
  }

  /** Default value when the context element is null */
  private static <T> T get(T b, T defaultValue) {
    // The default applies only to null. Any set value, including false or 0, is kept.
    return b == null ? defaultValue : b;
  }

  /** Creates A context based upon the formatters defined on the pivot in parameter */
  private static IMdxContext getCubeFormatters(final IActivePivot pivot) {
    final Map<String, String> formatters = new HashMap<>();
    pivot.getHierarchies().forEach(h -> {
      if (HierarchiesUtil.isMeasureHierarchy(h)) {
        // Measure formatters are keyed by measure unique name and level formatters by level unique
        // name. Entries without a default formatter are left out.
        h.retrieveMembers(0).forEach(m -> {
          String key = ((IMeasureMember) m).getDefaultFormatter();
          if (key != null) {
            formatters.put(MdxNamingUtil.measureUniqueName(m.getName()), key);
          }
        });
      } else {
        for (ILevel l : h.getLevels()) {
          ILevelInfo levelInfo = l.getLevelInfo();
          String key = levelInfo.getDefaultFormatter();

          if (key != null) {
            formatters.put(MdxNamingUtil.levelUniqueName(levelInfo), key);
          }
        }
      }
    });
    String epochlevelFormatter = pivot.getDescription().getEpochDimensionDescription().getEpochLevelFormatter();
	String branchLeveLFormatter = pivot.getDescription().getEpochDimensionDescription().getBranchLevelFormatter();
	
    // The epoch and branch levels get a formatter only when the epoch dimension description sets
    // one.
    if (epochlevelFormatter != null) {
      formatters.put(MdxNamingUtil.quote(IDimension.EPOCH_DIMENSION_NAME, IHierarchy.EPOCH_HIERARCHY_NAME, "Epoch"),
                     epochlevelFormatter);
    }
    if (branchLeveLFormatter != null) {
  	  formatters.put(MdxNamingUtil.quote(IDimension.EPOCH_DIMENSION_NAME, IHierarchy.EPOCH_HIERARCHY_NAME, "Branch"),
  			         branchLeveLFormatter);
    }

    final MdxContext mdxContext = new MdxContext();
    mdxContext.setFormatters(formatters);
    return mdxContext;
  }
}
