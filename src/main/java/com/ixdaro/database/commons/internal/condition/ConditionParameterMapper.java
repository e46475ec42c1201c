package com.ixdaro.database.commons.internal.condition;

import com.ixdaro.database.api.schema.FieldPath;
import com.selsaren.condition.ICondition;
import com.selsaren.trove.impl.QIntSet;
import com.selsaren.util.impl.QfsLists;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ICondition parameters mapper.
 */
public class ConditionParameterMapper {

  /**
   * The original condition given at construction (may contains some parameters incompletely
   * defined).
   */
  protected final ICondition originalCondition;
  /**
   * The final condition when all its parameters are completely defined. If a parameter was
   * partially defined in {@link #originalCondition}, it will completely defined in this condition.
   * For instance, if the original condition is <code>Scd["A", $"p1"]</code>, the completed
   * condition would be {@code Scd["A", $("p1", 0)]}.
   */
  protected final ICondition completedCondition;
  /** Map from the parameter's name to its index */
  protected final TObjectIntMap<String> nameToIndex;

  protected final int maxIndex;

  /** Context used when computing the completed condition and the nameToIndex entity. */
  protected static class MappingContext {

    /** Map of the parameters names with their index */
    protected final TObjectIntMap<String> nameToIndex = new TObjectIntHashMap<>();

    /** Map of the indexes with their name */
    protected final TIntObjectMap<String> indexToName = new TIntObjectHashMap<>();

    /** The indexes used by the parameters */
    protected final TIntSet indexes = new TIntHashSet();

    /** The fields used either by the fields path or the parameters path's targeted object */
    protected final Set<FieldPath> fields = new HashSet<>();
  }

  /**
   * Constructor.
   *
   * @param cd The condition to get some parameters from.
   */
  public ConditionParameterMapper(final ICondition cd) {
    this.originalCondition = cd;
    final MappingContext context = new MappingContext();
    // All explicit indexes must be registered before complete runs, so that generated indexes skip
    // them. Example: with $("a", 0), $"b", $("c", 1), indexes 0 and 1 are reserved first, so "b"
    // gets 2.
    computeMappingContext(context);
    this.completedCondition = complete(this.originalCondition, context);
    // The maximum spans every reserved index, so arrays and lists sized from it hold null holes
    // where explicit indexes leave gaps: with only $("a", 2), indexes 0 and 1 are holes.
    this.maxIndex = QIntSet.findMaximum(context.indexes);
    this.nameToIndex = context.nameToIndex;
  }

  /**
   * Returns the maximum index of parameters being defined.
   */
  public int getMaxIndex() {
    return this.maxIndex;
  }

  /**
   * Getter of {@link #completedCondition}.
   *
   * @return The completed condition.
   */
  public ICondition getCompletedCondition() {
    return this.completedCondition;
  }

  /**
   * Getter of {@link #nameToIndex}.
   *
   * @return The name to index map.
   */
  public TObjectIntMap<String> getNameToIndexMap() {
    return this.nameToIndex;
  }

  /**
   * Transforms the given parameters by name into an ordered parameters by index list.
   *
   * @param parameterByName The parameters per name.
   *
   * @return The ordered parameters.
   *
   * @throws IllegalArgumentException if at least one parameter is missing.
   */
  public List<Object> toParametersByIndex(final Map<String, Object> parameterByName) {
    final List<Object> parameters = QfsLists.createList(getMaxIndex() + 1);
    final Set<String> missingParameters = new HashSet<>();
    // Every missing name is collected before throwing, so the message lists all of them. Names in
    // the map that no parameter uses are ignored.
    this.nameToIndex.forEachEntry((paraName, index) -> {
      if (!parameterByName.containsKey(paraName)) {
        missingParameters.add(paraName);
      } else {
        parameters.set(index, parameterByName.get(paraName));
      }

      return true;
    });
    if (!missingParameters.isEmpty()) {
      throw new IllegalArgumentException(
          "Missing required parameters to execute the query ("
              + getCompletedCondition()
              + "). Missing parameter(s) : "
              + missingParameters);
    }
    return Collections.unmodifiableList(parameters);
  }

  /**
   * Checks a number of parameters.
   *
   * @param parameters Should contain the parameters that can be used to evaluate the specified
   *     condition. Note that only the first index defined in the conditions will be used to access
   *     the parameters to allow reuse of parameters with conditions. Hence, the following
   *     conditions are valid: `EQ('A', $[0])` and `AND(EQ('A', $[0]), EQ('B', $[0]))`
   *
   * @throws IllegalArgumentException if the number of parameters is not enough.
   */
  public void checkNumberParameters(final Object[] parameters) {
    final int requiredParameterCount = getMaxIndex() + 1;
    // A maximum index of -1 gives a required count of 0, and then any array, even null, is
    // accepted. Otherwise a null array counts as zero parameters.
    if (requiredParameterCount != 0 && (parameters == null || parameters.length < requiredParameterCount)) {
      final int givenParameterCount = parameters == null ? 0 : parameters.length;
      throw new IllegalArgumentException(
          "Not enough parameters to execute the prepared query with the condition "
              + getCompletedCondition()
              + ". Number parameters needed: "
              + requiredParameterCount
              + ", number parameters given: "
              + givenParameterCount);
    }
  }

