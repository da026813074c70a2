package spirals.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static spirals.main.MainTest.DIR;
import static spirals.main.MainTest.run;

import java.io.IOException;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The console's commands on f.cnf, (x1 or x2) and (not x1 or x3), with the weights (true/false) x1
 * 5/1, x2 3/0, x3 2/4: -x1 x2 x3 weighs 6, x1 -x2 x3 7, -x1 x2 -x3 8 and x1 x2 x3 10.
 */
public class CnfCommandsTest {

	static final String LOAD = "c = load_cnf(\"" + DIR + "f.cnf\")";
	static final String WEIGHTS = "w = new_weighting(3)\nload_weights(w, \"" + DIR + "f.weights\")";

	@Test
	void solveEnumeratesTheModels() throws IOException {
		Set<String> models = Set.of(" -x1 x2 x3", " x1 -x2 x3", " -x1 x2 -x3", " x1 x2 x3");
		String[] lines = run(LOAD, "print solve(c)", "print solve(c, 4)").split("\n");
		assertTrue(models.contains(" " + lines[0]), lines[0]);
		assertEquals(models, Set.of(lines[2], lines[3], lines[4], lines[5]));
	}

	@Test
	void solveNamesEachValueByItsOwnVariable() throws IOException {
		// x2 is in no clause, so the solver's models hold only x1 and x3.
		assertEquals(Set.of("[", " -x1 ?x2 x3", " x1 ?x2 x3", " x1 ?x2 -x3", "]"),
				MainTest.lines(run("c = load_cnf(\"" + DIR + "mid.cnf\")", "print solve(c, 10)")));
	}

	@Test
	void optimizeGivesTheLightestOrHeaviestModels() throws IOException {
		assertEquals("-x1 x2 x3\n"
				+ "[\n -x1 x2 x3\n x1 -x2 x3\n]\n"
				+ " x1 x2 x3\n"
				+ "[\n x1 x2 x3\n -x1 x2 -x3\n x1 -x2 x3\n]\n"
				+ "null\n"
				+ "Incorrect call to optimize(cnf c, Weighting w, String opt, ?int k)\nnull\n",
				run(LOAD, WEIGHTS,
						"print optimize(c, w, \"min\")",
						"print optimize(c, w, \"min\", 2)",
						"print optimize(c, w, \"max\")",
						"print optimize(c, w, \"max\", 3)",
						"print optimize(c, w, \"min\", 5)",
						"print optimize(c, w, \"avg\")"));
	}

	@Test
	void optimizeValueLeavesOutTheFalseWeights() throws IOException {
		// The false weights add up to 5.
		assertEquals("1\n[\n 1\n 2\n 3\n 5\n]\n[\n 5\n 3\n]\n",
				run(LOAD, WEIGHTS,
						"print optimize_value(c, w, \"min\")",
						"print optimize_value(c, w, \"min\", 4)",
						"print optimize_value(c, w, \"max\", 2)"));
	}
}
