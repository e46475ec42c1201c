package com.selsaren.compiler.impl;

import com.selsaren.util.impl.QfsArrays;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base class for the QFS Bindings compilers.
 * Handles the appending of Java objects to enable easing the compiling process.
 *
 * @param <CompilerT> The type of compiler. Allows to make builder methods they return themselves.
 */
public abstract class ACompiler<CompilerT extends ACompiler<CompilerT>>
		extends StringBuilderWithIndentation<CompilerT> {

	/** Dates of the copyright */
	private static final String DATES = "2007-2021";

	/** String value for the override annotation. */
	protected static final String OVERRIDE_ANNOTATION = "@Override";

	/** String value for a new paragraph tag. */
	protected static final String PARAGRAPH_TAG = "<p>";

	/** String value for the author javadoc annotation. */
	protected static final String AUTHOR_ANNOTATION = "@author ";

	/** Qfs author name */
	protected static final String AUTHOR_NAME = "Example Corp";

	/** String value for the param javadoc annotation. */
	protected static final String PARAM_ANNOTATION = "@param ";

	/** String value for the return javadoc annotation. */
	protected static final String RETURN_ANNOTATION = "@return ";

	/** String value for the throw javadoc annotation. */
	protected static final String THROW_ANNOTATION = "@throws ";

	/** String value for the see javadoc annotation. */
	protected static final String SEE_ANNOTATION = "@see ";

	/** Name of the package in which will be generated the Java class */
	protected final String[] packageName;

	/** The classes to import */
	private final List<String> classesToImport = new ArrayList<>();

	/**
	 * Builds a compiler.
	 *
	 * @param packagePath
	 * 		The path to create the package
	 */
	protected ACompiler(
			final String... packagePath) {

		this(null, packagePath);
	}

	/**
	 * Builds a compiler.
	 *
	 * @param macros
	 * 		The macros to replace
	 * @param packagePath
	 * 		The path to create the package
	 */
	protected ACompiler(
			final Map<String, String> macros,
			final String... packagePath) {

		super(macros);
		this.packageName = packagePath;
	}

	/**
	 * Writes the specification to a file in src.
	 *
	 * @throws IOException Thrown if error during file writing.
	 */
	protected void writeBindingToFile() throws IOException {
		// Output path is <working dir>/src/generated/java/<package parts>/<class name>.java; with
		// package {"com","qfs","x"} and class IntArray it is
		// src/generated/java/com/selsaren/x/IntArray.java. The parent directories must already exist,
		// since Files.newBufferedWriter does not create them.
		final Path basePath = Paths.get(new File("").getAbsolutePath());
		final List<String> strings = new ArrayList<>();
		strings.add("generated");
		strings.add("java");
		strings.addAll(Arrays.asList(this.packageName));
		// The class name is macro-replaced here because the file name never passes through
		// buildString.
		strings.add(replaceMacros(getClassName()) + ".java");
		final Path outputFile = basePath.resolve(Paths.get(
				"src",
				strings.toArray(new String[0])));

		// The file is opened, creating or truncating it, before generateSource runs, so a failure
		// during generation leaves it empty or partly written.
		try (final BufferedWriter writer = Files.newBufferedWriter(outputFile, Charset.defaultCharset())) {
			final String bindingCode = generateSource();
			writer.write(bindingCode);
			writer.flush();
		}
	}

	/**
	 * Generates the Java source.
	 *
	 * @return The Java source.
	 */
	protected String generateSource() {
		// Order matters: generateClassDeclaration opens the class body and raises the indent, and
		// closeBody pairs with it. Output accumulates in this instance's buffer, so a second call
		// appends a second copy.
		generateHeader();
		generatePackage();
		generateImports();
		generateClassJavadoc();
		generateHandEditWarning();
		generateClassDeclaration();
		generateAttributes();
		generateMethods();
		closeBody();
		// Macros are replaced only here, over the whole text, so "$KEY$" placeholders may be used
		// freely in every earlier step.
		return buildString();
	}

	/**
	 * Appends the header of the Java source.
	 */
	protected void generateHeader() {
		append("/*")
				.appendNewLine(" * (C) ", AUTHOR_NAME, " ", DATES)
				.appendNewLine(" * ALL RIGHTS RESERVED. This material is the CONFIDENTIAL and PROPRIETARY")
				.appendNewLine(" * property of ", AUTHOR_NAME, ". Any unauthorized use,")
				.appendNewLine(" * reproduction or transfer of this material is strictly prohibited")
				.appendNewLine(" */")
				.emptyLine();
	}

	/**
	 * Generates the package declaration.
	 */
	protected void generatePackage() {
		// The package segments are joined with dots, so {"com","qfs","x"} gives "package
		// com.selsaren.x;".
		appendNewLine("package ", QfsArrays.join(".", this.packageName), ";")
				.emptyLine();
	}

	/**
	 * Generates the imports.
	 */
	protected void generateImports() {
		// Subclasses add their imports only now, so the list is sorted after it is complete.
		// Duplicates are kept, and each name is imported as often as it was added.
		appendClassesToImport();
		Collections.sort(this.classesToImport);

		for (final String classToImport : this.classesToImport) {
			appendNewLine("import ", classToImport, ";");
		}

		emptyLine();
	}

	/**
	 * Appends the classes to import.
	 *
	 * @see #appendClassToImport(Class[])
	 * @see #appendClassToImport(String[])
	 */
	protected abstract void appendClassesToImport();

	/**
	 * Adds the specified classes to the import list.
	 *
	 * @param classes
	 * 		The classes to import.
	 */
	protected void appendClassToImport(
			final Class<?>... classes) {

		Arrays.stream(classes)
				.map(Class::getName)
				.forEach(this.classesToImport::add);
	}

	/**
	 * Adds the specified classes to the import list.
	 *
	 * @param classNames
	 * 		The name of the classes to import.
	 */
	protected void appendClassToImport(
			final String... classNames) {

		Collections.addAll(this.classesToImport, classNames);
	}

	/**
	 * Generates the documentation of the class.
	 */
	protected abstract void generateClassJavadoc();

	/**
	 * Appends the hand editing warning.
	 */
	protected void generateHandEditWarning() {
		appendNewLine("//!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
				.appendNewLine("//    / \\")
				.appendNewLine("//   / ! \\")
				.appendNewLine("//  /  !  \\  Generated code, do not hand edit!!!!!!!!!!!!!!!")
				.appendNewLine("// /   !   \\")
				.appendNewLine("// ---------")
				.appendNewLine("//!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
				.appendNewLine("// See ", getClass().getName());
	}

	/**
	 * Appends the declaring line of the class.
	 */
	protected abstract void generateClassDeclaration();

	/**
	 * Appends the attributes of the class.
	 */
	protected abstract void generateAttributes();

	/**
	 * Appends all the methods and constructors.
	 */
	protected abstract void generateMethods();

	/**
	 * Returns the name of the class.
	 *
	 * @return The name of the current class.
	 */
	protected abstract String getClassName();

	/**
	 * Appends the line to declare a class.
	 *
	 * @param isStatic
	 * 		If the class is <code>static</code>.
	 * @param abstraction
	 * 		The class to inherit.
	 * @param interfaces
	 * 		The interfaces to implement.
	 *
	 * @return The appender with a newly declared class.
	 */
	protected CompilerT appendClassDeclaration(
			final boolean isStatic,
			final String abstraction,
			final String... interfaces) {

		// getClassName() is written unreplaced; its macros are resolved later by buildString. A
		// null abstraction drops the extends clause. The class body is left open and indented for
		// the caller to close.
		return appendNewLine("public ")
				.appendIf(isStatic, "static ")
				.append("class ")
				.append(getClassName())
				.append(" ")
				.appendIf(null != abstraction, "extends ", abstraction, " ")
				.appendIf(removeEmptyStrings(interfaces).length > 0, "implements ", QfsArrays.join(", ", removeEmptyStrings(interfaces)), " ")
				.append("{")
				.indent()
				.emptyLine();
	}

	/**
	 * Appends the line to declare a constructor.
	 *
	 * @param arguments
	 * 		The arguments of the constructor with the following formatting: {@code 'type' + ' ' + 'variableName'}.
	 *
	 * @return The appender with a newly declared constructor.
	 */
	protected CompilerT appendConstructorDeclaration(final String... arguments) {
		// An empty return type is what makes appendMethodDeclaration emit constructor form, e.g.
		// "public IntArray(int size) {".
		return appendMethodDeclaration(true, "", getClassName(), arguments);
	}

	/**
	 * Appends the line to declare a method.
	 *
	 * @param isPublic
	 * 		If the method is <code>public</code> or <code>protected</code>.
	 * @param returnType
	 * 		The return type of the method. Empty to appends a constructor.
	 * @param name
	 * 		The name of the method.
	 * @param arguments
	 * 		The arguments of the method with the following formatting: {@code 'type' + ' ' + 'variableName'}.
	 *
	 * @return The appender with a newly declared Method.
	 */
	protected CompilerT appendMethodDeclaration(
			final boolean isPublic,
			final String returnType,
			final String name,
			final String... arguments) {

		// returnType must be non-null because its length is read; pass "" for a constructor. Empty
		// argument strings are dropped before joining, so optional arguments can be passed as "".
		return appendNewLine(isPublic ? "public" : "protected", " ")
				.appendIf(returnType.length() > 0, returnType + " ")
				.append(name, "(", QfsArrays.join(", ", removeEmptyStrings(arguments)), ") {")
				.indent();
	}

	/**
	 * Same as {@link #appendMethodDeclaration(boolean, String, String, String...)} but all arguments are on several lines.
	 *
	 * @param isPublic
	 * 		If the method is <code>public</code> or <code>protected</code>.
	 * @param returnType
	 * 		The return type of the method. Empty to appends a constructor.
	 * @param name
	 * 		The name of the method.
	 * @param arguments
	 * 		The arguments of the method with the following formatting: {@code 'type' + ' ' + 'variableName'}.
	 *
	 * @return The appender with a newly declared Method.
	 */
	protected CompilerT appendMethodDeclarationOnSeveralLines(
			final boolean isPublic,
			final String returnType,
			final String name,
			final String... arguments) {

		// The last argument's line carries the closing ") {", so there must be at least one.
		if (arguments.length == 0) {
			throw new UnsupportedOperationException("At least one argument is needed.");
		}

		appendNewLine(isPublic ? "public" : "protected", " ")
				.appendIf(returnType.length() > 0, returnType + " ")
				.append(name, "(");
		// Each argument goes on its own line two tabs deeper than the declaration; at indent level
		// 1 that is three tabs.
		for (int i = 0; i < arguments.length - 1; i++) {
			appendNewLineWithAdditionalIndentation(2, arguments[i], ",");
		}
		appendNewLineWithAdditionalIndentation(2, arguments[arguments.length - 1], ") {")
				.emptyLine()
				.indent();

		return getThis();
	}

	/**
	 * Appends the line to declare an overriden method.
	 *
	 * @see #appendMethodDeclaration(boolean, String, String, String...)
	 */
	protected CompilerT appendOverridenMethodDeclaration(
			final boolean isPublic,
			final String returnType,
			final String name,
			final String... arguments) {

		// The annotation goes on its own line at the current indent, directly above the
		// declaration.
		appendNewLine(OVERRIDE_ANNOTATION);
		return appendMethodDeclaration(isPublic, returnType, name, arguments);
	}

	/**
	 * Appends the line to declare an overriden method.
	 *
	 * @see #appendMethodDeclarationOnSeveralLines(boolean, String, String, String...)
	 */
	protected CompilerT appendOverridenMethodDeclarationOnSeveralLines(
			final boolean isPublic,
			final String returnType,
			final String name,
			final String... arguments) {

		appendNewLine(OVERRIDE_ANNOTATION);
		return appendMethodDeclarationOnSeveralLines(isPublic, returnType, name, arguments);
	}

	/**
	 * Removes all the empty strings from the specified list of strings.
	 *
	 * @param array
	 * 		The list of strings to check.
	 *
	 * @return A new list of strings containing all the strings present in {@code array} except a string which is empty.
	 */
	protected String[] removeEmptyStrings(final String[] array) {
		// Only exact empty strings are removed; null and whitespace-only entries stay. The input
		// array is not changed.
		final List<String> list = new ArrayList<>(Arrays.asList(array));
		list.removeAll(Collections.singleton(""));
		return list.toArray(new String[0]);
	}

	/**
	 * Closes a code body.
	 *
	 * @return The current appender.
	 */
	protected CompilerT closeBody() {
		// Unlike endBlock, this also leaves a blank line after the closing brace.
		return outdent()
				.appendNewLine("}")
				.emptyLine();
	}

	/**
	 * Starts building a javadoc at the current indentation level.
	 *
	 * @return A new javadoc builder.
	 */
	protected JavadocBuilder startBuildingJavadoc() {
		// The javadoc builder copies the current indent so its lines align with the code that
		// follows it.
		return new JavadocBuilder(getIndentLevel());
	}

	/**
	 * Builder of javadoc.
	 * The javadoc must begin by a comment before having any annotation. The user will be
	 * forced to begin his method with the {@link #withDescription(String...)} method whatever the other ones he
	 * uses. Then as for the {@link CompilerT}, the {@link JavadocBuilder} contains methods to append lines and annotations. We don't handle other
	 * javadoc tags such as {@code @category} yet.
	 */
	protected class JavadocBuilder extends StringBuilderWithIndentation<JavadocBuilder> {

		/** Whether the description has started or not */
		private boolean hasStarted = false;

		/** Whether the javadoc is built or not */
		private boolean canBuild = false;

		/** Whether the javadoc has already been special built or not. */
		private boolean hasBeenBuilt = false;

		/** Whether the javadoc already possesses a param, return or throw or not. */
		private boolean hasParamReturnThrow = false;

		/** Whether the javadoc already possesses a see annotation or not. */
		private boolean hasSee = false;

		/**
		 * Initializes a javadoc. To be sure the javadoc is valid, you must append a description first before any
		 * annotation.
		 *
		 * @param indentLevel
		 * 		The indentation level.
		 */
		protected JavadocBuilder(final int indentLevel) {
			// Raising the indent once per level makes every later line start with the same tabs as
			// the enclosing code.
			super(null);

			for (int i = 0; i < indentLevel; i++) {
				indent();
			}

			startJavadoc();
		}

		/**
		 * Appends a description to the javadoc. It is the mandatory thing you must do to begin a javadoc.
		 *
		 * @param lines
		 * 		The description. Each string will be a new line.
		 *
		 * @return The current appender.
		 */
		public JavadocBuilder withDescription(
				String... lines) {

			// A description whose lines are all empty is ignored and does not start the javadoc,
			// so build will still refuse.
			lines = removeEmptyStrings(lines);
			if (lines.length == 0) {
				return this;
			}
			if (this.hasStarted) {
				throw new UnsupportedOperationException("A javadoc can only have one description.");
			}
			this.hasStarted = true;
			this.canBuild = true;

			for (final String line : lines) {
				appendJavadocNewLine(line);
			}
			return this;
		}

		/**
		 * Appends a paragraph to the javadoc.
		 *
		 * @param lines
		 * 		The paragraph. Each string will be a new line.
		 *
		 * @return The current appender.
		 */
		public JavadocBuilder withParagraph(
				String... lines) {

			lines = removeEmptyStrings(lines);
			if (lines.length == 0) {
				return this;
			}
			if (!this.hasStarted) {
				throw new UnsupportedOperationException("You must append a description to"
						+ " the javadoc before.");
			}

			// The <p> tag sits on its own line, and the paragraph text starts on the next line.
			appendJavadocNewLine(PARAGRAPH_TAG)
					.appendJavadocNewLine(lines[0]);

			for (int i = 1; i < lines.length; i++) {
				appendJavadocNewLine(lines[i]);
			}
			return this;
		}

		/**
		 * Appends the {@code @author} annotation.
		 *
		 * @return The current appender.
		 */
		public JavadocBuilder withAuthor() {
			if (!this.hasStarted) {
				throw new UnsupportedOperationException("You must append a description to"
						+ " the javadoc before.");
			}

			// A blank " *" line precedes the tag on every call, so calling this twice gives two
			// author tags, each after a blank line.
			emptyJavadocLine()
					.appendJavadocNewLine(AUTHOR_ANNOTATION, AUTHOR_NAME);
			return this;
		}

		/**
		 * Appends the {@code @param} annotation.
		 *
		 * @param lines
		 * 		The annotation description. Each string will be a new line.
		 *
		 * @return The current appender.
		 */
		public JavadocBuilder withParam(
				String... lines) {

			lines = removeEmptyStrings(lines);
			if (lines.length == 0) {
				return this;
			}
			if (!this.hasStarted) {
				throw new UnsupportedOperationException("You must append a description to"
						+ " the javadoc before.");
			}

			// The @param, @return and @throws tags share one blank separator line, written before
			// whichever of them comes first.
			if (!this.hasParamReturnThrow) {
				this.hasParamReturnThrow = true;
				emptyJavadocLine();
			}
			appendJavadocNewLine(PARAM_ANNOTATION, lines[0]);

			for (int i = 1; i < lines.length; i++) {
				// Continuation lines are padded with spaces as long as the tag; "@param " is 7
				// characters, so they line up under the text after it.
				appendJavadocNewLine(" ".repeat(PARAM_ANNOTATION.length()), lines[i]);
			}
			return this;
		}

		/**
		 * Appends the {@code @return} annotation.
		 *
		 * @param lines
		 * 		The annotation description. Each string will be a new line.
		 *
		 * @return The current appender.
		 */
		public JavadocBuilder withReturn(
				String... lines) {

			lines = removeEmptyStrings(lines);
			if (lines.length == 0) {
				return this;
			}
			if (!this.hasStarted) {
				throw new UnsupportedOperationException("You must append a description to"
						+ " the javadoc before.");
			}

			if (!this.hasParamReturnThrow) {
				this.hasParamReturnThrow = true;
				emptyJavadocLine();
			}
			appendJavadocNewLine(RETURN_ANNOTATION, lines[0]);

			for (int i = 1; i < lines.length; i++) {
				appendJavadocNewLine(" ".repeat(RETURN_ANNOTATION.length()), lines[i]);
			}
			return this;
		}

		/**
		 * Appends the {@code @throws} annotation.
		 *
		 * @param lines
		 * 		The annotation description. Each string will be a new line.
		 *
		 * @return The current appender.
		 */
		public JavadocBuilder withThrow(
				final String... lines) {

			final String[] nonEmptyLines = removeEmptyStrings(lines);
			if (nonEmptyLines.length == 0) {
				return this;
			}
			if (!this.hasStarted) {
				throw new UnsupportedOperationException("You must append a description to"
						+ " the javadoc before.");
			}

			if (!this.hasParamReturnThrow) {
				this.hasParamReturnThrow = true;
				emptyJavadocLine();
			}
			appendJavadocNewLine(THROW_ANNOTATION, nonEmptyLines[0]);

			for (int i = 1; i < nonEmptyLines.length; i++) {
				appendJavadocNewLine(" ".repeat(THROW_ANNOTATION.length()), nonEmptyLines[i]);
			}
			return this;
		}

		/**
		 * Appends the {@code @see} annotation.
		 *
		 * @param lines
		 * 		The annotation description. Each string will be a new line.
		 *
		 * @return The current appender.
		 */
		public JavadocBuilder withSee(
				final String... lines) {

			final String[] nonEmptyLines = removeEmptyStrings(lines);
			if (nonEmptyLines.length == 0) {
				return this;
			}
			if (!this.hasStarted) {
				throw new UnsupportedOperationException("You must append a description to"
						+ " the javadoc before.");
			}

			// @see gets its own blank separator, independent of the @param/@return/@throws group.
			if (!this.hasSee) {
				this.hasSee = true;
				emptyJavadocLine();
			}
			appendJavadocNewLine(SEE_ANNOTATION, nonEmptyLines[0]);

			for (int i = 1; i < nonEmptyLines.length; i++) {
				appendJavadocNewLine(" ".repeat(SEE_ANNOTATION.length()), nonEmptyLines[i]);
			}
			return this;
		}

		/**
		 * Closes the javadoc and returns the result.
		 *
		 * @return The final {@link CompilerT} with the javadoc appended.
		 */
		public CompilerT build() {
			if (!this.canBuild) {
				throw new UnsupportedOperationException("You cannot build a javadoc without"
						+ " description.");
			}
			if (this.hasBeenBuilt) {
				throw new UnsupportedOperationException("You cannot build a javadoc more than"
						+ " one time.");
			}
			// Prevents building again.
			this.hasBeenBuilt = true;
			return closeJavadoc()
					.buildAndAppendToParentBuilder();
		}

		/**
		 * Builds a javadoc on one line whatever the javadoc previously created by this object.
		 *
		 * @param description
		 * 		The description of the javadoc.
		 *
		 * @return The final {@link CompilerT} with the javadoc appended.
		 */
		public CompilerT buildOnOneLine(final String description) {
			if (this.hasBeenBuilt) {
				throw new UnsupportedOperationException("You cannot build a javadoc more than"
						+ " one time.");
			}
			if (this.hasStarted) {
				throw new UnsupportedOperationException("You cannot build a one line javadoc because"
						+ " you already appended a description to the javadoc.");
			}
			// Prevents building again.
			this.hasBeenBuilt = true;
			return append(" ", description, " */")
					.buildAndAppendToParentBuilder();
		}

		/**
		 * Creates a new Javadoc.
		 *
		 * @return The current appender.
		 */
		private JavadocBuilder startJavadoc() {
			return this
					.appendIndentation()
					.append("/**");
		}

		/**
		 * Creates a new line to append a part of a Javadoc.
		 *
		 * @return The current appender.
		 */
		private JavadocBuilder startJavadocNewLine() {
			// Each javadoc line is " * " followed by the text.
			return emptyJavadocLine()
					.append(" ");
		}

		/**
		 * Appends a Javadoc part on a new line.
		 *
		 * @param obj
		 * 		A javadoc part.
		 *
		 * @return The current appender.
		 */
		private JavadocBuilder appendJavadocNewLine(
				final Object obj) {

			return startJavadocNewLine()
					.append(obj);
		}

		/**
		 * Appends a Javadoc part on a new line.
		 *
		 * @param objs
		 * 		The javadoc parts.
		 *
		 * @return The current appender.
		 */
		private JavadocBuilder appendJavadocNewLine(
				final Object... objs) {

			if (objs.length == 0) {
				return emptyJavadocLine();
			}

			startJavadocNewLine();
			for (final Object obj : objs) {
				append(obj);
			}
			return this;
		}

		/**
		 * Appends an empty line to the javadoc.
		 *
		 * @return The current appender.
		 */
		private JavadocBuilder emptyJavadocLine() {
			// Goes through appendNewLine, so the line is newline, indentation, then " *".
			return appendNewLine(" *");
		}

		/**
		 * Ends the javadoc.
		 *
		 * @return The current appender.
		 */
		private JavadocBuilder closeJavadoc() {
			return emptyJavadocLine()
					.append("/");
		}

		/**
		 * Adds this javadoc to the parent builder and returns it.
		 *
		 * @return The final {@link CompilerT} with the javadoc appended.
		 */
		private CompilerT buildAndAppendToParentBuilder() {
			// The parent's line is ended first, and the parent's next appendNewLine begins with a
			// newline, so the javadoc sits on its own lines.
			return ACompiler.this
					.endLine()
					.append(buildString());
		}
	}

	/**
	 * Writes a conditional branch statement to the builder.
	 *
	 * @param condition
	 * 		The condition to test.
	 *
	 * @return The current appender.
	 */
	protected CompilerT startIfBlock(
			final String condition) {

		return startBlock("if", condition);
	}

	/**
	 * Writes a conditional branch statement to the builder.
	 *
	 * @param condition
	 * 		The condition to test.
	 *
	 * @return The current appender.
	 */
	protected CompilerT startElseIfBlock(
			final String condition) {

		// Outdenting first lines up "} else if" with the opening "if"; the indent is restored for
		// the new branch.
		return outdent()
				.appendNewLine("} else if (", condition, ") {")
				.indent();
	}

	/**
	 * Writes a conditional branch statement to the builder.
	 *
	 * @return The current appender.
	 */
	protected CompilerT startElseBlock() {
		return outdent()
				.appendNewLine("} else {")
				.indent();
	}

	/**
	 * Writes an iteration statement to the builder.
	 *
	 * @param statement
	 * 		The loop statement.
	 *
	 * @return The current appender.
	 */
	protected CompilerT startForBlock(
			final String statement) {

		return startBlock("for", statement);
	}

	/**
	 * Writes an iteration statement to the builder.
	 *
	 * @param condition
	 * 		The condition to test.
	 *
	 * @return The current appender.
	 */
	protected CompilerT startWhileBlock(
			final String condition) {

		return startBlock("while", condition);
	}

	/**
	 * Writes a block.
	 *
	 * @param type
	 * 		The type of block (while, for or if)
	 * @param declaration
	 * 		The declaration of the block.
	 *
	 * @return The current appender.
	 */
	protected CompilerT startBlock(
			final String type,
			final String declaration) {

		// An empty type gives a bare scoped block and ignores the declaration.
		if (type.length() == 0) {
			// Scoped bloc.
			return appendNewLine("{")
					.indent();
		}
		return appendNewLine(type, " (", declaration, ") {")
				.indent();
	}

	/**
	 * Writes the closing line of a block.
	 *
	 * @return The current appender.
	 */
	protected CompilerT endBlock() {
		return outdent()
				.appendNewLine("}");
	}

	/**
	 * Writes a try block.
	 *
	 * @return The current appender.
	 */
	protected CompilerT startTryBlock() {
		return appendNewLine("try  {")
				.indent();
	}

	/**
	 * Writes a catch block.
	 *
	 * @param exceptions
	 * 		The exception types to catch, joined by '|'.
	 *
	 * @return The current appender.
	 */
	protected CompilerT startCatchBlock(
			final String... exceptions) {

		// The caught variable is always named e. ("IOException", "RuntimeException") gives "}
		// catch (IOException | RuntimeException e) {".
		return outdent()
				.appendNewLine("} catch (", QfsArrays.join(" | ", exceptions), " e) {")
				.indent();
	}

	/**
	 * Writes a finally block.
	 *
	 * @return This builder object.
	 */
	protected CompilerT startFinallyBlock() {
		return outdent()
				.appendNewLine("} finally {")
				.indent();
	}

	/**
	 * Returns the primitive type of a class depending on its name. E.g. for <code>IntArray</code>, it will return
	 * <code>int</code>.
	 *
	 * @param className
	 * 		The name of the concerned class.
	 *
	 * @return The name of the primitive type depending on the class name.
	 */
	protected static String getPrimitiveName(
			final String className) {

		// "IntArray" maps to "Integer" and then to "int"; "DoubleArray" maps to "Double" and then
		// to "double".
		final String contentClass = getContentClass(className);
		if ("Integer".equals(contentClass)) {
			return "int";
		} else if ("Object".equals(contentClass)) {
			return "Object";
		}
		return contentClass.toLowerCase();
	}

	/**
	 * Returns the primitive wrapper of a class depending on its name. E.g. for <code>IntArray</code>, it will return
	 * <code>Integer</code>.
	 *
	 * @param className
	 * 		The name of the concerned class.
	 *
	 * @return The name of the primitive wrapper depending on the class name.
	 */
	protected static String getContentClass(
			final String className) {

		// Checks run in this order and the first substring found wins, so a name containing both
		// "Long" and "Int" maps to Long. "Integer" itself contains "Int", so content class names
		// map back to themselves.
		if (className.contains("Double")) {
			return "Double";
		} else if (className.contains("Float")) {
			return "Float";
		} else if (className.contains("Long")) {
			return "Long";
		} else if (className.contains("Int")) {
			return "Integer";
		} else if (className.contains("Object")) {
			return "Object";
		}
		throw new IllegalArgumentException("Unknown content class: " + className);
	}

	/**
	 * Returns the order of precedence of the class depending on its contained data: {@code 3} for double and long,
	 * {@code 2} for float and int.
	 *
	 * @param className
	 * 		The class name.
	 *
	 * @return The order of precedence.
	 */
	protected static int getContentOrder(
			final String className) {

		// Object content has no order and reaches the exception below; unknown names already fail
		// in getContentClass.
		final String content = getContentClass(className);
		if (content.equals("Double") || content.equals("Long")) {
			return 3;
		} else if (content.equals("Float") || content.equals("Integer")) {
			return 2;
		}
		throw new IllegalArgumentException("This class doesn't have a content order: " + className);
	}

	/**
	 * Whether the class contains double or not.
	 *
	 * @param className
	 * 		The name of the class.
	 *
	 * @return Whether the class contains double or not.
	 */
	protected static boolean isDouble(
			final String className) {

		return getContentClass(className).equals("Double");
	}

	/**
	 * Whether the class contains float or not.
	 *
	 * @param className
	 * 		The name of the class.
	 *
	 * @return Whether the class contains float or not.
	 */
	protected static boolean isFloat(
			final String className) {

		return getContentClass(className).equals("Float");
	}

	/**
	 * Whether the class contains long or not.
	 *
	 * @param className
	 * 		The name of the class.
	 *
	 * @return Whether the class contains long or not.
	 */
	protected static boolean isLong(
			final String className) {

		return getContentClass(className).equals("Long");
	}

	/**
	 * Whether the class contains int or not.
	 *
	 * @param className
	 * 		The name of the class.
	 *
	 * @return Whether the class contains int or not.
	 */
	protected static boolean isInt(
			final String className) {

		return getContentClass(className).equals("Integer");
	}
}
