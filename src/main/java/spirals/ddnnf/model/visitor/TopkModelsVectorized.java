/*
 * Computes, for each node of a prepared d-DNNF, a list of at most k model trees ordered
 * best-first, where weight a beats weight b when the semiring's plus of a and b returns a.
 * getResult is the single entry point: it runs the node's visit method, which leaves its answer in
 * the shared result field, and caches that list per node so shared subformulas are solved once.
 * Leaves build one-element lists, And nodes combine their two children's lists pairwise by star,
 * Or nodes merge their children's lists, and decision gates attach the decided literal to each
 * branch's trees before merging the two branches.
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
import spirals.ddnnf.model.Variable;
import spirals.ddnnf.model.datastructure.AndTree;
import spirals.ddnnf.model.datastructure.Empty;
import spirals.ddnnf.model.datastructure.Leaf;
import spirals.ddnnf.model.datastructure.Tree;
import spirals.ddnnf.model.semiring.Semiring;
import spirals.ddnnf.model.semiring.Weighting;
import spirals.ddnnf.util.Pair;

/**
 * Visitor that computes the k best models of a d-DNNF formula.
 * SMOOTHING required for this visitor & prepared dDNNF.
 *
 * @param <S>
 *            the class of the Semiring element
 */
public class TopkModelsVectorized<S> extends Visitor<ArrayList<Tree<S>>> {

    ///////////
    // Attributes
    ///////////
    private int k; // number of expected solutions
    /**
     * Passed into every Leaf and Empty built here.
     */
    protected int nbVariables;

    protected Semiring<S> ring;
    protected Weighting<S> w;

    protected ArrayList<Tree<S>> result; // attribute to store the best valuations
    /**
     * Maps each visited node to its finished list, so a node reached through several parents is
     * visited once.
     */
    protected Map<Element, ArrayList<Tree<S>>> results; // Cache

    protected Comparator<S> comparator; // comparator for the semiring's elements


