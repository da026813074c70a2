/*
 * Tree node that assigns nothing: its valuation is a new Valuation sized to nbVariables with no
 * variables added.
 */
package spirals.ddnnf.model.datastructure;

import spirals.ddnnf.model.Valuation;

public class Empty<S> extends Tree<S>{

	protected int nbVariables;
	
	public Empty(S weight, int nbVariables) {
		super(weight);
		this.nbVariables = nbVariables;
	}

	@Override
	public Valuation toValuation() {
		return new Valuation(nbVariables);
	}

}
