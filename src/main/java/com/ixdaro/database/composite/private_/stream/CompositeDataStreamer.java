/*
 * Routes streamed views and their listeners to one of two underlying streamers, local or external,
 * chosen by the database a query targets. Each created view is recorded in an identity map so that
 * later deletion and listener registration reach the same streamer. Listener registration
 * validates the branch, splits the views by streamer, then takes one of three paths depending on
 * whether an initial view is wanted and whether the local store is still at its initial epoch.
 * Incoming listeners are wrapped in epoch translators for the composite database. The returned
 * composite registration flips a shared isRegistered flag once its attachment process completes,
 * and the switchable listeners receive that flag.
 */
package com.ixdaro.database.composite.private_.stream;

import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.commons.internal.view.SingleAggViewListener;
import com.ixdaro.database.commons.internal.view.SingleListViewListener;
import com.ixdaro.database.composite.internal.CompositeDatabase;
import com.ixdaro.database.composite.internal.version.CompositeVersionAccessor;
import com.ixdaro.database.composite.private_.builder.CompositeCompiledListQueryBuilder;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.schema.IInternalDataStreamer;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.IStreamListenerRegistration;
import com.ixdaro.database.internal.view.IAggregateViewListener;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IListViewListener;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.multiversion.impl.Epoch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

public class CompositeDataStreamer implements IInternalDataStreamer {

	private final IInternalDataStreamer externalStreamer;
	private final DatabaseId externalDatabaseId;
	private final IInternalDataStreamer localStreamer;
	private final DatabaseId localDatabaseId;
	private final CompositeDatabase database;
	/**
	 * Keyed by object identity, not equals, so only the exact instance returned by
	 * createStreamedView resolves; the synchronized wrapper makes each single put, get and remove
	 * atomic across threads.
	 */
	private final Map<IStreamedView, IInternalDataStreamer> streamViewToStreamer;

	public CompositeDataStreamer(
			CompositeDatabase database,
			IInternalDataStreamer externalStreamer,
			DatabaseId externalDatabaseId,
			IInternalDataStreamer localStreamer,
			DatabaseId localDatabaseId) {
		this.database = database;
		this.localDatabaseId = localDatabaseId;
		this.externalDatabaseId = externalDatabaseId;
		this.localStreamer = localStreamer;
		this.externalStreamer = externalStreamer;
		this.streamViewToStreamer = Collections.synchronizedMap(new IdentityHashMap<>());
	}

	@Override
	public IStreamedView createStreamedView(IPreparedListQuery query) {
		// Only the wrapped underlying query and its database id are used from here on; the chosen
		// delegate never sees the composite query itself.
		final CompositeCompiledListQueryBuilder.CompositePreparedListQuery internalQuery = IInternalQueryRunner.cast(query, CompositeCompiledListQueryBuilder.CompositePreparedListQuery.class);
		final DatabaseId databaseId = internalQuery.getUnderlyingDatabaseId();
		IInternalDataStreamer dataStreamer = resolveStreamer(databaseId);
		IStreamedView streamedView = dataStreamer.createStreamedView(internalQuery.getUnderlyingQuery());
		// Recording the pair lets deleteStreamedView and registerListener find the streamer later;
		// a view created on a delegate but not recorded here is rejected as unknown.
		this.registerStreamViewMapping(streamedView, dataStreamer);
		return streamedView;
	}

	@Override
	public IStreamedView createStreamedView(IPreparedAggregateQuery query) {
		// Aggregate queries carry no database id here, so the owning database is resolved from the
		// query's base table.
		final DatabaseId databaseId = database.getEntityResolver()
										.resolveDatabaseId(query.getQuery().getBaseTable());
		IInternalDataStreamer dataStreamer = resolveStreamer(databaseId);
		IStreamedView streamedView = dataStreamer.createStreamedView(query);
		this.registerStreamViewMapping(streamedView, dataStreamer);
		return streamedView;
	}

	@Override
	public void deleteStreamedView(IStreamedView view) {
		// Resolving first throws IllegalArgumentException for an unknown view before anything is
		// deleted; the mapping is removed only after the delegate delete returns, so a failing
		// delete leaves it in place.
		IInternalDataStreamer dataStreamer = this.resolveStreamer(view);
		dataStreamer.deleteStreamedView(view);
		this.streamViewToStreamer.remove(view);
	}

