/*
 * Computes, for each node of a d-DNNF, an array of at most k Valuation objects ordered best-first,
 * where weight a beats weight b when the semiring's plus of a and b returns a. Weights are not
 * stored with valuations; each is recomputed from the Weighting for a whole valuation whenever
 * candidates are ranked. getResult runs a node's visit, which fills the shared result field, and
 * caches the array per node. Leaves give one valuation, And nodes merge two children's valuations
 * pairwise, Or nodes merge their children's arrays, and decision gates add the decided variable to
 * each branch's valuations before merging.
 */
package spirals.ddnnf.model.visitor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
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
import spirals.ddnnf.model.semiring.Semiring;
import spirals.ddnnf.model.semiring.Weighting;
import spirals.ddnnf.util.Pair;
import spirals.ddnnf.util.SetOfVariables;

/**
 * Visitor that computes the k best models of a d-DNNF formula.
 * NO SMOOTHING required for this visitor.
 *
 * @param <S>
 *            the class of the Semiring element
 */
public class TopkModelsVectorizedNoSmoothing<S> extends Visitor<Valuation[]> {

    ///////////
    // Attributes
    ///////////
    protected ActiveVariablesVisitor activeVariables;
    /**
     * Size given to every new Valuation built here.
     */
    protected int nbVariables;

    protected Semiring<S> ring;
    protected Weighting<S> w;

    private int k; // number of expected solutions
    protected Valuation[] result; // attribute to store the best valuations
    /**
     * Maps each visited node to its finished array, so a node reached through several parents is
     * visited once.
     */
    protected Map<Element, Valuation[]> results; // Cache

    protected Comparator<S> comparator; // comparator for the semiring's elements


    ///////////
    // Constructor
    ///////////
    public TopkModelsVectorizedNoSmoothing(int k, int nbVariables, Semiring<S> ring, Weighting<S> w) {
        this.k = k;
        this.nbVariables = nbVariables;

        this.ring = ring;
        this.w = w;

        this.results = new HashMap<>();

        // Same best-first order: a comes before b when plus(a, b) equals a, and equal weights
        // share one TreeMap key, so firstKey is the best pending weight.
        this.comparator = new Comparator<S>() {
            @Override
            public int compare(S first, S second) {
                if (first.equals(second)) {
                    return 0;
                } else if (ring.plus(first, second).equals(first)) {
                    return -1;
                } else {
                    return 1;
                }
            }
        };
    }


    ///////////
    // Main function & caching
    ///////////
    @Override
    public Valuation[] getResult(Element element) {
        // The visit fills result, and the cache stores it; reloading result afterwards undoes
        // overwrites from nested child calls.
        if (!results.containsKey(element)) {
            element.accept(this);
            results.put(element, result);
        }

        result = this.results.get(element);
        return this.results.get(element);
    }

    /**
     * Combines one valuation from each sorted child array with a row-frontier search: start at
     * (0,0), after taking (i, j) queue (i, j+1), and open row idx+1 when the taken pair lies in
     * the newest row idx.
     */
    private void xPlusYTopK(Valuation[] firstVal, Valuation[] secondVal) {
        /************* XPlusY Operator **************/
        SortedMap<S,ArrayList<Pair<Integer,Integer>>> options = new TreeMap<S, ArrayList<Pair<Integer, Integer>>>(this.comparator);

        this.addOptionIfPossible(0, 0, firstVal, secondVal, options);
        Pair<Integer,Integer> idxs;
        int idx = 0;

        // Sized to the smaller of the pair count and k, and the loop pops once per slot. Lengths 3
        // and 2 with k = 4 give 4 slots; an empty child gives 0 slots and nothing is popped.
        this.result = new Valuation[Math.min(firstVal.length*secondVal.length, k)];
        for(int i=0; i<this.result.length; i++) {
            idxs = this.selectBestOption(options);
            // The chosen pair is merged again here, because candidates keep only their indices and
            // not the valuation scored for them.
            this.result[i] = this.merge(firstVal[idxs.getElement1()], secondVal[idxs.getElement2()]);
            this.addOptionIfPossible(idxs.getElement1(), (idxs.getElement2() + 1), firstVal, secondVal, options);

            if(idx==idxs.getElement1()) {
                idx++;
                this.addOptionIfPossible(idx, 0, firstVal, secondVal, options);
            }
        }
    }

