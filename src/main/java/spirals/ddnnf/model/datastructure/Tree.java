/*
 * Base of the weighted tree nodes; each subclass builds its own Valuation, and getWeight returns
 * the stored weight.
 */
package spirals.ddnnf.model.datastructure;

import spirals.ddnnf.model.Valuation;

public abstract class Tree <S>{

	protected S weight;
	
	public Tree(S weight){
		this.weight = weight;
	}
	
	public abstract Valuation toValuation();

	public S getWeight() {
		return weight;
	}
	
}
