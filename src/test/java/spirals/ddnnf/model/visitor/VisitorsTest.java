package spirals.ddnnf.model.visitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import spirals.ddnnf.model.And;
import spirals.ddnnf.model.BooleanNode;
import spirals.ddnnf.model.DecisionGate;
import spirals.ddnnf.model.Element;
import spirals.ddnnf.model.Not;
import spirals.ddnnf.model.Or;
import spirals.ddnnf.model.True;
import spirals.ddnnf.model.Valuation;
import spirals.ddnnf.model.Variable;
import spirals.ddnnf.model.semiring.DoubleMaxTropicalSemiring;
import spirals.ddnnf.model.semiring.DoubleMinTropicalSemiring;
import spirals.ddnnf.model.semiring.Weighting;

/**
 * The visitors on f.nnf's circuit, (not x1 and x2) or (x1 and x3), with the weights (true/false)
 * x1 5/1, x2 3/0, x3 2/4: -x1 x2 x3 weighs 6, x1 -x2 x3 7, -x1 x2 -x3 8 and x1 x2 x3 10.
 */
public class VisitorsTest {

	static Element circuit() {
		Variable x1 = new Variable(1);
		Or root = new Or();
		root.addChildrenLast(new And(List.of(True.getInstance(), new Not(x1), new Variable(2))));
		root.addChildrenLast(new And(List.of(True.getInstance(), x1, new Variable(3))));
		return root;
	}

	static Element smooth() {
		return new SmoothAndBinarizeVisitor(new HasModelVisitor(), new ActiveVariablesVisitor(3)).getResult(circuit());
	}

	static Weighting<Double> weights() {
		Weighting<Double> w = new Weighting<>(3, 0.0, 0.0);
		double[] trueFalse = { 5, 1, 3, 0, 2, 4 };
		for (int i = 0; i < 3; i++) {
			w.setWeight(new Variable(i + 1), true, trueFalse[2 * i]);
			w.setWeight(new Variable(i + 1), false, trueFalse[2 * i + 1]);
		}
		return w;
	}

	static String text(Valuation[] models) {
		return Arrays.toString(models).replaceAll(" +", " ");
	}

	@Test
	void topkVisitorsOnTheSmoothedCircuit() {
		assertEquals("[-x1 x2 x3 , x1 -x2 x3 , -x1 x2 -x3 ]",
				text(new TopkModelsVectorizedNoSmoothing<Double>(3, 3, new DoubleMinTropicalSemiring(), weights()).getResult(smooth())));
		assertEquals("[ x1 x2 x3 , -x1 x2 -x3 ]",
				text(new TopkTransformationVectorized<Double>(2, 3, new DoubleMaxTropicalSemiring(), weights()).getResult(smooth())));
	}

	static void nodes(Element e, Set<Element> seen) {
		if (e instanceof BooleanNode || !seen.add(e))
			return;
		if (e instanceof And)
			((And) e).getChildren().forEach(c -> nodes(c, seen));
		if (e instanceof Or)
			((Or) e).getChildren().forEach(c -> nodes(c, seen));
		if (e instanceof DecisionGate) {
			nodes(((DecisionGate) e).getFalseFormule(), seen);
			nodes(((DecisionGate) e).getTrueFormule(), seen);
		}
	}

	@Test
	void smoothingNumbersEveryNode() {
		// The Ands of three children are split in two, and each Or child is put under a gate on
		// the variable it lacks.
		Set<Element> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		nodes(smooth(), seen);
		assertEquals(seen.size(), seen.stream().map(Element::getID).distinct().count());
	}

	@Test
	void aModelOfTheFirstSatisfiableChild() {
		// x3 is not under the first child of the Or, so it stays unassigned.
		assertEquals("-x1 x2 ?x3 ", new GetAModelVisitor(3).getResult(circuit()).toString().replaceAll(" +", " "));
	}
}