  /**
   * Getter of the maps index `->` name.
   * <p>
   * Only mapping 'index `->` name' values are kept, hole values are represented by null.
   *
   * @return The name of each index of parameters.
   */
  public List<String> getParameterNames() {
    return Arrays.asList(getNamesArray());
  }

  /**
   * Getter of the maps index `->` name.
   * <p>
   * Only mapping 'index `->` name' values are kept, hole values are null.
   *
   * @return The name of each index of parameters.
   */
  private String[] getNamesArray() {
    final String[] names = new String[getMaxIndex() + 1];
    this.nameToIndex.forEachEntry((name, index) -> {
      names[index] = name;
      return true;
    });
    return names;
  }

  /**
   * Completes the given condition.
   * <p/>
   * Any parameter not fully defined will be completed. When a parameter can be considered the same
   * as an already existing one, the new and existing ones are merged.
   *
   * @param cd The condition to complete on.
   * @param context The mapping context.
   *
   * @return The completed condition.
   */
  protected ICondition complete(final ICondition cd, final MappingContext context) {
    // Conditions outside IBaseCondition are kept as they are, and parameters inside them are never
    // indexed.
    if (!(cd instanceof IBaseCondition)) {
      return cd;
    }

    final IBaseCondition bcd = (IBaseCondition) cd;

    // Any IBaseCondition without a constant operand must be a DynamicCondition, otherwise the cast
    // below throws ClassCastException.
    if (bcd.hasConstantOperand()) {
      return completeParent((IConstantCondition) bcd, context);
    } else {
      // This is a dynamic condition
      final DynamicCondition pcd = (DynamicCondition) bcd;
      final String userDefinedName = pcd.getParameterName();
      final int userDefinedIndex = pcd.getParameterIndex();

      // A name already mapped, explicitly or by an earlier generated index, reuses that index even
      // if this occurrence carries a different one.
      if (context.nameToIndex.containsKey(userDefinedName)) {
        return new DynamicCondition(pcd.getFieldPaths(), pcd.getImplementationCode(), userDefinedName,
            context.nameToIndex.get(userDefinedName));
      }

      // -1 marks a parameter given without an index.
      final int index = userDefinedIndex == -1 ? generateAnUnusedIndex(context) : userDefinedIndex;

      context.nameToIndex.put(userDefinedName, index);
      context.indexToName.put(index, userDefinedName);
      context.indexes.add(index);

      return new DynamicCondition(pcd.getFieldPaths(), pcd.getImplementationCode(), userDefinedName, index);
    }
  }

  /**
   * Generate an index not already used for a parameter.
   *
   * @param context the name -> index context of the condition
   *
   * @return an unused index
   */
  protected int generateAnUnusedIndex(final MappingContext context) {
    // Find the first index not used in the parameters
    int index = 0;
    // Returns the lowest free index, so gaps are filled first: with 0 and 2 taken, this returns 1.
    while (context.indexes.contains(index)) {
      index++;
    }

    return index;
  }

  /**
   * Completes the given parent condition.
   *
   * @param ccd The parent condition to complete on.
   * @param context The mapping context.
   *
   * @return The completed parent condition.
   */
  protected ICondition completeParent(final IConstantCondition ccd, final MappingContext context) {

    final ICondition[] scds = ccd.getSubConditions();
    final int n = scds.length;

    // Leaf constant conditions are returned unchanged. Any other is rebuilt, even when none of its
    // children changed.
    if (n == 0) {
      return ccd; // Nothing to do.
    }

    final ICondition[] subConditions = new ICondition[n];

    for (int i = 0; i < n; ++i) {
      subConditions[i] = complete(scds[i], context);
    }

    return new ConstantCondition(ccd.getFieldPaths(), subConditions, ccd.getOperand(), ccd.getImplementationCode());
  }

  /**
   * Computes the mapping context of the specified condition.
   *
   * @param context The mapping context.
   */
  protected void computeMappingContext(final MappingContext context) {
    computeMappingContext(this.originalCondition, context);

  }

  /**
   * Computes the mapping context of the specified condition.
   *
   * @param cd The condition to compute the mapping context on.
   * @param context The mapping context.
   */
  protected void computeMappingContext(final ICondition cd, final MappingContext context) {
    if (!(cd instanceof IBaseCondition)) {
      return;
    }

    final IBaseCondition bcd = (IBaseCondition) cd;

    // Same precondition as in complete: a non-constant IBaseCondition must be a DynamicCondition.
    if (bcd.hasConstantOperand()) {
      for (final ICondition scd : bcd.getSubConditions()) {
        computeMappingContext(scd, context);
      }
    } else {
      // This is a dynamic condition
      final DynamicCondition pcd = (DynamicCondition) bcd;
      final String userDefinedName = pcd.getParameterName();
      final int index = pcd.getParameterIndex();

      // Register only if the index is defined
      if (index != -1 && !context.nameToIndex.containsKey(userDefinedName)) {
        // A name seen with several explicit indexes keeps the first one visited. complete then
        // rewrites every occurrence to that first index.
        context.nameToIndex.put(userDefinedName, index);
        context.indexToName.put(index, userDefinedName);
        context.indexes.add(pcd.getParameterIndex());
      }
    }

  }
}
