package com.selsaren.msg.csv.impl;

import com.selsaren.msg.csv.IFileInfo;

import com.selsaren.util.tar.impl.TarEntry;

/**
 * A file of a tar archive.
 *
 * @param <I> the type of the identifier of the archive
 */
public class TarEntryFileInfo<I> implements IFileInfo<I> {

	/** The archive */
	protected final IFileInfo<I> archive;

	/** The entry of the file in the archive */
	protected final TarEntry entry;

	/**
	 * Constructor.
	 *
	 * @param archive the archive
	 * @param entry the entry of the file in the archive
	 */
	public TarEntryFileInfo(final IFileInfo<I> archive, final TarEntry entry) {
		this.archive = archive;
		this.entry = entry;
	}

	@Override
	public I getIdentifier() {
		return this.archive.getIdentifier();
	}

	@Override
	public String getFullName() {
		return this.archive.getFullName() + "/" + this.entry.getName();
	}

	@Override
	public FileType getFileType() {
		return FileType.fromName(this.entry.getName());
	}

	@Override
	public String toString() {
		return getFullName();
	}

}