	@Override
	public IStreamListenerRegistration registerListener(
			IStreamedView view,
			IListViewListener listener,
			boolean sendInitialView,
			String branch) {
		// A fresh stream id is paired with the single view and the listener is adapted to the
		// composite listener type, so every registration goes through the map-based overload.
		final StreamingViewId streamId = StreamingViewId.create();
		return registerListener(Map.of(view, streamId), new SingleListViewListener(listener, streamId), sendInitialView, branch);

	}

	@Override
	public IStreamListenerRegistration registerListener(
			IStreamedView view,
			IAggregateViewListener listener,
			boolean sendInitialView,
			String branch) {
		final StreamingViewId streamId = StreamingViewId.create();
		return registerListener(Map.of(view, streamId), new SingleAggViewListener(listener, streamId), sendInitialView, branch);

	}

	/**
	 * Registers the listener on both the local and the external streamers.
	 * <p>
	 * Epochs coming from each underlying database are translated into epochs of the composite database.
	 * Without initial view, the listener is registered directly on both streamers. On an empty datastore,
	 * the listeners switch once the registration has ended. Otherwise, the external registration is made first
	 * and the local one is supplied to the composed registration.
	 *
	 * @param listenedViews views to listen
	 * @param listener to be notified
	 * @param sendInitialView whether an initial view is required
	 * @param branch the branch to listen to, may be null
	 * @return composed registration from the several streamers
	 */
	@Override
	public IStreamListenerRegistration registerListener(
			Map<IStreamedView, StreamingViewId> listenedViews,
			IAsyncCompositeViewListener listener,
			boolean sendInitialView,
			String branch) {
		// A null branch skips the check; the branch is later passed to the local streamer only,
		// while the external streamer always listens on the master branch.
		validateBranch(branch);
		// Throws IllegalArgumentException for any view not created through this streamer, before
		// any delegate registration happens.
		final Map<IInternalDataStreamer, Map<IStreamedView, StreamingViewId>> streamByStreamers = partitionViewsByStreamer(listenedViews);

		// Shared by every switchable listener built during this call, and flipped by the end
		// notifier below.
		final AtomicBoolean isRegistered = new AtomicBoolean(false);

		final List<IStreamListenerRegistration> registrations;
		// Example: sendInitialView false gives two plain translated registrations; true on an
		// empty store gives two switchable ones that send initial content; true otherwise gives
		// one composed registration.
		if (!sendInitialView) {
			registrations = registerWithoutInitialView(streamByStreamers, listener, branch);
		}
		else if (isEmptyDatastore()) {
			registrations = registerWithEmptyDatastore(streamByStreamers, listener, branch, isRegistered);
		}
		else {
			registrations = List.of(registerWithSyncProblem(streamByStreamers, listener, branch, isRegistered));
		}
		// compareAndSet flips the flag only once, even if the attachment process is requested
		// several times or ends in failure.
		return new CompositeStreamListenerRegistration(registrations, () -> isRegistered.compareAndSet(false, true));
	}

	private List<IStreamListenerRegistration> registerWithoutInitialView(
			Map<IInternalDataStreamer, Map<IStreamedView, StreamingViewId>> streamByStreamers,
			IAsyncCompositeViewListener listener, String epoch) {
		final List<IStreamListenerRegistration> registrations = new ArrayList<>();
		// the incoming epochs need no switch, only a translation
		// on an empty datastore, the local translator keeps the initial epoch
		boolean keepInitialEpoch = isEmptyDatastore();
		// Local is registered before external; keepInitialEpoch only affects the local translator,
		// and the external translator always passes false.
		registrations.add(registerInLocalStreamer(streamByStreamers, new CompositeAsyncViewListenerEpochTranslator(localDatabaseId, database.getVersionAccessor(), listener, keepInitialEpoch, database.getDataTransactionManager()), false, epoch));
		registrations.add(registerInExternalStreamer(streamByStreamers, new CompositeAsyncViewListenerEpochTranslator(externalDatabaseId, database.getVersionAccessor(), listener, false, database.getDataTransactionManager()), false));
		return registrations;
	}

