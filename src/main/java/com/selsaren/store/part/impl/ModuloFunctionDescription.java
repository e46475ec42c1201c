package com.selsaren.store.part.impl;

import com.selsaren.store.ConfigurationException;
import com.selsaren.store.part.IPartitioningFunctionDescription;
import com.selsaren.store.part.IntIntFunction;

import java.util.Collection;

/**
 * The description of the partitioning by a modulo of the values of a field.
 */
public class ModuloFunctionDescription implements IPartitioningFunctionDescription {

	/** The name of the function in the text form of a partitioning, followed by the modulo */
	public static final String FUNCTION_NAME = "hash";

	/** The modulo */
	protected final int modulo;

	/**
	 * Constructor.
	 *
	 * @param modulo the modulo, at least 1
	 */
	public ModuloFunctionDescription(final int modulo) {
		validate(modulo);
		this.modulo = modulo;
	}

	/**
	 * Checks a modulo.
	 *
	 * @param modulo the modulo
	 * @throws ConfigurationException if the modulo is not positive
	 */
	public static void validate(final int modulo) {
		if (modulo < 1) {
			throw new ConfigurationException("Invalid modulo " + modulo + " for a modulo partitioning.", "Use a positive modulo.");
		}
	}

	/**
	 * @return the modulo
	 */
	public int getModulo() {
		return this.modulo;
	}

	@Override
	public IntIntFunction toFunction() {
		return PartitioningUtil.createModuloFunction(this.modulo);
	}

	@Override
	public String toHumanString(final Collection<String> fields) {
		return FUNCTION_NAME + this.modulo + "(" + String.join(", ", fields) + ")";
	}

	@Override
	public IPartitioningFunctionDescription clone() {
		return new ModuloFunctionDescription(this.modulo);
	}

	@Override
	public int hashCode() {
		return this.modulo;
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof ModuloFunctionDescription && ((ModuloFunctionDescription) obj).modulo == this.modulo;
	}

	@Override
	public String toString() {
		return FUNCTION_NAME + this.modulo;
	}

}
