package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

import java.util.Map;

/**
 * Description of a NamedSet.
 *
 */
public interface INamedSetDescription extends IDescription, IClone<INamedSetDescription> {

	/**
	 * The structure name. If the uniqueName does not start with "[" and does not end with "]", then
	 * "[" and "]" are added automatically at the beginning and end of the uniqueName value given.
	 *
	 * @return The structure uniqueName.
	 */
	String getUniqueName();

	/**
	 * Sets the structure name. The uniqueName must not be null. If the uniqueName does not start with
	 * "[" and does not end with "]", then "[" and "]" are added automatically at the beginning and end
	 * of the uniqueName value given.
	 */
	void setUniqueName(String uniqueName) throws IllegalArgumentException;

	/**
	 * The expression of the NamedSet. Can be an Mdx.
	 *
	 * @return The expression of the NamedSet.
	 */
	String getExpression();

	/**
	 * Sets the expression of the NamedSet.
	 *
	 * @param expression to be used.
	 */
	void setExpression(String expression);

	/**
	 * @return The caption of this structure.
	 */
	String getCaption();

	/**
	 * Sets the caption of this structure.
	 *
	 * @param caption to be used.
	 */
	void setCaption(String caption);

	/**
	 * Used to precise the significance of the structure instance. Default is an empty string.
	 */
	String getDescription();

	/**
	 * Sets the description of this structure.
	 *
	 * @param description of this structure.
	 */
	void setDescription(String description);

	/**
	 * @return The location where this is displayed.
	 */
	String getFolder();

	/**
	 * Sets the display folder of the NamedSet.
	 *
	 * @param folder, the folder to set.
	 */
	void setFolder(String folder);

	// ADDITIONAL PROPERTIES

	/**
	 * @return The map part of the structure definition.
	 */
	Map<String, String> getAdditionalProperties();

	/**
	 * Map containing all additional properties.
	 *
	 * @param additionalProperties Map containing all additional properties.
	 */
	void setAdditionalProperties(Map<String, String> additionalProperties);

}
