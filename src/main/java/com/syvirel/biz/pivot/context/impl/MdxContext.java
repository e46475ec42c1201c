/*
 * Holds the MDX query settings of a context as string-to-string entries. Typed setters turn
 * booleans, integers, lists and maps into string entries through a StringMapRepositoryAdapter, and
 * typed getters parse them back. The Map methods read and write the same entries directly. The
 * repository and the adapter wrap one LinkedHashMap, so both views see the same data, and clone
 * has to rebuild the pair. intersect merges two contexts by copying both raw maps, with this
 * context winning, and then recomputing flags, default members and visibilities with their own
 * rules. Keys not starting with a registered prefix are reported as additional properties.
 */
package com.syvirel.biz.pivot.context.impl;

import com.selsaren.logging.MessagesCore;
import com.selsaren.pivot.util.impl.MdxNamingUtil;
import com.syvirel.biz.pivot.context.ICanStartBuildingMdxContext;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.INamedSetDescription;
import com.syvirel.biz.pivot.definitions.impl.CalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiDescription;
import com.syvirel.biz.pivot.definitions.impl.NamedSetDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * MDX context value. All parameters are stored as strings in a repository map,
 * which can also be accessed directly through the {@link Map} methods.
 */
public class MdxContext extends AContextValue implements IMdxContext {

    /** Serial Version UID */
    private static final long serialVersionUID = 56L;
    static final Logger logger = MessagesCore.getLogger(MdxContext.class);

    /**
     * Parameter name prefixes that are considered default, anything else is treated as
     * an additional property
     */
    protected static Set<String> defaultPropertyPrefixes = new HashSet<String>();

    /**
     * None of these three keys starts with an entry of defaultPropertyPrefixes, so when stored
     * they are returned by getAdditionalProperties and take part in equals and hashCode through
     * that map.
     */
    public static final String CONTEXTUAL_AGGRESSIVE_FORMULA_EVALUATION = "contextualAggressiveFormulaEvaluation";
    public static final String ANCESTOR_CAPTION_ON_SLICER = "ancestorCaptionOnSlicer";
    public static final String ACTIVE_MEASURE_RETURNS_A_VALUE = "activeMeasureReturnsAValue";
    public static final String ACTIVE_MEASURE_RETURNS_A_VALUE_DEFAULT = "true";

	/** Generic repository used as storage backend of the POJO attributes */
	protected Map<String, String> repository = new LinkedHashMap<String, String>();
	
	/** Adapter for accessing repository */
    protected StringMapRepositoryAdapter adapter = new StringMapRepositoryAdapter(null, repository);

    static {
        defaultPropertyPrefixes.add("aggressiveFormulaEvaluation");
        defaultPropertyPrefixes.add("axispositionlimit");
        defaultPropertyPrefixes.add("casesensitive");
        defaultPropertyPrefixes.add("cubeFormatter");
        defaultPropertyPrefixes.add("defaultmembers");
        defaultPropertyPrefixes.add("hierarchyVisibilities");
        defaultPropertyPrefixes.add("dimensionVisibilities");
        defaultPropertyPrefixes.add("disableepochdimension");
        defaultPropertyPrefixes.add("disablemdxcompilation");
        defaultPropertyPrefixes.add("formatters");
        defaultPropertyPrefixes.add("hiddengrandtotals");
        defaultPropertyPrefixes.add("hiddensubtotals");
        defaultPropertyPrefixes.add("ignoreinvalidmembers");
        defaultPropertyPrefixes.add("kpi");
        defaultPropertyPrefixes.add("lightcrossjoin");
        defaultPropertyPrefixes.add("measureAliases");
        defaultPropertyPrefixes.add("member");
        defaultPropertyPrefixes.add("memberNamePathStyle");
        defaultPropertyPrefixes.add("resultlimit");
        defaultPropertyPrefixes.add("set");
    }

    /**
     * Passes the identity function as the result step, so whatever context the builder produces is
     * handed back unchanged as an IMdxContext.
     */
    public static ICanStartBuildingMdxContext.IMdxContextBuilder<IMdxContext> builder() {
        return new ResultConsumerMdxContextBuilder<IMdxContext>(Function.<IMdxContext>identity());
    }
    
