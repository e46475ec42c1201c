package com.syvirel.biz.pivot.context;

import com.syvirel.fwk.types.IPluginValue;

import java.util.Collections;
import java.util.Map;

/**
 * Translator interface from a context value from the internal representation (typed) to/from a standard format (key/value).
 */
public interface IContextValueTranslator<C extends IContextValue> extends IPluginValue {

	/** Generic identifier for a boolean value of a property */
    String BOOL_VALUE = "BOOL";

    /** Generic identifier for an integer value of a property */
    String INT_VALUE = "INTEGER";

    /** Generic identifier for a long value of a property */
    String LONG_VALUE = "LONG";

    /** Generic identifier for a double value of a property */
    String DOUBLE_VALUE = "DOUBLE";

    /** Generic identifier for an enumeration value of a property */
    String ENUM_VALUE = "ENUM";

    /** Generic identifier for a property to encode all context values*/
    String ALL_VALUE = "ALL";

    /** Generic identifier for a range of ids to encode the epoch*/
    String RANGE = "RANGE";
    
    /**
     * Translated type
     */
    Class<C> getContextInterface();

    /**
     * Encodes the given context value and set the available properties to the given map.
     * @param ctxValue the context value to encode
     * @param properties the map to use and initialize with the encoded values
     */
    void encode(C ctxValue, Map<String, String> properties);

    /**
     * Decodes the given properties to generate a matching context value.
     * @param properties the available properties
     * @return the context value
     * @throws ContextValueTranslationException Exception raised during the translation process
     */
    C decode(Map<String, String> properties) throws ContextValueTranslationException;

    /**
     * Clears the given properties.
     * @param properties the map to clear
     */
    void clear(Map<String, String> properties);

    /*
     * Key of the translator, i.e. key of the IContextValue type.
     */
    @Override
    String key();

    /**
     * Gets the description of the available properties defined by the translator.
     * @return the map of properties with their short description and expected type
     */
    Map<String, String> getAvailableProperties();

    /**
     * Gets the detailed description of the available properties defined by the translator.
     * @return the map of properties with their description
     */
    default Map<String, String> getAvailablePropertiesDescription(){
        return Collections.emptyMap();
    }

    /**
     * Gets the category of the available properties defined by the translator.
     * @return the map of properties with their category
     */
    default Map<String, String> getAvailablePropertiesCategory(){
        return Collections.emptyMap();
    }

}
