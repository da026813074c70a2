/*
 * Enumerates the values of a d-DNNF circuit's models in rank order under a semiring, rank 0 being
 * the first under the comparator built in the constructor, and rebuilds the sub-circuit whose
 * models give a range of ranks. getResult reads the wanted rank from the shared idx field and
 * answers from resultsStorage when that rank is stored. Otherwise it dispatches to a visit method,
 * which grows the node's candidate set lazily from its children's ranks. Each visit leaves its
 * answer in the shared result field, with null meaning the node has no value at that rank.
 * extractDDNNF reads only stored results, so the wanted ranks must be computed first.
 */
package spirals.ddnnf.model.visitor;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import spirals.ddnnf.model.And;
import spirals.ddnnf.model.DecisionGate;
import spirals.ddnnf.model.Element;
import spirals.ddnnf.model.False;
import spirals.ddnnf.model.Not;
import spirals.ddnnf.model.Or;
import spirals.ddnnf.model.True;
import spirals.ddnnf.model.Variable;
import spirals.ddnnf.model.next.InMemoryNextValueStorage;
import spirals.ddnnf.model.next.NextState;
import spirals.ddnnf.model.semiring.Semiring;
import spirals.ddnnf.model.semiring.Weighting;
import spirals.ddnnf.util.Pair;

public class NextValueVisitor<T> extends Visitor<T> {

	/**
	 * Per-node candidates and produced results; each state pairs a value with a decision pair that
	 * records which child ranks built it.
	 */
	protected InMemoryNextValueStorage<T> resultsStorage;
	protected Semiring<T> ring;
	protected Weighting<T> w;
	/**
	 * Output slot of the last visit; null when the requested rank does not exist.
	 */
	protected T result;
	/**
	 * Rank asked of the node being visited; nested getResult calls overwrite it, so every caller
	 * saves and restores it.
	 */
	protected int idx;
	protected int nbVariables;

	public NextValueVisitor(int nbVariables, Semiring<T> ring, Weighting<T> w) {
		this.nbVariables = nbVariables;
		this.ring = ring;
		this.w = w;
		this.idx = 0;
		this.resultsStorage =
				new InMemoryNextValueStorage<T>(new Comparator<T>() {

					// Orders values so that the one absorbing the other under plus comes first;
					// with a ring whose plus is max, plus(5, 3) = 5, so 5 sorts before 3.
					@Override
					public int compare(T first, T second) {
						if (first.equals(second))
							return 0;
						if (ring.plus(first, second).equals(first))
							return -1;
						return 1;
					}
				});
	}

	@Override
	public T getResult(Element e) {
		// Saved because the visit below changes idx through its children's getResult calls.
		int tmpIdx = idx;
		// A result already stored at this rank is reused; otherwise the visit builds it.
		if (resultsStorage.getResult(e, idx) == null) {
			e.accept(this);
		} else {
			result = resultsStorage.getResult(e, idx).iterator().next()
					.getValue();
		}
		idx = tmpIdx;
		return result;
	}