    /**
     * Builds a fresh context, so neither input is modified. The raw copy must run first, because
     * the later steps overwrite its keys with merged values.
     */
    @Override
    public IMdxContext intersect(IMdxContext toIntersect) {
    	
    	final MdxContext result = new MdxContext();
    	intersectRaw(toIntersect, result);
    	intersectEpochDimension(toIntersect, result);
    	intersectMdxCompilation(toIntersect, result);
    	intersectMemberNamePathStyle(toIntersect, result);
        intersectDefaultMembers(toIntersect, result);
        intersectHierarchyVisibilities(toIntersect, result);
        intersectDimensionVisibilities(toIntersect, result);

    	return result;
    }

    /**
     * putAll overwrites on equal keys, so copying the argument first and this second lets this
     * context's value win for every key present on both sides.
     */
    protected void intersectRaw(IMdxContext toIntersect, final MdxContext output) {
        // first toIntersect, then this so this takes priority
        output.putAll(toIntersect);
        output.putAll(this);
    }

    /**
     * The result can only be switched to disabled here. If neither side disables it, the key keeps
     * whatever value the raw copy left, for example this side's explicit false.
     */
    protected void intersectEpochDimension(IMdxContext toIntersect, final MdxContext output) {
        if(MdxContextUtil.getDisableEpochDimension(this) || MdxContextUtil.getDisableEpochDimension(toIntersect)) {
            output.setDisableEpochDimension(true);
        }
    }

    protected void intersectMdxCompilation(IMdxContext toIntersect, final MdxContext output) {
        if(MdxContextUtil.getDisableMdxCompilation(this) || MdxContextUtil.getDisableMdxCompilation(toIntersect)) {
            output.setDisableMdxCompilation(true);
        }
    }

    /**
     * For example, local null and other FALSE give FALSE, local TRUE and other null give TRUE, and
     * both null give null, which setParameter turns into a removal of the key.
     */
    protected void intersectMemberNamePathStyle(IMdxContext toIntersect, final MdxContext output) {
    	// Path style is enabled as soon as one side enables it, and stays unset if both sides are unset
        Boolean memberNamePathStyleEnabled = null;
        final Boolean localNamePathStyle = getMemberNamePathStyleEnabled();
        final Boolean toIntersectNamePathStyle = toIntersect.getMemberNamePathStyleEnabled();
        if(localNamePathStyle != null || toIntersectNamePathStyle != null) {
            memberNamePathStyleEnabled = localNamePathStyle == Boolean.TRUE || toIntersectNamePathStyle == Boolean.TRUE;
        }
        output.setMemberNamePathStyleEnabled(memberNamePathStyleEnabled);
    }

    /**
     * Only hierarchies that carry default members on both sides survive, and a hierarchy set on
     * one side alone is dropped from the result. Lists are merged in order, with duplicates
     * removed at their first position. For example, this {H=[a,b]} and other {H=[b,c], G=[x]} give
     * {H=[a,b,c]}.
     */
    protected void intersectDefaultMembers(IMdxContext toIntersect, final MdxContext output) {
        final Map<String, List<String>> overridingDefaultMembers = getDefaultMembers();
        final Map<String, List<String>> overriddenDefaultMembers = toIntersect.getDefaultMembers();
        // Both getters return an empty map rather than null when nothing is stored, which these
        // asserts rely on.
        assert overriddenDefaultMembers != null;
        assert overridingDefaultMembers != null;

        final Set<String> allHierarchies = new HashSet<String>(overridingDefaultMembers.keySet());
        allHierarchies.retainAll(overriddenDefaultMembers.keySet());

        Map<String, List<String>> mergedDefaultMembers = new HashMap<String, List<String>>();
        for (String hierarchy : allHierarchies) {
            final LinkedHashSet<String> defaultMembers = new LinkedHashSet<String>(overridingDefaultMembers.get(hierarchy));
            defaultMembers.addAll(overriddenDefaultMembers.get(hierarchy));
            mergedDefaultMembers.put(hierarchy, new ArrayList<String>(defaultMembers));
        }
        output.setDefaultMembers(mergedDefaultMembers);
    }

    /**
     * Starts from a mutable copy of the argument's entries and lays this context's entries over
     * it. For example, other {A=true, B=false} and this {B=true} give {A=true, B=true}.
     */
    protected void intersectHierarchyVisibilities(IMdxContext toIntersect, final MdxContext output) {
    		final Map<String, Boolean> overridingHierarchyVisibilities = getHierarchyVisibilities();
    		final Map<String, Boolean> overriddenHierarchyVisibilities = new LinkedHashMap<String, Boolean>(toIntersect.getHierarchyVisibilities());
    		overriddenHierarchyVisibilities.putAll(overridingHierarchyVisibilities);
    		output.setHierarchyVisibilities(overriddenHierarchyVisibilities);
    }
    
