/*
 * Converts reflected Java types into the SpecType model. Arrays become SpecArray, boolean and
 * Boolean become SpecBoolean, numeric primitives, their wrappers and char become SpecNumber, and
 * every other type becomes a SpecObject that holds one SpecObject per generic argument.
 * getSpecType and getGenericParameter call each other, so nested arguments are converted as deep
 * as they are written.
 */
package type;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.google.common.primitives.Primitives;
import com.google.common.reflect.TypeToken;

import testing.generation.Parameter;

import type.parse.SpecType;
import type.parse.data.SpecArray;
import type.parse.data.SpecBoolean;
import type.parse.data.SpecNumber;
import type.parse.data.SpecObject;

public class TypeUtility {

    public static List<Class<?>> getParameterClasses(List<Parameter> parameters) {
        // The type witness makes the stream's elements Class<?>, so the result collects into a
        // List<Class<?>> in parameter order.
        return parameters.stream().<Class<?>>map(parameter -> parameter.getType().getRepresentedClass()).collect(Collectors.toList());
    }

    /**
     * @return the SpecType of a type of the compiled class, generic arguments kept
     */
    public static SpecType<?> getSpecType(Type type) {
        Class<?> clazz = TypeToken.of(type).getRawType();
        if (clazz.isArray()) {
            return new SpecArray<>(clazz);
        }
        // Wrapping lets int and Integer take the same branch, while the SpecType still keeps the
        // unwrapped clazz.
        Class<?> wrapped = Primitives.wrap(clazz);
        if (wrapped == Boolean.class) {
            return new SpecBoolean<>(clazz);
        }
        // && binds tighter than ||, so char qualifies on its own. Number types that are not
        // wrappers, such as BigInteger, fall through to SpecObject.
        if (Number.class.isAssignableFrom(wrapped) && Primitives.isWrapperType(wrapped) || wrapped == Character.class) {
            return new SpecNumber<>(clazz);
        }
        List<SpecObject> genericParameters = new ArrayList<>();
        // A plain Class such as ArrayList.class is not a ParameterizedType, so it gets an empty
        // argument list.
        if (type instanceof ParameterizedType) {
            for (Type argument : ((ParameterizedType) type).getActualTypeArguments()) {
                genericParameters.add(getGenericParameter(argument));
            }
        }
        return new SpecObject<>(clazz, genericParameters);
    }

    private static SpecObject getGenericParameter(Type argument) {
        if (argument instanceof WildcardType) {
            // A wildcard takes its first upper bound. For "? super X" that bound is Object.
            return getGenericParameter(((WildcardType) argument).getUpperBounds()[0]);
        }
        // A type variable is reduced to its raw bound class, so T extends Comparable<T> becomes
        // Comparable with no arguments and its own bound is never followed.
        SpecType<?> type = getSpecType(argument instanceof TypeVariable || argument instanceof GenericArrayType
                ? TypeToken.of(argument).getRawType() : argument);
        // An argument such as Integer yields a SpecNumber, which is rewrapped here as an
        // argument-less SpecObject so the list holds only SpecObjects.
        return type instanceof SpecObject ? (SpecObject) type : new SpecObject<>(type.getRepresentedClass(), new ArrayList<>());
    }
}
