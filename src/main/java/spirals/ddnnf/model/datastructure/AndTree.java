/*
 * Tree node that joins two subtrees; its valuation is the first child's valuation, extended with
 * the second child's valuation and returned as that same object.
 */
package spirals.ddnnf.model.datastructure;

import spirals.ddnnf.model.Valuation;

public class AndTree<S> extends Tree<S>{
	
	protected Tree<S> child1;
	protected Tree<S> child2;
	
	public AndTree(Tree<S> child1, Tree<S> child2, S weight){
		super(weight);
		this.child1 = child1;
		this.child2 = child2;
	}

	@Override
	public Valuation toValuation() {
		Valuation res = child1.toValuation();
		res.extendsValuation(child2.toValuation());
		return res;
	}
}
