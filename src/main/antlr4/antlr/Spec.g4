/**
 * The specification language of the pre: and post: sections of a javadoc.
 */
grammar Spec;

// A section: conditions joined by && or ; (a last ; is allowed).
conditions : expr (';' expr)* ';'? EOF ;

condition : expr EOF ;

expr
    : primary                                                   # primaryExpr
    | expr '.' ID (PRIME | arguments)?                          # memberExpr
    | expr '[' expr ']'                                         # indexExpr
    | ('!' | '-') expr                                          # unaryExpr
    | expr ('*' | '/' | '%') expr                               # binaryExpr
    | expr ('+' | '-') expr                                     # binaryExpr
    | expr ('<' | '<=' | '>' | '>=') expr                       # binaryExpr
    | expr ('==' | '!=') expr                                   # binaryExpr
    | expr '&&' expr                                            # andExpr
    | expr '||' expr                                            # binaryExpr
    | expr 'iff' expr                                           # iffExpr
    | 'if' '(' expr ')' 'then' expr ('else' expr)?              # ifExpr
    ;

primary
    : '(' expr ')'                                              # parenthesis
    | QUANTIFIER '(' type ID ';' expr ';' expr ')'              # quantifier
    | ID PRIME                                                  # primedName
    | ID arguments?                                             # name
    | 'this'                                                    # this
    | 'return'                                                  # return
    | (INT | FLOAT | STRING | CHAR | 'true' | 'false' | 'null') # literal
    ;

arguments : '(' (expr (',' expr)*)? ')' ;

type : ID ('.' ID)* ('<' type (',' type)* '>')? ('[' ']')* ;

QUANTIFIER : 'forall' | 'exists' ;
ID : [a-zA-Z_$] [a-zA-Z_$0-9]* ;
INT : [0-9]+ [lL]? | '0' [xX] [0-9a-fA-F]+ [lL]? ;
FLOAT : [0-9]+ '.' [0-9]* ([eE] [+-]? [0-9]+)? [fFdD]? | [0-9]+ [fFdD] ;
STRING : '"' (~["\\\r\n] | '\\' .)* '"' ;
CHAR : '\'' (~['\\\r\n] | '\\' .) '\'' ;
PRIME : '\'' ;
WS : [ \t\r\n]+ -> skip ;