	public T getResult(Element e, int idx) {
		// The caller's own rank is kept, since visits read idx after asking their children.
		int tmpIdx = this.idx;
		setIdx(idx);
		T res = getResult(e);
		setIdx(tmpIdx);
		return res;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	/**
	 * Only two-child gates are handled, since a decision pair holds exactly one rank per child.
	 */
	@Override
	public void visitAnd(And a) {
		if (a.getChildren().size() != 2) {
			throw new RuntimeException("A smooth dDNNF is required!");
		}
		Element firstChild = a.getChildren().get(0);
		Element secondChild = a.getChildren().get(1);

		Set<NextState<T>> states;
		T res0, res1, res;

		// The first candidate stars both children's rank-0 values, under decision (0, 0).
		if (!resultsStorage.isInitialized(a)) {
			res0 = getResult(firstChild, 0);
			res1 = getResult(secondChild, 0);

			resultsStorage.init(a);
			resultsStorage.add(a, ring.star(res0, res1), 0, 0);
		}
		// The states chosen for rank idx; null means the gate has no value at that rank.
		states = resultsStorage.getNext(a, idx);

		if (states == null) {
			result = null;
			return;
		}

		for (NextState<T> state : states) {
			// Only the state on the current first-child frontier advances the first child, so each
			// first-child rank enters once, paired with second rank 0; taking (2,0) with the
			// pointer at 2 queues (3,0), while taking (2,4) queues only (2,5).
			if (state.getDecision().element1 == resultsStorage
					.getFirstChildPointer(a)) {
				res = getResult(firstChild, state.getDecision().element1 + 1);

				if (res != null) {
					resultsStorage.incrementFirstChildPointer(a);
					result = ring.star(res, getResult(secondChild, 0));

					// A successor whose value equals the chosen state's value is filed in the
					// history at rank idx instead of being queued as a new candidate.
					if (result.equals(state.getValue())) {
						resultsStorage.addToHistory(a, idx, result,
								state.getDecision().element1 + 1, 0);
					} else {
						resultsStorage.add(a, result,
								state.getDecision().element1 + 1, 0);
					}
				}
			}
			// Every chosen state also queues its successor with the second child's next rank.
			res = getResult(secondChild, state.getDecision().element2 + 1);
			if (res != null) {
				result =
						ring.star(getResult(firstChild,
								state.getDecision().element1), res);
				resultsStorage.add(a, result, state.getDecision().element1,
						state.getDecision().element2 + 1);
			}
			// The answer for this rank is the chosen state's value; the queued successors only
			// serve later ranks.
			result = state.getValue();
		}
	}

	@Override
	public void visitOr(Or o) {
		Set<NextState<T>> states;

		// The rank-0 value of each child starts a candidate, under that child's position. A child
		// with no value adds none.
		if (!resultsStorage.isInitialized(o)) {
			T res;
			resultsStorage.init(o);
			int i = 0;
			for (Element child : o.getChildren()) {
				res = getResult(child, 0);

				if (res != null) {
					resultsStorage.add(o, res, i, 0);
				}
				i++;
			}
		}

		// A null here means every candidate is used up, so the Or has no value at this rank.
		states = resultsStorage.getNext(o, idx);
		T res;
		if (states == null) {
			result = null;
			return;
		}

		// Taking child i at rank r queues the same child at rank r+1, so each child yields its
		// values in rank order.
		for (NextState<T> state : states) {
			res =
					getResult(o.getChildren().get(state.getDecision().element1),
							state.getDecision().element2 + 1);
			if (res != null) {
				resultsStorage.add(o, res, state.getDecision().element1,
						state.getDecision().element2 + 1);
			}
			result = state.getValue();
		}
	}

	@Override
	public void visitDG(DecisionGate dg) {
		Set<NextState<T>> states;
		T res;

		// False-branch candidates are coded (rank, -1) and true-branch ones (-1, rank); each value
		// is the branch value starred with the variable's weight for that polarity.
		if (!resultsStorage.isInitialized(dg)) {
			resultsStorage.init(dg);

			res = getResult(dg.getFalseFormule(), 0);
			if (res != null) {
				res = ring.star(w.getWeight(dg.getVariable(), false), res);
				resultsStorage.add(dg, res, 0, -1);
			}

			res = getResult(dg.getTrueFormule(), 0);
			if (res != null) {
				res = ring.star(w.getWeight(dg.getVariable(), true), res);
				resultsStorage.add(dg, res, -1, 0);
			}
		}

		states = resultsStorage.getNext(dg, idx);

		if (states == null) {
			result = null;
			return;
		}

		// The side holding -1 tells which branch a state came from, and only that branch advances.
		for (NextState<T> state : states) {
			if (state.getDecision().element2 == -1) {
				res =
						getResult(dg.getFalseFormule(),
								state.getDecision().element1 + 1);
				if (res != null) {
					res = ring.star(w.getWeight(dg.getVariable(), false), res);
					resultsStorage.add(dg, res, state.getDecision().element1 + 1,
							-1);
				}
			}

			if (state.getDecision().element1 == -1) {
				res =
						getResult(dg.getTrueFormule(),
								state.getDecision().element2 + 1);
				if (result != null) {
					res = ring.star(w.getWeight(dg.getVariable(), true), res);
					resultsStorage.add(dg, res, -1,
							state.getDecision().element2 + 1);
				}

			}
			result = state.getValue();
		}

	}

	@Override
	public void visitNot(Not n) {
		// A literal has one value, its weight for that polarity, and only at rank 0.
		if (idx == 0) {
			result = w.getWeight(n.getVariable(), false);
		} else {
			result = null;
		}
	}

	@Override
	public void visitVariable(Variable v) {
		if (idx == 0) {
			result = w.getWeight(v, true);
		} else {
			result = null;
		}
	}

	@Override
	public void visitTrue(True t) {
		// True's only value is the neutral element of star, at rank 0.
		if (idx == 0) {
			result = ring.getNeutralStar();
		} else {
			result = null;
		}
	}

	@Override
	public void visitFalse(False f) {
		// False has no value at any rank.
		result = null;
	}

	/**
	 * Covers ranks from startidx inclusive to endidx exclusive; for example, (root, 0, 3) rebuilds
	 * the models of the three first ranks.
	 */
	public Element extractDDNNF(Element root, int startidx, int endidx) {
		return visitExtractModel(root, startidx, endidx);
	}

	public Element visitExtractModel(Element e, int startidx, int endidx) {
		if (e instanceof And) {
			return visitExtractModel((And) e, startidx, endidx);
		} else if (e instanceof Or) {
			return visitExtractModel((Or) e, startidx, endidx);
		} else if (e instanceof DecisionGate) {
			return visitExtractModel((DecisionGate) e, startidx, endidx);
		} else if (e instanceof Not) {
			return visitExtractModel((Not) e, startidx, endidx);
		} else if (e instanceof Variable) {
			return visitExtractModel((Variable) e, startidx, endidx);
		} else if (e instanceof True) {
			return visitExtractModel((True) e, startidx, endidx);
		} else if (e instanceof False) {
			return visitExtractModel((False) e, startidx, endidx);
		}

		return null;
	}

	public Element visitExtractModel(And a, int startidx, int endidx) {
		TreeMap<Integer, Pair<Integer, Integer>> idxs =
				new TreeMap<Integer, Pair<Integer, Integer>>(
						new Comparator<Integer>() {

							@Override
							public int compare(Integer first, Integer second) {
								return first.compareTo(second);
							}
						});

		// For each first-child rank used in the range, keeps the smallest and largest second-child
		// rank used with it, sorted by first-child rank.
		for (int i = startidx; i < endidx; i++) {
			Set<NextState<T>> states = resultsStorage.getResult(a, i);
			if (states != null) {
				for (NextState<T> state : states) {
					Integer child = state.getDecision().element1;
					if (idxs.containsKey(child)) {
						int min =
								Math.min(idxs.get(child).element1,
										state.getDecision().element2);
						int max =
								Math.max(idxs.get(child).element2,
										state.getDecision().element2);
						idxs.put(child, new Pair<Integer, Integer>(min, max));
					} else {
						idxs.put(
								child,
								new Pair<Integer, Integer>(state.getDecision().element2,
										state.getDecision().element2));
					}
				}
			}
		}

		Or res = new Or();
		Map.Entry<Integer, Pair<Integer, Integer>> entry = idxs.pollFirstEntry();

		Integer minId1 = entry.getKey();

		Integer minId2 = entry.getValue().element1;
		Integer maxId2 = entry.getValue().element2;

		// Consecutive first-child ranks that share one second-child range merge into one And;
		// {0:(0,1), 1:(0,1), 2:(0,0)} yields And(first [0,2), second [0,2)) and then And(first
		// [2,3), second [0,1)).
		while (!idxs.isEmpty()) {
			entry = idxs.pollFirstEntry();
			if (!Objects.equals(entry.getValue().element1, minId2)
					|| !Objects.equals(entry.getValue().element2, maxId2)) {
				And tmp = new And();
				tmp.addChildrenLast(visitExtractModel(a.getChildren().get(0),
						minId1, entry.getKey()));
				tmp.addChildrenLast(visitExtractModel(a.getChildren().get(1),
						minId2, maxId2 + 1));
				res.addChildrenLast(tmp);

				minId1 = entry.getKey();
				minId2 = entry.getValue().element1;
				maxId2 = entry.getValue().element2;
			}
		}

		// Closes the last open group, whose first-child range ends just after the last key polled.
		And tmp = new And();
		tmp.addChildrenLast(visitExtractModel(a.getChildren().get(0), minId1,
				entry.getKey() + 1));
		tmp.addChildrenLast(visitExtractModel(a.getChildren().get(1), minId2,
				maxId2 + 1));
		res.addChildrenLast(tmp);

		return res;
	}

	public Element visitExtractModel(Or o, int startidx, int endidx) {
		Map<Element, Pair<Integer, Integer>> idxs =
				new HashMap<Element, Pair<Integer, Integer>>();

		// Each child used in the range gets the span from its lowest to its highest rank used, and
		// that span is extracted from the child.
		for (int i = startidx; i < endidx; i++) {
			Set<NextState<T>> states = resultsStorage.getResult(o, i);
			if (states != null) {
				for (NextState<T> state : states) {
					Element child = o.getChildren().get(state.getDecision().element1);
					if (idxs.containsKey(child)) {
						Pair<Integer, Integer> old = idxs.get(child);
						int min =
								Math.min(old.getElement1(),
										state.getDecision().element2);
						int max =
								Math.max(old.getElement2(),
										state.getDecision().element2);

						idxs.put(child, new Pair<Integer, Integer>(min, max));
					} else {
						idxs.put(
								child,
								new Pair<Integer, Integer>(state.getDecision().element2,
										state.getDecision().element2));
					}
				}
			}

		}

		Or res = new Or();

		// Iterating a HashMap means the new Or's children can come in any order.
		for (Element e : idxs.keySet()) {
			res.addChildrenLast(visitExtractModel(e,
					idxs.get(e).element1,
					idxs.get(e).element2 + 1));
		}

		return res;
	}

	public Element visitExtractModel(DecisionGate dg, int startidx, int endidx) {
		int minFalse = Integer.MAX_VALUE;
		int minTrue = Integer.MAX_VALUE;
		int maxFalse = Integer.MIN_VALUE;
		int maxTrue = Integer.MIN_VALUE;

		// Branch ranks are tracked apart, by which side holds -1; a branch unused in the range
		// stays unset in the new gate.
		for (int i = startidx; i < endidx; i++) {
			Set<NextState<T>> states = resultsStorage.getResult(dg, i);
			if (states != null) {
				for (NextState<T> state : states) {
					if (state.getDecision().element1 == -1) {
						minTrue =
								Math.min(minTrue, state.getDecision().element2);
						maxTrue =
								Math.max(maxTrue, state.getDecision().element2);
					} else {
						minFalse =
								Math.min(minFalse,
										state.getDecision().element1);
						maxFalse =
								Math.max(maxFalse,
										state.getDecision().element1);
					}
				}
			}
		}

		DecisionGate res = new DecisionGate();
		res.setVariable(dg.getVariable());
		if (minFalse != Integer.MAX_VALUE) {
			res.setFalseFormule(visitExtractModel(dg.getFalseFormule(),
					minFalse, maxFalse + 1));
		}
		if (minTrue != Integer.MAX_VALUE) {
			res.setTrueFormule(visitExtractModel(dg.getTrueFormule(),
					minTrue, maxTrue + 1));
		}

		return res;
	}

	public Element visitExtractModel(Not n, int startidx, int endidx) {
		// A leaf can only be asked for its single rank, the range [0,1).
		if (startidx == 0 && endidx == 1) {
			return n;
		}

		throw new RuntimeException(
				"Node has only one model. Impossible to build model " + idx
						+ ".");
	}

	public Element visitExtractModel(Variable v, int startidx, int endidx) {
		if (startidx == 0 && endidx == 1) {
			return v;
		}

		throw new RuntimeException(
				"Node has only one model. Impossible to build model " + idx
						+ ".");
	}

	public Element visitExtractModel(True t, int startidx, int endidx) {
		if (startidx == 0 && endidx == 1) {
			return t;
		}
		throw new RuntimeException(
				"Node has only one model. Impossible to build model " + idx
						+ ".");
	}

	public Element visitExtractModel(False f, int startidx, int endidx) {
		throw new RuntimeException(
				"Node has no model. Impossible to build model.");
	}

}
