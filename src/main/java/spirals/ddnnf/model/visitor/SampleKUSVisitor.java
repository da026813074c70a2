/*
 * Draws nbSample random models of a circuit as valuations over nbVariables variables. At each Or
 * child or decision branch, the draw goes a given way with a chance equal to that part's share of
 * the model count. Sample sizes flow downward through the shared nbSample field, which the caller
 * sets with setNbSample before getResult and which each visit splits among its children. Lists
 * come back through results. Or and decision results are shuffled, while every And child yields
 * the full count and the lists are merged position by position.
 */
package spirals.ddnnf.model.visitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import spirals.ddnnf.model.And;
import spirals.ddnnf.model.DecisionGate;
import spirals.ddnnf.model.Element;
import spirals.ddnnf.model.False;
import spirals.ddnnf.model.Not;
import spirals.ddnnf.model.Or;
import spirals.ddnnf.model.True;
import spirals.ddnnf.model.Valuation;
import spirals.ddnnf.model.Variable;

public class SampleKUSVisitor extends Visitor<ArrayList<Valuation>> {

	protected ActiveVariablesVisitor activeVariables;
	protected CountModelVisitor countModel;
	protected HasModelVisitor hasModel;
	protected int nbVariables;
	protected int nbSample;
	protected ArrayList<Valuation> results;

	public SampleKUSVisitor(ActiveVariablesVisitor activeVariables,
			CountModelVisitor countModel, HasModelVisitor hasModel,
			int nbVariables) {

		this.activeVariables = activeVariables;
		this.countModel = countModel;
		this.hasModel = hasModel;
		this.nbVariables = nbVariables;
	}

	@Override
	public ArrayList<Valuation> getResult(Element e) {
		e.accept(this);
		return results;
	}

	public void setNbSample(int nbSamples) {
		this.nbSample = nbSamples;
	}

	@Override
	public void visitAnd(And a) {
		if (!hasModel.getResult(a))
			throw new RuntimeException(
					"This subcircuit has 0 solutions. Impossible to sample");

		// Children overwrite nbSample as they split it, so the gate's count is restored before
		// each child.
		int tmpNb = nbSample;

		ArrayList<Valuation> tmpRes = null;
		List<Valuation> tmp;
		for (Element c : a.getChildren()) {

			nbSample = tmpNb;

			if (tmpRes == null) {
				tmpRes = getResult(c);
			} else {
				tmp = getResult(c);

				// Every child is asked for the same count; the i-th valuation of the first child
				// absorbs the i-th valuation of each later child.
				for (Valuation v : tmpRes) {
					v.extendsValuation(tmp.get(0));
					tmp.remove(0);
				}
			}
		}

		this.results = tmpRes;
	}

	@Override
	public void visitOr(Or o) {
		if (!hasModel.getResult(o))
			throw new RuntimeException(
					"This subcircuit has 0 solutions. Impossible to sample");

		Double total = countModel.getResult(o).doubleValue();

		double[] probas = new double[o.getChildren().size()];

		for (int i = 0; i < probas.length; i++) {
			probas[i] =
					countModel.computeNumberOfModel(o, o.getChildren().get(i))
							.doubleValue()
							/ total;
		}

		int[] bins = new int[o.getChildren().size()];
		for (int i = 0; i < bins.length; i++) {
			bins[i] = 0;
		}

		double p;
		int j;

		// Inverse-transform draw: p is reduced by each child's share until it falls inside one;
		// with shares {0.25, 0.75} and p = 0.6, child 0 is skipped (p becomes 0.35) and the sample
		// lands on child 1.
		for (int i = 0; i < nbSample; i++) {
			p = Math.random();
			j = 0;
			while (probas[j] < p) {
				p -= probas[j++];
			}
			bins[j]++;
		}

		ArrayList<Valuation> tmp = new ArrayList<Valuation>();

		for (int i = 0; i < bins.length; i++) {
			if (bins[i] > 0) {
				nbSample = bins[i];
				results = getResult(o.getChildren().get(i));
				tmp.addAll(results);
			}
		}

		// Shuffling removes the grouping by child, so an enclosing And does not pair samples by
		// child.
		Collections.shuffle(tmp);
		this.results = tmp;

	}

	/**
	 * Samples formula with the current nbSample, then sets the gate's variable to value in each
	 * valuation.
	 */
	public void sampleFormula(DecisionGate dg, Element formula, Boolean value) {
		this.results = getResult(formula);
		for (Valuation v : results) {
			v.addVariable(dg.getVariable(), value);
		}
	}

	@Override
	public void visitDG(DecisionGate dg) {
		if (!hasModel.getResult(dg))
			throw new RuntimeException(
					"This subcircuit has 0 solutions. Impossible to sample");

		// A branch with no model is never drawn, so all samples go to the other branch.
		if (!hasModel.getResult(dg.getFalseFormule())) {
			sampleFormula(dg, dg.getTrueFormule(), true);
			return;
		} else if (!hasModel.getResult(dg.getTrueFormule())) {
			sampleFormula(dg, dg.getFalseFormule(), false);
			return;
		}

		// p is the false branch's share of the gate's models; each sample joins the false bin with
		// that chance, and the rest go to the true branch.
		double p =
				countModel.getResult(dg.getFalseFormule()).doubleValue()
						/ countModel.getResult(dg).doubleValue();

		int bin = 0;
		for (int i = 0; i < nbSample; i++) {
			if (Math.random() < p)
				bin++;
		}

		ArrayList<Valuation> tmp = new ArrayList<Valuation>();

		// The true branch is sampled first and its list becomes the accumulator; with no true
		// samples, tmp stays the new empty list.
		if (nbSample - bin > 0) {
			nbSample -= bin;
			sampleFormula(dg, dg.getTrueFormule(), true);
			tmp = this.results;
		}
		if (bin > 0) {
			nbSample = bin;
			sampleFormula(dg, dg.getFalseFormule(), false);
			tmp.addAll(this.results);
		}
		

		Collections.shuffle(tmp);
		this.results = tmp;
	}

	@Override
	public void visitNot(Not n) {

		this.results = new ArrayList<Valuation>();
		Valuation tmp;
		// A leaf returns nbSample fresh valuations, each setting only this literal.
		for (int i = 0; i < nbSample; i++) {
			tmp = new Valuation(this.nbVariables);
			tmp.addVariable(n.getVariable(), false);
			results.add(tmp);
		}

	}

	@Override
	public void visitVariable(Variable v) {

		this.results = new ArrayList<Valuation>();
		Valuation tmp;
		for (int i = 0; i < nbSample; i++) {
			tmp = new Valuation(this.nbVariables);
			tmp.addVariable(v, true);
			results.add(tmp);
		}
	}

	@Override
	public void visitTrue(True t) {
		this.results = new ArrayList<Valuation>();
		for (int i = 0; i < nbSample; i++) {
			results.add(new Valuation(this.nbVariables));
		}
	}

	@Override
	public void visitFalse(False f) {
		throw new RuntimeException(
				"This subcircuit has 0 solutions. impossible to generate sample.");
	}

}
