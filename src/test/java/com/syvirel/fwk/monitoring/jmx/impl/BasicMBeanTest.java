package com.syvirel.fwk.monitoring.jmx.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.DictionaryFactory;
import com.selsaren.store.Types;

import java.lang.management.ManagementFactory;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * Tests that the children of a JavaBean are registered as MBeans with it, and leave with it.
 */
public class BasicMBeanTest {

	@Test
	public void testChildrenAreRegisteredAndUnregisteredWithTheirParent() throws Exception {
		// A nullable field's dictionary wraps a plain one, which it exposes as its child.
		final IWritableDictionary<?> dictionary = new DictionaryFactory().createSingle(Types.TYPE_STRING_NULLABLE, null);
		// A map of children is a group: its entries are registered under it.
		final BasicMBean<?> mbean = new BasicMBean<>("BasicMBeanTest", null, Map.of("product", dictionary));
		final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		final String domain = mbean.getObjectName().getDomain();

		mbean.register();
		assertEquals(3, server.queryNames(new ObjectName(domain + ":*"), null).size());
		assertTrue(server.isRegistered(new ObjectName(domain + ":level1=\"product\",level2=\"wrapped\"")));
		// An operation that the JavaBean does not declare is handed to the MBean
		assertEquals("operation executed successfully", server.invoke(mbean.getObjectName(), "refresh", null, null));

		mbean.unregister();
		assertTrue(server.queryNames(new ObjectName(domain + ":*"), null).isEmpty());
	}

}
