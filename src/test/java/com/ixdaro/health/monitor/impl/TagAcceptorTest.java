package com.ixdaro.health.monitor.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

/**
 * Tests the parsing of the tag specifications of a {@link TagAcceptor}, and the level it gives to tags.
 */
public class TagAcceptorTest {

	@Test
	public void testWildcardsAndRuleOrder() {
		final TagAcceptor acceptor = TagAcceptor.createFromStringSpecification(" jdbc*=FINE, *query=warning,trans*tion=800");
		assertEquals(Level.FINE, acceptor.getLevel(Set.of("jdbc")));
		assertEquals(Level.FINE, acceptor.getLevel(Set.of("fetching", "jdbcsource")));
		assertEquals(Level.WARNING, acceptor.getLevel(Set.of("slowquery")));
		assertEquals(Level.INFO, acceptor.getLevel(Set.of("transaction")));
		// The first matching rule wins, whatever the order of the tags
		assertEquals(Level.FINE, acceptor.getLevel(Set.of("query", "jdbc")));
		// A pattern matches whole tags only, and its dots are not wildcards
		assertNull(acceptor.getLevel(Set.of("myjdbc", "query2")));
		assertNull(TagAcceptor.createFromStringSpecification("a.c=INFO").getLevel(Set.of("abc")));
	}

	@Test
	public void testInvalidSpecifications() {
		assertThrows(IllegalArgumentException.class, () -> TagAcceptor.createFromStringSpecification("jdbc"));
		assertThrows(IllegalArgumentException.class, () -> TagAcceptor.createFromStringSpecification("=FINE"));
		assertThrows(IllegalArgumentException.class, () -> TagAcceptor.createFromStringSpecification("jdbc="));
		assertThrows(IllegalArgumentException.class, () -> TagAcceptor.createFromStringSpecification("jdbc=LOUD"));
	}

}
