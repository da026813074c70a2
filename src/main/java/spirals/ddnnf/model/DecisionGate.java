/*
 * Decision node over one variable, with a false branch and a true branch. It prints as dg[var ?
 * false : true], dispatches visitors to visitDG, and lets the variable and both branches be
 * replaced through setters.
 */
package spirals.ddnnf.model;

import spirals.ddnnf.model.visitor.Visitor;

public class DecisionGate extends Element {

	private Variable variable;
	private Element falseFormule;
	private Element trueFormule;

	/**
	 * Both branches start as the False constant, and the variable stays null until setVariable is
	 * called.
	 */
	public DecisionGate() {
		super();
		falseFormule = False.getInstance();
		trueFormule = False.getInstance();
	}
	
	

	public DecisionGate(Variable variable, Element falseFormule,
			Element trueFormule) {
		super();
		this.variable = variable;
		this.falseFormule = falseFormule;
		this.trueFormule = trueFormule;
	}

	@Override
	public void accept(Visitor v) {
		v.visitDG(this);
	}

	@Override
	public String toString() {
		return "dg[" + variable + " ? " + falseFormule + " : " + trueFormule+ "]";
	}

	public Variable getVariable() {
		return variable;
	}

	public void setVariable(Variable key) {
		this.variable = key;
	}

	public Element getFalseFormule() {
		return falseFormule;
	}

	public void setFalseFormule(Element firstFormule) {
		this.falseFormule = firstFormule;
	}

	public Element getTrueFormule() {
		return trueFormule;
	}

	public void setTrueFormule(Element secondFormule) {
		this.trueFormule = secondFormule;
	}
}
