/*
 * Singleton false constant with literal F and id -2; because the constructor is private,
 * getInstance is the only way to obtain it.
 */
package spirals.ddnnf.model;

import spirals.ddnnf.model.visitor.Visitor;

public class False extends BooleanNode {

	private static False INSTANCE = new False("F");
	
	private False(String literal) {
		super(-2,literal);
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
		v.visitFalse(this);
	}	
	
}
