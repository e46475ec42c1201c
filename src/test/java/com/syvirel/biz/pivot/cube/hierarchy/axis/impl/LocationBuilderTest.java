package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syvirel.biz.pivot.impl.Location;

import org.junit.jupiter.api.Test;

/**
 * Tests the locations that a {@link LocationBuilder} builds from a base location.
 */
public class LocationBuilderTest {

	@Test
	public void testSettingACoordinateKeepsTheDeeperOnes() {
		final Location paris = new Location("AllMember\\FR\\Paris|AllMember");
		assertEquals("AllMember\\DE\\Paris|AllMember",
				new LocationBuilder(paris, LocationBuilder.OperationFlag.MODIFY).setCoordinate(0, 1, "DE").build().toString());
	}

}