    ///////////
    // Constructor
    ///////////
    public TopkModelsVectorized(final int k, int nbVariables, int nbNodes, Semiring<S> ring, Weighting<S> w) {
        this.k = k;
        this.nbVariables = nbVariables;

        this.ring = ring;
        this.w = w;

        this.results = new HashMap<>(nbNodes);

        // Sorts weights best-first, so firstKey of a TreeMap built with it is the best pending
        // weight: a comes before b when plus(a, b) equals a. With a max-based plus, 0.9 against
        // 0.5 gives 0.9, so 0.9 comes first; equal weights compare as 0 and share one map key.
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
    public ArrayList<Tree<S>> getResult(Element element) {
        // The visit stores its answer in result, and the cache takes it from there.
        if (!results.containsKey(element)) {
            element.accept(this);
            results.put(element, result);
        }

        // Nested getResult calls for children overwrite result, so it is reloaded from the cache,
        // leaving result equal to this element's list for the caller.
        result = this.results.get(element);
        return this.results.get(element);
    }

    @Override
    public void visitAnd(And and) {
        // The pairwise combination below handles exactly two lists, so any other child count is
        // rejected.
        if(and.getChildren().size()!=2) {
            throw new RuntimeException("A prepared dDNNF is required!");
        }

        ArrayList<Tree<S>> firstVal = this.getResult(and.getChildren().get(0));
        ArrayList<Tree<S>> secondVal = this.getResult(and.getChildren().get(1));

        /************* XPlusY Operator **************/
        SortedMap<S,ArrayList<Pair<Integer,Integer>>> options = new TreeMap<S, ArrayList<Pair<Integer, Integer>>>(this.comparator);

        // Both child lists are sorted best-first, so their heads give the best product and the
        // search starts at index pair (0,0); pending pairs are stored under their star weight, and
        // pairs with equal weight wait in insertion order.
        addOptionIfPossibleForAnd(0, 0, firstVal, secondVal, options);
        Pair<Integer,Integer> idxs;
        int idx = 0;

        this.result = new ArrayList<>();
        // Stops at k trees or when no candidate is left; if either child list is empty the start
        // pair is never added and the And yields no models.
        while(options.size()>0 && this.result.size()<k) {
            S key = options.firstKey();
            idxs = this.selectBestOptionForAnd(key, options);
            AndTree<S> res = new AndTree<S>(firstVal.get(idxs.getElement1()), secondVal.get(idxs.getElement2()), key);
            result.add(result.size(), res);
            // After taking (i, j), its row successor (i, j+1) becomes a candidate, and idx, the
            // newest opened row, advances to open (idx+1, 0) only when the taken pair lies in that
            // row. Two lists of two: take (0,0), queue (0,1) and (1,0); taking (1,0) queues (1,1),
            // and row 2 fails the bounds check.
            addOptionIfPossibleForAnd(idxs.getElement1(), (idxs.getElement2() + 1), firstVal, secondVal, options);

            if(idx==idxs.getElement1()) {
                idx++;
                addOptionIfPossibleForAnd(idx, 0, firstVal, secondVal, options);
            }
        }
    }

    /**
     * Takes the oldest pair queued under the best key and removes the key once its list is empty,
     * so firstKey keeps naming a pending candidate.
     */
    private Pair<Integer, Integer> selectBestOptionForAnd(S key, SortedMap<S, ArrayList<Pair<Integer, Integer>>> options) {
        Pair<Integer, Integer> idxs = options.get(key).get(0);
        options.get(key).remove(0);
        if(options.get(key).size()==0) {
            options.remove(key);
        }

        return idxs;
    }

    private void addOptionIfPossibleForAnd(int idx1, int idx2, ArrayList<Tree<S>> firstVal,
                                           ArrayList<Tree<S>> secondVal, SortedMap<S, ArrayList<Pair<Integer, Integer>>> options) {
        if(idx1< firstVal.size() && idx2 < secondVal.size()) {
            // The candidate's weight is the star of both trees' weights, computed without building
            // the tree.
            S key = ring.star(firstVal.get(idx1).getWeight(), secondVal.get(idx2).getWeight());

            if(!options.containsKey(key)) {
                options.put(key, new ArrayList<>());
            }

            options.get(key).add(new Pair<>(idx1, idx2));
        }
    }

    @Override
    public void visitOr(Or or) {
        Map<Element, ArrayList<Tree<S>>> top = new HashMap<Element, ArrayList<Tree<S>>>();

        for(Element child : or.getChildren()) {
            top.put(child, this.getResult(child));
        }

        SortedMap<S,ArrayList<Pair<Element,Integer>>> options = new TreeMap<S, ArrayList<Pair<Element, Integer>>>(this.comparator);
        // Each nonempty child offers its head; the loop then performs a k-way merge of the
        // children's sorted lists.
        this.initOptionsForOr(top, options);
        Pair<Element,Integer> idxs;
        this.result = new ArrayList<Tree<S>>();

        while(options.size()>0 && this.result.size()<k) {
            S key = options.firstKey();
            idxs = this.selectBestOptionsForOr(key, options);

            // The child's tree object itself is placed in the list, with no new tree built.
            this.result.add(result.size(), top.get(idxs.element1).get(idxs.element2));
            this.addOptionIfPossibleForOr(top, options, idxs);
        }
    }

    private void initOptionsForOr(Map<Element, ArrayList<Tree<S>>> top,
                                  SortedMap<S, ArrayList<Pair<Element, Integer>>> options) {
        for(Element child : top.keySet()) {
            if(top.get(child).isEmpty()) {
                continue; // a child without models offers no option
            }
            S weight = top.get(child).get(0).getWeight();

            if(!options.containsKey(weight)) {
                options.put(weight, new ArrayList<>());
            }

            options.get(weight).add(new Pair<>(child, 0));
        }
    }

    private Pair<Element, Integer> selectBestOptionsForOr(S key, SortedMap<S, ArrayList<Pair<Element, Integer>>> options) {
        Pair<Element, Integer> idxs;
        idxs = options.get(key).get(0);
        options.get(key).remove(0);
        if(options.get(key).size()==0) {
            options.remove(key);
        }

        return idxs;
    }

    private void addOptionIfPossibleForOr(
            Map<Element, ArrayList<Tree<S>>> top,
            SortedMap<S, ArrayList<Pair<Element, Integer>>> options, Pair<Element,Integer> idxs) {
        // The child that just supplied a tree offers its next tree, if it has one.
        if((idxs.element2+1)<top.get(idxs.element1).size()) {
            S weight = top.get(idxs.element1).get(idxs.element2+1).getWeight();
            if(!options.containsKey(weight)) {
                options.put(weight, new ArrayList<Pair<Element, Integer>>());
            }

            options.get(weight).add(new Pair<>(idxs.element1, idxs.element2+1));
        }
    }

    @Override
    public void visitDG(DecisionGate decisionGate) {
        // Each branch's trees get the decided literal attached, false for the false formula and
        // true for the true formula.
        ArrayList<Tree<S>> falseVal = this.completeValuationsWithVariable(this.getResult(decisionGate.getFalseFormule()), decisionGate.getVariable(), false);
        ArrayList<Tree<S>> trueVal = this.completeValuationsWithVariable(this.getResult(decisionGate.getTrueFormule()), decisionGate.getVariable(), true);
        this.result = new ArrayList<Tree<S>>();

        int falseValIdx = 0;
        int trueValIdx = 0;
        S v1, v2;
        // Two-way merge of the sorted branch lists, draining whichever branch remains once the
        // other runs out.
        while((falseValIdx<falseVal.size() || trueValIdx<trueVal.size()) && result.size()<k) {
            if(falseValIdx>=falseVal.size()) {
                result.add(result.size(), trueVal.get(trueValIdx++));
            } else if(trueValIdx>=trueVal.size()) {
                result.add(result.size(), falseVal.get(falseValIdx++));
            } else {
                v1 = falseVal.get(falseValIdx).getWeight();
                v2 = trueVal.get(trueValIdx).getWeight();

                // Ties go to the false branch: with a max-based plus and v1 = v2 = 0.4, plus gives
                // 0.4, which equals v1.
                if(this.ring.plus(v1, v2).equals(v1)) {
                    result.add(result.size(), falseVal.get(falseValIdx++));
                } else {
                    result.add(result.size(), trueVal.get(trueValIdx++));
                }
            }
        }
    }

    private ArrayList<Tree<S>> completeValuationsWithVariable(ArrayList<Tree<S>> vals, Variable variable, boolean value) {
        ArrayList<Tree<S>> res = new ArrayList<>();

        S weight;
        for(int i=0; i<vals.size(); i++) {
            // The extended tree's weight is the star of the tree's weight and the literal's
            // weight.
            weight=this.ring.star(vals.get(i).getWeight(), this.w.getWeight(variable, value));
            res.add(i, new AndTree<S>(vals.get(i), new Leaf<>(w.getWeight(variable, value), variable, value, this.nbVariables), weight));
        }

        return res;
    }

    @Override
    public void visitNot(Not not) {
        this.result = new ArrayList<Tree<S>>();
        // One model: the variable set to false, weighted as that literal.
        this.result.add(new Leaf<>(w.getWeight(not.getVariable(), false), not.getVariable(), false, nbVariables));
    }

    @Override
    public void visitVariable(Variable variable) {
        this.result = new ArrayList<Tree<S>>();
        this.result.add(new Leaf<>(w.getWeight(variable, true), variable, true, nbVariables));
    }

    @Override
    public void visitTrue(True trueNode) {
        this.result = new ArrayList<Tree<S>>();
        // One model with no literal; its weight is the neutral element of star, so an And with it
        // keeps the other side's weight.
        this.result.add(new Empty<S>(this.ring.getNeutralStar(), this.nbVariables));
    }

    @Override
    public void visitFalse(False falseNode) {
        // No models; an empty list makes an And parent yield none and is skipped by an Or parent.
        this.result = new ArrayList<Tree<S>>();
    }
}
