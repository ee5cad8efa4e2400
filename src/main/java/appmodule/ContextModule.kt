/*
 * Holds an untyped context value, exposed as a plain Java field.
 */
package appmodule

class ContextModule(@JvmField val context: Any?)
