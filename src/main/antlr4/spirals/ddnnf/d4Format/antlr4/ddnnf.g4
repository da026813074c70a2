/*
 * The decision-DNNF written by d4: node lines "o 1 0", "a 2 0", "t 3 0", "f 4 0", and edge lines
 * "SOURCE TARGET literals 0" such as "1 2 -3 4 0". Every line ends with 0.
 */
grammar ddnnf;

ddnnf
	: (node | edge)* EOF
	;

node
	: (KW_A | KW_F | KW_O | KW_T) integer+ ZERO
	;

edge
	: integer integer integer* ZERO
	;

integer
	: MINUS? UNSIGNEDINTEGER
	;

KW_A : 'a' ;
KW_F : 'f' ;
KW_O : 'o' ;
KW_T : 't' ;
MINUS : '-' ;
ZERO : '0' ;
UNSIGNEDINTEGER : [1-9] [0-9]* ;
WS : [ \t\r\n]+ -> skip ;