    /**
     * Same merge as intersectHierarchyVisibilities, applied to dimension unique names: every
     * dimension from either side is kept, and this context decides on conflicts.
     */
    protected void intersectDimensionVisibilities(IMdxContext toIntersect, final MdxContext output) {
		final Map<String, Boolean> overridingDimensionVisibilities = getDimensionVisibilities();
		final Map<String, Boolean> overriddenDimensionVisibilities = new LinkedHashMap<String, Boolean>(toIntersect.getDimensionVisibilities());
		overriddenDimensionVisibilities.putAll(overridingDimensionVisibilities);
		output.setDimensionVisibilities(overriddenDimensionVisibilities);
	}

	/**
	 * Reports the interface type rather than the concrete class, so subclasses report the same
	 * context interface.
	 */
	@Override
    public Class<? extends IContextValue> getContextInterface() {
        return IMdxContext.class;
    }

    /* --- setters ------------------------------------------------------ */
    
    @Override
    public MdxContext clone() {
        // super.clone copies the field references, so without the next two lines the clone would
        // share the repository and the adapter with the original. Every change to one would then
        // show in the other.
        final MdxContext clone = (MdxContext) super.clone();
        // initialize a new repository
        clone.repository = new LinkedHashMap<String, String>();
        clone.adapter = new StringMapRepositoryAdapter(null, clone.repository);
        // The stored values are Strings, so copying the entries is enough to make the clone's data
        // independent.
        clone.putAll(this);
        return clone;
    }

    /**
     * Set boolean value of the key in repository
     * 
     * @param key key to set
     * @param enabled boolean to set for the key. If {@code null}, key is removed from repository
     */
    protected void setParameter(String key, Boolean enabled) {
        // A null value clears the setting by removing only this exact key; keys that merely share
        // the prefix are left in place.
        if (null != enabled) {
            adapter.putInRepository(key, enabled.booleanValue());
        } else {
            repository.remove(key);
        }
    }

    /**
     * Set integer value of the key in repository
     * 
     * @param key key to set
     * @param value integer to set. If {@code null}, key is removed from repository
     */
    protected void setParameter(String key, Integer value) {
        // Same contract as the Boolean overload: null removes the key, anything else is stored
        // through the adapter's int form.
        if (null != value) {
            adapter.putInRepository(key, value.intValue());
        } else {
            repository.remove(key);
        }
    }

    public void setLightCrossJoinEnabled(Boolean enabled) throws NullPointerException {
        setParameter("lightcrossjoin", enabled);
    }

    /**
     * Stored through the adapter's map form under the "formatters" prefix; getFormatters reads the
     * same prefix back.
     */
    public void setFormatters(Map<String, String> formatters) throws NullPointerException {
        adapter.putInRepository("formatters", formatters);
    }
    
    /**
     * Each member list is first flattened into one string by the adapter, and the resulting string
     * map is then stored. getDefaultMembers reverses this with expandList. A null argument fails
     * on size().
     */
    public void setDefaultMembers(Map<String, List<String>> defaultMembers) {
        final Map<String, String> flatDefaultMembers = new LinkedHashMap<String, String>(defaultMembers.size());
        for (Map.Entry<String, List<String>> entry : defaultMembers.entrySet()) {
            flatDefaultMembers.put(entry.getKey(), adapter.flattenList(entry.getValue()));
        }
        adapter.putInRepository("defaultmembers", flatDefaultMembers);
    }
    
    public void setHierarchyVisibilities(Map<String, Boolean> visibilities) {
    	adapter.putInRepository("hierarchyVisibilities", visibilities);
    }
    
    /**
     * Builds the hierarchy unique name with MdxNamingUtil and stores a one-entry map under the
     * same key family that setHierarchyVisibilities uses.
     */
    public void setHierarchyVisibility(String dimension, String hierarchy, boolean visible) {
    	final String hierarchyUniqueName = MdxNamingUtil.hierarchyUniqueName(dimension, hierarchy);
		adapter.putInRepository("hierarchyVisibilities", Collections.singletonMap(hierarchyUniqueName, Boolean.valueOf(visible)));
    }
    
    public void setDimensionVisibilities(Map<String, Boolean> visibilities) {
    	adapter.putInRepository("dimensionVisibilities", visibilities);
    }
    
