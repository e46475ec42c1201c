package com.selsaren.msg.csv;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.msg.reporting.ICsvFileParsingReport;
import com.syvirel.fwk.format.IParser;

/**
 * Reads the columns of the current line of a CSV file.
 */
public interface ILineReader {

	/** @return the file the line belongs to */
	IFileInfo<?> getCurrentFile();

	/** @return the number of columns of the line */
	int getColumnCount();

	/**
	 * @param columnIndex the index of a column
	 * @return the number of characters of the column
	 */
	int getLength(int columnIndex);

	/** @return the index of the line in its file */
	long getLineIndex();

	/**
	 * @param fieldIndex the index of a column
	 * @return the position of the first character of the column in the line
	 */
	int getFieldPosition(int fieldIndex);

	/**
	 * @param columnIndex the index of a column
	 * @return the characters of the column, without copy
	 */
	CharSequence readSequence(int columnIndex);

	/**
	 * @param columnIndex the index of a column
	 * @return the text of the column
	 */
	String read(int columnIndex);

	/** @return the texts of all the columns */
	String[] readAll();

	/**
	 * @param columnIndex the index of a column
	 * @param text a text
	 * @return whether the column holds the text
	 */
	boolean equals(int columnIndex, String text);

	/** @return the column parsed as an Integer, null when empty */
	Integer parseInteger(int columnIndex) throws NumberFormatException;

	/** @return the column parsed as a Short, null when empty */
	Short parseShort(int columnIndex) throws NumberFormatException;

	/** @return the column parsed as a Long, null when empty */
	Long parseLong(int columnIndex) throws NumberFormatException;

	/** @return the column parsed as a Double, null when empty */
	Double parseDouble(int columnIndex) throws NumberFormatException;

	/** @return the column parsed as a Float, null when empty */
	Float parseFloat(int columnIndex) throws NumberFormatException;

	/**
	 * @param columnIndex the index of a column
	 * @param parser the parser of the column
	 * @return the parsed column, null when empty
	 */
	<T> T parse(int columnIndex, IParser<T> parser) throws IxdaRoRuntimeException;

	/** @return the report of the parsing of the file, null when disabled */
	ICsvFileParsingReport getParsingReport();

}
