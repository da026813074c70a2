/*
 * Circuit leaf standing for a variable label, numbered from 1 as Valuation expects. Equality, hash
 * and ordering all use the label alone, so separately built instances with the same label match in
 * sets and sort by label.
 */
package spirals.ddnnf.model;

import spirals.ddnnf.model.visitor.Visitor;

public class Variable extends Element implements Comparable<Variable> {

	int label;

	public Variable(int label) {
		super();
		this.label = label;
	}

	@Override
	public void accept(Visitor v) {
		v.visitVariable(this);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + label;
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
		Variable other = (Variable) obj;
		if (label != other.label)
			return false;
		return true;
	}

	@Override
	public int compareTo(Variable v) {
		return Integer.compare(label, v.label);
	}

	public int getLabel() {
		return label;
	}
	
	@Override
	public String toString() {
		return "Var(" + Integer.toString(label) +  ")";
	}
}
