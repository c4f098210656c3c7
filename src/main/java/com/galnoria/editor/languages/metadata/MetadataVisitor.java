/*
 * Walks a parsed Java syntax tree with VoidVisitorAdapter's default traversal, passing a
 * JapaScopeAccumulator argument along.
 */
package com.galnoria.editor.languages.metadata;

import japa.parser.ast.visitor.VoidVisitorAdapter;

public class MetadataVisitor extends VoidVisitorAdapter<JapaScopeAccumulator>
{

}
