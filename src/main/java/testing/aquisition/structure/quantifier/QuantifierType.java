package testing.aquisition.structure.quantifier;

/**
 * Kinds of quantifier scope: universal, existential and a global scope.
 */
public enum QuantifierType {
    FORALL, EXISTS, GLOBAL_SCOPE
}
