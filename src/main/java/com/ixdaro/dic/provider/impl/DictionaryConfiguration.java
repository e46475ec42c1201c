package com.ixdaro.dic.provider.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.fwk.services.ConflictException;
import com.selsaren.store.Types;

import java.util.Objects;

/** Configuration of a dictionary: data type and allocation settings. */
public final class DictionaryConfiguration {
    /**
     * Used to know if another configuration is compatible with it.
     *
     * @param other The configuration compared against.
     * @return false iff the parameters are incompatible.
     */
    public boolean isCompatible(final DictionaryConfiguration other) {
        // Settings are compared with Objects.equals, so two null settings count as equal.
        if (!Objects.equals(settings, other.getSettings())) {
            // We can not reuse the same dictionary if the allocation settings are different.
            return false;
        }
        // The type ids need not be identical: only content type, array-ness, primitiveness and
        // nullability must match.
        final int otherType = other.getType();
        return Types.getContentType(type) == Types.getContentType(otherType)
                && Types.isArray(type) == Types.isArray(otherType)
                && Types.isPrimitive(type) == Types.isPrimitive(otherType)
                && Types.isNullable(type) == Types.isNullable(otherType);
    }

    /**
     * Merges two configuration and returns the merged one.
     *
     * @param first The first configuration to merge.
     * @param second The second configuration to merge.
     * @return The merged configuration.
     * @throws com.selsaren.fwk.services.ConflictException if the two configuration are not compatible.
     */
    public static DictionaryConfiguration merge(
            final DictionaryConfiguration first,
            final DictionaryConfiguration second) {
        // A compatible pair keeps the first configuration unchanged.
        if (first.isCompatible(second)) {
            return first;
        } else if (!Objects.equals(first.settings, second.settings)) {
            // We can not reuse the same dictionary if the allocation settings are different.
            throw new ConflictException(String.format("Fields with different allocation settings share the same dictionary."
                    + "%s is not compatible with %s", first.settings, second.settings));
        }
        // Past this point the settings match, so the types must differ in at least one of the four
        // properties.
        final int firstType = first.type;
        final int secondType = second.type;
        // Nullability is the only property allowed to differ; any other mismatch is a conflict.
        if (Types.getContentType(firstType) != Types.getContentType(secondType)
                || Types.isArray(firstType) != Types.isArray(secondType)
                || Types.isPrimitive(firstType) != Types.isPrimitive(secondType)) {
            throw new ConflictException(String.format("Fields with different types share the same dictionary."
                    + "%d (%s) is not compatible with %d (%s)",
                firstType, Types.toString(firstType), secondType, Types.toString(secondType)));
        } else if (Types.isNullable(firstType)) {
            // Here the types differ only in nullability, so the nullable one is kept: first if it
            // is nullable, else second, which then is.
            return first;
        } else {
            return second;
        }
    }

    /** The type id corresponding to the data. */
    private final int type;

    /** The settings for allocation of the underlying data. */
    private final IAllocationSettings settings;

    @java.lang.Override
    public java.lang.String toString() {
        return "DictionaryConfiguration{" +
                "type=" + Types.toString(type) +
                ", settings=" + settings +
                '}';
    }

    /**
     * Main Constructor.
     *
     * @param type The data type corresponding to this dictionary
     * @param settings The allocation settings
     */
    public DictionaryConfiguration(final int type, final IAllocationSettings settings) {
        this.type = type;
        this.settings = settings;
    }

    public int getType() {
        return this.type;
    }

    public IAllocationSettings getSettings() {
        return this.settings;
    }

    /**
     * Stricter than isCompatible: equality needs the exact same type id and settings.
     */
    @java.lang.Override
    public boolean equals(final java.lang.Object o) {
        if (o == this) return true;
        if (!(o instanceof DictionaryConfiguration)) return false;
        final DictionaryConfiguration other = (DictionaryConfiguration) o;
        if (!(this.getType() == other.getType())) return false;
        final java.lang.Object this$settings = this.getSettings();
        final java.lang.Object other$settings = other.getSettings();
        if (this$settings == null ? other$settings != null : !this$settings.equals(other$settings)) return false;
        return true;
    }

    @java.lang.Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getType();
        final java.lang.Object $settings = this.getSettings();
        result = result * PRIME + ($settings == null ? 43 : $settings.hashCode());
        return result;
    }
}
