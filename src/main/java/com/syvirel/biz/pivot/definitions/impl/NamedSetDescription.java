/*
 * Keeps a named set's definition as string entries in the inherited properties map. Fixed keys
 * hold the name, expression, caption, description and folder, and every other key counts as an
 * additional property. Setters write through setProperty, and getters read the map directly. Name
 * and expression reject null when set, and validate checks that both are present. asMap turns any
 * INamedSetDescription back into this flat key/value form.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.INamedSetDescription;
import com.syvirel.biz.pivot.definitions.builder.ICanStartBuildingNamedSetDescription;
import com.syvirel.biz.pivot.definitions.builder.impl.ResultConsumerNamedSetDescriptionBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Description of a Named Set.
 * 
 */
public class NamedSetDescription extends AMdxDescription implements INamedSetDescription {
	/** Serial Version UID */
	private static final long serialVersionUID = 56L;


	/**
	 * These keys, plus "name" and "expression", make up CORE_PROPERTIES. Any key outside that set
	 * is returned by getAdditionalProperties and replaced by setAdditionalProperties.
	 */
	protected static final String CAPTION = "SET_CAPTION";
	protected static final String DESCRIPTION = "DESCRIPTION";
	protected static final String FOLDER = "SET_DISPLAY_FOLDER";

	/** Set of core properties in case there are some additional and non-core properties. */
	protected static final Set<String> CORE_PROPERTIES = Collections.unmodifiableSet(
			new HashSet<>(Arrays.asList("name", "expression", CAPTION, DESCRIPTION, FOLDER)));
	
	/**
	 * Constructor
	 */
	public NamedSetDescription() {
		super();
	}
	
	/**
	 * Constructor
	 * @param uniqueName the unique name
	 * @param expression the expression
	 */
	public NamedSetDescription(String uniqueName, String expression) {
		super();
		// The unique name is set first so that a null expression's error message can include it.
		setUniqueName(uniqueName);
		setExpression(expression);
	}
	
	/**
	 * Constructor from properties
	 * @param properties Properties
	 */
	public NamedSetDescription(Map<String,String> properties) {
		// No null check on name or expression happens here; validate reports them if they are
		// missing.
		super(properties);
	}

	public static ICanStartBuildingNamedSetDescription.INamedSetDescriptionBuilder<INamedSetDescription> builder() {
		return new ResultConsumerNamedSetDescriptionBuilder<>(Function.identity());
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.definitions.INamedSetDescription#getUniqueName()
	 */
	@Override
	public String getUniqueName() {
		return properties.get("name");
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.definitions.INamedSetDescription#setUniqueName(java.lang.String)
	 */
	@Override
	public void setUniqueName(String value) {
		if (null == value) {
			throw new IllegalArgumentException("The unique name must not be null");
		}
		setProperty("name", value);
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.definitions.INamedSetDescription#getExpression()
	 */
	@Override
	public String getExpression() {
		return properties.get("expression");
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.definitions.INamedSetDescription#setExpression(java.lang.String)
	 */
	@Override
	public void setExpression(String value) {
		if (null == value) {
			// Under the two-argument constructor the name is already set, so the message names the
			// set.
			throw new IllegalArgumentException("The expression must not be null. unique name: " + getUniqueName());
		}
		setProperty("expression", value);		
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.definitions.INamedSetDescription#getCaption()
	 */
	@Override
	public String getCaption() {
		return properties.get(CAPTION);
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.definitions.INamedSetDescription#setCaption(java.lang.String)
	 */
	@Override
	public void setCaption(String value) {
		setProperty(CAPTION, value);
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.definitions.INamedSetDescription#getDescription()
	 */
	@Override
	public String getDescription() {
		return properties.get(DESCRIPTION);
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.definitions.INamedSetDescription#setDescription(java.lang.String)
	 */
	@Override
	public void setDescription(String value) {
		setProperty(DESCRIPTION, value);
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.definitions.INamedSetDescription#getFolder()
	 */
	@Override
	public String getFolder() {
		return properties.get(FOLDER);
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.definitions.INamedSetDescription#setFolder(java.lang.String)
	 */
	@Override
	public void setFolder(String value) {
		setProperty(FOLDER, value);
	}

	@Override
	public Map<String, String> getAdditionalProperties() {
		// Works on a copy so removing the core keys leaves this description unchanged. For
		// example, {name, expression, SET_CAPTION, color} yields {color}.
		final Map<String, String> map = new HashMap<>(properties);
		/*
		 * Remove non-additional properties (the core ones).
		 */
		for (final String p : CORE_PROPERTIES) {
			map.remove(p);
		}
		return map;
	}

	@Override
	public void setAdditionalProperties(final Map<String, String> properties) {
		/* Remove additional properties in order to replace them. */
		for (final Iterator<String> it = this.properties.keySet().iterator(); it.hasNext();) {
			if (!CORE_PROPERTIES.contains(it.next())) {
				it.remove();
			}
		}
		this.properties.putAll(properties);
	}

	/**
	 * Any key is accepted, including a core key such as "name", which would then change that core
	 * value.
	 */
	public void addAdditionalProperty(String key, String value) {
		setProperty(key, value);
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.definitions.INamedSetDescription#validate(java.lang.Object[])
	 */
	@Override
	public void validate(Object... parameters) throws DescriptionException {
		// The parameters are ignored. The name is checked before the expression, so a description
		// missing both reports only the name.
		String uniqueName = getUniqueName();
		if (uniqueName == null) {
			throw new DescriptionException("The named set's unique name is null.");
		}
		if (getExpression() == null) {
			throw new DescriptionException("The expression of the named set " + uniqueName + " is null.");
		}
	}
	
	@Override
	public NamedSetDescription clone() {
		// The cast holds because super.clone() is expected to return an object of this runtime
		// type.
		return (NamedSetDescription) super.clone();
	}

	public static Map<String, String> asMap(final INamedSetDescription desc) {
		// A NamedSetDescription is copied straight from its map, keeping every entry as stored.
		// Other implementations are rebuilt from their getters.
		if (desc instanceof NamedSetDescription)
			return new HashMap<>(((NamedSetDescription)desc).properties);
		final Map<String, String> map = new HashMap<>();

		// Set additional properties
		map.putAll(desc.getAdditionalProperties());
		// Set main properties
		if (null != desc.getUniqueName())
			map.put("name", desc.getUniqueName());
		// Core values are written after the additional ones, so they win over an additional entry
		// with the same key. Null core values are left out of the map rather than stored as null.
		if (null != desc.getExpression())
			map.put("expression", desc.getExpression());
		if (null != desc.getCaption())
			map.put(NamedSetDescription.CAPTION, desc.getCaption());
		if (null != desc.getDescription())
			map.put(NamedSetDescription.DESCRIPTION, desc.getDescription());
		if (null != desc.getFolder())
			map.put(NamedSetDescription.FOLDER, desc.getFolder());

		// The result is a new mutable map, so changes to it do not reach the description.
		return map;
	}
}
