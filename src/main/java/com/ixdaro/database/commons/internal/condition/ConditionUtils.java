package com.ixdaro.database.commons.internal.condition;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.store.Types;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Utils class for manipulating conditions.
 * <p>
 * This class offers the ability to rewrite a condition into the minimal form.
 * </p>
 */
public class ConditionUtils {

  /** Utils class: no instantiation allowed. */
  private ConditionUtils() {}

  /**
   * Optimizes a condition by comparing to the expected type and reducing the number of sub
   * conditions of {@link ImplementationCode#AND} and {@link ImplementationCode#OR} conditions.
   *
   * @param condition The condition to optimize.
   * @param entityResolver The entity resolver
   * @param baseTableName The name of the table the field paths of the condition start from.
   * @return A condition that is equivalent to the one passed as a parameter, though is more or less
   *     efficient to evaluate.
   */
  public static ICondition optimize(
      final ICondition condition,
      final IDatabaseSchemaEntityResolver entityResolver,
      final String baseTableName) {
    // Operands are checked and cast before rewriting, so the mergers only see operands already
    // converted to their field's type.
    final var castCondition = checkTypeAndMaybeCast(condition, entityResolver, baseTableName);
    return ConditionUtils.reWrite(castCondition);
  }

  /**
   * Rewrites a condition : {@link ImplementationCode#AND} and {@link ImplementationCode#OR}.
   * conditions are merged.
   * <p>
   * Examples: {@code AND(AND(c1,c2),c3)} becomes {@code AND(c1,c2,c3)} {@code OR(c1,
   * OR(c2,c3))}
   * becomes {@code OR(c1,c2,c3)}.
   *
   * @param condition The condition to rewrite.
   *
   * @return A condition that is equivalent to the one passed as a parameter, though is more or less
   * efficient to evaluate.
   */
  public static ICondition reWrite(final ICondition condition) {
    if (isMultipleCondition(condition)) {
      final var cc = (IConstantCondition) condition;
      final var code = cc.getImplementationCode();
      final List<ICondition> rwSubConditions = new ArrayList<>();

      reWrite(condition, code, rwSubConditions);
      // Any code other than AND reaching this point is OR, because isMultipleCondition admits only
      // those two.
      final IConditionMerger merger =
          code == ImplementationCode.AND ? AndConditionMerger.INSTANCE : OrConditionMerger.INSTANCE;

      // The merger runs only after the whole same-code subtree is flattened, so conditions on one
      // field from different nesting levels can be merged together.
      return merger.mergeConditions(rwSubConditions);
    } else {
      return condition;
    }
  }

  /**
   * Rewrites a condition.
   *
   * @param childCondition An {@link ImplementationCode#AND} or {@link ImplementationCode#OR}
   *     condition or not.
   * @param parentCode The {@link ImplementationCode} type of the parent of the current condition.
   * @param otherChildren Other children of the parent.
   *
   * @see #reWrite(ICondition)
   */
  protected static void reWrite(final ICondition childCondition,
      final ImplementationCode parentCode,
      final List<ICondition> otherChildren) {
    // This only runs with assertions enabled. Callers pass only AND or OR.
    assert parentCode == ImplementationCode.AND || parentCode == ImplementationCode.OR;

    // Only children with the parent's own code are flattened. An OR under an AND is rewritten on
    // its own and stays a single child, so AND(c1, OR(c2, c3)) collects c1 and OR(c2, c3).
    if (BaseConditions.isConstantCondition(childCondition, parentCode)) {
      // Meaning a condition of the same type as the parent: AND, OR.
      final var multiCondition = (IConstantCondition) childCondition;

      for (final var child : multiCondition.getSubConditions()) {
        reWrite(child, parentCode, otherChildren);
      }
    } else {
      // Simply adding a re-written version of the condition.
      otherChildren.add(ConditionUtils.reWrite(childCondition));
    }
  }

  private static IConstantCondition checkContainsIgnoreCaseCondition(final IConstantCondition condition) {
    final Object operand = condition.getOperand();

    // A null operand is accepted here.
    if (operand != null && !(operand instanceof String)) {
      throw new IxdaRoRuntimeException(
          "A CONTAINS_IGNORE_CASE condition should have an operand of type String, but found "
              + operand.getClass());
    }
    return condition;
  }

