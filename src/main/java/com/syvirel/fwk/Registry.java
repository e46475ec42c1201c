package com.syvirel.fwk;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.logging.MessagesComposer;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IExtendedPluginValue;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.fwk.types.IPlugin;
import com.syvirel.fwk.types.IPluginValue;
import com.syvirel.fwk.types.impl.ExtendedPlugin;
import com.syvirel.fwk.types.impl.Factory;
import com.syvirel.fwk.types.impl.FactoryValue;
import com.syvirel.fwk.types.impl.Plugin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javassist.bytecode.AccessFlag;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.ClassFile;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;

/**
 * Entry point to the plugins of the product.
 * <p>
 * The registry finds the plugins on the class path, under the packages of the product: the
 * classes annotated with {@link QuartetPlugin} or {@link QuartetExtendedPlugin}, the other
 * concrete {@link Plugin} subclasses (registered for the type argument they give), then the
 * values annotated with {@link QuartetPluginValue} and {@link QuartetExtendedPluginValue}, which are
 * added to the plugin of their interface, and last the plugin values without annotation (see
 * {@link ClasspathRegistry#registerUnannotatedPluginValues(Map)}).
 */
public class Registry {

	/** Logger */
	private static final Logger LOGGER = MessagesComposer.getLogger(Registry.class);

	/** The packages, as resource paths, where the plugins are searched */
	public static final String[] PLUGIN_PACKAGES = { "com/syvirel/", "com/selsaren/", "com/ixdaro/", "io/vallarel/" };

	/**
	 * Private constructor
	 */
	private Registry() {
	}

	/** The registry of the class path, once filled */
	private static volatile IRegistry registry;

	/** The registry being filled, seen only by the thread that fills it (e.g. from a plugin constructor) */
	private static ClasspathRegistry building;

	/**
	 * @return The registry of the class path
	 */
	public static IRegistry getRegistry() {
		final IRegistry current = registry;
		if (current != null) {
			return current;
		}
		synchronized (Registry.class) {
			if (registry == null) {
				if (building != null) {
					return building;
				}
				building = new ClasspathRegistry(Registry.class.getClassLoader());
				try {
					building.scan(PLUGIN_PACKAGES);
					registry = building;
				} finally {
					building = null;
				}
			}
			return registry;
		}
	}

	/**
	 * @param intf The interface of the plugin values
	 * @return The plugin of the interface
	 * @see IRegistry#getPlugin(Class)
	 */
	public static <T> IPlugin<T> getPlugin(Class<? super T> intf) {
		return getRegistry().getPlugin(intf);
	}

	/**
	 * @param intf The interface of the plugin values
	 * @param key A plugin key
	 * @return The value registered under the key in the plugin of the interface, or <code>null</code>
	 *         (always for a <code>null</code> key)
	 */
	public static <T> T getPluginValue(Class<? super T> intf, Object key) {
		return key == null ? null : getRegistry().<T> getPlugin(intf).valueOf(key);
	}

	/**
	 * @param intf The type created by the factories of the extended plugin
	 * @return The extended plugin of the type, or <code>null</code> if there is none
	 * @see IRegistry#getExtendedPlugin(Class)
	 */
	public static <T> IExtendedPlugin<T> getExtendedPlugin(Class<? super T> intf) {
		return getRegistry().getExtendedPlugin(intf);
	}

	/**
	 * @param intf The type created by the factories of the extended plugin
	 * @param key A plugin key
	 * @return The factory registered under the key, or <code>null</code> if there is none
	 */
	public static <T> IFactoryValue<T> getExtendedPluginValue(Class<? super T> intf, Object key) {
		final IExtendedPlugin<T> plugin = getRegistry().getExtendedPlugin(intf);
		return plugin == null ? null : plugin.valueOf(key);
	}

	/**
	 * Creates an instance with the factory registered under a key.
	 *
	 * @param intf The type created by the factories of the extended plugin
	 * @param key A plugin key
	 * @param args The arguments of the creation
	 * @return The new instance
	 * @throws IxdaRoRuntimeException if no factory is registered under the key
	 */
	public static <T> T createExtendedPluginValue(Class<? super T> intf, Object key, Object... args) {
		final IFactoryValue<T> factory = getExtendedPluginValue(intf, key);
		if (factory == null) {
			final IExtendedPlugin<T> plugin = getRegistry().getExtendedPlugin(intf);
			throw new IxdaRoRuntimeException("Unknown plugin type: {0}. The plugin types associated to {1} are: {2}.",
					key, intf, plugin == null ? "[]" : plugin.keys());
		}
		return factory.create(args);
	}

