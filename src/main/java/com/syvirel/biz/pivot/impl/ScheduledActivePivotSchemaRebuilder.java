package com.syvirel.biz.pivot.impl;

import java.util.Calendar;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * {@link ScheduledActivePivotSchemaRebuilder}s are used to schedule 
 * the periodic rebuild of active pivot schemas.
 * The rebuild task is registered at a fixed rate on the executor of the rebuilder.
 * <p>
 * The minute of the rebuild must be set. If only the minute is set, the rebuild occurs
 * every hour. Setting the hour makes it occur every day, and setting the day of week
 * (which requires the hour) makes it occur every week.
 */
public class ScheduledActivePivotSchemaRebuilder extends AActivePivotSchemaRebuilder<ScheduledActivePivotSchemaRebuilder> {

	/**
	 * Constant used for undefined scheduling fields
	 */
	protected static final int UNDEFINED = -1;

	/**
	 * Duration constants (in millisecond) used to 
	 * break down the supported time amounts 
	 */
	protected static final long MS_IN_MINUTE = 60l * 1000;
	/**
	 * 3,600,000 ms in an hour, 86,400,000 in a day, 604,800,000 in a week.
	 */
	protected static final long MS_IN_HOUR = 60l * MS_IN_MINUTE;
	protected static final long MS_IN_DAY = 24l * MS_IN_HOUR;
	protected static final long MS_IN_WEEK = 7l * MS_IN_DAY;

	/**
	 * Optional day of week indicator for rebuild scheduling.
	 * Can be one of the {@link java.util.Calendar} constants.
	 * By default, set to {@value #UNDEFINED} 
	 */
	protected int scheduledDayOfWeek = UNDEFINED;

	/**
	 * Optional hour indicator for rebuild scheduling.
	 * Should be in [0..23] (23 ==> 11PM). 
	 * By default, set to {@value #UNDEFINED}
	 */
	protected int scheduledHour = UNDEFINED;

	/**
	 * Mandatory minutes indicator for rebuild scheduling.
	 * Should be in [0..59]. By default, set to {@value #UNDEFINED}
	 */
	protected int scheduledMinute = UNDEFINED;

	/**
	 * @param scheduledDayOfWeek the scheduledDayOfWeek to set
	 */
	public ScheduledActivePivotSchemaRebuilder setScheduledDayOfWeek(int scheduledDayOfWeek) {
		this.scheduledDayOfWeek = scheduledDayOfWeek;
		return this;
	}

	/**
	 * @param scheduledHour the scheduledHour to set
	 */
	public ScheduledActivePivotSchemaRebuilder setScheduledHour(int scheduledHour) {
		this.scheduledHour = scheduledHour;
		return this;
	}

	/**
	 * @param scheduledMinute the scheduledMinute to set
	 */
	public ScheduledActivePivotSchemaRebuilder setScheduledMinute(int scheduledMinute) {
		this.scheduledMinute = scheduledMinute;
		return this;
	}

	/**
	 * An helper class to represent rate schedules which deal in millisecond 
	 * because they have milli-second granularity
	 * 
	 */
	protected static class RateSchedule {

		/**
		 * The time to wait before starting regular rate scheduling
		 */
		protected final long delay;

		/**
		 * The rate period
		 */
		protected final long period;

		/**
		 * Constructor.
		 * 
		 * @param startDelay
		 * @param period
		 */
		public RateSchedule(long startDelay, long period) {
			this.delay = startDelay;
			this.period = period;
		}

		/**
		 * @return the starting delay in millisecond
		 */
		public long getStartDelay() {
			return delay;
		}

		/**
		 * @return the period duration in millisecond
		 */
		public long getPeriod() {
			return period;
		}

	}

	@Override
	protected ScheduledFuture<?> createAndSchedulePeriodicTask() {
		Runnable rebuildTask = this::rebuild;
		// computeSchedule rolls this calendar forward, so it must be a fresh instance for each
		// call.
		RateSchedule schedule = ScheduledActivePivotSchemaRebuilder.computeSchedule(scheduledDayOfWeek, scheduledHour, scheduledMinute, Calendar.getInstance());
		// The period is a fixed number of milliseconds. Alignment with the wall clock is computed
		// only once, for the first run.
		return this.executor.scheduleAtFixedRate(rebuildTask, schedule.getStartDelay(), schedule.getPeriod(), TimeUnit.MILLISECONDS);
	}

	/**
	 * Computes when to start the scheduling and the period between consecutive rebuilds,
	 * depending on the given calendar parameters.
	 * 
	 * If only minutes are given, then the period between rebuilds is {@value #MS_IN_HOUR}.
	 * If only hours are given (but not day of week), then the period between rebuilds is {@value #MS_IN_DAY}.
	 * If day of week is given, the period between rebuilds is {@value #MS_IN_WEEK}. 
	 * 
	 * @param scheduledDayOfWeek the day of week the rebuild should be performed
	 * @param scheduledHour the hour the rebuild should be performed
	 * @param scheduledMinute the minute the rebuild should be performed
	 * @param now calendar to use as reference
	 * @return the computed schedule
	 */
	protected static RateSchedule computeSchedule(int scheduledDayOfWeek, int scheduledHour, int scheduledMinute, Calendar now) {
		if (scheduledMinute == UNDEFINED) {
			throw new IllegalArgumentException("The scheduledMinutes field must be set");
		}
		if (scheduledHour == UNDEFINED && scheduledDayOfWeek != UNDEFINED) {
			throw new IllegalArgumentException("Cannot define the day of the week without defining the hour");
		}
		
		long startDelay = 0;
		// This is not a copy: the caller's calendar is modified by the rolls below.
		Calendar cal = now;
		// Default period is 1 hour (regular rate)
		long period = MS_IN_HOUR;
		// Seconds and milliseconds of now are not counted. scheduledMinute must be in [0..59], or
		// this loop never ends. Example: at 10:20 with minute 30 and hour 14, this adds 10 minutes
		// and the hour loop adds 4 hours, so the first run is at 14:30.
		while (cal.get(Calendar.MINUTE) != scheduledMinute) {
			cal.add(Calendar.MINUTE, 1);
			startDelay += MS_IN_MINUTE;
		}
		
		// If hour is specified, period is at 1 day (regular rate)
		if (scheduledHour != UNDEFINED) {
			// Update the period to one day 
			period = MS_IN_DAY;
			// Adjusting hour
			while (cal.get(Calendar.HOUR_OF_DAY) != scheduledHour) {
				// scheduledHour must be in [0..23], or this loop never ends.
				cal.add(Calendar.HOUR_OF_DAY, 1);
				startDelay += MS_IN_HOUR;
			}
		}

		// If day of week is specified, period is 1 week (regular rate)
		if (scheduledDayOfWeek != UNDEFINED) {
			// Update the period to one week 
			period = MS_IN_WEEK;
			// Adjusting day of week
			while (cal.get(Calendar.DAY_OF_WEEK) != scheduledDayOfWeek) {
				// scheduledDayOfWeek must be one of Calendar.SUNDAY to Calendar.SATURDAY, or this
				// loop never ends.
				cal.roll(Calendar.DAY_OF_WEEK, true);
				startDelay += MS_IN_DAY;
			}
		}

		// The delay is 0 when now already matches every set field, so the first rebuild starts
		// immediately.
		return new RateSchedule(startDelay, period);
	}

}