	private List<IStreamListenerRegistration> registerWithEmptyDatastore(Map<IInternalDataStreamer, Map<IStreamedView, StreamingViewId>> streamByStreamers, IAsyncCompositeViewListener listener, String epoch, AtomicBoolean isRegistered) {
		final List<IStreamListenerRegistration> registrations = new ArrayList<>();
		// both listeners switch from one translator to the other once the registration has ended
		registrations.add(
				registerInLocalStreamer(
						streamByStreamers,
						wrapListenerWithTranslatorAndSwitch(localDatabaseId, listener, isRegistered),
						true,
						epoch));
		registrations.add(
				registerInExternalStreamer(
						streamByStreamers,
						wrapListenerWithTranslatorAndSwitch(externalDatabaseId, listener, isRegistered),
						true));
		return registrations;
	}

	/**
	 * The first translator passes false as its fourth argument and the second passes true; both
	 * wrap the same listener and go, with the shared flag, into the switchable wrapper.
	 */
	private CompositeAsyncViewSwitchableListener wrapListenerWithTranslatorAndSwitch(DatabaseId databaseId, IAsyncCompositeViewListener listener, AtomicBoolean isRegistered) {
		return new CompositeAsyncViewSwitchableListener(
				new CompositeAsyncViewListenerEpochTranslator(databaseId, database.getVersionAccessor(), listener, false, database.getDataTransactionManager()),
				new CompositeAsyncViewListenerEpochTranslator(databaseId, database.getVersionAccessor(), listener, true, database.getDataTransactionManager()),
				isRegistered);
	}

	private IStreamListenerRegistration registerInLocalStreamer(Map<IInternalDataStreamer, Map<IStreamedView, StreamingViewId>> streamByStreamers, IAsyncCompositeViewListener listener, boolean sendInitialViewContent, String epoch) {
		// The map from partitionViewsByStreamer always has this key, possibly with an empty view
		// map, so get never returns null here.
		return localStreamer.registerListener(streamByStreamers.get(localStreamer), listener, sendInitialViewContent, epoch);
	}

	private IStreamListenerRegistration registerInExternalStreamer(Map<IInternalDataStreamer, Map<IStreamedView, StreamingViewId>> streamByStreamers, IAsyncCompositeViewListener listener, boolean sendInitialViewContent) {
		// The caller's branch is ignored; the external database is always listened to on its
		// master branch.
		return externalStreamer.registerListener(streamByStreamers.get(externalStreamer), listener, sendInitialViewContent, IEpoch.MASTER_BRANCH_NAME);
	}

	private boolean isEmptyDatastore() {
		final CompositeVersionAccessor versionAccessor = this.database.getVersionAccessor();
		if (versionAccessor.snapshotHeads().size() > 1) {
			// several snapshot heads mean something has already been published
			return false;
		}
		// Only the local database's epoch on the master head decides emptiness; the external
		// version is not checked. Example: one snapshot head with the local epoch still at
		// INITIAL_EPOCH gives true.
		final IInternalDatabaseVersion localVersion =
				versionAccessor.getMasterHead().getUnderlyingVersion(this.localDatabaseId);
		return Epoch.INITIAL_EPOCH.equals(localVersion.getEpoch());
	}

	private Map<IInternalDataStreamer, Map<IStreamedView, StreamingViewId>> partitionViewsByStreamer(Map<IStreamedView, StreamingViewId> listenedViews) {
		final Map<IInternalDataStreamer, Map<IStreamedView, StreamingViewId>> viewsByStreamer = new HashMap<>();
		// Both streamers are seeded with empty maps so that each register call gets a non-null,
		// possibly empty, view map even when every view belongs to one side.
		viewsByStreamer.put(this.localStreamer, new HashMap<>());
		viewsByStreamer.put(this.externalStreamer, new HashMap<>());

		// Each view goes to the streamer recorded when it was created; an unrecorded view throws
		// IllegalArgumentException.
		listenedViews.forEach((key, value) -> viewsByStreamer.get(resolveStreamer(key)).put(key, value));
		return viewsByStreamer;
	}

