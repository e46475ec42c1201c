package com.ixdaro.database.sql.internal.query.timetravel;

import java.time.Instant;

import lombok.Data;

/**
 * Contains the definition of a time travel window: latest update date-time and retention period in days.
 */
@Data
public class TimeTravelTimestampInformation {
	private final Instant latestUpdate;
	private final int retentionDays;
}