    private Pair<Integer, Integer> selectBestOption(SortedMap<S, ArrayList<Pair<Integer, Integer>>> options) {
        S key = options.firstKey();
        Pair<Integer, Integer> idxs = options.get(key).get(0);
        options.get(key).remove(0);
        if(options.get(key).size()==0) {
            options.remove(key);
        }

        return idxs;
    }

    private void addOptionIfPossible(int idx1, int idx2, Valuation[] firstVal,
                                     Valuation[] secondVal, SortedMap<S, ArrayList<Pair<Integer, Integer>>> options) {
        if(idx1< firstVal.length && idx2 < secondVal.length) {
            // A candidate is ranked by the weight of the merged valuation as a whole.
            Valuation valuation = this.merge(firstVal[idx1], secondVal[idx2]);
            S key = this.w.getValuationWeight(valuation, this.ring);

            if(!options.containsKey(key)) {
                options.put(key, new ArrayList<>());
            }

            options.get(key).add(new Pair<>(idx1, idx2));
        }
    }

    private void topKAssignment(SetOfVariables variables) {
    }

    @Override
    public void visitAnd(And and) {
        // xPlusYTopK combines exactly two arrays, so any other child count is rejected.
        if(and.getChildren().size()!=2) {
            throw new RuntimeException("A prepared dDNNF is required!");
        }

        Valuation[] firstVal = this.getResult(and.getChildren().get(0));
        Valuation[] secondVal = this.getResult(and.getChildren().get(1));

        this.xPlusYTopK(firstVal, secondVal);
    }

    /**
     * Builds a new Valuation sized for all variables and extends it with both inputs, so the
     * returned object is neither cached child valuation.
     */
    private Valuation merge(Valuation v1, Valuation v2) {
        Valuation result = new Valuation(this.nbVariables);
        result.extendsValuation(v1);
        result.extendsValuation(v2);

        return result;
    }

    @Override
    public void visitOr(Or or) {
        Map<Element, Valuation[]> top = new HashMap<Element, Valuation[]>();

        for(Element child : or.getChildren()) {
            top.put(child, this.getResult(child));
        }

        SortedMap<S,ArrayList<Pair<Element,Integer>>> options = new TreeMap<S, ArrayList<Pair<Element, Integer>>>(this.comparator);
        this.initOptionsForOr(top, options);
        Pair<Element,Integer> idxs;

        // Sized to the smaller of the children's total and k, so every slot is filled by one pop.
        // Children of lengths 2, 0 and 3 with k = 4 give 4 slots.
        this.result = new Valuation[Math.min(this.computeNumberOfSolution(top), this.k)];
        for(int i=0; i<this.result.length; i++) {
            idxs = this.selectBestOptionsForOr(options);

            // Each chosen valuation is copied into a fresh Valuation instead of sharing the
            // child's object.
            this.result[i] = new Valuation(this.nbVariables);
            this.result[i].extendsValuation(top.get(idxs.element1)[idxs.element2]);
            this.addOptionIfPossibleForOr(top, options, idxs);
        }
    }

    /**
     * Sum of all children's array lengths, the largest number of models this Or can list.
     */
    private int computeNumberOfSolution(Map<Element, Valuation[]> top) {
        int total = 0;
        for(Element child : top.keySet()) {
            total += top.get(child).length;
        }

        return total;
    }

    private void initOptionsForOr(Map<Element, Valuation[]> top,
                                  SortedMap<S, ArrayList<Pair<Element, Integer>>> options) {
        for(Element child : top.keySet()) {
            // A child with no valuations has no head to offer and is skipped.
            if(top.get(child).length == 0) {
                continue; // a child without models offers no option
            }
            // The head's weight is computed from the whole valuation and becomes its key in the
            // candidate map.
            S weight = this.w.getValuationWeight(top.get(child)[0], this.ring);
            if(!options.containsKey(weight)) {
                options.put(weight, new ArrayList<Pair<Element, Integer>>());
            }

            options.get(weight).add(new Pair<>(child, 0));
        }
    }

