package com.ixdaro.copper;

/**
 * {@link ICopperContext}s allow <em>contextualizing</em> calculations done in the scope of a pivot. In other
 * words, any bit of logic executed inside an {@link ICalculatedMember}, {@link IPostProcessor}, or
 * any other server-side piece of logic executed inside an {@link IActivePivot} may need to
 * interrogate the reference data of the database on which the pivot is based.
 *
 * In order to avoid burdening calculation logic with parameters like databases, tables, etc., the
 * {@link ICopperContext} object will hold references to the database and relevant schema entities
 * and hide them behind easy-to-use methods.
 */
public interface ICopperContext {
}
