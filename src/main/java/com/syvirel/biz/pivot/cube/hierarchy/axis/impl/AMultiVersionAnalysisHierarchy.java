package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.selection.IFieldFromSelection;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.pivot.hierarchy.IAxisHierarchyCollector;
import com.selsaren.pivot.hierarchy.IAxisHierarchyTransaction;
import com.selsaren.store.IActivePivotSchemaSelectionSession;
import com.selsaren.store.IActivePivotSchemaSelectionSessionAware;
import com.selsaren.util.IRangeUnion;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.IAnalysisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IAnalysisHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.impl.LevelInfo;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.ordering.impl.NaturalOrderComparator;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.ObjLongConsumer;

/**
 * Analysis hierarchy whose members come from two sources: static discriminator paths from
 * buildDiscriminatorPathsIterator, and members introspected by the store. Both reach the commit
 * through the transaction's added and removed deltas.
 */
public abstract class AMultiVersionAnalysisHierarchy
		extends AMultiVersionAxisHierarchy<
				AnalysisHierarchyBase,
				IAxisHierarchyTransaction,
				AnalysisAxisHierarchyVersion>
		implements
			IAnalysisHierarchy,
			IMultiVersionAxisHierarchy,
			IActivePivotSchemaSelectionSessionAware {

	/** Serial Version UID */
	private static final long serialVersionUID = 60000L;

	/**
	 * Default comparator
	 */
	protected static final IComparator<Object> defaultComparator = new NaturalOrderComparator();

	/**
	 * True if the hierarchy has a top 'All' level.
	 */
	protected final boolean isAllMembersEnabled;

	/**
	 * The hierarchy holding the static members.
	 */
	protected AxisHierarchy staticMembersHierarchy;

	/**
	 * Transient Active Pivot schema selection session for efficient aliases to ordinal translation.
	 */
	private transient IActivePivotSchemaSelectionSession selectionSession;

	/** Transient database */
	protected transient IDatabase database;

	/**
	 * Whether this hierarchy has already been built at least once or not.
	 */
	protected boolean firstBuild = false;

	/**
	 * Constructor.
	 *
	 * @param hierarchyInfo  The hierarchy descriptor
	 * @param levelInfos
	 *
	 */
	@SuppressWarnings("deprecation")
	protected AMultiVersionAnalysisHierarchy(
			final IAnalysisHierarchyInfo hierarchyInfo,
			final List<ILevelInfo> levelInfos,
			IWritableDictionary<Object>[] levelDictionaries) {
		// The initial version and transaction are passed as null here; init() creates both. The
		// base is built inline, so it can only be linked back to this hierarchy after super
		// returns.
		super(new AnalysisHierarchyBase(hierarchyInfo, levelInfos, levelDictionaries), null, null);
		this.isAllMembersEnabled = hierarchyInfo.isAllMembersEnabled();
		base.setMvHierarchy(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void beforeTransactionPrepareCommit(
			final IAxisHierarchyTransaction t, final IEpoch epoch) {
		// Collect the static members against the head of the transaction's branch
		final IDatabaseVersion dbVersion = database == null ? null
				: database.getHead(epoch.getBranch());

				// Static members are collected before the transaction prepares its commit. Their
				// paths then land in the same deltas as introspected ones and are committed at the
				// same epoch. dbVersion is null when no database was set, and the subclass
				// receives that null.
				try {
					collectStaticMembers(t.getAddedDelta(), t.getRemovedDelta(), dbVersion);
				} catch (final MergeException | ContributionException ex) {
					// The hook declares no checked exceptions, so merge and contribution failures
					// are rethrown unchecked.
					throw new IxdaRoRuntimeException(ex);
				}
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void setSelectionSession(IActivePivotSchemaSelectionSession selectionSession) {
		this.selectionSession = selectionSession;
	}

	@Override
	public void setDatabase(IDatabase database) {
		this.database = database;
	}

	/**
	 * Initializes the Hierarchy
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void init() {
		// A null levels list means the base has no levels yet, so they are built here. Otherwise
		// the existing levels are only checked for introspection order.
		if (base.levels == null) {
			// Introspection flags are set on the base
			// WARNING this must be set before creating the instance levels.
			boolean[] useIntrospection = new boolean[getLevelsCount()];
			// The flags must reach the base before createLevels runs, as the warning above says.
			for (int i = 0; i < getLevelsCount(); i++) {
				useIntrospection[i] = getUseIntrospection(i);
			}
			base.setIntrospectionFlags(useIntrospection);

			// Create the levels
			List<ILevel> levels = createLevels();
			base.setLevels(levels);
		} else {
			// The levels already exist on the base, so only the introspection ordering rule is
			// checked.
			processLevels();
		}

		// The version and transaction left null by the constructor are created here, starting at
		// the initial epoch.
		createAndSetInitialVersion(Epoch.INITIAL_EPOCH);
		transaction = createNewTransaction();
	}

	/**
	 * Introspecting levels must all sit above any non-introspecting level. For example, flags
	 * [true, false, true] throw at ordinal 2. Ordinal 0 is skipped when the 'All' level is
	 * enabled.
	 */
	private void processLevels() {
		int nbLevels = getLevelsCount();
		int lvl = 0;
		if (isAllMembersEnabled) {
			// This is a special case, we already know how to build the level
			lvl++;
		}
		boolean canUseInstrospection = true;
		for (; lvl < nbLevels; lvl++) {
			// Reads the flag from the hierarchy info rather than the deprecated
			// getUseIntrospection(int) used by init().
			final boolean useIntrospection = getHierarchyInfo().getUseIntrospection(lvl);
			if (useIntrospection) {
				if (!canUseInstrospection) {
					throw new IxdaRoRuntimeException(
							"Cannot create a regular introspecting level under an analysis (non-introspecting) level");
				}
			} else {
				// We have encountered a non-introspecting level, no more levels after can be using introspection
				canUseInstrospection = false;
			}
		}
	}

	/**
	 * Builds one level per ordinal through the "Axis" level plugin, so the list size equals
	 * getLevelsCount(), including the 'All' level. The introspection ordering rule is the same as
	 * in processLevels.
	 */
	protected List<ILevel> createLevels() {
		int nbLevels = getLevelsCount();
		final List<ILevel> exposedLevels = new ArrayList<>(nbLevels);
		final IFactoryValue<ILevel> levelFactory = Registry.getExtendedPluginValue(
				ILevel.class,
				"Axis");

		int lvl = 0;
		if (isAllMembersEnabled) {
			// The top "All" level
			final ILevelInfo allMemberInfo = HierarchiesUtil
					.buildAllMemberLevelInfo(getHierarchyInfo(), lvl);
			final ILevel allLevel = levelFactory.create(allMemberInfo);
			exposedLevels.add(allLevel);
			lvl++;
		}

		boolean canUseInstrospection = true;
		for (; lvl < nbLevels; lvl++) {
			final String levelName = getLevelName(lvl);
			final ILevelInfo.LevelType levelType = getLevelType(lvl);
			final boolean useIntrospection = getUseIntrospection(lvl);
			final ILevel analysisLevel;
			if (useIntrospection) {
				if (!canUseInstrospection) {
					throw new IxdaRoRuntimeException(
							"Cannot create a regular introspecting level under an analysis (non-introspecting) level");
				}
				final ILevelInfo levelInfo = buildIntrospectingLevelInfo(lvl, levelType);
				analysisLevel = levelFactory.create(levelInfo);
			} else {
				// buildNonIntrospectingLevelInfo always throws in this class, so a subclass
				// reaching a non-introspecting level here must override it.
				final ILevelInfo levelInfo = buildNonIntrospectingLevelInfo(levelName, lvl, levelType);
				analysisLevel = levelFactory.create(levelInfo);
				// We have encountered a non-introspecting level, no more levels after can be using introspection
				canUseInstrospection = false;
			}

			exposedLevels.add(analysisLevel);
		}
		return exposedLevels;
	}

	/**
	 * This is the API by which this analysis hierarchy registers an introspected member that was found by the store while
	 * processing a new transaction's added facts.
	 * The member is handed to {@link #processIntrospectedMember(Object[], long, ObjLongConsumer)}
	 * with the collector's doContributeMember as contributor.
	 *
	 * @param collector IAxisHierarchyCollector
	 * @param introspectedPath  the member path introspected by the store
	 * @param contributionCount The number of facts contribution to this member
	 *
	 * @throws ContributionException
	 */
	public final void contributeIntrospectedMember(
			final AnalysisAxisHierarchy collector,
			final Object[] introspectedPath,
			final long contributionCount) throws ContributionException {
		// Introspected members are not contributed directly; the subclass decides, through
		// processIntrospectedMember, which paths to contribute and with what count.
		processIntrospectedMember(introspectedPath, contributionCount, collector::doContributeMember);
	}

	protected abstract void processIntrospectedMember(
			final Object[] introspectedPath,
			final long contributionCount,
			ObjLongConsumer<Object[]> contributor);

	/**
	 * This is the API by which this analysis hierarchy contributes members, originating from its static list of "known" members,
	 * to the collector. This method should not be used to contribute members found during load time by the store (introspected members).
	 * The default implementation contributes the provided path directly to the provided axis collector.
	 *
	 * @param collector IAxisHierarchyCollector
	 * @param itMember  The member path to contribute
	 * @throws ContributionException
	 */
	protected void contributeStaticMember(
			final AnalysisAxisHierarchy collector,
			final Object[] itMember) throws ContributionException {
		collector.doContributeMember(itMember, 1L);
	}

	@Override
	public IAnalysisHierarchyInfo getHierarchyInfo() {
		return base.getHierarchyInfo();
	}

	/**
	 * Evaluates whether a new build must be made and if so collects the static members
	 *
	 * @param addedDelta Collector of the added paths
	 * @param removedDelta Collector of the removed paths
	 * @param database
	 *
	 * @throws MergeException If something went wrong when merging collectors
	 * @throws ContributionException If something went wrong when contributing the static members
	 */
	protected void collectStaticMembers(
			final IAxisHierarchyCollector addedDelta,
			final IAxisHierarchyCollector removedDelta,
			final IDatabaseVersion database) throws MergeException, ContributionException {
		// The first call always collects. Later calls collect only when getNeedRebuild() returns
		// true.
		if (getNeedRebuild() || !firstBuild) {
			// An update/rebuild is needed.

			// First remove what was found during the previous build.
			if (staticMembersHierarchy != null) {
				// The previous static paths must be merged into the removed delta before clear();
				// otherwise the commit would not remove them.
				removedDelta.merge(staticMembersHierarchy);
				staticMembersHierarchy.clear();
			}

			// Then collect the static members.
			staticMembersHierarchy = fillStaticHierarchy(database);
			// Null means buildDiscriminatorPathsIterator returned null. Nothing is added, and the
			// next rebuild has nothing to remove.
			if (staticMembersHierarchy != null) {
				addedDelta.merge(staticMembersHierarchy);
			}

			// Set even when no paths were found, so later builds depend only on getNeedRebuild().
			firstBuild = true;
		}
	}

	/**
	 * Creates the static hierarchy for the static members.
	 *
	 * @return the new static hierarchy
	 */
	protected AnalysisAxisHierarchy createStaticHierarchy() {
		return base.asAxisHierarchy();
	}

	/**
	 * Fills the static members hierarchy.
	 *
	 * @param database
	 * @return static hierarchy filled with paths from {@link #buildDiscriminatorPathsIterator(IDatabaseVersion)},
	 *         or null if there are no paths.
	 * @throws ContributionException
	 */
	protected AxisHierarchy fillStaticHierarchy(IDatabaseVersion database)
			throws ContributionException {
		final Iterator<Object[]> discriminatorPaths = buildDiscriminatorPathsIterator(database);

		if (null != discriminatorPaths) {
			// Each fill starts from a new collector obtained from the base.
			final AnalysisAxisHierarchy staticHierarchy = createStaticHierarchy();

			while (discriminatorPaths.hasNext()) {
				final Object[] member = discriminatorPaths.next();
				// The path is checked before slot 0 is written, so a null or too-short path fails
				// with its own message.
				checkDiscriminatorPath(member);

				// Slot 0 of the returned array is overwritten in place. Paths must therefore
				// reserve slot 0 for the 'All' level even though its value is ignored. For
				// example, with 'All' and two more levels, [x, "A", "B"] becomes ["AllMember",
				// "A", "B"].
				if (isAllMembersEnabled) {
					// The top level holds the single 'All' member
					member[0] = "AllMember";
				}

				contributeStaticMember(staticHierarchy, member);
				contributeToDictionaries(member);
			}
			return staticHierarchy;
		} else {
			return null;
		}
	}

	/**
	 * Cache the given member in the dictionaries.
	 *
	 * @param contribution
	 */
	protected void contributeToDictionaries(final Object[] contribution) {
		// One dictionary per level. Level 0 is skipped when the 'All' level is enabled.
		// contribution[l] is read for every l below dics.length, so the path must be at least that
		// long.
		final IWritableDictionary<Object>[] dics = base.levelDictionaries;
		int l = isAllMembersEnabled ? 1 : 0;
		final int numLevels = dics.length;
		for (; l < numLevels; ++l) {
			IWritableDictionary<Object> dic = dics[l];
			dic.map(contribution[l]);
		}
	}

	/**
	 * Only null and too-short paths are rejected; a path longer than getLevelsCount() passes.
	 */
	protected void checkDiscriminatorPath(Object[] path) throws ContributionException {
		if (path == null) {
			throw new NullPointerException(
					"buildDiscriminatorPaths() cannot return null paths.");
		}
		if (path.length < getLevelsCount()) {
			throw new ContributionException(
					"buildDiscriminatorPaths() should return Object[] path of the same length as the number of levels ("
							+ getLevelsCount()
							+ "). The following Object[] size is only "
							+ path.length
							+ ": "
							+ Arrays.deepToString(path));
		}
	}

	protected ILevelInfo buildIntrospectingLevelInfo(
			final int ordinal,
			final ILevelInfo.LevelType levelType) {

		ILevelInfo levelInfo;
		// The selection alias serves as both the level name and the selection field, and the data
		// type comes from the selected field.
		final IFieldFromSelection fieldFromSelection = getLevelFieldFromSelection(ordinal);

		levelInfo = LevelInfo.builder(fieldFromSelection.getAlias(), ordinal, getHierarchyInfo())
				.selectionField(fieldFromSelection.getAlias())
				.classificationType(ILevelInfo.ClassificationType.STANDARD)
				.dataType(fieldFromSelection.getType())
				.comparator(getLevelComparator(ordinal))
				.formatter(getLevelFormatter(ordinal))
				.levelType(levelType)
				.build();

		return levelInfo;
	}

	protected ILevelInfo buildNonIntrospectingLevelInfo(
			final String name,
			final int ordinal,
			final ILevelInfo.LevelType levelType) {
		throw new UnsupportedOperationException(
				"As of version 6.0, analysis hierarchies are no longer allowed to infer their own Level Informations, "
				+ "please implement the new constructor API AMultiVersionAnalysisHierarchy(IAnalysisHierarchyInfo hierarchyInfo, List<ILevelInfo> levelInfos)");
	}

	@Override
	protected IAxisHierarchyTransaction createNewTransaction() {
		return new AMultiVersionAxisHierarchy.AxisHierarchyTransaction(base);
	}

	@Override
	protected AnalysisAxisHierarchyVersion createVersion(IEpoch epoch, IAxisHierarchyTransaction transaction) {
		return new AnalysisAxisHierarchyVersion(base, epoch);
	}

	@Override
	public IAxisHierarchy getRange(long fromEpoch, long toEpoch) {
		return new RangeAxisHierarchy(base, fromEpoch, toEpoch);
	}

	@Override
	public void discard(IRangeUnion.Range deallocatedVersions) {
		base.discard(deallocatedVersions);
	}

	@Override
	public IAxisHierarchy cloneWithMembers(List<? extends IMember> members) {
		return base.asAxisHierarchy().cloneWithMembers(members);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return base.getMemoryStatistic(getMostRecentVersion());
	}

	/**
	 * @return the number of levels in this hierarchy (including the 'All' level, if any)
	 *
	 * @deprecated see {@link IAnalysisHierarchyDescriptionProvider}
	 */
	@Deprecated(forRemoval = true)
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "Define this through IAnalysisHierarchyDescriptionProvider")
	protected abstract int getLevelsCount();

	/**
	 * @param databaseVersion On which to search for the member discriminator paths
	 *
	 * @return the member discriminators for each member for this hierarchy (must match the hierarchy levels definition)
	 */
	protected abstract Iterator<Object[]> buildDiscriminatorPathsIterator(
			IDatabaseVersion databaseVersion);

	/**
	 * @param levelOrdinal Level ordinal in the hierarchy
	 *
	 * @return True if the level should use introspection
	 *
	 * @deprecated see {@link IAnalysisHierarchyDescriptionProvider}
	 */
	@Deprecated(forRemoval = true)
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "Define this through IAnalysisHierarchyDescriptionProvider")
	protected abstract boolean getUseIntrospection(final int levelOrdinal);

	/**
	 * @param levelOrdinal
	 *
	 * @return The selection field alias to use to create the level, by default the level name
	 *
	 * @deprecated see {@link IAnalysisHierarchyDescriptionProvider}
	 */
	@Deprecated(forRemoval = true)
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "Define this through IAnalysisHierarchyDescriptionProvider")
	protected String getSelectionField(final int levelOrdinal) {
		// By default the selection field alias is the level name.
		return getLevelName(levelOrdinal);
	}

	/**
	 * @param levelOrdinal
	 *
	 * @return The selection field found for the alias of {@link #getSelectionField(int)}
	 *
	 * @deprecated see {@link IAnalysisHierarchyDescriptionProvider}
	 */
	@Deprecated
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "Define this through IAnalysisHierarchyDescriptionProvider")
	protected IFieldFromSelection getLevelFieldFromSelection(final int levelOrdinal) {
		final String selectionField = getSelectionField(levelOrdinal);
		// setSelectionSession must have been called before levels are created, since the session
		// is dereferenced here.
		final IFieldFromSelection fieldFromSelection = selectionSession.findFieldByAlias(selectionField);
		if (fieldFromSelection == null) {
			throw new NullPointerException(
					"Unexpected introspection field: level '" + selectionField + "' at ordinal "
							+ levelOrdinal);
		}
		return fieldFromSelection;
	}

	/**
	 * @param levelOrdinal
	 * @return The type of the level for the specified ordinal
	 *
	 * @deprecated see {@link IAnalysisHierarchyDescriptionProvider}
	 */
	@Deprecated(forRemoval = true)
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "Define this through IAnalysisHierarchyDescriptionProvider")
	protected abstract ILevelInfo.LevelType getLevelType(final int levelOrdinal);

	/**
	 * @param levelOrdinal
	 *
	 * @return The name of the level for the specified ordinal
	 *
	 * @deprecated see {@link IAnalysisHierarchyDescriptionProvider}
	 */
	@Deprecated(forRemoval = true)
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "Define this through IAnalysisHierarchyDescriptionProvider")
	protected abstract String getLevelName(final int levelOrdinal);

	/**
	 * @param levelOrdinal
	 *
	 * @return The comparator to use for the level for the specified ordinal
	 *
	 * @deprecated see {@link IAnalysisHierarchyDescriptionProvider}
	 */
	@Deprecated(forRemoval = true)
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "Define this through IAnalysisHierarchyDescriptionProvider")
	protected abstract IComparator<Object> getLevelComparator(final int levelOrdinal);

	/**
	 * @param levelOrdinal
	 *
	 * @return The formatter to use for the level for the specified ordinal
	 *
	 * @deprecated see {@link IAnalysisHierarchyDescriptionProvider}
	 */
	@Deprecated(forRemoval = true)
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "Define this through IAnalysisHierarchyDescriptionProvider")
	protected String getLevelFormatter(final int levelOrdinal) {
		// By default no formatter is set for the level.
		return null;
	}

	/**
	 * @return true if the static members must be collected again at the next commit
	 */
	protected abstract boolean getNeedRebuild();

}