    /**
     * Builds the dimension unique name with MdxNamingUtil and stores a one-entry map under the
     * same key family that setDimensionVisibilities uses.
     */
    public void setDimensionVisibility(String dimension, boolean visible) {
    	final String dimensionUniqueName = MdxNamingUtil.dimensionUniqueName(dimension);
		adapter.putInRepository("dimensionVisibilities", Collections.singletonMap(dimensionUniqueName, Boolean.valueOf(visible)));
    }
    
    public void setMeasureAliases(Map<String, String> measureAliases) {
        adapter.putInRepository("measureAliases", measureAliases);
    }

    /**
     * A null limit removes the key; getAxisPositionLimit then returns null.
     */
    public void setAxisPositionLimit(Integer nbOfPositions) {
        setParameter("axispositionlimit", nbOfPositions);
    }
    
    public void setResultLimit(Integer resultLimit) {
        setParameter("resultlimit", resultLimit);
    }

    public void setCaseSensitive(Boolean caseSensitive) {
        setParameter("casesensitive", caseSensitive);
    }

    public void setIgnoreInvalidMembers(Boolean ignoreInvalidMembers) {
        setParameter("ignoreinvalidmembers", ignoreInvalidMembers);
    }

    public void setAggressiveFormulaEvaluation(Boolean aggressiveFormulaEvaluation) {
        setParameter("aggressiveFormulaEvaluation", aggressiveFormulaEvaluation);
    }

    public void setDisableEpochDimension(Boolean epochDimension) {
        setParameter("disableepochdimension", epochDimension);
    }

    public void setDisableMdxCompilation(Boolean disableMdxCompilation) {
        setParameter("disablemdxcompilation", disableMdxCompilation);
    }
    
    public void setMemberNamePathStyleEnabled(Boolean memberNamePathStyleEnabled) {
        setParameter("memberNamePathStyle", memberNamePathStyleEnabled);
    }

    /**
     * Setup the ordinals of the axes where hidden grand totals are calculated.
     * An empty array removes the setting.
     * 
     * @param axisOrdinals ordinals for all the axes where to calculate hidden grand totals
     */
    public void setHiddenGrandTotals(int[] axisOrdinals) {
        // An empty array means no hidden grand totals, so the key is removed instead of storing an
        // empty list. A null array fails here with a NullPointerException.
        if(axisOrdinals.length == 0) {
            adapter.remove("hiddengrandtotals");
            return;
        }
        // Ordinals are stored as text in the given order, duplicates included. For example [2, 0,
        // 2] is stored as the list "2","0","2", and getHiddenGrandTotals later returns [0, 2].
        List<String> list = new ArrayList<String>(axisOrdinals.length);
        for(int i = 0; i < axisOrdinals.length; i++)
            list.add(Integer.toString(axisOrdinals[i]));
        adapter.putInRepository("hiddengrandtotals", adapter.flattenList(list));
    }

    public void setHiddenSubtotals(List<String> hiddenSubtotals) {
        // Same rule as the grand totals: an empty list removes the key, and a null list fails on
        // isEmpty.
        if(hiddenSubtotals.isEmpty()) {
            adapter.remove("hiddensubtotals");
        } else {
            adapter.putInRepository("hiddensubtotals", adapter.flattenList(hiddenSubtotals));
        }
    }

    public void setCalculatedMembers(List<? extends ICalculatedMemberDescription> members) {
        // Clears every previously stored calculated member first, so the call replaces the whole
        // set instead of appending to it.
        adapter.removeMap("member");
        for (ICalculatedMemberDescription m : members) {
            addCalculatedMember(m);
        }
    }
    
    public void addCalculatedMember(ICalculatedMemberDescription member) {
    	// The encoding of a member into repository keys is delegated to MdxContextUtil, which the
    	// write-through lists of the getters use as well.
    	MdxContextUtil.addCalculatedMember(this, member);
    }

    public void setNamedSets(List<? extends INamedSetDescription> sets) {
        // Clears all stored named sets before adding, so the argument becomes the complete list.
        adapter.removeMap("set");
        for (INamedSetDescription s : sets) {
            addNamedSet(s);
        }
    }
    
    public void addNamedSet(INamedSetDescription set) {
    	MdxContextUtil.addNamedSet(this, set);
    }

