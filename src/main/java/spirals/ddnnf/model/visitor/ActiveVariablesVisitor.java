/*
 * Computes, for every circuit node, the set of variables that occur in it, sized for nbVariables.
 * Results are memoized in a map, and getResult visits a node only on a cache miss, so a shared
 * sub-node is computed once. Each visit method builds its set from its children's cached sets.
 * computeDiff uses these sets to find the variables a decision gate covers that a given formula
 * leaves free.
 */
package spirals.ddnnf.model.visitor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import spirals.ddnnf.model.And;
import spirals.ddnnf.model.DecisionGate;
import spirals.ddnnf.model.Element;
import spirals.ddnnf.model.False;
import spirals.ddnnf.model.Not;
import spirals.ddnnf.model.Or;
import spirals.ddnnf.model.True;
import spirals.ddnnf.model.Variable;
import spirals.ddnnf.util.SetFunctions;
import spirals.ddnnf.util.SetOfVariables;

public class ActiveVariablesVisitor extends Visitor<SetOfVariables> {

	protected Map<Element, SetOfVariables> results;
	protected int nbVariables;

	public ActiveVariablesVisitor(int nbVariables) {
		this.results = new HashMap<>();
		this.nbVariables = nbVariables; 
	}

	@Override
	public SetOfVariables getResult(Element e) {
		if(!results.containsKey(e))
			e.accept(this);
		return results.get(e);
	}

	/**
	 * For example, if a gate on x1 has branches over {x2} and {x3}, its set is {x1,x2,x3}. Against
	 * formula {x2}, the difference is {x1,x3}. Dropping x1 gives {x3}.
	 */
	public Set<Variable> computeDiff(DecisionGate dg, Element formula) {
		Set<Variable> diff = SetFunctions.differenceSets(
				getResult(dg).getValues(),
				getResult(formula).getValues());
		// The gate's own variable is removed because the gate fixes it, so it never counts as
		// free.
		diff.remove(dg.getVariable());
		return diff;
	}

	@Override
	public void visitAnd(And a) {
		SetOfVariables activeVariables = new SetOfVariables(nbVariables);

		for(Element e : a.getChildren())
			activeVariables.union(getResult(e));
		results.put(a, activeVariables);
	}

	@Override
	public void visitOr(Or o) {
		SetOfVariables activeVariables = new SetOfVariables(nbVariables);
		for(Element e : o.getChildren())
			activeVariables.union(getResult(e));

		results.put(o, activeVariables);
	}

	@Override
	public void visitDG(DecisionGate dg) {
		SetOfVariables activeVariables = new SetOfVariables(nbVariables);
		activeVariables.union(getResult(dg.getFalseFormule()));
		activeVariables.union(getResult(dg.getTrueFormule()));

		// The decision variable is added even when neither branch mentions it, because the gate
		// itself tests it.
		activeVariables.add(dg.getVariable());

		results.put(dg, activeVariables);
	}

	@Override
	public void visitNot(Not n) {
		if(results.containsKey(n))
			return;

		// The Not stores the very same set object as its variable, so cached sets must never be
		// changed in place. The visit methods only union cached sets into fresh ones.
		results.put(n, getResult(n.getVariable()));
	}

	@Override
	public void visitVariable(Variable v) {
		if(results.containsKey(v))
			return;

		SetOfVariables activeVariables = new SetOfVariables(nbVariables);
		activeVariables.add(v);
		results.put(v, activeVariables);
	}

	@Override
	public void visitTrue(True t) {
		// Constants contain no variables, so they get an empty set.
		results.put(t, new SetOfVariables(nbVariables));
	}

	@Override
	public void visitFalse(False f) {
		results.put(f, new SetOfVariables(nbVariables));
	}


}
