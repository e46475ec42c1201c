package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

import java.util.Map;

/**
 * This interface is used to describe an MDX calculated member. A calculated
 * member is a member of a {@link IDimension dimension} which value is calculated
 * on the fly from a MDX expression.
 */
public interface ICalculatedMemberDescription extends IClone<ICalculatedMemberDescription>, IDescription, IMdxElementDescription {

	/**
	 * Set the calculated member's unique name.
	 *
	 * @param uniqueName the calculated member's unique name.
	 * @throws IllegalArgumentException if <code>uniqueName</code> is invalid
	 */
	void setUniqueName(String uniqueName) throws IllegalArgumentException;

	/**
	 * Get the expression.
	 *
	 * @return the expression.
	 */
	String getExpression();

	/**
	 * Set the expression.
	 *
	 * @param expression the expression
	 * @throws IllegalArgumentException if <code>expression</code> is invalid
	 */
	void setExpression(String expression) throws IllegalArgumentException;

	/**
	 * @return The MDX expression describing the back color of the cube cells with
	 *         this calculated member at the solve order.
	 */
	String getBackColorExpression();

	/**
	 * @param backColor The MDX expression describing the back color of the cube cells with
	 *         this calculated member at the solve order.
	 */
	void setBackColorExpression(String backColor);

	/**
	 * Get the calculated member's caption.
	 *
	 * @return the calculated member's caption
	 */
	String getCaption();

	/**
	 * Set the calculated member's caption.
	 *
	 * @param caption the calculated member's caption
	 */
	void setCaption(String caption);

	/**
	 * Get the calculated member's description.
	 *
	 * @return the calculated member's description
	 */
	String getDescription();

	/**
	 * Set the calculated member's description.
	 *
	 * @param description the calculated member's description
	 */
	void setDescription(String description);

	/**
	 * Get the font flags.
	 *
	 * @return the font flags expression
	 * @see ICalculatedMember
	 */
	String getFontFlagsExpression();

	/**
	 * Set the font flags.
	 *
	 * @param fontFlagsExpression the font flags expression
	 * @see ICalculatedMember
	 */
	void setFontFlagsExpression(String fontFlagsExpression);

	/**
	 * @return The font name of the cube cells with this calculated member at the solve order.
	 */
	String getFontNameExpression();

	/**
	 * Sets the font name of the cube cells with this calculated member at the solve order.
	 *
	 * @param fontNameExpression The font name of the cube cells with this calculated member at the solve
	 * order.
	 */
	void setFontNameExpression(String fontNameExpression);

	/**
	 * @return The font size description of the cube cells with this calculated member at
	 * the solve order.
	 */
	String getFontSizeExpression();

	/**
	 * Sets the font size description of the cube cells with this calculated member at
	 * the solve order.
	 *
	 * @param fontSizeExpression The font size description of the cube cells with this calculated
	 * member at the solve order.
	 */
	void setFontSizeExpression(String fontSizeExpression);

	/**
	 * @return The color of the cube cells with this calculated member at the solve order.
	 */
	String getForeColorExpression();

	/**
	 * Sets the color of the cube cells with this calculated member at the solve order.
	 *
	 * @param foreColorExpression The color of the cube cells with this calculated member at the solve order.
	 */
	void setForeColorExpression(String foreColorExpression);

	/**
	 * @return The MDX expression describing the format string of the cube cells with
	 *         this calculated member at the solve order.
	 */
	String getFormatStringExpression();

	/**
	 * @param formatString The MDX expression describing the format string of the cube cells with
	 *         this calculated member at the solve order.
	 */
	void setFormatStringExpression(String formatString);

	/**
	 * Get the solve order.
	 *
	 * @return the solve order.
	 */
	Integer getSolveOrder();

	/**
	 * @param solveOrder The order in which this {@link ICalculatedMemberDescription calculated member} will
	 *        be resolved with the other {@link ICalculatedMemberDescription calculated members}.
	 */
	void setSolveOrder(Integer solveOrder);

	/**
	 * @return the visibility of the calculated member.
	 */
	Boolean isVisible();

	/**
	 * @param visible the visibility of the calculated member.
	 */
	void setVisible(Boolean visible);

	/**
	 * @return the companion calculated member unique name
	 */
	String getCompanion();


	/**
	 * Set the companion calculated member unique name
	 *
	 * @param companion the companion calculated member unique name
	 */
	void setCompanion(String companion);

	/**
	 * Get the folder-path of the calculated member.
	 *
	 * @return the folder-path of the calculated member.
	 */
	String getFolder();

	/**
	 * Set the folder-path of the calculated member.
	 *
	 * @param folder the folder-path of the calculated member.
	 */
	void setFolder(String folder);

	/**
	 * Get additional properties for the calculated member.
	 *
	 * @return additional properties for the calculated member.
	 */
	Map<String, String> getAdditionalProperties();

	/**
	 * Set additional properties for the calculated member.
	 *
	 * @param additionalProperties additional properties for the calculated member.
	 */
	void setAdditionalProperties(Map<String, String> additionalProperties);
}