	/**
	 * @param intf The interface
	 * @param args The arguments of the creation
	 * @return The new instance
	 * @see IRegistry#create(Class, Object...)
	 */
	public static <T> T create(Class<T> intf, Object... args) {
		return getRegistry().create(intf, args);
	}

	/**
	 * The registry of the plugins found on a class path.
	 */
	public static class ClasspathRegistry implements IRegistry {

		/** Name of the base plugin class */
		protected static final String PLUGIN_CLASS = Plugin.class.getName();

		/** The constants that state the key of an extended plugin value, in the order they are read */
		protected static final String[] KEY_CONSTANTS = { "PLUGIN_KEY", "PLUGIN_TYPE", "TYPE", "type" };

		/** The class loader of the plugins */
		protected final ClassLoader loader;

		/** The plugins, by interface */
		protected final Map<Class<?>, Plugin<?>> plugins = new ConcurrentHashMap<>();

		/** The extended plugins, by interface */
		protected final Map<Class<?>, ExtendedPlugin<?>> extendedPlugins = new ConcurrentHashMap<>();

		/** The factories of the implementations of the interfaces given to {@link #create(Class, Object...)}, empty if none */
		protected final Map<Class<?>, Optional<Factory<?>>> implementations = new ConcurrentHashMap<>();

		/**
		 * Creates an empty registry.
		 *
		 * @param loader The class loader that loads the plugins
		 */
		public ClasspathRegistry(ClassLoader loader) {
			this.loader = loader;
		}

