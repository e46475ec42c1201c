package com.syvirel.biz.pivot.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IActivePivotSchema;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The schedule of the periodic rebuilds of the schemas.
 */
public class ScheduledActivePivotSchemaRebuilderTest {

	private static final long MINUTE = 60_000L;

	@Test
	public void testARebuildWhoseTimeHasPassedTodayIsScheduledForItsNextDayOrWeek() {
		// Monday 2024-01-15 at 10:50: a daily rebuild at 10:10 runs tomorrow at 10:10
		ScheduledActivePivotSchemaRebuilder.RateSchedule schedule = ScheduledActivePivotSchemaRebuilder.computeSchedule(
				ScheduledActivePivotSchemaRebuilder.UNDEFINED, 10, 10, new GregorianCalendar(2024, Calendar.JANUARY, 15, 10, 50));
		assertEquals((23 * 60 + 20) * MINUTE, schedule.getStartDelay());
		assertEquals(ScheduledActivePivotSchemaRebuilder.MS_IN_DAY, schedule.getPeriod());

		// Monday at 15:00: a weekly rebuild on Mondays at 10:00 runs next Monday at 10:00
		schedule = ScheduledActivePivotSchemaRebuilder.computeSchedule(Calendar.MONDAY, 10, 0,
				new GregorianCalendar(2024, Calendar.JANUARY, 15, 15, 0));
		assertEquals(ScheduledActivePivotSchemaRebuilder.MS_IN_WEEK - 5 * 60 * MINUTE, schedule.getStartDelay());
		assertEquals(ScheduledActivePivotSchemaRebuilder.MS_IN_WEEK, schedule.getPeriod());
	}

	@Test
	public void testAFailedSchemaStaysReportedAndAnUnknownNameKeepsTheSchemas() {
		// The failing schema is rebuilt first, the other one last
		final Map<String, IActivePivotSchema> schemas = Map.of("A", schema(0, "A"), "B", schema(1, null));
		final ScheduledActivePivotSchemaRebuilder rebuilder = new ScheduledActivePivotSchemaRebuilder()
				.setManager(PivotFixture.standIn(IActivePivotManager.class, (method, arguments) -> schemas))
				.setSchemaNames(List.of("A", "B"));
		rebuilder.rebuild();
		assertEquals("A", rebuilder.getLastRebuildException().getMessage());

		assertThrows(IllegalArgumentException.class, () -> rebuilder.setSchemaNames(List.of("B", "C")));
		rebuilder.rebuild();
		assertEquals("A", rebuilder.getLastRebuildException().getMessage());
	}

	/** @return a schema of the given hash code, whose rebuild fails with the given message unless it is null */
	private static IActivePivotSchema schema(final int hashCode, final String failure) {
		return (IActivePivotSchema) Proxy.newProxyInstance(IActivePivotSchema.class.getClassLoader(), new Class<?>[] { IActivePivotSchema.class },
				(proxy, method, arguments) -> {
					switch (method.getName()) {
					case "hashCode":
						return hashCode;
					case "equals":
						return proxy == arguments[0];
					case "rebuild":
						if (failure != null) {
							throw new IllegalStateException(failure);
						}
						return null;
					default:
						return "Schema" + hashCode;
					}
				});
	}

}