  private static Object checkAndMaybeCastOperand(
      final List<FieldPath> fieldPaths,
      final Object operand,
      final IDatabaseSchemaEntityResolver entityResolver,
      final String baseTableName) {

    // Only single-field conditions with a non-null operand are checked. Multi-field conditions and
    // array-typed fields keep their operand as given.
    if (fieldPaths.size() == 1 && operand != null) {
      final var reachableField = new ReachableField(baseTableName, fieldPaths.get(0));
      final var tableField = entityResolver.getField(reachableField);
      if (tableField.getType().isArray()) {
        return operand;
      }
      switch (Types.getContentType(tableField.getType().getDataType())) {
        case Types.CONTENT_INT: {
          // Integer
          return checkAndCastToInt(operand, reachableField);
        }
        case Types.CONTENT_LONG: {
          // Long
          return checkAndCastToLong(operand, reachableField);
        }
        // Any Number is accepted without conversion.
        case Types.CONTENT_FLOAT:
        case Types.CONTENT_DOUBLE: {
          return checkDecimal(operand, reachableField);
        }
        case Types.CONTENT_OBJECT: {
          final Class<?> fieldDataClass = tableField.getType().getDataClass();
          // Instant fields also accept ZonedDateTime. Other object fields need the exact class, so
          // an instance of a subclass is rejected.
          if (fieldDataClass.equals(Instant.class)) {
            return checkAndCastToInstant(operand, reachableField);
          } else {
            return checkObject(operand, reachableField, tableField.getType().getDataClass());
          }
        }
        case Types.CONTENT_STRING: {
          return checkString(operand, reachableField);
        }
        // Content types not listed keep the operand unchanged.
        default: {
          return operand;
        }
      }
    }

    return operand;
  }

  private static RuntimeException onWrongType(
      final Class<?> operandClass,
      final Class<?> fieldClass,
      final ReachableField field) {
    return new IxdaRoRuntimeException(
        "Found the incompatible "
            + operandClass
            + " for a condition on the field "
            + field
            + " with "
            + fieldClass);
  }

  private static Collection<?> checkAndMaybeCastCollection(
      final Collection<?> operand,
      final UnaryOperator<Object> checkOperandElement,
      final ReachableField field) {
    if (operand instanceof List) {
      // Only List and Set operands are accepted; other collections throw. Each element goes
      // through the same check, so nested collections are converted too. A Set can shrink: {1, 1L}
      // on a long field becomes {1L}.
      return operand.stream().map(checkOperandElement).collect(Collectors.toList());
    } else if (operand instanceof Set) {
      return operand.stream().map(checkOperandElement).collect(Collectors.toSet());
    } else {
      throw new IxdaRoRuntimeException(
          "Illegal collection type " + operand.getClass() + " for condition on field " + field);
    }
  }

  private static Object checkAndCastToInt(final Object operand, final ReachableField field) {
    if (operand == null) {
      return null;
    } else if (operand instanceof Integer) {
      return operand;
    } else if (operand instanceof Long) {
      // Only values within the int range become ints. Others stay Long, so that they equal no
      // value of the field rather than losing their high bits: 4294967297L is not read as 1.
      final long value = (Long) operand;
      return value == (int) value ? Integer.valueOf((int) value) : operand;
    } else if (operand instanceof Collection) {
      return checkAndMaybeCastCollection((Collection<?>) operand,
          o -> checkAndCastToInt(o, field),
          field);
    }
    throw onWrongType(operand.getClass(), Integer.class, field);
  }

  private static Object checkAndCastToLong(final Object operand, final ReachableField field) {
    if (operand == null) {
      return null;
    } else if (operand instanceof Integer) {
      return ((Integer) operand).longValue();
    } else if (operand instanceof Long) {
      return operand;
    } else if (operand instanceof Collection) {
      return checkAndMaybeCastCollection((Collection<?>) operand,
          o -> checkAndCastToLong(o, field),
          field);
    }
    throw onWrongType(operand.getClass(), Long.class, field);
  }

  private static Object checkString(final Object operand, final ReachableField field) {
    if (operand == null) {
      return null;
    } else if (operand instanceof String) {
      return operand;
    } else if (operand instanceof Collection) {
      return checkAndMaybeCastCollection((Collection<?>) operand,
          o -> checkString(o, field),
          field);
    }
    throw onWrongType(operand.getClass(), String.class, field);
  }