    public void setKpis(List<? extends IKpiDescription> kpis) {
        // Clears all stored KPIs before adding, so the argument becomes the complete list.
        adapter.removeMap("kpi");
        for (IKpiDescription kpi : kpis) {
            addKpi(kpi);
        }
    }

    public void addKpi(IKpiDescription kpi) {
    	MdxContextUtil.addKpi(this, kpi);
    }

    /**
     * stringPropertyNames includes keys from the defaults of the Properties object and skips
     * non-string entries. Each pair is written directly, so a key that starts with a default
     * prefix overwrites a typed setting.
     */
    public void setAdditionalProperties(Properties properties) {
        for (String key : properties.stringPropertyNames())
            put(key, properties.getProperty(key));
    }

    public void setAdditionalProperties(Map<String, String> props) {
        // Written straight into the repository with no prefix check, so additional properties and
        // typed settings share one key space.
        putAll(props);
    }

    /**
     * The plugin key is stored as a plain string; getCubeFormatter returns it unchanged.
     */
    public void setCubeFormatter(String pluginKey) {
        adapter.putInRepository("cubeFormatter", pluginKey);
    }
    
    /* --- getters ------------------------------------------------------ */
    
    @Override
    public Map<String, String> getAdditionalProperties() {
        // The result map is created lazily, so a context without additional properties allocates
        // nothing and returns the shared empty map.
        Map<String, String> result = null;

        for (String key : keySet()) {

            boolean isAdditional = true;
            // Linear scan over all prefixes for each key; the first match marks the key as a typed
            // setting.
            for (String prefix : defaultPropertyPrefixes) {
                if (key.startsWith(prefix)) {
                    isAdditional = false;
                    break;
                }
            }

            if (isAdditional) {
                if (null == result) {
                    result = new LinkedHashMap<String, String>();
                }
                result.put(key, get(key));
            }
        }

        // The empty case returns an immutable map, while the non-empty case returns a new mutable
        // LinkedHashMap in repository order that is not connected to this context.
        return null != result ? result : Collections.<String, String> emptyMap();
    }

    @Override
    public Boolean getLightCrossJoinEnabled() {
        return adapter.getBoolean("lightcrossjoin");
    }
    
    @Override
    public Boolean getMemberNamePathStyleEnabled() {
        return adapter.getBoolean("memberNamePathStyle");
    }


    @Override
    public Map<String, String> getFormatters() {
        final Map<String, String> flatFormatters = adapter.getMap("formatters");
        // Do NOT modify this map afterwards, use setFormatters instead
        return flatFormatters != null ? flatFormatters : Collections.<String, String>emptyMap();
    }
    
    @Override
    public Map<String, List<String>> getDefaultMembers() {
        // Each stored flat string is expanded back into a list with expandList, the inverse of the
        // flattening in setDefaultMembers. The outer map is then wrapped so it cannot be modified.
        final Map<String, String> flatDefaultMembers = adapter.getMap("defaultmembers");
        if (flatDefaultMembers != null) {
            final Map<String, List<String>> defaultMembers = new LinkedHashMap<String, List<String>>();
            for (Map.Entry<String, String> entry : flatDefaultMembers.entrySet()) {
                defaultMembers.put(entry.getKey(), adapter.expandList(entry.getValue()));
            }
            return Collections.unmodifiableMap(defaultMembers);
        } else {
            return Collections.<String, List<String>>emptyMap();
        }
    }
    
    @Override
    public Map<String, Boolean> getHierarchyVisibilities() {    
        return getConvertedVisibilitiesMap("hierarchyVisibilities");
    }
    
    @Override
    public Map<String, Boolean> getDimensionVisibilities() {
    	return getConvertedVisibilitiesMap("dimensionVisibilities");
    }
    
    /**
     * Entries are copied into a TreeMap, so the result is sorted by unique name.
     * Boolean.parseBoolean yields true only for "true" in any letter case, so any other stored
     * text reads as hidden.
     */
    protected Map<String, Boolean> getConvertedVisibilitiesMap(String mapKey) {
    	 final Map<String, String> visibilityOverrides = adapter.getMap(mapKey);
         if (visibilityOverrides != null) {
        	 final Map<String,Boolean> convertedVisibilities = new TreeMap<String, Boolean>();
        	 for(Map.Entry<String,String> entry : visibilityOverrides.entrySet()) {
        		 convertedVisibilities.put(entry.getKey(), Boolean.parseBoolean(entry.getValue()));
        	 }
        	 return Collections.unmodifiableMap(convertedVisibilities);
         } else {
             return Collections.<String, Boolean>emptyMap();
         }
    }
    
