package spirals.ddnnf.model;

import spirals.ddnnf.model.visitor.Visitor;

/**
 * Negative literal of a variable. Equality and hashing go by the variable, so separate instances
 * for the same variable are interchangeable in sets.
 */
public class Not extends Element {

	protected Variable variable;

	public Not(Variable variable) {
		super();
		this.variable = variable;
	}

	@Override
	public void accept(Visitor v) {
		v.visitNot(this);
	}

	public Variable getVariable() {
		return variable;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + variable.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Not other = (Not) obj;
		return variable.equals(other.variable);
	}

	@Override
	public String toString() {
		return "Not(" + variable + ")";
	}
}
