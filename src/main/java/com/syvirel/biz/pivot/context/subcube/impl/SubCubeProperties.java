/*
 * Holds one user's access rights to a cube: an overall access flag, a set of allowed measures, and
 * per dimension and hierarchy the member condition lists that are granted. Each grant goes through
 * grantMembers, which updates two views in step: the raw sets in grantedMembers, used for
 * equality, copying and JSON, and the SubCubeTree per hierarchy in subCubeTrees, which answers the
 * location and depth queries. When the flag is false, most queries short-circuit to "nothing
 * granted". The nested Jackson classes write and read the raw member map, and the JSON setter
 * rebuilds the trees from it.
 */
package com.syvirel.biz.pivot.context.subcube.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.impl.AContextValue;
import com.syvirel.biz.pivot.context.subcube.ICanStartBuildingSubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.ISubCubeTree;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.fwk.filtering.ICondition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

public class SubCubeProperties extends AContextValue implements
		ISubCubeProperties {

	/**
	 * DEFAULT_MAP_SIZE only sets the starting capacity of grantedMembers, not of the other
	 * collections.
	 */
	private static final long serialVersionUID = -6838365461237781879L;
	private static final int DEFAULT_MAP_SIZE = 16;

	/**
	 * When false, every query below answers as if nothing were granted, whatever the maps hold.
	 */
	protected boolean accessGranted;

	protected enum LocationState {
		FULL_ACCESS(0), CHILDREN_LIMITED_ACCESS(1), NO_ACCESS(2);
		protected final int value;

		LocationState(int value) {
			this.value = value;
		}
	}

	/**
	 * An empty set means no measure restriction: isMeasureGranted then allows every measure.
	 */
	protected Set<String> grantedMeasures = new HashSet<>();
	protected Map<String, Map<String, Set<List<?>>>> grantedMembers;
	/**
	 * Derived from grantedMembers through grantMembers and never set on its own, so equals and
	 * hashCode leave it out.
	 */
	protected final Map<String, Map<String, SubCubeTree>> subCubeTrees = new HashMap<>();

	/**
	 * The no-argument form starts with access denied.
	 */
	public SubCubeProperties() {
		this(false, DEFAULT_MAP_SIZE);
	}

	public SubCubeProperties(boolean accessGranted) {
		this(accessGranted, DEFAULT_MAP_SIZE);
	}

	public SubCubeProperties(boolean accessGranted, int initialSize) {
		super();
		this.accessGranted = accessGranted;
		this.grantedMembers = new HashMap<>(initialSize);
	}

	/**
	 * The identity function makes the builder hand back the built ISubCubeProperties unchanged.
	 */
	public static ICanStartBuildingSubCubeProperties.ISubCubePropertiesBuilder<ISubCubeProperties> builder() {
		return new ResultConsumerSubCubePropertiesBuilder<>(
				Function.identity());
	}

	@Override
	public Class<ISubCubeProperties> getContextInterface() {
		return ISubCubeProperties.class;
	}

	@Override
	public ISubCubeProperties intersect(ISubCubeProperties other) {
		// An intersection that already lists this instance is returned as is, and an equal value
		// returns this. Otherwise both sides pass through clone first, so the new intersection
		// gets separate SubCubeProperties objects rather than this one.
		Objects.requireNonNull(other, "Cannot intersect a null value");
		if (other instanceof IntersectedSubCubeProperties
				&&
				// short-circuit: the other intersection already contains this one
				((IntersectedSubCubeProperties) other).getIntersectedSubCubeProperties().contains(this))
			return other;

		else if (this == other || this.equals(other))
			// no need to re-instantiate a proxy class
			return this;
		else
			return IntersectedSubCubeProperties.intersect(this.clone(), other.clone());
	}
	
	public void setAccessGranted(boolean accessGranted) {
		this.accessGranted = accessGranted;
	}

	@Override
	public boolean isAccessGranted() {
		return accessGranted;
	}

	/**
	 * A hierarchy's missing map and set are created on first use. The same list is then fed to
	 * that hierarchy's tree, so the raw sets and the trees describe the same grants. A list
	 * already in the set is not stored twice, but it is still passed to the tree.
	 */
	public void grantMembers(String dimension, String hierarchy, List<?> conditions) {
		Map<String, Set<List<?>>> dimensionHierarchies = grantedMembers.get(dimension);
		if (dimensionHierarchies == null) {
			dimensionHierarchies = new HashMap<>();
			grantedMembers.put(dimension, dimensionHierarchies);
		}
		Set<List<?>> hierarchyMembers = dimensionHierarchies.get(hierarchy);
		if (hierarchyMembers == null) {
			hierarchyMembers = new HashSet<>();
			dimensionHierarchies.put(hierarchy, hierarchyMembers);
		}
		hierarchyMembers.add(conditions);
		
		Map<String, SubCubeTree> dimensionHier = subCubeTrees.get(dimension);
		if(dimensionHier == null) {
		    dimensionHier = new HashMap<>();
			subCubeTrees.put(dimension, dimensionHier);
		}
		SubCubeTree tree = dimensionHier.get(hierarchy);
        if(tree == null){
            tree = new SubCubeTree();
            dimensionHier.put(hierarchy, tree);
        }
		tree.addConditions(conditions);
	}

	@Override
	public Set<List<?>> getGrantedMembers(String dimension, String hierarchy) {
		// A denied instance reports an empty set, while an allowed instance with no entry for the
		// dimension or hierarchy reports null, so callers must tell these two apart.
		if (!accessGranted) {
			return Collections.emptySet();
		}

		Map<String, Set<List<?>>> d = grantedMembers.get(dimension);
		if(d == null){
			return null;
		}
		return d.get(hierarchy);
	}

	@Override
	public int isLocationGranted(List<? extends IHierarchyInfo> hierarchies, ILocation location) {
		if (!accessGranted) {
			return -1;
		}

		int result = 0;
		for (int i = 0; i < location.getHierarchyCount(); i++) {
			// The hierarchies list is read one position ahead of the location's hierarchy index,
			// so location hierarchy i pairs with list entry i + 1.
			IHierarchyInfo hierarchy = hierarchies.get(i + 1);

			// Check if one of the level if not allowed.
			Map<String, SubCubeTree> dimensionTree = subCubeTrees.get(hierarchy.getDimensionInfo().getName());
			if(dimensionTree == null) continue;
			SubCubeTree subCubeTree = dimensionTree.get(hierarchy.getName());
			if(subCubeTree == null) continue;

			// The path is the location's coordinates from the top level down to its depth on this
			// hierarchy.
			final List<Object> hierarchyPath = new ArrayList<>(location.getLevelDepth(i));
            for (int j = 0; j < location.getLevelDepth(i); j++) {
                hierarchyPath.add(location.getCoordinate(i, j));
            }
			final LocationState state = subCubeTree.canAccessLocation(hierarchyPath);
			if (state.equals(LocationState.NO_ACCESS)) {
				result = -1;
				break;

			} else if (state.equals(LocationState.CHILDREN_LIMITED_ACCESS)) {
				result = i + 1;

			}
			// Else means that level granted for the location LocationState.FULL_ACCESS, don't set the result
		}
		return result;
	}

	
	@Override
	public Set<Integer> isLocationGrantedMultiple(List<? extends IHierarchyInfo> hierarchies, ILocation location) {
		if (!accessGranted) {
			return null;
		}

		// Starts as the shared immutable empty set and is swapped for a HashSet only at the first
		// limited hierarchy, so no set is allocated in the common case.
		Set<Integer> result = Collections.emptySet();
		for (int i = 0; i < location.getHierarchyCount(); i++) {
			IHierarchyInfo hierarchy = hierarchies.get(i + 1);

			// Check if one of the level if not allowed.
			Map<String, SubCubeTree> dimensionTree = subCubeTrees.get(hierarchy.getDimensionInfo().getName());
			if(dimensionTree == null) continue;
			SubCubeTree subCubeTree = dimensionTree.get(hierarchy.getName());
			if(subCubeTree == null) continue;

			final List<Object> hierarchyPath = new ArrayList<>(location.getLevelDepth(i));
            for (int j = 0; j < location.getLevelDepth(i); j++) {
                hierarchyPath.add(location.getCoordinate(i, j));
            }
			final LocationState state = subCubeTree.canAccessLocation(hierarchyPath);
			if (state.equals(LocationState.NO_ACCESS)) {
				result = null;
				break;
			} else if (state.equals(LocationState.CHILDREN_LIMITED_ACCESS)) {
				if(result.isEmpty()){
					result = new HashSet<>();
				}
				result.add(i+1);
			}
			// Else means that level granted for the location LocationState.FULL_ACCESS, nothing to add
		}
		return result;
	}

	@Override
	@JsonIgnore
	public Map<String, Set<String>> getRestrictedHierarchies() {
		if (subCubeTrees.isEmpty()) {
			return Collections.emptyMap();
		}

		Map<String, Set<String>> result = new HashMap<>();
		for (Entry<String, Map<String, SubCubeTree>> entry : subCubeTrees.entrySet()) {
			String dimension = entry.getKey();
			Set<String> hierarchies = new HashSet<>(entry.getValue().keySet());
			result.put(dimension, hierarchies);
		}
		return result;
	}

	@Override
	public int isHierarchyRestricted(String dimension, String hierarchy) {
		// Integer.MAX_VALUE for a null hierarchy or denied access, -1 when the hierarchy carries
		// no restriction, and otherwise the tree's restriction depth.
		if(hierarchy == null || !accessGranted){
			return Integer.MAX_VALUE;
		}
		// Measures are not kept in the trees: a non-empty measure set counts as a restriction of
		// depth 1.
		if(!"Measures".equals(hierarchy)){
			Map<String, SubCubeTree> dimensionTree = subCubeTrees.get(dimension);
			if(dimensionTree == null) return -1;
            SubCubeTree subCubeTree = dimensionTree.get(hierarchy);
			if(subCubeTree == null) return -1;
            return subCubeTree.getRestrictionDepth();
		} else {
			if(grantedMeasures.isEmpty()){
				return -1;
			} else {
				return 1;
			}
		}
	}

	@Override
	public ISubCubeProperties removeRestriction(String dimension, String hierarchy) {
		if(!"Measures".equals(hierarchy)){
			final Map<String, SubCubeTree> dimensionTree = subCubeTrees.get(dimension);
			if(dimensionTree == null) return this;
            final SubCubeTree subCubeTree = dimensionTree.get(hierarchy);
			if(subCubeTree == null) return this;

			SubCubeProperties r = new SubCubeProperties(accessGranted);
			r.setGrantedMeasures(grantedMeasures);
			// Every grant except the removed dimension and hierarchy pair is replayed through
			// grantMembers, so the copy's trees are rebuilt to match.
			grantedMembers.forEach((dim, restriction) -> {
				restriction.forEach((hier, grantedMembers) -> {
					if(dim.equals(dimension) && hier.equals(hierarchy))
						return; // Continue
					
					// Copy all the conditions
					grantedMembers.forEach(l -> {
						r.grantMembers(dim, hier, l);
					});
				});
			});
			return r;
		} else {
			if(grantedMeasures.isEmpty()){
				return this;
			} else {
				// Copying the members but not the measures leaves the new grantedMeasures empty,
				// which means all measures are allowed.
				SubCubeProperties r = new SubCubeProperties(accessGranted);
				r.setAllGrantedMembers(grantedMembers);
				return r;
			}
		}
	}

	public void grantMeasure(String measureName) {
		grantedMeasures.add(measureName);
	}

	@Override
	public boolean isMeasureGranted(String measureName) {
		if (!accessGranted) {
			return false;
		}

		if (grantedMeasures.isEmpty()) {
			return true;
		}

		return grantedMeasures.contains(measureName);
	}

	@Override
	public ISubCubeProperties clone() {
		SubCubeProperties clone = new SubCubeProperties(accessGranted);
		clone.setAllGrantedMembers(grantedMembers);
		clone.setGrantedMeasures(grantedMeasures);
		return clone;
	}
	
	@Override
	public ISubCubeTree getSubCubeTree(String dimension, String hierarchy) {
	    if (!accessGranted) {
            // A denied instance answers with the shared all-excluded tree, never null. An allowed
            // instance returns null when the hierarchy has no tree.
            return AllExcludedSubCubeTree.getInstance();
        }
	    Map<String, SubCubeTree> dimensionTree = subCubeTrees.get(dimension);
	    if(dimensionTree == null) return null;
		return dimensionTree.get(hierarchy);
	}

	public Set<String> getGrantedMeasures() {
		if (!accessGranted) {
			return Collections.emptySet();
		}
		return grantedMeasures;
	}

	public void setGrantedMeasures(Set<String> grantedMeasures) {
		// Stores a copy, so later changes to the caller's set do not leak in.
		this.grantedMeasures = new HashSet<>(grantedMeasures);
	}

	@JsonSerialize(using = GrantedMemberJsonSerializer.class)
	public Map<String, Map<String, Set<List<?>>>> getAllGrantedMembers() {
		return grantedMembers;
	}
	

	@JsonDeserialize(using = GrantedMemberJsonDeserializer.class)
	public void setAllGrantedMembers(Map<String, Map<String, Set<List<?>>>> grantedAxisMembers) {
		this.grantedMembers = new HashMap<>();
		this.subCubeTrees.clear();
		for (Entry<String, Map<String, Set<List<?>>>> dimensionEntry : grantedAxisMembers.entrySet()) {
			String dimension = dimensionEntry.getKey();

			for (Entry<String, Set<List<?>>> hierarchyEntry : dimensionEntry.getValue().entrySet()) {
				String hierarchy = hierarchyEntry.getKey();
				Set<List<?>> grantedMembers = hierarchyEntry.getValue();
				for(List<?> grantedMember : grantedMembers){
					this.grantMembers(dimension, hierarchy, grantedMember);
				}
			}
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (accessGranted ? 1231 : 1237);
		result = prime * result + ((grantedMeasures == null) ? 0 : grantedMeasures.hashCode());
		result = prime * result + ((grantedMembers == null) ? 0 : grantedMembers.hashCode());
		return result;
	}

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
		SubCubeProperties other = (SubCubeProperties) obj;
		if (accessGranted != other.accessGranted) {
			return false;
		}
		if (grantedMeasures == null) {
			if (other.grantedMeasures != null) {
				return false;
			}
		} else if (!grantedMeasures.equals(other.grantedMeasures)) {
			return false;
		}
		if (grantedMembers == null) {
			if (other.grantedMembers != null) {
				return false;
			}
		} else if (!grantedMembers.equals(other.grantedMembers)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Empty collections print as ALL and denied access prints NONE, matching how the query
		// methods read them.
		return "SubCubeProperties [grantedMeasures=" + (accessGranted ? (grantedMeasures.isEmpty() ? "ALL" : grantedMeasures)
				: "NONE") + ", grantedMembers=" + (accessGranted ? (grantedMembers.isEmpty() ? "ALL" : grantedMembers) : "NONE")
				+ "]";
	}

	/**
	 * Writes the member map as nested JSON: dimension object, then hierarchy object, then an array
	 * of condition arrays.
	 */
	protected static class GrantedMemberJsonSerializer extends StdSerializer<Map<String, Map<String, Set<List<?>>>>> {
		protected GrantedMemberJsonSerializer(Class<Map<String, Map<String, Set<List<?>>>>> t) {
			super(t);
		}
		
		public GrantedMemberJsonSerializer() {
			this(null);
		}
		
		private void serializeList(List<?> list, JsonGenerator gen,SerializerProvider serializers) throws IOException {
			gen.writeStartArray();

			// Null and string elements are written directly. ICondition elements go through the
			// provider's default serializer, and other element types produce nothing.
			for (final Object value : list) {
				if (value == null) {
					gen.writeNull();
				} else if (value instanceof String) {
					gen.writeString((String) value);
				} else if (value instanceof ICondition) {
					serializers.defaultSerializeValue(value, gen);
				}
			}

			gen.writeEndArray();
		}

		private void serializeHierarchy(Set<List<?>> hierarchy, JsonGenerator gen, SerializerProvider serializers) throws IOException {
			gen.writeStartArray();

			for (final List<?> list : hierarchy) {
				serializeList(list, gen, serializers);
			}

			gen.writeEndArray();
		}

		private void serializeDimension(Map<String, Set<List<?>>> dimension, JsonGenerator gen, SerializerProvider serializers)
				throws IOException {
			gen.writeStartObject();

			for (Entry<String, Set<List<?>>> hierarchy : dimension.entrySet()) {
				gen.writeFieldName(hierarchy.getKey());
				serializeHierarchy(hierarchy.getValue(), gen, serializers);
			}

			gen.writeEndObject();
		}

		@Override
		public void serialize(Map<String, Map<String, Set<List<?>>>> grantedMembers, JsonGenerator gen,
				SerializerProvider serializers) throws IOException {
			gen.writeStartObject();

			for (Entry<String, Map<String, Set<List<?>>>> grantedMember : grantedMembers.entrySet()) {
				gen.writeFieldName(grantedMember.getKey());
				serializeDimension(grantedMember.getValue(), gen, serializers);
			}

			gen.writeEndObject();
		}
	}

	protected static class GrantedMemberJsonDeserializer extends StdDeserializer<Map<String, Map<String, Set<List<?>>>>> {
		/**
		 * This private mapper, separate from the one running the main parse, turns each non-text
		 * node back into an ICondition.
		 */
		private final ObjectMapper mapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.ALWAYS);
		
		protected GrantedMemberJsonDeserializer(Class<?> vc) {
			super(vc);
		}
		
		public GrantedMemberJsonDeserializer() {
			this(null);
		}
		
		private List<?> deserializeList(Iterator<JsonNode> listIter) throws JsonProcessingException {
			List<Object> list = new ArrayList<>();
			while (listIter.hasNext()) {
				JsonNode object = listIter.next();
				// textValue gives null for a JSON null node, so null entries and string entries
				// both survive the round trip as list elements.
				if (object.isNull() || object.isTextual())
					list.add(object.textValue());
				else
					list.add(mapper.readValue(object.toString(), ICondition.class));
			}
			return list;
		}

		/**
		 * A set is used, so repeated arrays within one hierarchy collapse into one condition list.
		 */
		private Set<List<?>> deserializeHierarchy(Iterator<JsonNode> setIter) throws JsonProcessingException {
			Set<List<?>> hier = new HashSet<>();
			while (setIter.hasNext()) {
				hier.add(deserializeList(setIter.next().iterator()));
			}
			return hier;
		}

		private Map<String, Set<List<?>>> deserializeDimension(Iterator<Entry<String, JsonNode>> hierIter)
				throws JsonProcessingException {
			Map<String, Set<List<?>>> dim = new HashMap<>();
			while (hierIter.hasNext()) {
				Entry<String, JsonNode> entry = hierIter.next();
				String hierId = entry.getKey();
				dim.put(hierId, deserializeHierarchy(entry.getValue().iterator()));
			}
			return dim;
		}

		@Override
		public Map<String, Map<String, Set<List<?>>>> deserialize(JsonParser p, DeserializationContext ctxt)
				 throws IOException, JacksonException {
			// Reads the whole value as a tree first, then walks its fields, so the nested
			// structure can be visited without stream state.
			JsonNode root = p.getCodec().readTree(p);
			// The outer map keeps the dimension order from the document, while the inner hierarchy
			// maps do not keep any order.
			Map<String, Map<String, Set<List<?>>>> deserialized = new LinkedHashMap<>();

			Iterator<Entry<String, JsonNode>> dimIter = root.fields();
			while (dimIter.hasNext()) {
				Entry<String, JsonNode> entry = dimIter.next();
				String dimId = entry.getKey();
				deserialized.put(dimId, deserializeDimension(entry.getValue().fields()));
			}

			return deserialized;
		}
	}
}
