/*
 * Turns a record query into a compiled query ready to run. visit fills in the condition's
 * parameters, parses the condition against the base store, and gets a plan for the resulting store
 * tree from the planner. It then compiles each plan operation and picks a partition selector from
 * the compiled operations. It also builds a cursor factory that evaluates the leftover cursor
 * conditions on flattened records, along with the result format, translated partitioning and read
 * dictionaries. All of these go into one compiled query together with the compilation time. The
 * protected methods are the steps visit calls, so subclasses can replace the parser, planning,
 * cursor factory, dictionary lookup or selector choice.
 */
package com.selsaren.store.query.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.commons.internal.condition.ConditionParameterMapper;
import com.ixdaro.database.commons.internal.query.QueryResultFormat;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.dic.IDictionary;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.IDatastoreSchemaQueryMetadata;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.impl.StoreUtils;
import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.SkipNonePartitionSelector;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursorFactory;
import com.selsaren.store.query.IOuterReferencePolicy;
import com.selsaren.store.query.IQueryVisitor;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.condition.ICompiledOperation;
import com.selsaren.store.query.plan.ICompiledQueryPlan;
import com.selsaren.store.query.plan.IOperation;
import com.selsaren.store.query.plan.IQueryPlan;
import com.selsaren.store.query.plan.IQueryPlanner;
import com.selsaren.store.query.plan.IQueryStoreTree;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.impl.ConditionCompiler;
import com.selsaren.store.query.plan.condition.impl.ConditionParser;
import com.selsaren.store.query.plan.condition.impl.ParsedCondition;
import com.selsaren.store.query.plan.impl.SimpleQueryPlanner;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.flatten.impl.FlattenInstructionCreator;
import com.selsaren.store.record.impl.DictionaryProviderFromArray;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.syvirel.fwk.IPair;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

/**
 * Compiler from query to {@link ICompiledQueryPlan}.
 *
 */
public class QueryCompiler implements IQueryVisitor<ICompiledQuery> {

  /** Logger */
  static final Logger logger = MessagesDatastore.getLogger(QueryCompiler.class);

  /**
   * Placed between the query text and the plan summary in the FINER log message built by visit.
   */
  static final String LINE_SEPARATOR = System.lineSeparator();

  /**
   * Consulted only through getQueryPlan, once per compiled query.
   */
  protected final IQueryPlanner planner;

  /**
   * Source of store metadata, dictionaries and the parser's schema for every query this compiler
   * handles.
   */
  protected final IDatastoreSchemaQueryMetadata schemaQueryMetadata;

  /**
   * Constructor.
   *
   * @param queryPlanner the query planner
   * @param queryMetadata the datastore query metadata
   */
  public QueryCompiler(IQueryPlanner queryPlanner, IDatastoreSchemaQueryMetadata queryMetadata) {
    this.schemaQueryMetadata = queryMetadata;
    this.planner = queryPlanner;
  }

  /**
   * Constructor using the {@link SimpleQueryPlanner}.
   *
   * @param schema the datastore query metadata
   */
  public QueryCompiler(IDatastoreSchemaQueryMetadata schema) {
    // Uses the shared SimpleQueryPlanner.INSTANCE, so instances built this way share one planner.
    this(SimpleQueryPlanner.INSTANCE, schema);
  }

  /**
   * Returns the parser for the condition from query.
   *
   * @param schema metadata
   * @param condition the top level condition to parse
   * @param baseStore the metadata of the base store used by the query
   * @param outerReferences Policy to handle the scope of the parsed condition
   * @return the condition parser
   */
  protected ConditionParser createConditionParser(
      IDatastoreSchemaQueryMetadata schema,
      ICondition condition,
      IStoreMetadata baseStore,
      IOuterReferencePolicy outerReferences) {
    // visit calls this once per query, passing the condition already completed by the parameter
    // mapper rather than the raw one.
    return new ConditionParser(schema, condition, baseStore, outerReferences);
  }

  /**
   * Returns the query plan.
   *
   * @param recordQuery the query to plan
   * @param tree the hierarchy tree of involved stores
   * @return the query plan
   */
  protected IQueryPlan getQueryPlan(IRecordQuery recordQuery, IQueryStoreTree tree) {
    // The tree passed in is the parser's result tree, the same one whose root compile later wraps.
    return planner.getPlan(recordQuery, tree);
  }

  /**
   * Compiles a full query plan.
   *
   * @param plan the plan
   * @param root the hierarchy tree root
   * @param sizeLimit the limit of the last operation
   * @return the compiled query plan
   */
  protected ICompiledQueryPlan compile(IQueryPlan plan, ITreeStoreNode root, int sizeLimit) {
    // Operations are added in plan order, and createPartitionSelector later scans them in that
    // same order.
    CompiledQueryPlan compiledPlan = new CompiledQueryPlan(root);
    for (final Iterator<IOperation> planIterator = plan.getOperations().iterator();
        planIterator.hasNext(); ) {
      // For example, with three operations and a sizeLimit of 100, the first two compile with 0
      // and the last with 100, because hasNext is false only for the final one.
      final IOperation o = planIterator.next();
      // set the limit only on the last operation
      compiledPlan.add(o.compile(planIterator.hasNext() ? 0 : sizeLimit));
    }

    return compiledPlan;
  }

