/*
 * Fills a JapaScopeAccumulator from a parsed Java compilation unit. Each scope-opening visit opens
 * a scope, records names in the innermost open scope, visits the children and then calls
 * moveScopeUp, so opens and closes pair up and nesting follows the syntax tree. The package scope
 * is opened first and covers the whole source, so every later symbol has a scope to land in.
 */
package com.galnoria.editor.languages.metadata;

import com.galnoria.editor.autocomplete.model.Symbol;

import japa.parser.ast.CompilationUnit;
import japa.parser.ast.body.ClassOrInterfaceDeclaration;
import japa.parser.ast.body.ConstructorDeclaration;
import japa.parser.ast.body.FieldDeclaration;
import japa.parser.ast.body.MethodDeclaration;
import japa.parser.ast.body.ModifierSet;
import japa.parser.ast.body.Parameter;
import japa.parser.ast.body.VariableDeclarator;
import japa.parser.ast.expr.VariableDeclarationExpr;
import japa.parser.ast.stmt.BlockStmt;
import japa.parser.ast.stmt.Statement;

import java.util.List;

/**
 * Walks a Java compilation unit into scopes (package, class, constructor, method, {} blocks) and
 * the fields, parameters and local variables declared in them.
 */
public class DeclarationsVisitor extends MetadataVisitor {

	@Override
	public void visit(CompilationUnit n, JapaScopeAccumulator arg) {
		// A file with no package declaration still gets a package scope, with no package name in
		// it.
		arg.addSourceScope("package", n.getPackage() == null ? "" : n.getPackage().getName().toString());
		super.visit(n, arg);
		arg.moveScopeUp();
	}

	@Override
	public void visit(ClassOrInterfaceDeclaration n, JapaScopeAccumulator arg) {
		// The class name is added before its own scope opens, so it lands in the enclosing package
		// or class scope rather than inside itself.
		arg.addSymbol(n.getName(), Symbol.SYMBOL_TYPE_NA, n);
		arg.addScope("class", n.getName(), n);
		super.visit(n, arg);
		arg.moveScopeUp();
	}

	@Override
	public void visit(ConstructorDeclaration n, JapaScopeAccumulator arg) {
		arg.addScope("constructor", n.getName(), n);
		// Going through visitBody instead of super.visit keeps the body block from opening a '{}'
		// scope, so parameters and top-level locals sit in the constructor's scope; blocks nested
		// in statements still open their own.
		visitBody(n.getParameters(), n.getBlock(), arg);
		arg.moveScopeUp();
	}

	@Override
	public void visit(MethodDeclaration n, JapaScopeAccumulator arg) {
		arg.addScope("method", n.getName(), n);
		visitBody(n.getParameters(), n.getBody(), arg);
		arg.moveScopeUp();
	}

	/** The parameters and statements belong to the method's own scope, not to a block in it. */
	private void visitBody(List<Parameter> parameters, BlockStmt body, JapaScopeAccumulator arg) {
		if (parameters != null) {
			for (Parameter parameter : parameters) {
				parameter.accept(this, arg);
			}
		}
		if (body != null && body.getStmts() != null) {
			for (Statement statement : body.getStmts()) {
				statement.accept(this, arg);
			}
		}
	}

	@Override
	public void visit(BlockStmt n, JapaScopeAccumulator arg) {
		arg.addScope("{}", "...", n);
		super.visit(n, arg);
		arg.moveScopeUp();
	}

	@Override
	public void visit(FieldDeclaration n, JapaScopeAccumulator arg) {
		// Static fields get the static-member type; all others get the member type.
		String symbolType = ModifierSet.isStatic(n.getModifiers()) ? Symbol.SYMBOL_TYPE_STATIC_MEMBER : Symbol.SYMBOL_TYPE_MEMBER;
		for (VariableDeclarator variable : n.getVariables()) {
			// Adds one symbol per declarator, so "int a, b;" adds both a and b.
			arg.addSymbol(variable.getId().getName(), symbolType, variable.getId());
		}
		super.visit(n, arg);
	}

	@Override
	public void visit(Parameter n, JapaScopeAccumulator arg) {
		arg.addSymbol(n.getId().getName(), Symbol.SYMBOL_TYPE_PARAMETER, n.getId());
		super.visit(n, arg);
	}

	@Override
	public void visit(VariableDeclarationExpr n, JapaScopeAccumulator arg) {
		for (VariableDeclarator variable : n.getVars()) {
			arg.addSymbol(variable.getId().getName(), Symbol.SYMBOL_TYPE_LOCAL_VARIABLE, variable.getId());
		}
		super.visit(n, arg);
	}
}