    @Override
    public Map<String, String> getMeasureAliases() {
        // The adapter's map is returned behind an unmodifiable view, so callers have to use
        // setMeasureAliases to change aliases.
        final Map<String, String> measureAliases = adapter.getMap("measureAliases");
        if (measureAliases != null) {
            return Collections.unmodifiableMap(measureAliases);
        } else {
            return Collections.<String, String>emptyMap();
        }
    }

    @Override
    public Integer getAxisPositionLimit() {
        return adapter.getInteger("axispositionlimit");
    }
    
    @Override
    public Integer getResultLimit() {
        return adapter.getInteger("resultlimit");
    }

    @Override
    public Boolean getCaseSensitive() {
        return adapter.getBoolean("casesensitive");
    }
    
    @Override
    public Boolean getIgnoreInvalidMembers() {
        return adapter.getBoolean("ignoreinvalidmembers");
    }


    /**
     * Checks whether aggressive formula evaluation is enabled.
     * 
     * @return true if aggressive formula evaluation is enabled, {@code null} if not set
     */
    @Override
    public Boolean getAggressiveFormulaEvaluation() {
        return adapter.getBoolean("aggressiveFormulaEvaluation");
    }
    

    @Override
    public Boolean getDisableEpochDimension() {
        return adapter.getBoolean("disableepochdimension");
    }

    @Override
    public String getCubeFormatter() {
        return adapter.getString("cubeFormatter");
    }

    @Override
    public Boolean getDisableMdxCompilation() {
        return adapter.getBoolean("disablemdxcompilation");
    }

    /**
     * Returns the axes ordinals where hidden grand totals will be calculated
     * 
     * @return the distinct axes ordinals, sorted in ascending order
     */
    @Override
    public int[] getHiddenGrandTotals() {
        // A missing key and an empty string are both treated as no hidden grand totals.
        final String axes = adapter.getString("hiddengrandtotals");
        if (null != axes && !axes.isEmpty()) {
            List<String> list = adapter.expandList(axes);
            // Duplicates are removed before the array is sized, and the ordinals are sorted
            // afterwards, because HashSet iteration order is not defined. Text that is not an
            // integer throws NumberFormatException.
            Set<String> distinct = new HashSet<String>(list);
            final int[] result = new int[distinct.size()];
            int i = 0;
            for(String ordinal : distinct) {
                result[i] = Integer.parseInt(ordinal);
                i++;
            }
            Arrays.sort(result);
            return result;
        }
        return new int[0];
    }

    @Override
    public List<String> getHiddenSubtotals() {
        final String s = adapter.getString("hiddensubtotals");
        if (null != s && !s.isEmpty()) {
            // When values are stored, the returned list is read-only; changes must go through
            // setHiddenSubtotals.
            return Collections.unmodifiableList(adapter.expandList(s));
        }
        // Adding to the returned list writes through to this context
        return new ArrayList<String>() {
            private static final long serialVersionUID = -5448185407643837121L;
            @Override
            public boolean add(String s) {
                final boolean ret = super.add(s);
                MdxContext.this.setHiddenSubtotals(this);
                return ret;
            }
        };
    }
    
    @Override
    public List<ICalculatedMemberDescription> getCalculatedMembers() {
        // Each inner map holds the properties of one calculated member, and one description is
        // built per entry.
        final Map<String, Map<String, String>> map = adapter.getMapMap("member");
        if (null != map && !map.isEmpty()) {
            final List<ICalculatedMemberDescription> r = new ArrayList<ICalculatedMemberDescription>(map.size());
            for (Map.Entry<String, Map<String,String>> m : map.entrySet()) {
                r.add(new CalculatedMemberDescription(m.getValue()));
            }
            return Collections.unmodifiableList(r);
        }
        // Adding to the returned list writes through to this context
        return new ArrayList<ICalculatedMemberDescription>() {
            private static final long serialVersionUID = -464421266146438869L;
            @Override
            public boolean add(ICalculatedMemberDescription s) {
                final boolean ret = super.add(s);
                MdxContextUtil.addCalculatedMember(MdxContext.this, s);
                return ret;
            }
        };
    }

