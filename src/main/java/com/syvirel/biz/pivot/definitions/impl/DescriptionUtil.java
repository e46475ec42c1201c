package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.pivot.util.impl.MdxNamingUtil;
import com.selsaren.util.impl.QfsClass;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.biz.pivot.definitions.IAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.definitions.IPluginDefinition;
import com.syvirel.biz.pivot.definitions.IPostProcessorDescription;
import com.syvirel.biz.pivot.definitions.IPropertiesDefinition;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Static helpers that build, look up and edit pivot description objects. The class holds no state.
 */
public class DescriptionUtil {

    /**
     * This constructor is private so the class is only used through its static methods.
     */
    private DescriptionUtil() {
        super();
    }

    /**
     * Parses a list of {@link IAxisDimensionDescription} to create a map of default members.
     *
     * @param dimensions list of dimensions whose hierarchies may contain default members
     * @return a map where the key is the hierarchy unique name and the value is the list of its default members.
     */
    public static Map<String, List<String>> getDefaultMembers(List<IAxisDimensionDescription> dimensions) {
        // Hierarchy unique name to default members.
        Map<String, List<String>> defaultMembers = new LinkedHashMap<>();

        // A null list yields an empty map, never null, so callers can iterate the result directly.
        if (dimensions == null) {
            return defaultMembers;
        }

        for (IAxisDimensionDescription dimension : dimensions) {
            // For Each Hierarchy with defaultMembers
            for (IHierarchyDescription hierarchy : dimension.getHierarchies()) {
                // A hierarchy with no default members gets no entry at all, not an entry with an
                // empty list.
                if (hierarchy.getDefaultMembers().length > 0) {
                    // If two hierarchies give the same quoted name, only the later list is kept.
                    // The LinkedHashMap keeps that key at its first insertion position.
                    String hierarchyUniqueName = MdxNamingUtil.quote(dimension.getName(), hierarchy.getName());

                    // Arrays.asList returns a fixed-size view backed by the array, so add or
                    // remove on the returned list throws.
                    List<String> defaultValues = Arrays.asList(hierarchy.getDefaultMembers());
                    defaultMembers.put(hierarchyUniqueName, defaultValues);
                }
            }
        }

        return defaultMembers;
    }

    /**
     * Get the optional {@link IMdxContext} from a list of {@link IContextValue} definition.
     *
     * @param contexts list of {@link IContextValue} containing the MdxContext
     * @return {@link IMdxContext} context the mdxContext found in the list
     */
    public static IMdxContext getMdxContext(List<? extends IContextValue> contexts) {
        return ContextUtils.getContextValue(contexts, IMdxContext.class);
    }

    /**
     * Get the optional {@link IDrillthroughProperties} from a list of {@link IContextValue} definition.
     *
     * @param contexts list of {@link IContextValue} containing the
     *         {@link com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties}
     * @return {@link IDrillthroughProperties} context the drillthroughProperties found in the list
     */
    public static IDrillthroughProperties getDrillthroughProperties(List<? extends IContextValue> contexts) {
        return ContextUtils.getContextValue(contexts, IDrillthroughProperties.class);
    }

    /**
     * Creates an {@link IPostProcessorDescription} for the specified post-processor over a measure. Appends the id, or the pluginKey
     * if no id is given, to the description's <tt>name</tt>.<br/>
     * The name of the {@link IPostProcessorDescription} is in this case : &lt;<i>measure field name</i>&gt;.&lt;<i>id</i>&gt;
     * ({@link IPluginDefinition#getPluginKey()} if the property id is not specified).
     *
     * @param measure the measure description underlying the post-processor
     * @param pluginKey the post-processor
     * @param properties a nullable properties containing the property <b>id</b>. If not null, id value is used in the name
     * @return a post-processor description
     */
    public static IPostProcessorDescription createPostProcessorDescriptionNameFromId(IAggregatedMeasureDescription measure, String pluginKey, Properties properties) {
        // An "id" property takes precedence. Null properties or a missing "id" fall back to the
        // plugin key.
        String id = null;
        if (properties != null) {
            id = properties.getProperty("id");
        }

        if (id == null) {
            id = pluginKey;
        }

        // For example, field name "pnl" with plugin key "RATIO" and no id gives "pnl.RATIO", and
        // with id "r1" it gives "pnl.r1". The properties are also passed on to the description,
        // not only used for the name.
        return createPostProcessorDescription(measure.getFieldName() + "." + id, measure, pluginKey, properties);
    }

