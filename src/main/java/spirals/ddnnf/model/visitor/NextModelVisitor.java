/*
 * Enumerates the models of a smooth d-DNNF one rank at a time, best first under the semiring
 * order, and then rebuilds single models or ranges of ranks from the choices it recorded. Each
 * rank request goes through getResult, which visits a node only when the store has no entry for
 * that node and rank. On first contact a gate visit seeds the store with its rank-0 options, then
 * takes the idx-th option via getNext and pushes that option's successors. The shared fields idx
 * and result carry the requested rank into each visit and the value out of it, with null meaning
 * no model at that rank. visitExtractModel and visitCompileModels only read ranks already produced
 * this way, so getResult must be called for them first.
 */
package spirals.ddnnf.model.visitor;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import spirals.ddnnf.model.And;
import spirals.ddnnf.model.DecisionGate;
import spirals.ddnnf.model.Element;
import spirals.ddnnf.model.False;
import spirals.ddnnf.model.Not;
import spirals.ddnnf.model.Or;
import spirals.ddnnf.model.True;
import spirals.ddnnf.model.Valuation;
import spirals.ddnnf.model.Variable;
import spirals.ddnnf.model.next.InMemoryNextModelStorage;
import spirals.ddnnf.model.next.NextModelStorage;
import spirals.ddnnf.model.next.NextState;
import spirals.ddnnf.model.semiring.Semiring;
import spirals.ddnnf.model.semiring.Weighting;
import spirals.ddnnf.util.Pair;

public class NextModelVisitor <T> extends Visitor<T>{
	
	/**
	 * Per-node enumeration state: the options pushed so far and the states already ranked, each
	 * holding a value and a pair of child ranks called its decision.
	 */
	protected NextModelStorage<T> store;
	
	protected Semiring<T> ring;
	protected Weighting<T> w;
	
	/**
	 * Output of the latest visit; null when the node has no model at the requested rank.
	 */
	T result;
	
	/**
	 * Rank the current visit is asked for, 0 being the best model.
	 */
	int idx;
	
	/**
	 * Size given to every Valuation built during extraction.
	 */
	int nbVariables; 
	
	public NextModelVisitor(int nbVariables, Semiring<T> ring, Weighting<T> w, NextModelStorage<T> store) {
		this.nbVariables = nbVariables;
		this.ring = ring;
		this.w=w;
		this.idx = 0;
		this.store = store;
	}
	
	public NextModelVisitor(int nbVariables, Semiring<T> ring, Weighting<T> w) {
		this.nbVariables = nbVariables;
		this.ring = ring;
		this.w=w;
		this.idx = 0;
		// Orders values so the one that wins under the semiring's plus comes first: with max as
		// plus, comparing 5 and 3 gives max 5, which equals the first value, so 5 sorts before 3.
		this.store = new InMemoryNextModelStorage<T>(new Comparator<T>(){
			@Override
			public int compare(T first, T second) {
				if(first.equals(second)){
					return 0;
				}
				if(ring.plus(first, second).equals(first)){
					return -1;
				}
				return 1;
			}
		});
	}

	@Override
	public T getResult(Element e) {
		// The rank is saved and put back so a visit cannot leave a different rank for the caller.
		// A stored state is read without visiting, so its successors are not pushed again.
		int tmpIdx = this.idx;
		if(this.store.getResult(e, this.idx)==null){
			e.accept(this);
		}
		else{
			this.result = this.store.getResult(e, this.idx).getValue();
		}
		this.idx = tmpIdx;
		return this.result;
	}

	/**
	 * Rebuilds the assignment of rank idx by following stored decisions down the graph; getResult
	 * must already have produced that rank.
	 */
	public Valuation getCurrentModel(Element e, int idx) {
		return visitExtractModel(e, idx);
	}

