/*
 * Singleton true constant with literal T and id -1, reachable only through getInstance because the
 * constructor is private.
 */
package spirals.ddnnf.model;

import spirals.ddnnf.model.visitor.Visitor;

public class True extends BooleanNode{

	private static True INSTANCE = new True("T");
	
	private True(String literal) {
		super(-1, literal);
	}

	public static Element getInstance() {
		return INSTANCE;
	}

	@Override
	public String toString() {
		return this.getLiteral();
	}

	@Override
	public void accept(Visitor v) {
		v.visitTrue(this);
	}
}