  private static Object checkDecimal(final Object operand, final ReachableField field) {
    if (operand == null) {
      return null;
    } else if (operand instanceof Number) {
      return operand;
    } else if (operand instanceof Collection) {
      return checkAndMaybeCastCollection((Collection<?>) operand,
          o -> checkDecimal(o, field),
          field);
    }
    throw onWrongType(operand.getClass(), Number.class, field);
  }

  private static Object checkAndCastToInstant(final Object operand, final ReachableField field) {
    if (operand == null) {
      return null;
    } else if (operand instanceof Instant) {
      return operand;
    } else if (operand instanceof ZonedDateTime) {
      // Converts to the same instant; the zone is dropped.
      return ((ZonedDateTime) operand).toInstant();
    } else if (operand instanceof Collection) {
      return checkAndMaybeCastCollection((Collection<?>) operand,
          o -> checkAndCastToInstant(o, field),
          field);
    }
    throw onWrongType(operand.getClass(), Instant.class, field);
  }

  private static Object checkObject(
      final Object operand,
      final ReachableField field,
      final Class<?> fieldDataClass) {
    if (operand == null) {
      return null;
    } else if (operand.getClass().equals(fieldDataClass)) {
      return operand;
    } else if (operand instanceof Collection) {
      return checkAndMaybeCastCollection((Collection<?>) operand,
          o -> checkObject(o, field, fieldDataClass),
          field);
    }
    throw onWrongType(operand.getClass(), fieldDataClass, field);
  }

  /**
   * Checks a condition against the expected field types, casting its operands where possible.
   *
   * @param condition The condition to check.
   * @param entityResolver The entity resolver
   * @param baseTableName The name of the table the field paths of the condition start from.
   * @return A condition that is equivalent to the one passed as a parameter, with operands cast to
   *     the types of their fields.
   */
  public static ICondition checkTypeAndMaybeCast(
      final ICondition condition,
      final IDatabaseSchemaEntityResolver entityResolver,
      final String baseTableName) {
    // Only ConstantCondition trees are checked. Dynamic and other conditions, and everything below
    // them, are returned untouched.
    if (condition instanceof ConstantCondition) {
      final var constantCondition = (ConstantCondition) condition;

      // CONTAINS_IGNORE_CASE returns early. Its field type is never looked up, its sub-conditions
      // are not visited, and the same instance is returned.
      if (constantCondition.getImplementationCode().equals(ImplementationCode.CONTAINS_IGNORE_CASE)) {
        return checkContainsIgnoreCaseCondition(constantCondition);
      }

      final List<ICondition> subConditions =
          constantCondition
              .getSubConditionsAsList()
              .stream()
              .map((c) -> checkTypeAndMaybeCast(c, entityResolver, baseTableName))
              .collect(Collectors.toUnmodifiableList());
      final Object castOperand = checkAndMaybeCastOperand(
          constantCondition.getFieldPaths(),
          constantCondition.getOperand(), entityResolver,
          baseTableName);
      return new ConstantCondition(constantCondition.getFieldPaths(),
          subConditions,
          castOperand,
          constantCondition.getImplementationCode());
    } else {
      return condition;
    }
  }

  /**
   * @return {@code true} if and only if the passed condition is an {@link ImplementationCode#AND} or
   *     {@link ImplementationCode#OR} type
   */
  protected static boolean isMultipleCondition(final ICondition cd) {

    return BaseConditions.isBaseCondition(cd, ImplementationCode.AND)
        || BaseConditions.isBaseCondition(cd, ImplementationCode.OR);
  }

  /**
   * Conditions merger interface.
   * <p>
   * This merger is used when a tree of 'OR || AND' conditions is rewritten to a one level tree.
   */
  public interface IConditionMerger {

    /**
     * Merges a set of {@link ICondition}s in a smaller set (or one) or more efficient conditions.
     *
     * @param conditions The conditions to merge.
     *
     * @return A condition that merges other conditions.
     */
    ICondition mergeConditions(List<ICondition> conditions);
  }

  /** Base abstract conditions merger. */
  protected abstract static class AConditionMerger implements IConditionMerger {

    /**
     * Method called internally when two constant conditions can be merged.
     *
     * @param condition The first condition to merge.
     * @param otherCondition The second condition to merge.
     *
     * @return The resulting merged condition.
     */
    protected abstract IConstantCondition merge(
        IConstantCondition condition,
        IConstantCondition otherCondition);

