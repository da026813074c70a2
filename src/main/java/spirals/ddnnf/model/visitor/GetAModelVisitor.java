/*
 * Builds one satisfying valuation of a node by walking down the circuit and using its own
 * HasModelVisitor to avoid parts with no model. If the node has no model, a RuntimeException is
 * thrown. Child visits pass their valuation up through the shared result field, which every accept
 * call overwrites. A parent must therefore read or merge result immediately after visiting each
 * child.
 */
package spirals.ddnnf.model.visitor;

import java.util.HashSet;
import java.util.Set;

import spirals.ddnnf.model.And;
import spirals.ddnnf.model.DecisionGate;
import spirals.ddnnf.model.Element;
import spirals.ddnnf.model.False;
import spirals.ddnnf.model.Not;
import spirals.ddnnf.model.Or;
import spirals.ddnnf.model.True;
import spirals.ddnnf.model.Valuation;
import spirals.ddnnf.model.Variable;

public class GetAModelVisitor extends Visitor<Valuation> {
	protected Set<Element> visited;
	protected HasModelVisitor hasModel;
	/**
	 * Holds the valuation from the most recent visit; a parent reads it right after calling accept
	 * on a child.
	 */
	protected Valuation result;
	protected int nbVariables;

	public GetAModelVisitor(int nbVariables) {
		this.visited = new HashSet<>();
		this.hasModel = new HasModelVisitor();
		this.nbVariables = nbVariables;
	}

	@Override
	public Valuation getResult(Element e) {
		// Nothing is cached, so each call walks the node again and builds a new valuation.
		e.accept(this);
		return result;
	}

	@Override
	public void visitAnd(And a) {
		if(visited.contains(a))
			return;

		if(!hasModel.getResult(a))
			throw new RuntimeException("This subcircuit has 0 solutions. Impossible to sample");


		// A fresh valuation collects each child's result before the next child's visit overwrites
		// it.
		Valuation tmp = new Valuation(nbVariables);
		for(Element c : a.getChildren())
			if(!visited.contains(c)) {
				c.accept(this);
				tmp.extendsValuation(result);
			}
		result = tmp;
	}

	@Override
	public void visitOr(Or o) {
		if(visited.contains(o))
			return;

		if(!hasModel.getResult(o))
			throw new RuntimeException("This subcircuit has 0 solutions. Impossible to sample");

		// Only the first child with a model is visited, so child order decides which model is
		// returned, and result is left as that child's valuation.
		for(Element c : o.getChildren())
			if(!visited.contains(c) &&
					hasModel.getResult(c)) {
				c.accept(this);
				return;
			}
	}

	@Override
	public void visitDG(DecisionGate dg) {
		if(visited.contains(dg))
			return;

		if(!hasModel.getResult(dg))
			throw new RuntimeException("This subcircuit has 0 solutions. Impossible to sample");


		// The false branch is preferred. For example, a gate on x1 with false branch False and
		// true branch x2 visits x2 and yields {x2=true, x1=true}.
		if(hasModel.getResult(dg.getFalseFormule())) {
			dg.getFalseFormule().accept(this);
			result.addVariable(dg.getVariable(), false);
		} else {
			dg.getTrueFormule().accept(this);
			result.addVariable(dg.getVariable(), true);
		}
	}

	@Override
	public void visitNot(Not n) {
		// A literal yields a valuation holding just its variable.
		result = new Valuation(nbVariables);
		result.addVariable(n.getVariable(), false);
	}

	@Override
	public void visitVariable(Variable v) {
		result = new Valuation(nbVariables);
		result.addVariable(v, true);
	}

	@Override
	public void visitTrue(True t) {
		// True adds no constraint, so the valuation is empty.
		result = new Valuation(nbVariables);
	}

	@Override
	public void visitFalse(False f) {
		throw new RuntimeException("This subcircuit has 0 solutions. Impossible to sample");
	}

}
