package symbol.table.generator;

import testing.generation.reflection.ReflexiveSupportServices;

import type.TypeUtility;
import type.parse.SpecType;

/**
 * The field types of a compiled class and its superclasses, generic arguments kept.
 */
public class JavaSymbolTable implements SymbolTable {

    @Override
    public SpecType getFieldType(Class clazz, String fieldName) {
        // The generic type is kept, so a List<String> field has String as its argument; a missing
        // field gives null.
        return ReflexiveSupportServices.getField(clazz, fieldName)
                .map(field -> TypeUtility.getSpecType(field.getGenericType())).orElse(null);
    }
}