    /**
     * Checks if two conditions can be merged.
     *
     * @param condition The first condition to merge.
     * @param otherCondition The second condition to merge.
     *
     * @return {@code true} if one can merge the two conditions together.
     */
    protected abstract boolean canMerge(
        final IConstantCondition condition,
        final IConstantCondition otherCondition);

    /**
     * Combines some specified conditions to build the final condition.
     *
     * @param conditions The conditions to combine.
     *
     * @return The final condition.
     */
    protected abstract ICondition combineConditions(List<ICondition> conditions);

    @Override
    public ICondition mergeConditions(final List<ICondition> conditions) {
      // Each value is either one condition or a list of them. The LinkedHashMap keeps keys in
      // first-seen order, so the output follows the first appearance of each field or field list.
      final Map<Object, Object> condsByFields = groupConditionsByFields(conditions);

      final List<ICondition> conditionsToAnd = new ArrayList<>(conditions.size());

      for (final var entry : condsByFields.entrySet()) {
        final Object key = entry.getKey();

        // Checking if the conditions are on a single field.
        if (key instanceof FieldPath) {
          final Object value = entry.getValue();

          if (value instanceof ICondition) {
            // Only one condition for this field.
            conditionsToAnd.add((ICondition) value);
          } else {
            // Some (two or more) conditions for this field.

            @SuppressWarnings("unchecked")
            final List<ICondition> fieldConditions = (List<ICondition>) value;
            // Constant conditions on one field are folded into the candidates they can merge with.
            // One that merges with none becomes a new candidate. Non-constant conditions go
            // straight to the output, ahead of this field's merged candidates.
            final List<IConstantCondition> candidateConditions = new ArrayList<>(1);

            // Merging the conditions.
            for (final var cond : fieldConditions) {
              if (cond instanceof IConstantCondition) {
                final var constantCond = (IConstantCondition) cond;
                final var it = candidateConditions.listIterator();
                boolean hasMerged = false;

                // TODO: if a could merge and b could merge, should the merging result contain a or b or both?
                while (it.hasNext()) {
                  final var candidateToMerge = it.next();

                  if (this.canMerge(constantCond, candidateToMerge)) {
                    it.set(this.merge(constantCond, candidateToMerge));
                    hasMerged = true;
                  }
                }

                if (!hasMerged) {
                  candidateConditions.add(constantCond);
                }
              } else {
                conditionsToAnd.add(cond);
              }
            }

            conditionsToAnd.addAll(candidateConditions);
          }
        } else {
          // Conditions on a list of fields.
          final Object value = entry.getValue();

          if (value instanceof ICondition) {
            // Only one condition for these fields.
            conditionsToAnd.add((ICondition) value);
          } else {
            // Two or more conditions for these fields.

            @SuppressWarnings("unchecked")
            final List<ICondition> multiConditions = (List<ICondition>) value;

            // Conditions on several fields are never merged, only passed through.
            conditionsToAnd.addAll(multiConditions);
          }
        }
      }

      return this.combineConditions(conditionsToAnd);
    }

    /**
     * Groups given conditions by field already present.
     * <p>
     * Please note that an extra {@link List} is created compared to the condition given as input.
     * This list will go away at the end of the condition merging process.
     * </p>
     *
     * @param conditions The conditions to group by field.
     *
     * @return A map of conditions that should be combined together.
     */
    protected Map<Object, Object> groupConditionsByFields(final List<ICondition> conditions) {
      final Map<Object, Object> conditionsByField = new LinkedHashMap<>(conditions.size());

      for (final var cond : conditions) {
        final var fields = cond.getFieldPaths();

        // A single field path is itself the key. Otherwise the whole list is the key, so [a, b]
        // and [b, a] form different groups.
        if (fields.size() == 1) {
          this.addConditionByKey(fields.get(0), cond, conditionsByField);
        } else {
          this.addConditionByKey(fields, cond, conditionsByField);
        }
      }

      return conditionsByField;
    }