    private Pair<Element, Integer> selectBestOptionsForOr(SortedMap<S, ArrayList<Pair<Element, Integer>>> options) {
        S key = options.firstKey();
        Pair<Element, Integer> idxs = options.get(key).get(0);
        options.get(key).remove(0);
        if(options.get(key).size()==0) {
            options.remove(key);
        }

        return idxs;
    }

    private void addOptionIfPossibleForOr(
            Map<Element, Valuation[]> top,
            SortedMap<S, ArrayList<Pair<Element, Integer>>> options, Pair<Element,Integer> idxs) {
        // The child that just supplied a valuation offers its next one, if it has one.
        if((idxs.element2+1)<top.get(idxs.element1).length) {
            S weight = this.w.getValuationWeight(top.get(idxs.element1)[idxs.element2+1], this.ring);
            if(!options.containsKey(weight)) {
                options.put(weight, new ArrayList<Pair<Element, Integer>>());
            }

            options.get(weight).add(new Pair<>(idxs.element1, idxs.element2+1));
        }
    }

    @Override
    public void visitDG(DecisionGate decisionGate) {
        Valuation[] falseVal = this.completeValuationsWithVariable(this.getResult(decisionGate.getFalseFormule()), decisionGate.getVariable(), false);
        Valuation[] trueVal = this.completeValuationsWithVariable(this.getResult(decisionGate.getTrueFormule()), decisionGate.getVariable(), true);
        // Both branch arrays are merged up to the smaller of their combined length and k.
        this.result = new Valuation[Math.min(falseVal.length+trueVal.length, this.k)];

        int falseValIdx = 0;
        int trueValIdx = 0;
        S v1, v2;
        for(int i=0; i<this.result.length; i++) {
            if(falseValIdx>=falseVal.length) {
                this.result[i] = trueVal[trueValIdx++];
            } else if(trueValIdx>=trueVal.length) {
                this.result[i] = falseVal[falseValIdx++];
            } else {
                v1 = this.w.getValuationWeight(falseVal[falseValIdx], this.ring);
                v2 = this.w.getValuationWeight(trueVal[trueValIdx], this.ring);

                // Ties go to the false branch, since plus(v1, v2) equals v1 when the two weights
                // are equal under a max-based plus.
                if(this.ring.plus(v1, v2).equals(v1)) {
                    this.result[i] = falseVal[falseValIdx++];
                } else {
                    this.result[i] = trueVal[trueValIdx++];
                }
            }
        }
    }

    /**
     * Each valuation is copied into a new Valuation with the decided variable added, so the
     * returned array holds new objects.
     */
    private Valuation[] completeValuationsWithVariable(Valuation[] vals, Variable variable, boolean value) {
        Valuation[] result = new Valuation[vals.length];

        for(int i=0; i<result.length; i++) {
            result[i] = new Valuation(this.nbVariables);
            result[i].extendsValuation(vals[i]);
            result[i].addVariable(variable, value);
        }

        return result;
    }

    @Override
    public void visitNot(Not not) {
        // One model: the variable set to false.
        Valuation val = new Valuation(this.nbVariables);
        val.addVariable(not.getVariable(), false);
        this.result = new Valuation[1];
        this.result[0] = val;
    }

    @Override
    public void visitVariable(Variable variable) {
        Valuation val = new Valuation(this.nbVariables);
        val.addVariable(variable, true);
        this.result = new Valuation[1];
        this.result[0] = val;
    }

    @Override
    public void visitTrue(True trueNode) {
        // One model with no variable set, which leaves the other side unchanged when merged under
        // an And.
        this.result = new Valuation[1];
        this.result[0] = new Valuation(this.nbVariables);
    }

    @Override
    public void visitFalse(False falseNode) {
        // No models; an And parent then gets zero slots and an Or parent skips this child.
        this.result = new Valuation[0];
    }
}
