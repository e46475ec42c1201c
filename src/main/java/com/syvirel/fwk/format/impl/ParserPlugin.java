package com.syvirel.fwk.format.impl;

import com.syvirel.fwk.QuartetPlugin;
import com.syvirel.fwk.format.IParser;
import com.syvirel.fwk.types.impl.VariablePlugin;

import java.util.function.Function;

/**
 * The parsers of the literal types, under the parser keys of the literal types: the scalar types,
 * the dates and times with a pattern, and the vectors.
 */
@QuartetPlugin(intf = IParser.class, description = "Parsers of the literal types")
public class ParserPlugin extends VariablePlugin<IParser<?>> {

	/** Serial version UID */
	private static final long serialVersionUID = -5001958049766003346L;

	/**
	 * Constructor
	 */
	public ParserPlugin() {
		add(new FunctionParser<>("Object", s -> s));
		add(new FunctionParser<>("string", s -> s));
		add(new FunctionParser<>("boolean", Boolean::parseBoolean));
		add(new FunctionParser<>("int", Integer::parseInt));
		add(new FunctionParser<>("long", Long::parseLong));
		add(new FunctionParser<>("float", Float::parseFloat));
		add(new FunctionParser<>("double", Double::parseDouble));

		add(new TemporalParser("date", "yyyyMMdd"));
		add(new TemporalParser("localDate", "yyyy-MM-dd"));
		add(new TemporalParser("localTime", "HH:mm[:ss][.SSS]"));
		add(new TemporalParser("localDateTime", "yyyy-MM-dd[[]['T']HH:mm[:ss][.SSS]]"));
		add(new TemporalParser("zonedDateTime", "yyyy-MM-dd['T'][[]HH:mm[:ss][.SSS]][XXX]['['VV']']"));

		addVector("Object", Object.class, s -> s);
		addVector("String", String.class, s -> s);
		addVector("boolean", boolean.class, Boolean::parseBoolean);
		addVector("int", int.class, Integer::parseInt);
		addVector("long", long.class, Long::parseLong);
		addVector("float", float.class, Float::parseFloat);
		addVector("double", double.class, Double::parseDouble);
	}

	/**
	 * Adds the parser of the vectors of a type, under the key <code>type[]</code> (lower case,
	 * except for Object).
	 */
	private void addVector(String elementType, Class<?> elementClass, Function<String, Object> elementParser) {
		final String key = ("Object".equals(elementType) ? elementType : elementType.toLowerCase()) + "[]";
		add(new VectorParser(elementType, elementClass, elementParser, -1, AVectorParser.getDefaultDelimiter(), key));
	}

}