    /**
     * Creates an {@link IPostProcessorDescription} for the specified post-processor over a measure. Appends the id, or the pluginKey
     * if no id is given, to the description's <tt>name</tt>.<br/>
     * The name of the {@link IPostProcessorDescription} is in this case : &lt;<i>measure field name</i>&gt;.&lt;<i>id</i>&gt;
     * ({@link IPluginDefinition#getPluginKey()} if the property id is not specified).
     *
     * @param measure the {@link IAggregatedMeasureDescription} the post-processor will be applied on.
     * @param plugin the post-processor's {@link IPluginDefinition}
     * @return a post-processor description
     */
    public static IPostProcessorDescription createPostProcessorDescriptionNameFromId(
            IAggregatedMeasureDescription measure,
            IPluginDefinition plugin) {

        // This delegates with the plugin's key and properties, so the same id rule applies.
        return createPostProcessorDescriptionNameFromId(measure, plugin.getPluginKey(), plugin.getProperties());
    }

    /**
     * Creates an {@link IPostProcessorDescription} for the specified post-processor over a measure.
     *
     * @param ppName the post-processor name
     * @param measure the {@link IAggregatedMeasureDescription} the post-processor will be applied on.
     * @param pluginKey the post-processor
     * @param properties a nullable Properties
     * @return a post-processor description
     */
    public static IPostProcessorDescription createPostProcessorDescription(
            String ppName,
            IAggregatedMeasureDescription measure,
            String pluginKey,
            Properties properties) {

        // Folder, group and visibility come from the measure. Nothing else of the measure is
        // copied onto the post-processor.
        IPostProcessorDescription pp = new PostProcessorDescription(ppName, pluginKey, properties);
        pp.setFolder(measure.getFolder());
        pp.setGroup(measure.getGroup());
        pp.setVisible(measure.isVisible());
        return pp;
    }

    /**
     * Utility to create a {@link IPostProcessorDescription} for the specified post-processor over a measure.
     *
     * @param ppName the post-processor name
     * @param measure the {@link IAggregatedMeasureDescription} the post-processor will be applied on.
     * @param plugin the post-processor's {@link IPluginDefinition}
     * @return a post-processor description
     */
    public static IPostProcessorDescription createPostProcessorDescription(
            String ppName,
            IAggregatedMeasureDescription measure,
            IPluginDefinition plugin) {

        return createPostProcessorDescription(ppName, measure, plugin.getPluginKey(), plugin.getProperties());
    }

    /**
     * Creates an {@link IPostProcessorDescription} for the specified post-processor and field. Appends with the pluginId to the description's
     * <tt>name</tt>.<br/>
     * The name of the {@link IPostProcessorDescription} is in this case : &lt;<i>field</i>&gt;.&lt;<i>id</i>&gt; (field, pluginId
     * ({@link IPluginDefinition#getPluginKey()}) if property id is not specified.
     *
     * @param field the field on which the postProcessor should be applied
     * @param pluginKey the post-processor
     * @param properties a nullable properties containing the property <b>id</b>. If not null, id value is used in the name
     * @return a post-processor description
     */
    public static IPostProcessorDescription createPostProcessorDescription(
            String field,
            String pluginKey,
            Properties properties) {

        // This uses the same naming rule as the measure overload, but no folder, group or
        // visibility is set on the result.
        String id = pluginKey;
        if (null != properties && properties.containsKey("id")) {
            id = properties.getProperty("id");
        }
        // For example, field "price", plugin key "RATIO" and properties holding id "r1" give
        // "price.r1".
        return new PostProcessorDescription(field + "." + id, pluginKey, properties);
    }