	public T getResult(Element e, int idx) {
		// The caller's own rank is kept, since visits read idx after asking their children.
		int tmpIdx = this.idx;
		this.setIdx(idx);
		T res = this.getResult(e);
		this.setIdx(tmpIdx);
		return res;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	@Override
	public void visitAnd(And and) {
		// Exactly two children are needed because a decision is a pair of child ranks.
		if(and.getChildren().size()!=2){
			throw new RuntimeException("A smooth dDNNF is required!");
		}
		Element firstChild = and.getChildren().get(0);
		Element secondChild = and.getChildren().get(1);
		
		// The first visit seeds the queue with both children's best models combined, under
		// decision (0,0).
		if(!store.isInitialized(and)){
			T res0 = getResult(firstChild, 0);
			T res1 = getResult(secondChild, 0);
			store.init(and);
			store.addOption(and, ring.star(res0, res1), 0, 0);
		}
			
		// The idx-th best option; null when the options are used up.
		NextState<T> state = store.getNext(and, idx);
		if(state==null){
			result=null;
			return;
		}
		// Successors follow a grid walk without duplicates: (i,j) always offers (i,j+1), and only
		// the row head matching the first-child pointer also offers (i+1,0). Trace: popping (0,0)
		// with pointer 0 adds (1,0), moves the pointer to 1, then adds (0,1); popping (0,1) later
		// adds only (0,2).
		if(state.getDecision().element1==store.getFirstChildPointer(and)){
			T res = getResult(firstChild, state.getDecision().element1+1);
			if(res!=null){
				store.incrementFirstChildPointer(and);
				result = ring.star(res, getResult(secondChild, 0));
				store.addOption(and, result, state.getDecision().element1+1, 0);
			}
		}
		
		//Second child
		T res = getResult(secondChild, (state.getDecision().element2)+1);
		if(res!=null){
			// Rank element1 of the first child was produced before this state existed, so its
			// value comes from the store.
			result = ring.star(getResult(firstChild, state.getDecision().element1), res);
			store.addOption(and, result, state.getDecision().element1, state.getDecision().element2+1);
		}
		// The value returned is the popped state's, not that of any successor pushed above.
		result = state.getValue();
				
	}

	@Override
	public void visitOr(Or or) {
		
		// INIT
		if(!store.isInitialized(or)){
			// Each child contributes its best model under decision (child position, 0).
			store.init(or);
			int i=0;
			for(Element child: or.getChildren()){
				T res = getResult(child, 0);
				// The decision records the child's position, even after a child with no model.
				if(res!=null){
					store.addOption(or, res, i, 0);
				}
				i++;
			}
		}
		// ENDINIT
		
		NextState<T> state = store.getNext(or, idx);
		if(state==null){
			result=null;
			return;
		}
		// Popping child c at rank k offers the same child at rank k+1, so each child's models join
		// the queue one at a time.
		T res = getResult(or.getChildren().get(state.getDecision().element1), state.getDecision().element2+1);
		if(res!=null){
			store.addOption(or, res, state.getDecision().element1, state.getDecision().element2+1);
		}
		result = state.getValue();
	}

	@Override
	public void visitDG(DecisionGate decisionGate) {
		
		// INIT
		if(!store.isInitialized(decisionGate)){
			// Decisions encode the branch: (k,-1) is rank k of the false branch and (-1,k) is rank
			// k of the true branch, each value multiplied by the literal's weight.
			store.init(decisionGate);
			T res = getResult(decisionGate.getFalseFormule(), 0);
			if(res!=null){
				res = ring.star(w.getWeight(decisionGate.getVariable(),false), res);
				store.addOption(decisionGate, res, 0, -1);
			}
			res = getResult(decisionGate.getTrueFormule(), 0);
			if(res!=null){
				res = ring.star(w.getWeight(decisionGate.getVariable(),true), res);
				store.addOption(decisionGate, res, -1, 0);
			}
		}
		// ENDINIT
		
		NextState<T> state = store.getNext(decisionGate, idx);
		if(state==null){
			result=null;
			return;
		}
		// The successor stays in the branch the popped state came from, one rank further down.
		if(state.getDecision().element2==-1){
			T res = getResult(decisionGate.getFalseFormule(), state.getDecision().element1+1);
			if(res!=null){
				res = ring.star(w.getWeight(decisionGate.getVariable(),false), res);
				store.addOption(decisionGate, res, state.getDecision().element1+1, -1);
			}
		}
		if(state.getDecision().element1==-1){
			T res = getResult(decisionGate.getTrueFormule(), state.getDecision().element2+1);
			if(result!=null){
				res = ring.star(w.getWeight(decisionGate.getVariable(),true), res);
				store.addOption(decisionGate, res, -1, state.getDecision().element2+1);
			}
		}
		result = state.getValue();
		
	}
	
	@Override
	public void visitNot(Not not) {
		// A literal has one model, rank 0, valued by its weight; higher ranks have none.
		if(this.idx==0){
			this.result = w.getWeight(not.getVariable(), false);
		}else{
			this.result = null;
		}
	}

	@Override
	public void visitVariable(Variable variable) {
		if(this.idx==0){
			this.result = w.getWeight(variable, true);
		}else{
			this.result = null;
		}
	}

	@Override
	public void visitTrue(True trueNode) {
		// The empty model is valued at the neutral element of star, so multiplying it in leaves a
		// product unchanged.
		if(this.idx==0){
			this.result = this.ring.getNeutralStar();
		}else{
			this.result = null;
		}
	}

	@Override
	public void visitFalse(False falseNode) {
		// False has no model at any rank.
		this.result = null;
	}
	
	/**
	 * Node kinds other than the seven listed yield null.
	 */
	public Valuation visitExtractModel(Element e, int idx){
		if(e instanceof And){
			return visitExtractModel((And)e,idx);
		}else if(e instanceof Or){
			return visitExtractModel((Or)e,idx);
		}else if(e instanceof DecisionGate){
			return visitExtractModel((DecisionGate)e,idx);
		}else if(e instanceof Not){
			return visitExtractModel((Not)e,idx);
		}else if(e instanceof Variable){
			return visitExtractModel((Variable)e,idx);
		}else if(e instanceof True){
			return visitExtractModel((True)e,idx);
		}else if(e instanceof False){
			return visitExtractModel((False)e,idx);
		}
		return null;
	}

	public Valuation visitExtractModel(And and, int idx) {
		// The store holds only ranks already produced, so a rank not yet requested through
		// getResult throws here.
		NextState<T> state = store.getResult(and, idx);

		if(state==null){
			throw new RuntimeException("model do not exist. Impossible to build model "+idx+".");
		}else{
			// The second child's valuation is merged into the one built for the first child.
			Valuation res = visitExtractModel(and.getChildren().get(0), state.getDecision().element1);
			res.extendsValuation(visitExtractModel(and.getChildren().get(1), state.getDecision().element2));
			return res;
		}
	}

	public Valuation visitExtractModel(Or or, int idx) {
		NextState<T> state = store.getResult(or, idx);

		if(state==null){
			throw new RuntimeException("model do not exist. Impossible to build model "+idx+".");
		}else{
			// element1 picks the child and element2 gives its rank.
			return visitExtractModel(or.getChildren().get(state.getDecision().element1), state.getDecision().element2);
		}
	}

	public Valuation visitExtractModel(DecisionGate decisionGate, int idx) {
		NextState<T> state = store.getResult(decisionGate, idx);
		if(state==null){
			throw new RuntimeException("model do not exist. Impossible to build model "+idx+".");
		}else{
			// An element1 of -1 marks the true branch, whose rank sits in element2.
			if(state.getDecision().element1 == -1){
				Valuation res = visitExtractModel(decisionGate.getTrueFormule(), state.getDecision().element2);
				res.addVariable(decisionGate.getVariable(), true);
				return res;
			}
			Valuation res = visitExtractModel(decisionGate.getFalseFormule(), state.getDecision().element1);
			res.addVariable(decisionGate.getVariable(), false);
			return res;
		}
	}

	public Valuation visitExtractModel(Not not, int idx) {
		if(idx==0){
			// Each leaf builds a fresh valuation sized for all variables and sets at most its own
			// literal.
			Valuation res = new Valuation(nbVariables);
			res.addVariable(not.getVariable(), false);
			return res;
		}
		throw new RuntimeException("Node has only one model. Impossible to build model "+idx+".");
	}

	public Valuation visitExtractModel(Variable variable, int idx) {
		if(idx==0){
			Valuation res = new Valuation(nbVariables);
			res.addVariable(variable, true);
			return res;
		}
		throw new RuntimeException("Node has only one model. Impossible to build model "+idx+".");
	}

	public Valuation visitExtractModel(True trueNode, int idx) {
		if(idx==0){
			return new Valuation(nbVariables);
		}
		throw new RuntimeException("Node has only one model. Impossible to build model "+idx+".");
	}

	public Valuation visitExtractModel(False falseNode, int idx) {
		throw new RuntimeException("Node has no model. Impossible to build model.");
	}

	/**
	 * Builds a d-DNNF holding the models of ranks startidx up to endidx-1; every rank in that
	 * range must already be produced.
	 */
	public Element extractDDNNF(Element root, int startidx, int endidx) {
		return visitCompileModels(root,startidx,endidx);
	}

	public Element visitCompileModels(Element e, int startIdx, int endIdx) {
		if(e instanceof And){
			return visitCompileModels((And)e,startIdx,endIdx);
		}else if(e instanceof Or){
			return visitCompileModels((Or)e,startIdx,endIdx);
		}else if(e instanceof DecisionGate){
			return visitCompileModels((DecisionGate)e,startIdx,endIdx);
		}else if(e instanceof Not){
			return visitCompileModels((Not)e,startIdx,endIdx);
		}else if(e instanceof Variable){
			return visitCompileModels((Variable)e,startIdx,endIdx);
		}else if(e instanceof True){
			return visitCompileModels((True)e,startIdx,endIdx);
		}else if(e instanceof False){
			return visitCompileModels((False)e,startIdx,endIdx);
		}
		return null;
	}

	public Element visitCompileModels(And and, int startIdx, int endIdx) {
		// Groups ranks by first-child rank in ascending order, keeping the least and greatest
		// second-child rank seen for each.
		TreeMap<Integer,Pair<Integer,Integer>> idxs = new TreeMap<Integer,Pair<Integer,Integer>>(new Comparator<Integer>() {
			@Override
			public int compare(Integer first, Integer second) {
				return first.compareTo(second);
			}
		});
		NextState<T> state;
		Integer child;
		int min;
		int max;
		for(int i=startIdx; i<endIdx; i++){
			state = store.getResult(and, i);
			child = state.getDecision().element1;
			if(idxs.containsKey(child)){
				min = Math.min(idxs.get(child).element1, state.getDecision().element2);
				max = Math.max(idxs.get(child).element2, state.getDecision().element2);
				idxs.put(child, new Pair<Integer,Integer>(min,max));
			}else{
				idxs.put(child, new Pair<Integer,Integer>(state.getDecision().element2, state.getDecision().element2));
			}
		}
		Or res = new Or();
		// At least one rank is needed, since the first entry is read without a check.
		Map.Entry<Integer,Pair<Integer,Integer>> entry = idxs.pollFirstEntry();
		
		Integer minId1 = entry.getKey();

		Integer minId2 = entry.getValue().element1;
		Integer maxId2 = entry.getValue().element2;
		
		// Runs of first-child ranks that share one second-child range become a single And of two
		// ranges. Example: {0:(0,1), 1:(0,1), 2:(0,0)} gives And([0,2),[0,2)) when key 2 breaks
		// the run, then And([2,3),[0,1)) after the loop.
		while(!idxs.isEmpty()){
			entry = idxs.pollFirstEntry();
			
			if(entry.getValue().element1!=minId2 || entry.getValue().element2!=maxId2){
				And tmp = new And();
				// The first-child range ends just before the key that broke the run.
				tmp.addChildrenLast(visitCompileModels(and.getChildren().get(0), minId1, entry.getKey()));
				tmp.addChildrenLast(visitCompileModels(and.getChildren().get(1), minId2, maxId2+1));
				res.addChildrenLast(tmp);
				
				minId1 = entry.getKey();
				minId2 = entry.getValue().element1;
				maxId2 = entry.getValue().element2;
			}
		}
		// The last run ends after its last key, hence the +1.
		And tmp = new And();
		tmp.addChildrenLast(visitCompileModels(and.getChildren().get(0), minId1, entry.getKey()+1));
		tmp.addChildrenLast(visitCompileModels(and.getChildren().get(1), minId2, maxId2+1));
		res.addChildrenLast(tmp);
		return res;
	}

	public Element visitCompileModels(Or or, int startIdx, int endIdx) {
		// Ranks are grouped by child element, each group keeping its least and greatest rank and
		// recursing on the half-open range from min to max+1; the new Or's child order follows the
		// HashMap's iteration order.
		Map<Element,Pair<Integer,Integer>> idxs = new HashMap<Element,Pair<Integer,Integer>>();
		NextState<T> state;
		Element child;
		int min;
		int max;
		Pair<Integer,Integer> old;
		for(int i=startIdx; i<endIdx; i++){
			state = store.getResult(or, i);
			child = or.getChildren().get(state.getDecision().element1);
			if(idxs.containsKey(child)){
				old = idxs.get(child);
				min = Math.min(old.getElement1(), state.getDecision().element2);
				max = Math.max(old.getElement2(), state.getDecision().element2);
				idxs.put(child, new Pair<Integer,Integer>(min,max));
			}else{
				idxs.put(child, new Pair<Integer,Integer>(state.getDecision().element2, state.getDecision().element2));
			}
		}
		
		Or res = new Or();
		for(Element e: idxs.keySet()){
			res.addChildrenLast(visitCompileModels(e,idxs.get(e).element1,idxs.get(e).element2+1));
		}
		return res;
	}

	public Element visitCompileModels(DecisionGate decisionGate, int startIdx, int endIdx) {
		DecisionGate res;
		NextState<T> state;
		
		// The sentinels stay unchanged when no rank falls in a branch, and that branch is then
		// left unset.
		int startIdxFalse = Integer.MAX_VALUE;
		int startIdxTrue = Integer.MAX_VALUE;
		int endIdxFalse = Integer.MIN_VALUE;
		int endIdxTrue = Integer.MIN_VALUE;
		
		for(int i=startIdx; i<endIdx; i++){
			state = store.getResult(decisionGate, i);
			// An element1 of -1 marks a true-branch rank held in element2; otherwise element1 is
			// the false-branch rank.
			if(state.getDecision().element1==-1){
				startIdxTrue = Math.min(startIdxTrue, state.getDecision().element2);
				endIdxTrue = Math.max(endIdxTrue, state.getDecision().element2);
			}else{
				startIdxFalse = Math.min(startIdxFalse, state.getDecision().element1);
				endIdxFalse = Math.max(endIdxFalse, state.getDecision().element1);
			}
		}
		
		res = new DecisionGate();
		res.setVariable(decisionGate.getVariable());
		
		if(startIdxFalse!= Integer.MAX_VALUE){
			res.setFalseFormule(visitCompileModels(decisionGate.getFalseFormule(), startIdxFalse, endIdxFalse+1));
		}
		if(startIdxTrue!= Integer.MAX_VALUE){
			res.setTrueFormule(visitCompileModels(decisionGate.getTrueFormule(), startIdxTrue, endIdxTrue+1));
		}
		
		return res;
	}

	public Element visitCompileModels(Not not, int startIdx, int endIdx) {
		// Only the single rank, range [0,1), is accepted, and the node itself is returned, shared
		// with the source graph.
		if(startIdx==0&&endIdx==1){
			return not;
		}
		throw new RuntimeException("Node has only one model. Impossible to build model "+idx+".");
	}

	public Element visitCompileModels(Variable variable, int startIdx, int endIdx) {
		if(startIdx==0&&endIdx==1){
			return variable;
		}
		throw new RuntimeException("Node has only one model. Impossible to build model "+idx+".");
	}

	public Element visitCompileModels(True trueNode, int startIdx, int endIdx) {
		if(startIdx==0&&endIdx==1){
			return trueNode;
		}
		throw new RuntimeException("Node has only one model. Impossible to build model "+idx+".");
	}

	public Element visitCompileModels(False falseNode, int startIdx, int endIdx) {
		// False has no model to include in any range.
		throw new RuntimeException("Node has no model. Impossible to build model.");
	}

	
}
