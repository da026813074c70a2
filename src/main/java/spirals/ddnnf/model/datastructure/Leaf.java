/*
 * Tree node that fixes one variable: toValuation builds a new Valuation sized to nbVariables and
 * adds that variable with its boolean value.
 */
package spirals.ddnnf.model.datastructure;

import spirals.ddnnf.model.Valuation;
import spirals.ddnnf.model.Variable;

public class Leaf<S> extends Tree<S>{

	protected Variable v;
	protected boolean value;
	protected int nbVariables;
	
	public Leaf(S weight, Variable v, boolean value ,int nbVariables) {
		super(weight);
		this.v = v;
		this.value = value;
		this.nbVariables = nbVariables;
	}
	
	@Override
	public Valuation toValuation() {
		Valuation res = new Valuation(nbVariables);
		res.addVariable(v, value);
		return res;
	}

}