		/**
		 * Registers the plugins found under the given packages.
		 *
		 * @param packagePaths The packages, as resource paths (e.g. <code>com/syvirel/</code>)
		 */
		public void scan(String... packagePaths) {
			final Map<String, ClassFile> classes = new TreeMap<>();
			for (final String packagePath : packagePaths) {
				scan(packagePath, classes);
			}
			registerPlugins(classes);
			registerPluginValues(classes);
			registerUnannotatedPluginValues(classes);
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> IPlugin<T> getPlugin(Class<? super T> intf) {
			return (IPlugin<T>) plugins.computeIfAbsent(intf, k -> new Plugin<>((Class<IPluginValue>) k));
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> IExtendedPlugin<T> getExtendedPlugin(Class<? super T> intf) {
			return (IExtendedPlugin<T>) extendedPlugins.get(intf);
		}

		@Override
		public <T> T create(Class<T> intf, Object... args) {
			final Object[] arguments = args == null ? new Object[0] : args;
			final ExtendedPlugin<?> extendedPlugin = extendedPlugins.get(intf);
			if (extendedPlugin != null && arguments.length > 0 && arguments[0] != null) {
				final IFactoryValue<?> factory = extendedPlugin.valueOf(arguments[0]);
				if (factory != null) {
					return intf.cast(factory.create(Arrays.copyOfRange(arguments, 1, arguments.length)));
				}
			}
			// Not computeIfAbsent: loading the implementation may create other instances through the registry
			Optional<Factory<?>> implementation = implementations.get(intf);
			if (implementation == null) {
				final Class<?> found = findImplementation(intf);
				implementation = found == null ? Optional.empty() : Optional.of(new Factory<>(found));
				implementations.putIfAbsent(intf, implementation);
			}
			if (implementation.isEmpty()) {
				throw new IxdaRoRuntimeException("No implementation of {0} was found.", intf.getName());
			}
			return intf.cast(implementation.get().create(arguments));
		}

		/**
		 * Finds the implementation of an interface <code>a.b.IName</code>: the class
		 * <code>a.b.impl.Name</code>, else <code>a.b.Name</code>.
		 *
		 * @param intf The interface
		 * @return The implementation, or <code>null</code> if there is none
		 */
		protected Class<?> findImplementation(Class<?> intf) {
			if (!intf.isInterface() && !Modifier.isAbstract(intf.getModifiers())) {
				return intf;
			}
			final String simpleName = intf.getSimpleName();
			final String name = simpleName.length() > 1 && simpleName.charAt(0) == 'I' && Character.isUpperCase(simpleName.charAt(1))
					? simpleName.substring(1)
					: simpleName + "Impl";
			final String packageName = intf.getPackageName();
			for (final String candidate : new String[] { packageName + ".impl." + name, packageName + "." + name }) {
				try {
					final Class<?> clazz = Class.forName(candidate, true, loader);
					if (intf.isAssignableFrom(clazz) && !Modifier.isAbstract(clazz.getModifiers())) {
						return clazz;
					}
				} catch (ClassNotFoundException e) {
					// try the next candidate
				}
			}
			return null;
		}

		/**
		 * Reads the class files found under a package of the class path.
		 *
		 * @param packagePath The package, as a resource path
		 * @param classes The read class files, by class name
		 */
		protected void scan(String packagePath, Map<String, ClassFile> classes) {
			try {
				final Enumeration<URL> roots = loader.getResources(packagePath);
				while (roots.hasMoreElements()) {
					final URL root = roots.nextElement();
					if ("jar".equals(root.getProtocol())) {
						final JarURLConnection connection = (JarURLConnection) root.openConnection();
						connection.setUseCaches(false);
						try (JarFile jar = connection.getJarFile()) {
							final Enumeration<JarEntry> entries = jar.entries();
							while (entries.hasMoreElements()) {
								final JarEntry entry = entries.nextElement();
								if (entry.getName().startsWith(packagePath) && entry.getName().endsWith(".class")) {
									try (InputStream in = jar.getInputStream(entry)) {
										read(in, classes);
									}
								}
							}
						}
					} else if ("file".equals(root.getProtocol())) {
						try (Stream<Path> files = Files.walk(Paths.get(root.toURI()))) {
							files.filter(f -> f.toString().endsWith(".class")).forEach(f -> {
								try (InputStream in = Files.newInputStream(f)) {
									read(in, classes);
								} catch (IOException e) {
									throw new UncheckedIOException(e);
								}
							});
						}
					}
				}
			} catch (IOException | UncheckedIOException | URISyntaxException e) {
				LOGGER.log(Level.WARNING, "Failed to scan the class path under " + packagePath + " for plugins", e);
			}
		}

		/**
		 * Reads a class file.
		 */
		private static void read(InputStream in, Map<String, ClassFile> classes) throws IOException {
			final ClassFile classFile = new ClassFile(new DataInputStream(in));
			classes.putIfAbsent(classFile.getName(), classFile);
		}

		/**
		 * @return <code>true</code> if the class is concrete and extends {@link Plugin}
		 */
		private static boolean isConcretePlugin(ClassFile classFile, Map<String, ClassFile> classes) {
			if (classFile.isAbstract() || classFile.isInterface()) {
				return false;
			}
			final Set<String> visited = new HashSet<>();
			ClassFile current = classFile;
			while (current != null && visited.add(current.getName())) {
				if (PLUGIN_CLASS.equals(current.getSuperclass())) {
					return true;
				}
				current = classes.get(current.getSuperclass());
			}
			return false;
		}

		/**
		 * @return The annotation of the given type on a class file, or <code>null</code>
		 */
		private static javassist.bytecode.annotation.Annotation annotation(ClassFile classFile, Class<?> annotationType) {
			final AnnotationsAttribute attribute = (AnnotationsAttribute) classFile.getAttribute(AnnotationsAttribute.visibleTag);
			return attribute == null ? null : attribute.getAnnotation(annotationType.getName());
		}

		/**
		 * Instantiates and registers the plugins.
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		protected void registerPlugins(Map<String, ClassFile> classes) {
			for (final ClassFile classFile : classes.values()) {
				if (!isConcretePlugin(classFile, classes)) {
					continue;
				}
				try {
					final Class<?> clazz = Class.forName(classFile.getName(), true, loader);
					if (!Modifier.isPublic(clazz.getModifiers()) || Arrays.stream(clazz.getConstructors()).noneMatch(c -> c.getParameterCount() == 0)) {
						continue;
					}
					final QuartetPlugin pluginAnnotation = clazz.getAnnotation(QuartetPlugin.class);
					final QuartetExtendedPlugin extendedAnnotation = clazz.getAnnotation(QuartetExtendedPlugin.class);
					final Plugin plugin = (Plugin) clazz.getConstructor().newInstance();
					final Class<?> intf = pluginAnnotation != null ? pluginAnnotation.intf()
							: extendedAnnotation != null ? extendedAnnotation.intf() : plugin.getInterface();
					if (intf == null) {
						continue; // a generic plugin class, whose values have no type
					}
					final Map registered = plugin instanceof ExtendedPlugin ? extendedPlugins : plugins;
					final Plugin previous = (Plugin) registered.putIfAbsent(intf, plugin);
					if (previous != null) {
						for (final Object value : plugin.values()) {
							previous.add((IPluginValue) value);
						}
					}
				} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
					LOGGER.log(Level.WARNING, "Failed to register the plugin " + classFile.getName(), e);
				}
			}
		}

		/**
		 * Instantiates the annotated plugin values and adds them to their plugins.
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		protected void registerPluginValues(Map<String, ClassFile> classes) {
			final List<Class<?>> extendedValues = new ArrayList<>();
			for (final ClassFile classFile : classes.values()) {
				final boolean value = annotation(classFile, QuartetPluginValue.class) != null;
				final boolean extendedValue = annotation(classFile, QuartetExtendedPluginValue.class) != null;
				if (!value && !extendedValue) {
					continue;
				}
				try {
					final Class<?> clazz = Class.forName(classFile.getName(), true, loader);
					if (extendedValue) {
						extendedValues.add(clazz);
					}
					if (value) {
						final Class<?> intf = clazz.getAnnotation(QuartetPluginValue.class).intf();
						((Plugin) getPlugin(intf)).add((IPluginValue) clazz.getConstructor().newInstance());
					}
				} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
					LOGGER.log(Level.WARNING, "Failed to register the plugin value " + classFile.getName(), e);
				}
			}
			for (final Class<?> clazz : extendedValues) {
				final QuartetExtendedPluginValue annotation = clazz.getAnnotation(QuartetExtendedPluginValue.class);
				final ExtendedPlugin plugin = extendedPlugins.computeIfAbsent(annotation.intf(), ExtendedPlugin::new);
				plugin.add(new FactoryValue(annotation.key(), clazz.getSimpleName(), clazz));
			}
		}

		/**
		 * Registers the plugin values that carry no annotation: every concrete public class that
		 * implements an interface extending {@link IPluginValue} is instantiated with its public
		 * constructor without argument and added, under its {@link IPluginValue#key()}, to the plugin
		 * of each such interface of its type hierarchy; every concrete public class that implements an
		 * interface extending {@link IExtendedPluginValue} gets a factory, under the key its class
		 * states (see {@link #statedKey(Class, ClassFile, Map)}), in the extended plugin of each such
		 * interface. A key that a plugin or an annotated value already holds keeps its value. Each
		 * interface extending {@link IExtendedPluginValue} gets its extended plugin, empty if no class
		 * implements it.
		 *
		 * @param classes The read class files, by class name
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		protected void registerUnannotatedPluginValues(Map<String, ClassFile> classes) {
			final String valueRoot = IPluginValue.class.getName();
			final String extendedRoot = IExtendedPluginValue.class.getName();
			for (final ClassFile classFile : classes.values()) {
				if (classFile.isInterface() && interfaces(classFile.getName(), classes).contains(extendedRoot)) {
					try {
						extendedPlugins.computeIfAbsent(Class.forName(classFile.getName(), false, loader), ExtendedPlugin::new);
					} catch (ClassNotFoundException | LinkageError e) {
						LOGGER.log(Level.WARNING, "Failed to register the extended plugin of " + classFile.getName(), e);
					}
					continue;
				}
				if (classFile.isAbstract() || classFile.isInterface() || (classFile.getAccessFlags() & AccessFlag.PUBLIC) == 0
						|| annotation(classFile, QuartetPluginValue.class) != null
						|| annotation(classFile, QuartetExtendedPluginValue.class) != null) {
					continue;
				}
				final List<String> valueInterfaces = new ArrayList<>();
				final List<String> extendedInterfaces = new ArrayList<>();
				for (final String intf : interfaces(classFile.getName(), classes)) {
					final Set<String> superInterfaces = interfaces(intf, classes);
					if (superInterfaces.contains(valueRoot)) {
						valueInterfaces.add(intf);
					}
					if (superInterfaces.contains(extendedRoot)) {
						extendedInterfaces.add(intf);
					}
				}
				if (valueInterfaces.isEmpty() && extendedInterfaces.isEmpty()) {
					continue;
				}
				try {
					final Class<?> clazz = Class.forName(classFile.getName(), true, loader);
					if (!Modifier.isPublic(clazz.getModifiers())) {
						continue;
					}
					if (!valueInterfaces.isEmpty() && Arrays.stream(clazz.getConstructors()).anyMatch(c -> c.getParameterCount() == 0)) {
						final IPluginValue value = (IPluginValue) clazz.getConstructor().newInstance();
						for (final String intf : valueInterfaces) {
							final Plugin plugin = (Plugin) getPlugin(Class.forName(intf, false, loader));
							if (!plugin.keys().contains(value.key())) {
								plugin.add(value);
							}
						}
					}
					final String key = extendedInterfaces.isEmpty() ? null : statedKey(clazz, classFile, classes);
					if (key != null) {
						final FactoryValue factory = new FactoryValue(key, clazz.getSimpleName(), clazz);
						for (final String intf : extendedInterfaces) {
							final ExtendedPlugin plugin = extendedPlugins.computeIfAbsent(Class.forName(intf, false, loader), ExtendedPlugin::new);
							if (!plugin.keys().contains(key)) {
								plugin.add(factory);
							}
						}
					}
				} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
					LOGGER.log(Level.WARNING, "Failed to register the plugin value " + classFile.getName(), e);
				}
			}
		}

		/**
		 * @return The names of all the interfaces that a class or interface of the scanned packages
		 *         implements or extends, through its super classes and super interfaces
		 */
		private static Set<String> interfaces(String name, Map<String, ClassFile> classes) {
			final Set<String> interfaces = new HashSet<>();
			final List<String> pending = new ArrayList<>();
			for (ClassFile current = classes.get(name); current != null; current = classes.get(current.getSuperclass())) {
				pending.addAll(Arrays.asList(current.getInterfaces()));
			}
			while (!pending.isEmpty()) {
				final String intf = pending.remove(pending.size() - 1);
				final ClassFile intfFile = classes.get(intf);
				if (interfaces.add(intf) && intfFile != null) {
					pending.addAll(Arrays.asList(intfFile.getInterfaces()));
				}
			}
			return interfaces;
		}

		/**
		 * The key that an extended plugin value class states: the value of its first public static
		 * String constant among {@link #KEY_CONSTANTS}, declared or inherited, else the constant that
		 * its (declared or inherited) <code>getType()</code> returns.
		 *
		 * @param clazz The extended plugin value class
		 * @param classFile Its class file
		 * @param classes The read class files, by class name
		 * @return The key, or <code>null</code> if the class states none
		 */
		protected static String statedKey(Class<?> clazz, ClassFile classFile, Map<String, ClassFile> classes) {
			for (final String name : KEY_CONSTANTS) {
				try {
					final Field field = clazz.getField(name);
					if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
						return (String) field.get(null);
					}
				} catch (NoSuchFieldException | IllegalAccessException e) {
					// try the next constant
				}
			}
			for (ClassFile current = classFile; current != null; current = classes.get(current.getSuperclass())) {
				for (final MethodInfo method : current.getMethods()) {
					if ("getType".equals(method.getName()) && "()Ljava/lang/String;".equals(method.getDescriptor())) {
						return returnedConstant(current, method);
					}
				}
			}
			return null;
		}

		/**
		 * @return The String constant that a method returns as its only statement, or <code>null</code>
		 */
		private static String returnedConstant(ClassFile classFile, MethodInfo method) {
			final CodeAttribute code = method.getCodeAttribute();
			if (code == null) {
				return null;
			}
			try {
				final CodeIterator it = code.iterator();
				final int load = it.next();
				final int opcode = it.byteAt(load);
				if ((opcode != Opcode.LDC && opcode != Opcode.LDC_W) || !it.hasNext() || it.byteAt(it.next()) != Opcode.ARETURN) {
					return null;
				}
				final Object value = classFile.getConstPool().getLdcValue(opcode == Opcode.LDC ? it.byteAt(load + 1) : it.u16bitAt(load + 1));
				return value instanceof String ? (String) value : null;
			} catch (BadBytecode e) {
				return null;
			}
		}
	}

}
