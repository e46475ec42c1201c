/*
 * Pairs a schema instance id with the schema description it uses. validate requires both to be
 * non-null, then delegates to the schema description's validation and wraps its runtime failures
 * with the id. clone copies the schema description when present, and equals and hashCode use both
 * fields.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaInstanceDescription;

/**
 * Default implementation of {@link IActivePivotSchemaInstanceDescription}.
 *
 */
public class ActivePivotSchemaInstanceDescription implements IActivePivotSchemaInstanceDescription {

    /** Serial UID */
    private static final long serialVersionUID = -4717536184268250257L;

    /** Schema instance ID */
    protected String id;

    /** {@link IActivePivotSchemaDescription} of the schema */
    protected IActivePivotSchemaDescription apSchemaDescription;

    /** Public default constructor. */
    public ActivePivotSchemaInstanceDescription() {
        // Leaves the id and the schema description null; both must be set before validate can
        // pass.
        super();
    }

    /**
     * Public constructor with schema ID and schema description.
     *
     * @param id ID of the schema
     * @param schemaDescription Description of the {@link IActivePivotSchemaDescription}
     */
    public ActivePivotSchemaInstanceDescription(String id, IActivePivotSchemaDescription schemaDescription) {
        super();

        // Stored without checks; nulls are reported later by validate.
        this.id = id;
        this.apSchemaDescription = schemaDescription;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public IActivePivotSchemaDescription getActivePivotSchemaDescription() {
        return this.apSchemaDescription;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void setActivePivotSchemaDescription(IActivePivotSchemaDescription schemaDescription) {
        this.apSchemaDescription = schemaDescription;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ActivePivotSchemaInstanceDescription clone() {
        try {
            // Clone of the ID (String is immutable so assignment is enough)
            // and call clone for description, when present.
            ActivePivotSchemaInstanceDescription clone = (ActivePivotSchemaInstanceDescription) super.clone();
            if (this.apSchemaDescription != null) {
                clone.apSchemaDescription = this.apSchemaDescription.clone();
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            // When super.clone fails, callers receive null instead of an exception.
            return null;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
        result = prime * result + ((this.apSchemaDescription == null) ? 0 : this.apSchemaDescription.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison means a subclass instance never equals an instance of this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ActivePivotSchemaInstanceDescription other = (ActivePivotSchemaInstanceDescription) obj;
        if (this.id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!this.id.equals(other.id)) {
            return false;
        }
        if (this.apSchemaDescription == null) {
            if (other.apSchemaDescription != null) {
                return false;
            }
        } else if (!this.apSchemaDescription.equals(other.apSchemaDescription)) {
            return false;
        }
        return true;
    }

    @Override
    public void validate(Object... parameters) throws DescriptionException {
        // The value at position 0 of parameters is passed on to the schema description's
        // validation.
        final IDatabaseSchemaEntityResolver databaseResolver = getValidationParameter(parameters, 0);

        // Check id
        if (this.id == null) {
            throw new DescriptionException("The id must not be null.");
        }

        // Check schema description is not null
        if (this.apSchemaDescription == null) {
            // Reached only with a non-null id, so the message names it.
            throw new DescriptionException("Invalid description with id=" + id + ": The schemaDescription must not be null.");
        } else {
            // Validate schema
            try {
                // Only IxdaRoRuntimeException is wrapped below; a DescriptionException or any
                // other exception from the schema's validation surfaces unchanged.
                this.apSchemaDescription.validate(databaseResolver);
            } catch (IxdaRoRuntimeException e) {
                throw new DescriptionException(
                        "Invalid description with  id=" + this.id + " -->The schema description is not valid.", e);
            }
        }
    }

    @Override
    public String toString() {
        // The full schema description is printed through its own toString, so the output can be
        // long.
        return "ActivePivotSchemaInstanceDescription [id=" + id + ", apSchemaDescription=" + apSchemaDescription + "]";
    }

}