  @Override
  public ICompiledQuery visit(IRecordQuery recordQuery) {
    // Start timestamp for the compilation time recorded just before returning.
    long start = System.nanoTime();
    // The planner is assuming the query does have a filter
    assert recordQuery.getCondition() != null;

    // The mapper is kept in the compiled query as well as supplying the completed condition, so
    // parameters can be matched to the condition when the query runs.
    ConditionParameterMapper parameterMapper =
        new ConditionParameterMapper(recordQuery.getCondition());
    ICondition preparedCondition = parameterMapper.getCompletedCondition();

    String baseStoreName = recordQuery.getStoreName();
    IStoreMetadata baseStore =
        schemaQueryMetadata.getMetadata().getStoreMetadata(baseStoreName);

    ConditionParser parser =
        createConditionParser(
            this.schemaQueryMetadata,
            preparedCondition,
            baseStore,
            recordQuery.getOuterReferencePolicy());
    // The parse result feeds three later steps: its tree drives planning and compilation, and its
    // cursor conditions drive both the limit choice and the cursor factory.
    ParsedCondition parsedCondition = parser.parse();
    IQueryPlan plan = getQueryPlan(recordQuery, parsedCondition.getResultTree());

    // When cursor conditions remain, the limit is kept out of the plan. Otherwise the plan could
    // stop at, say, 10 rows, the cursor could then drop 3 of them, and only 7 would come back
    // despite enough matches existing.
    int sizeLimit = parsedCondition.hasCursorConditions() ? 0 : recordQuery.getLimit();
    ICompiledQueryPlan compiledPlan =
        compile(plan, parsedCondition.getResultTree().getRoot(), sizeLimit);

    // The guard avoids building the plan summary string unless FINER logging is on.
    if (logger.isLoggable(Level.FINER)) {
      logger.log(Level.FINER, "Plan for " + recordQuery + ":" + LINE_SEPARATOR + planSummary(plan));
      logger.log(Level.FINER, "Cursor conditions: " + parsedCondition.getCursorConditions());
    }

    // The selector comes from the first compiled operation that offers one for the base store's
    // partitioning and record format.
    IPartitionSelector partitionSkipper =
        createPartitionSelector(
            compiledPlan, baseStore.getPartitioning(), baseStore.getStoreFormat().getRecordFormat());

    // Using query result format instead of format related to query metadata as fields can be
    // modified in the cursor.
    List<AliasedField> resultFields = recordQuery.getSelectedFields();
    // The selected fields are passed as they are, so the cursor's result layout follows the
    // query's selection order.
    ICursorFactory cursorFactory = createCursorFactory(baseStore, parsedCondition.getCursorConditions(), resultFields);
    // Pairs the cursor factory's record format with the dictionaries collected for the same
    // selected fields.
    QueryResultFormat queryResultFormat =
        QueryResultFormat.fromDictionarizedFormat(
            cursorFactory.getResultFormat(),
            StoreUtils.collectDictionaries(
                recordQuery.getStoreName(),
                recordQuery.getSelectedFields(),
                this.schemaQueryMetadata));

    final IStoreMetadata storeMetadata =
        this.schemaQueryMetadata.getMetadata().getStoreMetadata(baseStoreName);
    // Maps the base store's partitioning onto the selected fields, and both the partitioning and
    // the mapping are stored in the compiled query.
    final StoreUtils.TranslationResult translationResult =
        StoreUtils.translatePartitioning(storeMetadata, recordQuery.getSelectedFields());

    CompiledQuery compiledQuery =
        new CompiledQuery(
            recordQuery,
            compiledPlan,
            queryResultFormat,
            translationResult.getPartitioning(),
            translationResult.getMapping(),
            cursorFactory,
            partitionSkipper,
            parameterMapper,
            getReadDictionaries(baseStore, resultFields),
            storeMetadata.getNumaSelector());
    // Elapsed nanoseconds are truncated to milliseconds, for example 2,700,000 ns gives 2 ms.
    compiledQuery.setCompilationTime(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
    return compiledQuery;
  }

  protected ICursorFactory createCursorFactory(
      IStoreMetadata baseStore,
      Collection<ICondition> cursorConditions,
      List<AliasedField> resultFields) {
    // The result format depends only on the selected fields, so both branches produce cursors with
    // the same output layout.
    IRecordFormat resultFormat = SchemaHelper.getFormat(resultFields, baseStore);
    List<String> fieldExpressions = FlattenInstructionCreator.toFieldExpressions(resultFields);

    // With nothing to filter in the cursor, a single instruction set flattens just the result
    // fields.
    if (cursorConditions.isEmpty()) {
      int[] resultFlatteningInstructions =
          FlattenInstructionCreator.createInstructions(baseStore, fieldExpressions);
      return new NoConditionCursorFactory(resultFlatteningInstructions, resultFormat);
    } else {
      // One condition is used as it is; several are combined with a single AND.
      ICondition cursorConditionDescription =
          cursorConditions.size() == 1
              ? cursorConditions.iterator().next()
              : BaseConditions.and(cursorConditions);
      // Fields used only by the condition are appended after the result fields, which keeps each
      // result field at its own index in the full layout.
      List<String> allFields = new LinkedList<>(fieldExpressions);
      // Because result fields come first, the mapping is the identity; three selected fields give
      // [0, 1, 2].
      int[] resultToFullMapping = IntStream.range(0, resultFields.size()).toArray();

      Map<FieldPath, Integer> fieldIndexes = new HashMap<>();
      Map<FieldPath, IDictionary<Object>> dictionaries = new HashMap<>();
      List<FieldPath> requiredFields = cursorConditionDescription.getFieldPaths();
      int nextFreeIndex = fieldExpressions.size();
      TIntSet requireIndexes = new TIntHashSet();
      // Example: with results [a, b] and a condition on b and c, b reuses index 1, c gets index 2,
      // allFields becomes [a, b, c], and requireIndexes is {1, 2}.
      for (FieldPath requiredField : requiredFields) {
        String fieldExpression = DeprecatedDatabaseApi.getExpression(requiredField);
        // The lookup is by field expression among the result fields only, so a condition field
        // that is also selected is not flattened twice.
        int index = fieldExpressions.indexOf(fieldExpression);
        if (index == -1) {
          index = nextFreeIndex;
          allFields.add(fieldExpression);
          nextFreeIndex++;
        }
        requireIndexes.add(index);
        fieldIndexes.put(requiredField, index);
        // Dictionaries are keyed by the same field paths as fieldIndexes, so the condition
        // compiler can pair each field's index with its dictionary.
        IDictionary<Object> dic = getDictionary(new ReachableField(baseStore.getName(), requiredField));
        dictionaries.put(requiredField, dic);
      }

      // This format covers result fields plus the condition-only fields, and is the layout the
      // compiled condition reads.
      IRecordFormat fullFormat = SchemaHelper.getFormat(baseStore, allFields);
      ICompiledCondition cursorCondition =
          ConditionCompiler.compile(cursorConditionDescription, fieldIndexes, fullFormat, dictionaries);
      // The required indexes tell the instruction creator which positions the condition needs; the
      // left and right arrays are handed to the factory in that order.
      IPair<int[], int[]> instructions =
          FlattenInstructionCreator.createTwoStepsInstructions(baseStore, allFields, requireIndexes);
      return new ConditionCursorFactory(
          instructions.getLeft(),
          instructions.getRight(),
          resultFormat,
          fullFormat,
          resultToFullMapping,
          cursorConditionDescription,
          cursorCondition.createInstance(-1, ICompiledQuery.WITHOUT_PARAMETER));
    }
  }

  protected IDictionaryProvider getReadDictionaries(
      final IStoreMetadata baseStore, final List<AliasedField> fields) {
    // Builds one dictionary per selected field, in selection order, so provider index i matches
    // selected field i.
    final IDictionary<?>[] dictionaries =
        fields.stream()
            .map(field -> new ReachableField(baseStore.getName(), field.getFieldPath()))
            .map(this::getDictionary)
            .toArray(IDictionary<?>[]::new);

    return new DictionaryProviderFromArray(dictionaries);
  }

  protected IDictionary<Object> getDictionary(ReachableField field) {
    // Unchecked cast that lets callers use the dictionary with Object values.
    return (IDictionary<Object>) SchemaHelper.getDictionary(this.schemaQueryMetadata, field);
  }

  /**
   * Puts each operation's summary on its own line with no trailing separator; an empty plan gives
   * an empty string.
   */
  protected String planSummary(IQueryPlan plan) {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (IOperation o : plan.getOperations()) {
      if (!first) {
        sb.append(System.lineSeparator());
      }

      sb.append(o.getSummary());
      first = false;
    }
    return sb.toString();
  }

  /**
   * Find or create a partition skipper.
   *
   * @param queryPlan Query plan.
   * @param baseStorePartitioning Partitioning of the base store.
   * @param baseStoreFormat Format of the base store.
   * @return the first partition selector found in the plan, or one that selects all partitions
   */
  protected IPartitionSelector createPartitionSelector(
      final ICompiledQueryPlan queryPlan,
      final IPartitioning baseStorePartitioning,
      final IRecordFormat baseStoreFormat) {

    // Operations are checked in plan order, and the first non-null selector wins even if later
    // operations could supply one.
    for (ICompiledOperation co : queryPlan) {
      IPartitionSelector ps = co.extractPartitionSelector(baseStorePartitioning, baseStoreFormat);

      if (ps != null) {
        return ps;
      }
    }

    // if we have not found a relevant skipper, return the skipper that
    // accepts all.
    return SkipNonePartitionSelector.INSTANCE;
  }
}