    /**
     * Creates an {@link IPostProcessorDescription} for the specified post-processor and field. Appends with the pluginId to the description's
     * <tt>name</tt>.<br/>
     * The name of the {@link IPostProcessorDescription} is in this case : &lt;<i>field</i>&gt;.&lt;<i>id</i>&gt; (field, pluginId
     * ({@link IPluginDefinition#getPluginKey()}) if property id is not specified.
     *
     * @param field the field on which the postProcessor should be applied
     * @param plugin the post-processor
     * @return a post-processor description
     */
    public static IPostProcessorDescription createPostProcessorDescription(
            String field,
            IPluginDefinition plugin) {

        return createPostProcessorDescription(field, plugin.getPluginKey(), plugin.getProperties());
    }

    /**
     * Get an {@link IMeasureMemberDescription} by its name. This is an inefficient lookup that iterates over the list.
     *
     * @param measures the measures List
     * @param name the name of the measureMember (e.g. "Inventory")
     * @param <T> the type of measureMember
     *
     * @return the measure named <b>name</b>, null if not present
     */
    public static <T extends IMeasureMemberDescription> T getMeasureByName(List<T> measures, String name) {

        // This is a linear scan that returns the first match, so later measures with the same name
        // are never reached. A null name or null list throws NullPointerException, and measures
        // whose name is null are skipped.
        for (T md : measures) {
            if (name.equals(md.getName())) {
                return md;
            }
        }
        // Absence is signalled by null, not by an exception.
        return null;
    }

    /**
     * Load the contents of a resource with the thread context class loader, falling back to the file system.
     *
     * @param resourceName the name of the resource
     * @return an InputStream on the resource
     */
    private static InputStream loadRawResource(String resourceName) {

        // The classpath is searched first. The same string is only treated as a file path when the
        // context class loader finds nothing.
        InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
        if (stream == null) {
            stream = loadResourceFromFileSystem(resourceName);
        }
        if (stream == null) {
            throw new IxdaRoRuntimeException("Cannot find the resource " + resourceName);
        }
        return stream;

    }

    /**
     * Utility to load a File from the FileSystem.
     *
     * @param resourceName the path of the file
     * @return a FileInputStream on the resource
     */
    private static FileInputStream loadResourceFromFileSystem(String resourceName) {

        // A string that is not a valid path makes Paths.get throw InvalidPathException.
        final Path file = Paths.get(resourceName);

        if (null == file) {
            return null;
        }

        try {
            // Relative paths resolve against the JVM working directory. The caller owns the
            // returned stream and must close it.
            return new FileInputStream(file.toString());
        } catch (FileNotFoundException ex) {
            // A missing file surfaces as an IxdaRoRuntimeException wrapping the
            // FileNotFoundException, not as a null return.
            throw new IxdaRoRuntimeException(ex);
        }
    }

    /**
     * Set description in the properties of a measure
     *
     * @param measure the measure to update
     * @param description the description, or null to remove it
     */
    public static void setDescription(IMeasureMemberDescription measure, String description) {
        // Measures that do not implement IPropertiesDefinition are left unchanged without error.
        if (measure instanceof IPropertiesDefinition) {
            final IPropertiesDefinition def = QfsClass.cast(measure);

            Properties props = def.getProperties();
            // A fresh Properties is attached to the measure before writing, so the change is
            // visible through the measure afterwards.
            if (props == null) {
                props = new Properties();
                def.setProperties(props);
            }
            if (null != description) {
                props.setProperty("description", description);
            } else {
                // Null removes the key instead of storing a null value, which Properties does not
                // accept.
                props.remove("description");
            }

        }
    }

    /**
     * Property key of the XMLA aggregator of a measure.
     */
    public static final String MEASURE_AGGREGATOR = "MEASURE_AGGREGATOR";

    /**
     * Set the XMLA aggregator in the properties of a measure
     *
     * @param measure the measure to update
     * @param xmlaAggregator the XMLAAggregator to use
     */
    public static void setXmlaAggregator(IMeasureMemberDescription measure, String xmlaAggregator) {
        // As with setDescription, measures without IPropertiesDefinition are ignored.
        if (measure instanceof IPropertiesDefinition) {
            final IPropertiesDefinition def = QfsClass.cast(measure);

            Properties props = def.getProperties();
            if (props == null) {
                props = new Properties();
                def.setProperties(props);
            }
            // Unlike setDescription, a null aggregator is not turned into a removal.
            // Properties.setProperty throws NullPointerException on a null value.
            props.setProperty(MEASURE_AGGREGATOR, xmlaAggregator);

        }
    }

}
