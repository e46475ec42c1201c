package com.syvirel.biz.pivot.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.missing.impl.MissingLocationsQuery;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * A MISSING_LOCATIONS query executed on a version of a fed cube, as its query manager executes it
 * once its licence check, which refuses here, has let it through.
 */
public class MissingLocationsQueryTest {

	@Test
	public void testTheLocationsNamingMissingMembersGiveTheirUnresolvedPaths() throws Exception {
		final List<ILocation> locations = Stream.of("AllMember\\FR|AllMember", "AllMember\\IT|AllMember",
				"AllMember\\FR\\Nice|AllMember\\EUR", "AllMember|AllMember\\JPY", "AllMember\\FR\\|AllMember").map(Location::new).map(ILocation.class::cast).toList();
		final Map<String, String> missing = new TreeMap<>();
		PivotFixture.execute(new PivotFixture().feed(PivotFixture.FACTS), new MissingLocationsQuery(locations))
				.forEach((location, paths) -> missing.put(location.toString(), paths.toString()));
		assertEquals(Map.of("AllMember\\FR\\Nice|AllMember\\EUR", "[UnresolvedPath [hierarchy=1, path=[AllMember, FR, Nice]]]",
				"AllMember\\IT|AllMember", "[UnresolvedPath [hierarchy=1, path=[AllMember, IT]]]",
				"AllMember|AllMember\\JPY", "[UnresolvedPath [hierarchy=2, path=[AllMember, JPY]]]",
				"AllMember\\FR\\|AllMember", "[UnresolvedPath [hierarchy=1, path=[AllMember, FR, ]]]"), missing);
	}

}
