package com.ixdaro.biz.pivot.impl;

import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.JustInTimeConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.store.ConfigurationException;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.filtering.IAccessor;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.ILogicalCondition;
import com.syvirel.fwk.filtering.IMultipleAccessor;
import com.syvirel.fwk.filtering.ISingleAccessor;
import com.syvirel.fwk.filtering.ISubCondition;
import com.syvirel.fwk.filtering.impl.FalseCondition;
import com.syvirel.fwk.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * ActivePivotConditionBuilder contains helper methods for building
 * named fact filters conditions.
 */
public class ActivePivotConditionBuilder {

  /** Private constructor. */
  private ActivePivotConditionBuilder() {
  }

  /**
   * Rewrite the cube condition so that it dominates on a single hierarchy,
   * withdrawing the conditions bound to non-joined fields.
   * Also throws exceptions in cases where its rewriting is unsupported,
   * ie. listeners over multiple hierarchies. This rewriting allows to have multiple static
   * listeners (ie. conditions applying on some specific hierarchies independently from a query).
   *
   * @param condition
   *          The cube condition to rewrite.
   * @param hierarchyFields
   *          The hierarchy fields defining the "hierarchy". Used as an anchor
   *          for condition rewriting.
   * @return The rewritten cube condition on a single hierarchy.
   * @throws ConfigurationException
   *           Throws an exception in cases where its rewriting is unsupported, ie. multiple
   *           listeners over multiple hierarchies.
   */
  public static ICondition rewriteConditionForHierarchy(ICondition condition,
      Set<String> hierarchyFields)
    throws ConfigurationException {
    // The check runs first so that a condition touching none of the hierarchy fields returns null
    // without being rewritten, and so without the exceptions the rewrite throws for unsupported
    // shapes.
    final boolean needRewrite = checkConditionAppliesToHierarchy(condition, hierarchyFields, 0);
    // Null means the condition does not concern this hierarchy, and callers must accept it.
    return needRewrite ? doRewriteConditionForHierarchy(condition, hierarchyFields, 0) : null;
  }

  /**
   * Checks whether the given condition applies a given hierarchy, ie. if at least one
   * field of the highest level of the condition is part of the given hierarchy.
   *
   * @param condition
   *          The condition to inspect.
   * @param hierarchyFields
   *          The hierarchy fields defining the "hierarchy".
   * @param depth
   *          The depth in the condition tree.
   * @return Whether the condition at the current depth is applying on the hierarchy.
   */
  /*package*/ static boolean checkConditionAppliesToHierarchy(ICondition condition,
      Set<String> hierarchyFields, int depth) {
    // A FalseCondition counts as applying to every hierarchy, so it always goes on to the rewrite.
    if (condition instanceof FalseCondition) {
      return true;
    }
    // One applying child is enough; the logical type (AND, OR or other) is not looked at here, and
    // depth is only passed down.
    if (condition instanceof ILogicalCondition) {
      final ILogicalCondition logCond = (ILogicalCondition) condition;
      for (final ICondition cond : logCond.getConditions()) {
        final boolean doesApply = checkConditionAppliesToHierarchy(cond, hierarchyFields, depth + 1);
        if (doesApply) {
          return true;
        }
      }
      return false;
    } else
    if (condition instanceof ISubCondition) {
      final ISubCondition subCond = (ISubCondition) condition;
      final IAccessor accessor = subCond.getAccessor();
      if (accessor instanceof ISingleAccessor) {
        final ISingleAccessor singleAccessor = (ISingleAccessor) accessor;
        // Only the first element of the property chain is compared, so a chained expression
        // matches on its root field.
        final String fieldName = singleAccessor.getProperty().getPropertyChain().get(0).getExpression();
        return hierarchyFields.contains(fieldName);
      } else {
        final IMultipleAccessor multiAccessor = (IMultipleAccessor) accessor;
        final IProperty[] properties = multiAccessor.getProperties();
        for (IProperty property : properties) {
          final String fieldName = property.getPropertyChain().get(0).getExpression();
          final boolean doesContain = hierarchyFields.contains(fieldName);
          if (doesContain) {
            return true;
          }
        }
        // None of the properties is a hierarchy field; an empty property array also returns false
        // here.
        return false;
      }
    } else {
      // Conditions of any other kind are reported as applying, so the rewrite sees them and
      // rejects them instead of dropping them.
      return true;
    }
  }