	/**
	 * Registers the listener on the external streamer first; the registration on the local streamer is
	 * supplied to the composed registration. The external listener is completable and the local one completing,
	 * both sharing the same rollback flag.
	 *
	 * @param streamByStreamers views to listen, grouped by streamer
	 * @param listener to be notified
	 * @param epoch the branch to listen to on the local streamer
	 * @param isRegistered set once the registration has ended
	 * @return composed listener registration
	 */
	private IStreamListenerRegistration registerWithSyncProblem(
			Map<IInternalDataStreamer, Map<IStreamedView, StreamingViewId>> streamByStreamers,
			IAsyncCompositeViewListener listener,
			String epoch,
			AtomicBoolean isRegistered) {
		// Created per call and shared only by the two listeners built here, so rollback state does
		// not carry over between registrations.
		final AtomicBoolean isRolledBacked = new AtomicBoolean(false);

		final CompositeAsyncViewSwitchableListener externalListener = buildCompletableExternalListener(listener, isRegistered, isRolledBacked);
		final CompositeAsyncViewSwitchableListener localListener = buildCompletingLocalListener(listener, isRegistered, isRolledBacked);

		// Only the external registration is made immediately; the local one stays a supplier, so
		// nothing is registered on the local streamer until ComposedRegistration invokes it.
		final IStreamListenerRegistration externalRegistration = registerInExternalStreamer(streamByStreamers, externalListener, true);

		final Supplier<IStreamListenerRegistration> localRegistrationSupplier = () -> registerInLocalStreamer(streamByStreamers, localListener, true, epoch);

		return composeRegistrations(externalRegistration, localRegistrationSupplier);
	}

	private CompositeAsyncViewSwitchableListener buildCompletingLocalListener(
			IAsyncCompositeViewListener listener,
			AtomicBoolean isRegistered,
			AtomicBoolean isRolledBacked) {
		// Like the other switchable wrappers, except that the second translator forwards to a
		// completing registration listener that shares isRolledBacked with the external side.
		return new CompositeAsyncViewSwitchableListener(
				new CompositeAsyncViewListenerEpochTranslator(localDatabaseId, database.getVersionAccessor(), listener, false, database.getDataTransactionManager()),
				new CompositeAsyncViewListenerEpochTranslator(localDatabaseId, database.getVersionAccessor(), new CompositeAsyncViewCompletingRegistrationListener(listener, isRolledBacked), true, database.getDataTransactionManager()),
				isRegistered);
	}

	private CompositeAsyncViewSwitchableListener buildCompletableExternalListener(
			IAsyncCompositeViewListener listener,
			AtomicBoolean isRegistered,
			AtomicBoolean isRolledBacked) {
		// Mirrors the local builder using the external database id; its second translator forwards
		// to the completable counterpart of the local completing listener.
		return new CompositeAsyncViewSwitchableListener(
				new CompositeAsyncViewListenerEpochTranslator(externalDatabaseId, database.getVersionAccessor(), listener, false, database.getDataTransactionManager()),
				new CompositeAsyncViewListenerEpochTranslator(externalDatabaseId, database.getVersionAccessor(), new CompositeAsyncViewCompletableRegistrationListener(listener, isRolledBacked), true, database.getDataTransactionManager()),
				isRegistered);
	}

	private IStreamListenerRegistration composeRegistrations(
			IStreamListenerRegistration externalRegistration,
			Supplier<IStreamListenerRegistration> localRegistrationSupplier) {
		return new ComposedRegistration(externalRegistration, localRegistrationSupplier);
	}

	@Override
	public boolean hasViews() {
		// True when either delegate holds at least one view.
		return this.localStreamer.hasViews() || this.externalStreamer.hasViews();
	}

	private void registerStreamViewMapping(IStreamedView streamedView, IInternalDataStreamer streamer) {
		this.streamViewToStreamer.put(streamedView, streamer);
	}

	private IInternalDataStreamer resolveStreamer(IStreamedView view) {
		final IInternalDataStreamer streamer = this.streamViewToStreamer.get(view);
		// Also reached for views that were already deleted, since deletion removes the mapping.
		if (streamer == null) {
			throw new IllegalArgumentException("Could not register unknown list view " + view);
		}
		return streamer;
	}

	private IInternalDataStreamer resolveStreamer(DatabaseId databaseId) {
		// Any database id other than the local one, including an unexpected one, routes to the
		// external streamer.
		return databaseId.equals(this.localDatabaseId) ? this.localStreamer : this.externalStreamer;
	}

	private void validateBranch(String branch) {
		// Branches are read from the composite version accessor, not from either delegate.
		if (null != branch && !database.getVersionAccessor().getBranches().contains(branch)) {
			throw new UnknownBranchException("Cannot add a listener on a branch that does not exist " + branch);
		}
	}

}