    @Override
    public List<INamedSetDescription> getNamedSets() {
        // Same reading pattern as getCalculatedMembers, applied to the "set" key family.
        final Map<String, Map<String, String>> map = adapter.getMapMap("set");
        if (null != map && !map.isEmpty()) {
            final List<INamedSetDescription> r = new ArrayList<INamedSetDescription>(map.size());
            for (Map.Entry<String, Map<String,String>> m : map.entrySet()) {
                r.add(new NamedSetDescription(m.getValue()));
            }
            return Collections.unmodifiableList(r);
        }
        // Adding to the returned list writes through to this context
        return new ArrayList<INamedSetDescription>() {
            private static final long serialVersionUID = -464421266146438869L;
            @Override
            public boolean add(INamedSetDescription s) {
                final boolean ret = super.add(s);
                MdxContextUtil.addNamedSet(MdxContext.this, s);
                return ret;
            }
        };
    }

    @Override
    public IKpiDescription getKpi(String name) {
        // Dots are removed from the name to form the key. For example "Sales.Growth" is looked up
        // under "kpi.SalesGrowth".
        String kpiSuffix = "kpi." + name.replace(".", "");
        Map<String, String> members = adapter.getMap(kpiSuffix); // keys are the constants from KpiProperty

        // An empty property map means no KPI of that name, which is reported as null instead of an
        // empty description.
        if (!members.isEmpty()) {
            KpiDescription description = new KpiDescription();
            for (Map.Entry<String, String> member : members.entrySet()) {
                // Each stored key is mapped back to its KpiProperty constant before the value is
                // set.
                description.set(KpiDescription.KpiProperty.fromName(member.getKey()), member.getValue());
            }
            return description;
        } else {
            return null;
        }
    }
    
    @Override
    public List<IKpiDescription> getKpis() {
        // Same reading pattern as getCalculatedMembers, except that each KPI is rebuilt with
        // KpiDescription.fromContext.
        final Map<String, Map<String, String>> map = adapter.getMapMap("kpi");
        if (null != map && !map.isEmpty()) {
            final List<IKpiDescription> kpis = new ArrayList<IKpiDescription>(map.size());
            for (Map.Entry<String, Map<String,String>> m : map.entrySet()) {
                kpis.add(KpiDescription.fromContext(m.getValue()));
            }
            return Collections.unmodifiableList(kpis);
        }
        // Adding to the returned list writes through to this context
        return new ArrayList<IKpiDescription>() {
            private static final long serialVersionUID = -464421266146438869L;
            @Override
            public boolean add(IKpiDescription kpi) {
                final boolean ret = super.add(kpi);
                MdxContextUtil.addKpi(MdxContext.this, kpi);
                return ret;
            }
        };
    }

    
    @Override
    public int hashCode() {
        return MdxContext.hashCode(this);
    }

    /**
     * Static, so it takes any IMdxContext. 1231 and 1237 are the values Boolean.hashCode uses for
     * true and false. Lists are copied into HashSets so that order does not change the hash. The
     * fields combined here are the ones equals compares.
     */
    public static int hashCode(IMdxContext context) {
        final int prime = 31;
        int result = 1;
        result = prime * result + (MdxContextUtil.getAggressiveFormulaEvaluation(context) ? 1231 : 1237);
        result = prime * result + (MdxContextUtil.getDisableEpochDimension(context) ? 1231 : 1237);
        result = prime * result + MdxContextUtil.getAxisPositionLimit(context);
        result = prime * result + (MdxContextUtil.getCaseSensitive(context) ? 1231 : 1237);
        result = prime * result + (MdxContextUtil.getIgnoreInvalidMembers(context) ? 1231 : 1237);
        result = prime * result + (MdxContextUtil.getLightCrossJoinEnabled(context) ? 1231 : 1237);
        result = prime * result + (MdxContextUtil.getMemberNamePathStyleEnabled(context) ? 1231 : 1237);
        result = prime * result + (MdxContextUtil.getResultLimit(context));
        result = prime * result + context.getDefaultMembers().hashCode();
        result = prime * result + context.getHierarchyVisibilities().hashCode();
        result = prime * result + context.getDimensionVisibilities().hashCode();
        result = prime * result + Arrays.hashCode(context.getHiddenGrandTotals());
        result = prime * result + new HashSet<String>(context.getHiddenSubtotals()).hashCode();
        result = prime * result + new HashSet<ICalculatedMemberDescription>(context.getCalculatedMembers()).hashCode();
        result = prime * result + new HashSet<INamedSetDescription>(context.getNamedSets()).hashCode();
        result = prime * result + new HashSet<IKpiDescription>(context.getKpis()).hashCode();
        result = prime * result + context.getAdditionalProperties().hashCode();
        return result;
    }

