package com.ixdaro.database.api.schema;

import com.syvirel.fwk.util.impl.QfsCollections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import lombok.NonNull;

/**
 * List of join names from a given origin.
 */
public final class JoinPath implements Iterable<String>, Serializable {

    private static final long serialVersionUID = 60_000L;

    /**
     * List of joins names, ordered by depth.
     */
    private final List<String> joinNames;

    /**
     * Every factory goes through here, so no path holds a null name. The list is kept as given;
     * callers pass only serializable unmodifiable lists, never views of them.
     */
    private JoinPath(final List<String> joinNames) {
        if (joinNames.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("A join cannot be null: " + joinNames);
        }
        this.joinNames = joinNames;
    }

    /**
     * Create a List of joins from the given join names (order is depth).
     */
    public static JoinPath of(final String... joinNames) {
        // List.of already rejects a null element with NullPointerException, so this overload never
        // reaches the IllegalArgumentException above.
        return new JoinPath(List.of(joinNames));
    }

    /**
     * Create a List of joins from the given list of join names (order is depth).
     */
    public static JoinPath of(final List<String> joinNames) {
        // Copying detaches the path from the caller's list, so later changes to that list do not
        // show.
        return new JoinPath(Collections.unmodifiableList(new ArrayList<>(joinNames)));
    }

    /**
     * Create an empty list of join names.
     */
    public static JoinPath empty() {
        return new JoinPath(List.of());
    }

    /**
     * Return the list of join names.
     */
    public List<String> asList() {
        return this.joinNames;
    }

    public boolean isEmpty() {
        return joinNames.isEmpty();
    }

    /**
     * Return a new {@link JoinPath} with the given {@code join} added at the end.
     */
    public JoinPath append(@NonNull final String join) {
        // Builds a new list rather than changing this one: [a, b].append(c) gives [a, b, c] and
        // leaves [a, b] as it was.
        final List<String> joins = new ArrayList<>(joinNames.size() + 1);
        joins.addAll(joinNames);
        joins.add(join);
        return new JoinPath(Collections.unmodifiableList(joins));
    }

    /**
     * Return a new {@link JoinPath} resulting from this path, from which the last join has been omitted.
     *
     * @throws IllegalStateException if this {@link JoinPath} is {@link #isEmpty()}
     */
    public JoinPath getParent() {
        if (joinNames.isEmpty()) {
            throw new IllegalStateException("No parent in an empty path");
        } else {
            // A copy of the leading joins, still unmodifiable: [a, b, c] gives [a, b], and [a]
            // gives an empty path.
            return new JoinPath(Collections.unmodifiableList(new ArrayList<>(joinNames.subList(0, joinNames.size() - 1))));
        }
    }


    public boolean startsWith(JoinPath prefix) {
        return QfsCollections.startsWith(this.joinNames, prefix.joinNames);
    }

    @Override
    public Iterator<String> iterator() {
        return this.joinNames.iterator();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof JoinPath)) return false;
        final JoinPath other = (JoinPath) o;
        final Object this$joinNames = this.joinNames;
        final Object other$joinNames = other.joinNames;
        if (this$joinNames == null ? other$joinNames != null : !this$joinNames.equals(other$joinNames)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $joinNames = this.joinNames;
        result = result * PRIME + ($joinNames == null ? 43 : $joinNames.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "JoinPath(joinNames=" + this.joinNames + ")";
    }
}
