/*
 * Counts the models of each circuit node as a BigInteger, memoizing per node. And multiplies its
 * children's counts. Or and decision gates add their children's counts, each scaled by 2^k, where
 * k is the number of variables active in the node but not in the child. This scaling lets every
 * term count over the node's whole variable set. Variable sets come from the
 * ActiveVariablesVisitor passed in.
 */
package spirals.ddnnf.model.visitor;

import java.math.BigInteger;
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

public class CountModelVisitor extends Visitor<BigInteger> {
	protected Map<Element, BigInteger> results;
	protected ActiveVariablesVisitor activeVariables;
	int nbVariable;
	
	
	public CountModelVisitor(ActiveVariablesVisitor activeVariables, int nbVariable) {
		this.activeVariables = activeVariables;
		this.nbVariable = nbVariable;
		this.results = new HashMap<>();
	}

	@Override
	public BigInteger getResult(Element e) {
		if(!results.containsKey(e))
			e.accept(this);
		
		return results.get(e);
	}
	
	@Override
	public void visitAnd(And a) {
		// The product starts at ONE, so an And with no children counts 1.
		BigInteger result = BigInteger.ONE;
		for(Element e : a.getChildren())
			result = result.multiply(this.getResult(e));
		
		results.put(a, result);
	}
		
	/**
	 * For example, an Or over {x1,x2} with child x1 (count 1) gives a difference of {x2}, so the
	 * term is 1*2^1 = 2: x1 true with x2 either way.
	 */
	public BigInteger computeNumberOfModel(Or or, Element y) {
		Set<Variable> diff = SetFunctions.differenceSets(
				activeVariables.getResult(or).getValues(),
				activeVariables.getResult(y).getValues());
		return getResult(y).multiply(BigInteger.TWO.pow(diff.size()));
	}

	@Override
	public void visitOr(Or o) {
		// The sum starts at ZERO, so an Or with no children counts 0.
		BigInteger result = BigInteger.ZERO;
		for(Element e : o.getChildren()) 
			result = result.add(computeNumberOfModel(o, e));
		
		
		results.put(o, result);
	}
	
	public BigInteger computeNumberOfModel(DecisionGate dg, Element y) {
		Set<Variable> diff = SetFunctions.differenceSets(
				activeVariables.getResult(dg).getValues(),
				activeVariables.getResult(y).getValues());
		// For example, take a gate on x1 with false branch True and true branch x2. The false
		// term's difference is {x1,x2}, minus x1, giving 2. The true term's difference is {x1},
		// minus x1, giving 1. The total is 3.
		diff.remove(dg.getVariable());
		return getResult(y).multiply(BigInteger.TWO.pow(diff.size()));
	}

	@Override
	public void visitDG(DecisionGate dg) {
		BigInteger count = this.computeNumberOfModel(dg, dg.getFalseFormule());
		count = count.add(this.computeNumberOfModel(dg, dg.getTrueFormule()));
		results.put(dg, count);		
	}

	@Override
	public void visitNot(Not n) {
		// A literal has exactly one model over its single variable.
		results.put(n, BigInteger.ONE);
	}

	@Override
	public void visitVariable(Variable v) {
		results.put(v, BigInteger.ONE);
	}

	@Override
	public void visitTrue(True t) {
		results.put(t, BigInteger.ONE);
	}

	@Override
	public void visitFalse(False f) {
		// False has no model.
		results.put(f, BigInteger.ZERO);
	}

}
