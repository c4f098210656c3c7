/* Splits PHP into comments, strings, identifiers and variables, numbers, white space and single
   other characters; every input is split, an unclosed comment or string runs to the end of the
   text or line. */
lexer grammar PhpLexer;

@header { package com.galnoria.parsers; }

COMMENT : '/*' ( ~'*' | ('*')+ ~('*'|'/') )* ( ('*')+ '/'? )? ;
LINE_COMMENT : ('//'|'#') ~('\n'|'\r')* ;
STRING : '"' ( '\\' . | ~('\\'|'"') )* '"'?
       | '\'' ( '\\' . | ~('\\'|'\'') )* '\''? ;
ID : ('a'..'z'|'A'..'Z'|'_'|'$'|'\u0080'..'\ufffe') ('a'..'z'|'A'..'Z'|'_'|'0'..'9'|'\u0080'..'\ufffe')* ;
NUMBER : '0'..'9' ('0'..'9'|'a'..'z'|'A'..'Z'|'_'|'.')* ;
WS : (' '|'\t'|'\n'|'\r'|'\f')+ ;
OTHER : . ;
