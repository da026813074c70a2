/*
 * DIMACS CNF: comment lines starting with c, the header "p cnf VARIABLES CLAUSES" and clauses
 * whose literals end with 0.
 */
grammar dimacs;

dimacs
	: (comment | problem | clause)* EOF
	;

problem
	: PROBLEM (integer | ZERO) (integer | ZERO)
	;

clause
	: integer* ZERO
	;

comment
	: COMMENT
	;

integer
	: MINUS? UNSIGNEDINTEGER
	;

PROBLEM : 'p' [ \t]+ 'cnf' ;
COMMENT : 'c' ~[\r\n]* ;
MINUS : '-' ;
ZERO : '0' ;
UNSIGNEDINTEGER : [1-9] [0-9]* ;
WS : [ \t\r\n]+ -> skip ;
