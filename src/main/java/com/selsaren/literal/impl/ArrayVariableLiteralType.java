/*
 * Literal type for arrays that accepts descriptions made of the literal followed by bracket
 * groups. It returns a new instance with that description as its parser key, or null for anything
 * else.
 */
package com.selsaren.literal.impl;

import com.selsaren.msg.IVariablePluginValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArrayVariableLiteralType extends LiteralType implements IVariablePluginValue {

	public ArrayVariableLiteralType(String literal, int contentType, boolean isArray, String plugin, boolean isPrimitive) {
		super(literal, contentType, isArray, plugin, isPrimitive);
	}

	@Override
	public IVariablePluginValue parseKey(String description) {
		if(description == null) {
			return null;
		}
		// The whole description must match, ignoring case: the literal, then brackets holding
		// optional digits, then an optional bracket group with any text. For example, with literal
		// "int", the strings "int[]", "INT[3]" and "int[3][x]" match, but "int" does not.
		Pattern p = Pattern.compile(literal + "\\[(\\d+)?](?:\\[(.+)])?", Pattern.CASE_INSENSITIVE);
		Matcher match = p.matcher(description);

		if (match.matches()) {
			return new ArrayVariableLiteralType(literal, contentType, isArray, description, isPrimitive);
		}

		return null;
	}

}
