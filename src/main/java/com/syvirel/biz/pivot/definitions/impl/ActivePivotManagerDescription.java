/*
 * Describes a manager as a name plus a list of catalog descriptions and a list of schema instance
 * descriptions. The no-argument constructor sets a default name, and the field initializers give
 * empty lists that the setters replace wholesale. validate walks the catalogs and then the
 * schemas, stopping at the first invalid entry and reporting its position. clone builds a new
 * manager whose lists hold clones of each element, equals and hashCode cover the name and both
 * lists, and toString lists schemas and catalogs by id.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.util.impl.QfsToStringBuilder;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaInstanceDescription;
import com.syvirel.biz.pivot.definitions.ICatalogDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of a {@link IActivePivotManagerDescription}.
 *
 */

public class ActivePivotManagerDescription implements IActivePivotManagerDescription {

    /** Manager name */
    protected String name;

    /** Active Views schemas */
    protected List<? extends IActivePivotSchemaInstanceDescription> schemas = new ArrayList<>();

    /** Active Views catalogs */
    protected List<? extends ICatalogDescription> catalogs = new ArrayList<>();

    /** serial UID */
    private static final long serialVersionUID = 8341405487417731399L;

    /** Public default constructor. */
    public ActivePivotManagerDescription() {
        // The lists come from their field initializers, so a fresh manager has no catalogs and no
        // schemas.
        this.name = "ActivePivotManager";
    }

    @Override
    public List<? extends ICatalogDescription> getCatalogs() {
        return this.catalogs;
    }

    @Override
    public List<? extends IActivePivotSchemaInstanceDescription> getSchemas() {
        return this.schemas;
    }

    /**
     * The given list is stored as passed rather than copied; a null list is kept and then skipped
     * by validate.
     */
    @Override
    public void setCatalogs(List<? extends ICatalogDescription> catalogs) {
        this.catalogs = catalogs;
    }

    @Override
    public void setSchemas(List<? extends IActivePivotSchemaInstanceDescription> schemas) {
        this.schemas = schemas;
    }

    @Override
    public IActivePivotManagerDescription clone() {
        try {
            // Create new instance
            ActivePivotManagerDescription clone = new ActivePivotManagerDescription();

            // Clone name (String is immutable so assignment is enough).
            clone.name = this.name;

            // Clone catalogs
            List<ICatalogDescription> cloneCatalogs = new ArrayList<>();
            for (ICatalogDescription catalog : this.catalogs) {
                cloneCatalogs.add(catalog.clone());
            }
            clone.catalogs = cloneCatalogs;

            // Clone schemas
            List<IActivePivotSchemaInstanceDescription> cloneSchemas = new ArrayList<>();
            for (IActivePivotSchemaInstanceDescription schema : this.schemas) {
                cloneSchemas.add(schema.clone());
            }
            clone.schemas = cloneSchemas;

            return clone;

        } catch (Throwable e) {
            // Any throwable from an element clone, checked or not, leaves this method unchanged
            // and unwrapped.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void validate(final Object... parameters) throws DescriptionException {
        // The value at position 0 of parameters goes to each schema's validation; catalogs are
        // validated without it.
        final IDatabaseSchemaEntityResolver databaseResolver = getValidationParameter(parameters, 0);

        // Check catalogs
        if (this.catalogs != null) {
            int idx = 0;

            // Validate all catalogs
            for (ICatalogDescription catalog : this.catalogs) {
                try {
                    catalog.validate();
                    // idx advances only after a catalog passes, so it equals the failing catalog's
                    // zero-based position: if the third catalog fails, the message says #2.
                    idx++;
                } catch (IxdaRoRuntimeException e) {
                    throw new DescriptionException("The catalog with index #" + idx + " is not valid. Description: "
                            + catalog + ".", e);
                }
            }
        }

        // Check schemas
        if (this.schemas != null) {
            int idx = 0;

            // Validate all schemas
            for (IActivePivotSchemaInstanceDescription schema : this.schemas) {
                try {
                    // Schemas are reached only after every catalog has passed, and idx is counted
                    // the same way as for catalogs.
                    schema.validate(databaseResolver);
                    idx++;
                } catch (IxdaRoRuntimeException e) {
                    throw new DescriptionException("The schema with index #" + idx + " is not valid. Description: "
                            + schema + ".", e);
                }
            }
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Set manager name
     * 
     * @param name
     *            Manager name
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.catalogs == null) ? 0 : this.catalogs.hashCode());
        result = prime * result + ((this.schemas == null) ? 0 : this.schemas.hashCode());
        // Uses the same three fields as equals, so equal managers hash alike.
        result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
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
        final ActivePivotManagerDescription other = (ActivePivotManagerDescription) obj;
        if (this.catalogs == null) {
            if (other.catalogs != null) {
                return false;
            }
        } else if (!this.catalogs.equals(other.catalogs)) {
            return false;
        }
        if (this.schemas == null) {
            if (other.schemas != null) {
                return false;
            }
        } else if (!this.schemas.equals(other.schemas)) {
            return false;
        }
        if (this.name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!this.name.equals(other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Schemas and catalogs appear as their ids only, not as full descriptions.
        return QfsToStringBuilder.describe(this)
                .append("name", this.name)
                .append("schemas", this.schemas, IActivePivotSchemaInstanceDescription::getId)
                .append("catalogs", this.catalogs, ICatalogDescription::getId)
                .toString();
    }

    /**
     * Rethrows the given throwable unchanged, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked; at the call site T is inferred as RuntimeException, so the
        // compiler accepts a checked exception here, and the RuntimeException return type lets
        // callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
