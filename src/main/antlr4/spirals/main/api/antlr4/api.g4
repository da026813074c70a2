/*
 * Console language of spirals.main.Main, one command per line:
 *   name = function(args)    binds a result
 *   print name               prints a bound value
 *   print function(args)     prints a result
 *   function(args)           runs a function
 * An argument is a bound name, an integer, a double-quoted string, true or false.
 */
grammar api;

api
	: command? EOF
	;

command
	: KW_PRINT ID					# commandPrintVar
	| KW_PRINT function_call		# commandPrintFunc
	| ID '=' function_call			# commandAsign
	| function_call					# commandCall
	;

function_call
	: ID '(' (arg (',' arg)*)? ')'
	;

arg
	: ID							# id
	| INTEGER						# integer
	| STRING						# string
	| (KW_TRUE | KW_FALSE)			# Boolean
	;

KW_PRINT : 'print' ;
KW_TRUE : 'true' ;
KW_FALSE : 'false' ;
ID : [a-zA-Z_] [a-zA-Z_0-9]* ;
INTEGER : '-'? [0-9]+ ;
STRING : '"' ~["\r\n]* '"' ;
WS : [ \t\r\n]+ -> skip ;
