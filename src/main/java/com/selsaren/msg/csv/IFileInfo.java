package com.selsaren.msg.csv;

import java.util.Locale;

/**
 * Information about a file read by a CSV source.
 *
 * @param <I> the type of the identifier of the file
 */
public interface IFileInfo<I> {

	/**
	 * @return the identifier of the file
	 */
	I getIdentifier();

	/**
	 * @return the full name of the file, including the archive holding it if any
	 */
	String getFullName();

	/**
	 * @return the type of the file, which tells how to read it
	 */
	FileType getFileType();

	/**
	 * The types of files.
	 */
	enum FileType {

		/** A plain file */
		FLAT,

		/** A file compressed with gzip */
		GZIP,

		/** A zip archive of files */
		ZIP,

		/** A tar archive of files compressed with gzip */
		TGZ;

		/**
		 * @param fileName the name of a file
		 * @return the type of the file, from the extension of its name
		 */
		public static FileType fromName(final String fileName) {
			final String name = fileName.toLowerCase(Locale.ROOT);
			if (name.endsWith(".zip")) {
				return ZIP;
			} else if (name.endsWith(".tgz") || name.endsWith(".tar.gz")) {
				return TGZ;
			} else if (name.endsWith(".gz")) {
				return GZIP;
			}
			return FLAT;
		}
	}

}
