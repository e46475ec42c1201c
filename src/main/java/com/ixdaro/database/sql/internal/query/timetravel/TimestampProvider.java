package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.time.ITimeSupplier;
import com.ixdaro.time.impl.SystemTimeSupplier;
import com.selsaren.multiversion.IEpoch;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.List;

/**
 * Provides a time travel fetcher that refreshes itself periodically and keeps a time travel window smaller than the database one.
 */
public class TimestampProvider extends ATimeTravelInfoProvider implements ITimeTravelService.ITimestampTimeTravelService {

    private final IEpoch epoch;
    private final ITimeTravelTimestampFetcher timestampFetcher;
    private final ITimeSupplier timeSupplier;

    /**
     * Volatile so the lock-free read in takeTimestampSnapshot sees an instance written inside
     * updateInfo.
     */
    private volatile TimeTravelTimestampInformation cachedInfo;

    /**
     * Takes the clock as an argument, so refresh timing does not depend on the system time.
     */
    TimestampProvider(IEpoch epoch, SqlDataSchema schema, ITimeTravelTimestampFetcher timestampFetcher, ITimeSupplier timeSupplier) {
        super(schema);
        this.epoch = epoch;
        this.timestampFetcher = timestampFetcher;
        this.timeSupplier = timeSupplier;
    }

    public TimestampProvider(IEpoch epoch, SqlDataSchema schema, ITimeTravelTimestampFetcher timestampFetcher) {
        this(epoch, schema, timestampFetcher, SystemTimeSupplier.INSTANCE);
    }

    @Override
    public TimeTravelTimestampInformation takeTimestampSnapshot() {
        final List<NamedExternalTable> externalTables = TimeTravelServiceUtils.extractTableNames(this.schema);
        TimeTravelTimestampInformation currentInfo = this.cachedInfo;
        // This check runs without the lock. updateInfo checks again under the lock, so concurrent
        // callers fetch only once.
        if (currentInfo == null || shouldRefresh(currentInfo)) {
            updateInfo(externalTables);
        }
        // Reads the field again rather than currentInfo, so the value just stored is returned.
        return this.cachedInfo;
    }

    private synchronized void updateInfo(List<NamedExternalTable> externalTables) {
        if (this.cachedInfo == null) {
            // if it has never been initialized (first fetch), do it
            this.cachedInfo = init(externalTables);
        } else if (shouldRefresh(this.cachedInfo)) {
            // if exists, refresh it only if it should
            this.cachedInfo = refresh(externalTables, this.cachedInfo);
        }
    }

    private TimeTravelTimestampInformation init(List<NamedExternalTable> externalTables) {

        final TimeTravelTimestampInformation info = this.timestampFetcher.fetchTimeTravelInformation(externalTables);
        // must never be cut off!
        if (info.getRetentionDays() == 0) {
            throw new IxdaRoRuntimeException(
                    "Time travel is disabled on the database side, you should either, "
                            + "activate it on the database or configure DirectQuery to not use time-travel");
        }

        final Instant lastUpdateTimestamp = info.getLatestUpdate();

        // The window end is the later of the database's last update and the epoch's noon or
        // midnight reference.
        final Instant refTimestamp = referenceTimestamp(this.epoch.getTimestamp());
        final Instant infoLastUpdate = refTimestamp.isBefore(lastUpdateTimestamp) ? lastUpdateTimestamp : refTimestamp;
        return new TimeTravelTimestampInformation(infoLastUpdate, info.getRetentionDays());
    }

    private TimeTravelTimestampInformation refresh(List<NamedExternalTable> externalTables, TimeTravelTimestampInformation currentlyCachedInfo) {
        if (currentlyCachedInfo == null) {
            throw new IxdaRoRuntimeException("Trying to refresh cached info when it has never been initialized");
        }

        final TimeTravelTimestampInformation info = this.timestampFetcher.fetchTimeTravelInformation(externalTables);
        // retention cut-off is not allowed AT ALL!
        if (info.getRetentionDays() == 0) {
            throw new IxdaRoRuntimeException(
                    "External database " + this.schema.getDatabaseId() + " had time-travel disabled since last refresh. "
                            + "You should either, contact your database administrator to restore the previous behavior or "
                            + "restart DirectQuery app with time-travel disabled.");
        }

        // if the update occured on the source db while we were building the time travel info, we can't proceed
        if (info.getLatestUpdate().isAfter(currentlyCachedInfo.getLatestUpdate())) {
            throw new StaleExternalDataException("Database " + this.schema.getDatabaseId() + " has been updated");
        }

        // A refresh moves the window end to the current time's reference point, not the epoch's.
        final Instant infoLastUpdate = referenceTimestamp(this.timeSupplier.currentTimeMillis());
        return new TimeTravelTimestampInformation(infoLastUpdate, info.getRetentionDays());
    }


    /**
     * Get the reference timestamp that will be used to create and refresh time travel service.
     * It is the noon (UTC) of the current day if it has passed, its midnight otherwise.
     */
    private Instant referenceTimestamp(long nowInMillis) {
        // Example: 14:30 UTC gives 12:00 that day, and 09:15 UTC gives 00:00. At exactly 12:00 it
        // gives midnight, because isAfter is strict.
        final Instant now = Instant.ofEpochMilli(nowInMillis);
        final Instant noon = now.atZone(ZoneOffset.UTC).with(LocalTime.NOON).toInstant();
        if (now.isAfter(noon)) {
            return noon;
        } else {
            return now.atZone(ZoneOffset.UTC).with(LocalTime.MIDNIGHT).toInstant();
        }
    }

    /**
     * Null is not a refresh case here. Callers treat the uninitialized state separately and call
     * init.
     */
    private boolean shouldRefresh(TimeTravelTimestampInformation currentInfo) {
        //noinspection SimplifiableIfStatement
        if (currentInfo == null) {
            // never been initialized
            return false;
        }
        return isTooOld(currentInfo);
    }

    private boolean isTooOld(TimeTravelTimestampInformation info) {
        if (info == null) {
            // no time travel provider, no 'last update' for active view
            return true;
        }
        // The window starts at the current time minus the retention days.
        final Instant timeTravelWindowStart = Instant.ofEpochMilli(this.timeSupplier.currentTimeMillis()).minus(info.getRetentionDays(), ChronoUnit.DAYS);
        // Too old when the cached update lies within 10 minutes of the window start, or is already
        // before it. Example: with one day of retention, an update at 12:00 yesterday and now
        // 11:55 today, the gap is 5 minutes, so a refresh is due.
        return ChronoUnit.MINUTES.between(timeTravelWindowStart, info.getLatestUpdate()) <= 10;
    }
}