  /**
   * Rewrites the given condition for a given hierarchy and recursively build the rewritten
   * sub-conditions.
   *
   * @param condition
   *          The condition to rewrite to a given hierarchy.
   * @param hierarchyFields
   *          The hierarchy fields defining the "hierarchy".
   * @param depth
   *          The depth within the condition.
   * @return The rewritten condition.
   * @throws ConfigurationException
   *           Whenever a condition does not apply at any depth (not a ISubCondition or
   *           IMultipleSubCondition), throw an exception. Same if the ISubCondition /
   *           IMultipleSubCondition apply on both the hierarchy and another hierarchy.
   */
  private static ICondition doRewriteConditionForHierarchy(ICondition condition,
      Set<String> hierarchyFields, int depth)
    throws ConfigurationException {
    // Only a top-level AND is split. With hierarchy {a}, AND(eq(a), eq(b)) becomes eq(a), while
    // OR(eq(a), eq(b)) reaches the final throw.
    if (condition instanceof ILogicalCondition && ((ILogicalCondition) condition).getType().equals("AND") && depth == 0) {
      final ILogicalCondition logCond = (ILogicalCondition) condition;
      final List<ICondition> condList = new ArrayList<>();
      for (final ICondition cond : logCond.getConditions()) {
        // Children that do not touch the hierarchy come back null and are left out of the AND.
        final ICondition hierCond = doRewriteConditionForHierarchy(cond, hierarchyFields, depth + 1);
        if (hierCond != null) {
          condList.add(hierCond);
        }
      }
      // Two or more survivors get a new AND from the registry, one survivor is returned bare, and
      // none gives null.
      if (condList.size() > 1) {
        return Registry.getExtendedPluginValue(ILogicalCondition.class, "AND").create(condList);
      } else if (condList.size() == 1) {
        return condList.get(0);
      } else {
        return null;
      }
    } else
    if (condition instanceof ISubCondition) {
      final ISubCondition subCond = (ISubCondition) condition;
      final IAccessor accessor = subCond.getAccessor();
      if (accessor instanceof ISingleAccessor) {
        final ISingleAccessor singleAccessor = (ISingleAccessor) accessor;
        final String fieldName = singleAccessor.getProperty().getPropertyChain().get(0).getExpression();
        // A single-field leaf is either kept whole or dropped, and is never altered.
        if (!hierarchyFields.contains(fieldName)) {
          return null;
        } else {
          return condition;
        }
      } else {
        // Multi-field leaf: all fields in keeps it, all out drops it, and a mix throws.
        final IMultipleAccessor multiAccessor = (IMultipleAccessor) accessor;
        final IProperty[] properties = multiAccessor.getProperties();
        boolean hasOneOut = false;
        boolean hasOneIn = false;
        for (IProperty property : properties) {
          final String fieldName = property.getPropertyChain().get(0).getExpression();
          if (!hierarchyFields.contains(fieldName)) {
            hasOneOut = true;
          } else {
            hasOneIn = true;
          }
        }
        // Mixes of fields in and out of the hierarchy are only supported when joined by an AND
        if (hasOneIn && hasOneOut) {
          throw new ConfigurationException(
              MessageUtil.formMessage(
                  "The filtered cube condition {0} " +
                      "is on multiple listeners. This is not supported.", condition),
              MessageUtil.formMessage(
                  "The only supported pattern is AND(Condition1OnOneHierarchy, " +
                      "Condition2OnOneHierarchy, ...). Try to update your condition accordingly."
              ));
        } else
        if (hasOneIn) {
          // If all the conditions are on the hierarchy keep the condition
          return condition;
        } else {
          // A multiple accessor with no properties leaves both flags false and fails this
          // assertion when assertions are enabled.
          assert hasOneOut : "A multiple accessor cannot have 0 properties.";
          return null;
        }
      }
    } else {
      // This covers nested logical conditions, any top-level logical condition other than AND, and
      // a FalseCondition.
      throw new ConfigurationException(
          MessageUtil.formMessage(
              "The filtered cube condition {0} " +
                  "is on multiple listeners. This is not supported.", condition),
          MessageUtil.formMessage(
              "The only supported pattern is AND(Condition1OnOneHierarchy, " +
                  "Condition2OnOneHierarchy, ...). Try to update your condition accordingly."
          ));
    }
  }

  /**
   * Build a JIT compiled condition from the given conditionDefinition and selectionFields.
   * When there is no cube condition, all the listeners are active and filter no data.
   *
   * @param conditionDefinition
   *          The definition of the condition. Can be null in which case the static listener will
   *          here always be true.
   * @param selectionFields
   *          The selection fields used to compile the condition definition.
   * @return The JIT compiled condition.
   */
  public static com.selsaren.condition.ICondition buildConditionFromDefinition(ICondition conditionDefinition,
      List<AliasedField> selectionFields) {
    // A null definition yields TRUE, so every fact passes and the listener filters nothing.
    if (conditionDefinition == null) {
      return BaseConditions.TRUE;
    }
    return JustInTimeConditions.compileCondition(
        conditionDefinition,
        selectionFields
    );
  }

}
