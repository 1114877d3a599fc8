/*
 * The four Java access levels, from public to private.
 */
package symbol.table.generator;

public enum Accessor {
    PUBLIC, PROTECTED, PACKAGE, PRIVATE
}
