package com.selsaren.util.tar.impl;

/**
 * An entry of a tar archive, read from its header.
 */
public class TarEntry {

	/** The type flag of a directory. */
	protected static final char DIRECTORY = '5';

	/** The name of the entry. */
	protected final String name;

	/** The size of the data of the entry. */
	protected final long size;

	/** The type flag. */
	protected final char type;

	/**
	 * Constructor.
	 *
	 * @param name the name
	 * @param size the size of the data
	 * @param type the type flag
	 */
	public TarEntry(final String name, final long size, final char type) {
		this.name = name;
		this.size = size;
		this.type = type;
	}

	/**
	 * Returns the name (path) of the entry.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the size of the data of the entry.
	 *
	 * @return the size, in bytes
	 */
	public long getSize() {
		return size;
	}

	/**
	 * Tells whether the entry is a directory.
	 *
	 * @return {@code true} for a directory
	 */
	public boolean isDirectory() {
		return type == DIRECTORY || name.endsWith("/");
	}

	@Override
	public String toString() {
		return name + " (" + size + " bytes)";
	}

}
