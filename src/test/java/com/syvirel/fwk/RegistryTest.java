package com.syvirel.fwk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.biz.pivot.context.drillthrough.ICalculatedDrillthroughColumn;
import com.syvirel.biz.pivot.context.drillthrough.impl.CaptionDrillthroughColumn;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.ILogicalCondition;
import com.syvirel.fwk.filtering.impl.EqualCondition;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.ordering.impl.NaturalOrderComparator;
import com.syvirel.fwk.query.IAttachedQuery;
import com.syvirel.fwk.security.ISecurityFacade;
import com.syvirel.fwk.security.impl.SecurityFacade;
import com.syvirel.fwk.types.IExtendedPluginValue;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.fwk.types.IPluginValue;
import com.syvirel.fwk.types.impl.Plugin;
import com.syvirel.fwk.types.impl.PluginValue;
import com.syvirel.fwk.types.impl.VariableExtendedPlugin;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests that the {@link Registry} finds the plugins of the class path, and creates through them.
 */
public class RegistryTest {

	/** Interface of the test plugin values */
	public interface ITestValue extends IPluginValue {
	}

	/** A value of the test plugin */
	public static class TestValue extends PluginValue implements ITestValue {

		private static final long serialVersionUID = 1L;

		/** The key */
		final String key;

		/** @param key The key */
		public TestValue(String key) {
			this.key = key;
		}

		@Override
		public Object key() {
			return key;
		}

		@Override
		public String description() {
			return key;
		}
	}

	/** Plugin without annotation: its interface comes from its type argument */
	public static class TestPlugin extends Plugin<ITestValue> {

		private static final long serialVersionUID = 1L;

		/** Constructor */
		public TestPlugin() {
			add(new TestValue("FIRST"));
		}
	}

	/** Annotated value, added to the plugin of its interface */
	@QuartetPluginValue(intf = ITestValue.class)
	public static class AnnotatedTestValue extends TestValue {

		private static final long serialVersionUID = 1L;

		/** Constructor */
		public AnnotatedTestValue() {
			super("SECOND");
		}
	}

	/** Value without annotation, added to the plugin of its interface under its key */
	public static class PlainTestValue extends TestValue {

		private static final long serialVersionUID = 1L;

		/** Constructor */
		public PlainTestValue() {
			super("PLAIN");
		}
	}

	/** Value without annotation whose key is already held by the test plugin */
	public static class ShadowedTestValue extends TestValue {

		private static final long serialVersionUID = 1L;

		/** Constructor */
		public ShadowedTestValue() {
			super("FIRST");
		}
	}

	/** Interface of the test extended plugin values */
	public interface ITestExtendedValue extends IExtendedPluginValue {
	}

	/** Interface of extended plugin values that no class implements */
	public interface IUnimplementedValue extends IExtendedPluginValue {
	}

	/** Extended plugin value without annotation, whose key is the constant that getType() returns */
	public static class TestExtendedValue implements ITestExtendedValue {

		@Override
		public String getType() {
			return "LITERAL";
		}
	}

	/** Type created by the variable test plugin */
	public static class Tick {

		/** The creation arguments */
		final Object owner;
		final String parameter;

		/**
		 * @param owner The owner
		 * @param parameter The parameter of the variable key
		 */
		public Tick(Object owner, String parameter) {
			this.owner = owner;
			this.parameter = parameter;
		}
	}

	/** Variable extended plugin */
	public static class TickPlugin extends VariableExtendedPlugin<Tick> {

		private static final long serialVersionUID = 1L;

		/** Constructor */
		public TickPlugin() {
			add("TICK", "Tick", Tick.class);
		}
	}

	@Test
	public void testPluginsOfTheClassPath() {
		assertEquals("FIRST", Registry.<ITestValue> getPluginValue(ITestValue.class, "FIRST").key());
		assertInstanceOf(AnnotatedTestValue.class, Registry.getPluginValue(ITestValue.class, "SECOND"));
		assertNull(Registry.getPluginValue(ITestValue.class, "THIRD"));
	}

	@Test
	public void testValuesWithoutAnnotation() {
		assertInstanceOf(PlainTestValue.class, Registry.getPluginValue(ITestValue.class, "PLAIN"));
		assertEquals(TestValue.class, Registry.getPluginValue(ITestValue.class, "FIRST").getClass());
		assertEquals(TestExtendedValue.class, Registry.getExtendedPluginValue(ITestExtendedValue.class, "LITERAL").getImplementationClass());
		assertTrue(Registry.getExtendedPlugin(IUnimplementedValue.class).keys().isEmpty());
		// Key stated by a constant of the class
		assertEquals(CaptionDrillthroughColumn.class,
				Registry.getExtendedPluginValue(ICalculatedDrillthroughColumn.class, CaptionDrillthroughColumn.TYPE).getImplementationClass());
	}

	@Test
	public void testKeysRegisteredByTheProduct() {
		// Extended plugin without annotation (AttachedQueryExtendedPlugin)
		final IFactoryValue<IAttachedQuery<?>> drillthrough = Registry.getExtendedPluginValue(IAttachedQuery.class, "DRILLTHROUGH");
		assertEquals("com.syvirel.biz.pivot.query.impl.DrillthroughAttachedQuery", drillthrough.getImplementationClass().getName());
		// Annotated extended plugin values
		final IComparator<?> comparator = Registry.<IComparator<?>> getExtendedPluginValue(IComparator.class, "NaturalOrder").create();
		assertInstanceOf(NaturalOrderComparator.class, comparator);
		final ICondition and = Registry.getExtendedPluginValue(ILogicalCondition.class, "AND")
				.create(List.of(new EqualCondition(1), new EqualCondition(1)));
		assertTrue(and.evaluate(1));
		assertFalse(and.evaluate(2));
	}

	@Test
	public void testVariableKey() {
		final Tick tick = Registry.<Tick> getExtendedPluginValue(Tick.class, VariableExtendedPlugin.createVariablePluginKey("TICK", "store"))
				.create("owner");
		assertEquals("owner", tick.owner);
		assertEquals("store", tick.parameter);
		assertTrue(Registry.getExtendedPlugin(Tick.class).keys().contains("TICK[store]"));
		assertNull(Registry.getExtendedPluginValue(Tick.class, "OTHER[store]"));
		assertNull(Registry.getExtendedPluginValue(Tick.class, "TICK[store"));
	}

	@Test
	public void testCreate() {
		assertInstanceOf(SecurityFacade.class, Registry.create(ISecurityFacade.class));
		final IProperty property = Registry.create(IProperty.class, "name", "a/b");
		assertInstanceOf(Property.class, property);
		assertEquals("a/b", property.getExpression());
		// No implementation
		assertThrows(IxdaRoRuntimeException.class, () -> Registry.create(ITestValue.class));
		// No constructor accepting the arguments
		assertThrows(IxdaRoRuntimeException.class, () -> Registry.create(IProperty.class, 1, 2));
		final IxdaRoRuntimeException e = assertThrows(IxdaRoRuntimeException.class,
				() -> Registry.createExtendedPluginValue(Tick.class, "UNKNOWN"));
		assertTrue(e.getMessage().contains("TICK"), e.getMessage());
	}

}
