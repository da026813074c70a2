/*
 * Computes, for each satisfiable subcircuit, the semiring sum over its models of the product of
 * literal weights, caching each element's value in results through getResult. And gates
 * star-multiply their children starting from the star-neutral element, while Or and decision gates
 * plus-sum the values of their satisfiable children. Each child's value is padded, for variables
 * active in the gate but not in the child, with the weight of the polarity that wins under plus,
 * and a decision branch is also multiplied by its decision variable's weight. Unsatisfiable And,
 * Or or decision gates and False raise a RuntimeException.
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
import spirals.ddnnf.model.semiring.Semiring;
import spirals.ddnnf.model.semiring.Weighting;
import spirals.ddnnf.util.SetFunctions;

/**
 * For each subtree, the sum product of the weight of all possible valuations for he subgraph rooting at this node
 * @param <T>
 */
public class SemiringValueVisitor<T> extends Visitor<T> {
	protected HasModelVisitor hasModel;
	protected ActiveVariablesVisitor activeVariables;
	Semiring<T> ring;
	Weighting<T> w;	
	/**
	 * Value cache per element; the gate visits return early when their element is already here,
	 * and getResult only visits uncached elements.
	 */
	Map<Element, T> results;

	/**
	 * 
	 * @param hasModel
	 * @param activeVariables
	 * @param nbNodes
	 * @param ring
	 * @param w
	 */
	public SemiringValueVisitor(HasModelVisitor hasModel, ActiveVariablesVisitor activeVariables, int nbNodes, Semiring<T> ring, Weighting<T> w) {
		super();
		this.hasModel = hasModel;
		this.activeVariables = activeVariables;
		this.ring = ring;
		this.w = w;
		results = new HashMap<Element, T>(nbNodes);
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#getResult(spirals.ddnnf.model.Element)
	 */
	@Override
	public T getResult(Element e) {
		if(!results.containsKey(e)) {
			e.accept(this);
		}
		return results.get(e);
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitAnd(spirals.ddnnf.model.And)
	 */
	@Override
	public void visitAnd(And a) {		
		if(results.containsKey(a)) {
			return;
		}
		if(!hasModel.getResult(a)) {
			throw new RuntimeException("This subcircuit has 0 solutions. Impossible to compute a maximum model");
		}
		
		// The product starts from the star-neutral element, so an And with no children gets the
		// same value as True.
		T result = ring.getNeutralStar();
		for(Element c : a.getChildren()) {
			result = ring.star(result, getResult(c));
		}
		results.put(a, result);
	}

	public T computeValue(Or or, Element formula) {
		T res = getResult(formula);
		
		Set<Variable> diff = SetFunctions.differenceSets(activeVariables.getResult(or).getValues(),
				activeVariables.getResult(formula).getValues());
		// Each missing variable contributes only the weight of its winning polarity: with plus as
		// max and weights true 2, false 5, plus gives 5, which is not the true weight, so the
		// false weight 5 is multiplied in.
		for(Variable v : diff) {
			if(ring.plus(w.getWeight(v,true), w.getWeight(v, false)).equals(w.getWeight(v,true))) {
				res = ring.star(res, w.getWeight(v,true));
			}else {
				res = ring.star(res, w.getWeight(v,false));
			}
		}		
		return res;
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitOr(spirals.ddnnf.model.Or)
	 */
	@Override
	public void visitOr(Or o) {		
		if(results.containsKey(o)) {
			return;
		}
		if(!hasModel.getResult(o)) {
			throw new RuntimeException("This subcircuit has 0 solutions. Impossible to compute a maximum model");
		}

		// null marks that no satisfiable child has been seen yet, so the first child's value is
		// taken as is and no plus-neutral element is needed; unsatisfiable children are skipped
		// because computing their value would throw.
		T result = null;
		for(Element c : o.getChildren()) {
			if(hasModel.getResult(c)) {

				if(result == null) {
					result = computeValue(o, c);
				}else {
					result = ring.plus(result, computeValue(o, c));
				}
			}
		}
		results.put(o, result);
	}

	
	public T computeValue(DecisionGate dg, Element formula, boolean value) {
		T res = getResult(formula);
		// The branch value is multiplied by the weight of the decision variable at the branch's
		// value, then padded the same way as in computeValue for Or.
		res = ring.star(res, w.getWeight(dg.getVariable(),value));
		for(Variable v : activeVariables.computeDiff(dg, formula)) {
			if(ring.plus(w.getWeight(v,true), w.getWeight(v, false)).equals(w.getWeight(v,true))) {
				res = ring.star(res, w.getWeight(v,true));
			}else {
				res = ring.star(res, w.getWeight(v,false));
			}
		}
		return res;
	}
	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitDG(spirals.ddnnf.model.DecisionGate)
	 */
	@Override
	public void visitDG(DecisionGate dg) {
		if(results.containsKey(dg)) {
			return;
		}
		if(!hasModel.getResult(dg)) {
			throw new RuntimeException("This subcircuit has 0 solutions. Impossible to compute a model");
		}
		if(!hasModel.getResult(dg.getFalseFormule())) {
			// With only one satisfiable branch, the value is that branch's computeValue: starred with
			// the decision variable's weight and padded like any branch.
			results.put(dg, computeValue(dg, dg.getTrueFormule(), true));
			return;
		}
		if(!hasModel.getResult(dg.getTrueFormule())) {
			results.put(dg, computeValue(dg, dg.getFalseFormule(), false));
			return;
		}
		
		T valFalse = computeValue(dg, dg.getFalseFormule(), false);
		T valTrue  = computeValue(dg, dg.getTrueFormule(), true);
		
		// With both branches satisfiable the gate's value is their plus; SemiringModelVisitor and
		// SemiringCompilationVisitor compare the same two computeValue results to choose branches.
		results.put(dg, ring.plus(valFalse, valTrue));			
	}
	
	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitNot(spirals.ddnnf.model.Not)
	 */
	@Override
	public void visitNot(Not n) {
		// A negative literal is worth its variable's false weight; visitVariable uses the true
		// weight.
		results.put(n, w.getWeight(n.getVariable(),false));
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitVariable(spirals.ddnnf.model.Variable)
	 */
	@Override
	public void visitVariable(Variable v) {
		results.put(v, w.getWeight(v,true));
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitTrue(spirals.ddnnf.model.True)
	 */
	@Override
	public void visitTrue(True t) {
		results.put(t, ring.getNeutralStar());
	}

	/* (non-Javadoc)
	 * @see spirals.ddnnf.model.visitor.Visitor#visitFalse(spirals.ddnnf.model.False)
	 */
	@Override
	public void visitFalse(False f) {
		throw new RuntimeException("This subcircuit has 0 solutions. impossible to compute a model." );	
	}

}
