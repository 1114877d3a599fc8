package symbol.table.generator;

import type.parse.SpecType;

/**
 * Gives the validator the field types of compiled classes.
 */
public interface SymbolTable {

    /**
     * @return the type of the field of the class or a superclass, or null when there is none
     */
    SpecType getFieldType(Class clazz, String fieldName);
}