    /**
     * getClass comparison means a subclass instance never equals a plain MdxContext. Formatters,
     * measure aliases, the cube formatter and disableMdxCompilation take no part in the
     * comparison.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MdxContext other = (MdxContext) obj;
        // Flags and limits are compared as values resolved by MdxContextUtil rather than as raw
        // stored strings.
        if (MdxContextUtil.getAggressiveFormulaEvaluation(this) != MdxContextUtil.getAggressiveFormulaEvaluation(other)) {
            return false;
        }
        if (MdxContextUtil.getDisableEpochDimension(this) != MdxContextUtil.getDisableEpochDimension(other)) {
            return false;
        }
        if (MdxContextUtil.getAxisPositionLimit(this) != MdxContextUtil.getAxisPositionLimit(other)) {
            return false;
        }
        if (MdxContextUtil.getCaseSensitive(this) != MdxContextUtil.getCaseSensitive(other)) {
            return false;
        }
        if (MdxContextUtil.getIgnoreInvalidMembers(this) != MdxContextUtil.getIgnoreInvalidMembers(other)) {
            return false;
        }
        if (MdxContextUtil.getLightCrossJoinEnabled(this) != MdxContextUtil.getLightCrossJoinEnabled(other)) {
            return false;
        }
        if (MdxContextUtil.getMemberNamePathStyleEnabled(this) != MdxContextUtil.getMemberNamePathStyleEnabled(other)) {
            return false;
        }
        if (MdxContextUtil.getResultLimit(this) != MdxContextUtil.getResultLimit(other)) {
            return false;
        }
        if (!getDefaultMembers().equals(other.getDefaultMembers())) {
            return false;
        }
        if (!getHierarchyVisibilities().equals(other.getHierarchyVisibilities())) {
            return false;
        }
        if (!getDimensionVisibilities().equals(other.getDimensionVisibilities())) {
            return false;
        }
        if (!Arrays.equals(getHiddenGrandTotals(), other.getHiddenGrandTotals())) {
            return false;
        }
        // Hidden subtotals, calculated members, named sets and KPIs are compared as sets, so their
        // order and any duplicates are ignored.
        if (!new HashSet<String>(getHiddenSubtotals()).equals(new HashSet<String>(other.getHiddenSubtotals()))) {
            return false;
        }
        if (!new HashSet<ICalculatedMemberDescription>(getCalculatedMembers())
                .equals(new HashSet<ICalculatedMemberDescription>(other.getCalculatedMembers()))) {
            return false;
        }
        if (!new HashSet<INamedSetDescription>(getNamedSets()).equals(new HashSet<INamedSetDescription>(other.getNamedSets()))) {
            return false;
        }
        if (!new HashSet<IKpiDescription>(getKpis()).equals(new HashSet<IKpiDescription>(other.getKpis()))) {
            return false;
        }

        // Additional properties are compared as maps, so their order does not matter but every key
        // and value must match.
        if (!getAdditionalProperties().equals(other.getAdditionalProperties())) {
            return false;
        }
        return true;
    }
    

    /* --- direct Map access -------------------------------------------- */
    
	@Override
	public int size() {
		// The Map methods below delegate straight to the repository with no prefix handling or
		// validation, so they can write any setting in raw string form.
		return repository.size();
	}

	@Override
	public boolean isEmpty() {
		return repository.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return repository.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return repository.containsValue(value);
	}

	@Override
	public String get(Object key) {
		return repository.get(key);
	}

	@Override
	public String put(String key, String value) {
		return repository.put(key, value);
	}

	@Override
	public String remove(Object key) {
		return repository.remove(key);
	}

	@Override
	public void putAll(Map<? extends String, ? extends String> m) {
		repository.putAll(m);
	}

	@Override
	public void clear() {
		repository.clear();
	}

	@Override
	public Set<String> keySet() {
		// Returns the live key view of the repository, so removing through it removes settings
		// from this context.
		return repository.keySet();
	}

	@Override
	public Collection<String> values() {
		return repository.values();
	}

	@Override
	public Set<java.util.Map.Entry<String, String>> entrySet() {
		return repository.entrySet();
	}

	@Override
	public String toString() {
		// Prints every raw entry, typed settings and additional properties alike.
		return "MdxContext [repository=" + repository + "]";
	}

}