    /**
     * Adds a condition by its key to a map of conditions.
     * <p>
     * We consider that there is a main condition per field/list of fields possible.
     * <p>
     * In order to make the function generic, we are working with {@link Object} instances.
     *
     * @param key The key to group on.
     * @param cond The condition instance to add.
     * @param condMap 'fields list -> conditions' association map.
     */
    protected void addConditionByKey(
        final Object key,
        final ICondition cond,
        final Map<Object, Object> condMap) {

      // Extracting conditions for the field.
      final Object currentConds = condMap.get(key);

      // Checking if there are a single or multiple conditions for that field
      // path.
      if (currentConds == null) {
        // A single condition for this field.
        // Keep that condition as it is.
        condMap.put(key, cond);
      } else if (currentConds instanceof ICondition) {
        // A second condition for this field.

        // Creating a new list for that field
        final List<ICondition> currentCondsList = new ArrayList<>();

        // A list is created only when a second condition arrives, so a field with one condition
        // stores that condition directly.
        currentCondsList.add((ICondition) currentConds);
        currentCondsList.add(cond);

        condMap.put(key, currentCondsList);
      } else if (currentConds instanceof List) {
        @SuppressWarnings("unchecked")
        List<ICondition> currentCondsList = (List<ICondition>) currentConds;

        currentCondsList.add(cond);
      } else {
        // Reached only if the map holds a value that is neither a condition nor a list.
        throw new IllegalStateException();
      }
    }
  }

  /** Conditions merger used for conditions composed by 'AND' type. */
  public static class AndConditionMerger extends AConditionMerger {

    /** staticly accessible unique instance. */
    public static final IConditionMerger INSTANCE = new AndConditionMerger();

    @Override
    public boolean canMerge(
        final IConstantCondition condition,
        final IConstantCondition otherCondition) {
      // Whether two conditions merge is decided by the first condition's code alone.
      return condition.getImplementationCode()
          .canMergeForAnd(otherCondition.getImplementationCode());
    }

    @Override
    public IConstantCondition merge(
        final IConstantCondition condition,
        final IConstantCondition otherCondition) {
      return condition.getImplementationCode().mergeForAnd(condition, otherCondition);
    }

    @Override
    protected ICondition combineConditions(final List<ICondition> conditions) {
      // Removes entries from the given list in place; mergeConditions passes a list it created
      // itself. A FALSE child returns FALSE at once. Examples: [TRUE, c1] gives c1, and [TRUE,
      // TRUE] gives TRUE.
      for (final var it = conditions.iterator(); it.hasNext(); ) {
        final var cd = it.next();

        if (BaseConditions.isTrueCondition(cd)) {
          // Removing any true condition.
          it.remove();
        } else if (BaseConditions.isFalseCondition(cd)) {
          // If one condition is false, the result will be false.
          return BaseConditions.FALSE;
        }
      }

      final int numConditions = conditions.size();

      if (numConditions == 0) {
        // Can happen if only 'TRUE' conditions are received as input.
        return BaseConditions.TRUE;
      } else if (numConditions == 1) {
        // A unique condition can be used directly.
        return conditions.get(0);
      } else {
        // Must use an 'and' to join the conditions.
        return BaseConditions.and(conditions);
      }
    }
  }

  /** Conditions merger used for conditions of 'OR' type. */
  public static class OrConditionMerger extends AConditionMerger {

    /** staticly accessible unique instance. */
    public static final IConditionMerger INSTANCE = new OrConditionMerger();

    @Override
    public boolean canMerge(
        final IConstantCondition condition,
        final IConstantCondition otherCondition) {
      return condition.getImplementationCode()
          .canMergeForOr(otherCondition.getImplementationCode());
    }

    @Override
    public IConstantCondition merge(
        final IConstantCondition condition,
        final IConstantCondition otherCondition) {
      return condition.getImplementationCode().mergeForOr(condition, otherCondition);
    }

    @Override
    protected ICondition combineConditions(final List<ICondition> conditions) {
      // The dual of the AND case: a TRUE child returns TRUE at once and FALSE children are
      // removed. Examples: [FALSE, c1] gives c1, and all FALSE gives FALSE.
      for (final var it = conditions.iterator(); it.hasNext(); ) {
        final var cd = it.next();

        if (BaseConditions.isTrueCondition(cd)) {
          // If one condition is always true, so is the resulting disjunction.
          return BaseConditions.TRUE;
        } else if (BaseConditions.isFalseCondition(cd)) {
          // Removing false conditions.
          it.remove();
        }
      }

      final int numConditions = conditions.size();

      if (numConditions == 0) {
        // Can happen if only 'FALSE' conditions are received as input.
        return BaseConditions.FALSE;
      } else if (numConditions == 1) {
        // A unique condition can be used directly.
        return conditions.get(0);
      } else {
        // Must use an 'or' to join the conditions.
        return BaseConditions.or(conditions);
      }
    }
  }
}
