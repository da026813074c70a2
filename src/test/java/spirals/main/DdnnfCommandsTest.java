/*
 * Runs console scripts through MainTest.run and compares the printed text. Each script begins by
 * binding d to the circuit in f.nnf and, where weights are needed, w to the weights in f.weights.
 * Lists print as a "[" line, one entry per line, then a "]" line.
 */
package spirals.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static spirals.main.MainTest.DIR;
import static spirals.main.MainTest.lines;
import static spirals.main.MainTest.run;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The console's commands on f.nnf, (x1 or x2) and (not x1 or x3), with the weights (true/false) x1
 * 5/1, x2 3/0, x3 2/4: -x1 x2 x3 weighs 6, x1 -x2 x3 7, -x1 x2 -x3 8 and x1 x2 x3 10.
 */
public class DdnnfCommandsTest {

	/**
	 * The second argument gives the circuit three variables.
	 */
	static final String LOAD = "d = load_ddnnf(\"" + DIR + "f.nnf\", 3)";
	static final String WEIGHTS = "w = new_weighting(3)\nload_weights(w, \"" + DIR + "f.weights\")";
	/**
	 * The leading space matches how a model prints inside a list.
	 */
	static final Set<String> MODELS = Set.of(" -x1 x2 x3", " x1 -x2 x3", " -x1 x2 -x3", " x1 x2 x3");

	@Test
	void randomDrawsModelsOfTheCircuit() throws IOException {
		// Three draws print as "[", three model lines and "]", which makes five lines.
		String[] out = run(LOAD, "print random(d, 3)").split("\n");
		assertEquals(5, out.length);
		assertTrue(MODELS.containsAll(List.of(out[1], out[2], out[3])), String.join("\n", out));
	}

	@Test
	void optimizeGivesTheBestModelsAndValues() throws IOException {
		// A single result prints bare and a top-k result as a list. By the weights, "min" 3 gives
		// the models worth 6, 7 and 8, "max" 2 those worth 10 and 8, and the value lists are 6 and
		// 7, then 10, 8 and 7.
		assertEquals("-x1 x2 x3\n"
				+ "[\n -x1 x2 x3\n x1 -x2 x3\n -x1 x2 -x3\n]\n"
				+ " x1 x2 x3\n"
				+ "[\n x1 x2 x3\n -x1 x2 -x3\n]\n"
				+ "6\n[\n 6\n 7\n]\n"
				+ "10\n[\n 10\n 8\n 7\n]\n",
				run(LOAD, WEIGHTS,
						"print optimize(d, w, \"min\")",
						"print optimize(d, w, \"min\", 3)",
						"print optimize(d, w, \"max\")",
						"print optimize(d, w, \"max\", 2)",
						"print optimize_value(d, w, \"min\")",
						"print optimize_value(d, w, \"min\", 2)",
						"print optimize_value(d, w, \"max\")",
						"print optimize_value(d, w, \"max\", 3)"));
	}

	@Test
	void compiledCircuitsHoldTheBestModels() throws IOException {
		assertEquals("1\n-x1 x2 x3\n", run(LOAD, WEIGHTS, "o = compile_opt(d, w, \"min\")", "print count(o)",
				"print solve(o)"));
		// The output is compared as a set of lines, so the order in which solve lists the two
		// models does not matter.
		String top = run(LOAD, WEIGHTS, "t = compile_topk_models(d, w, \"max\", 2)", "print count(t)", "print solve(t, 2)");
		assertEquals(Set.of("2", "[", " x1 x2 x3", " -x1 x2 -x3", "]"), lines(top));
		// The two lowest values, 6 and 7, have one model each, so the compiled circuit counts 2.
		String values = run(LOAD, WEIGHTS, "v = compile_values(d, w, \"min\", 2)", "print count(v)", "print solve(v, 2)");
		assertEquals(Set.of("2", "[", " -x1 x2 x3", " x1 -x2 x3", "]"), lines(values));
		// Four free choices worth 1 when true: value 0 has one model, value 1 four.
		assertEquals("5\n", run("d = load_ddnnf(\"" + DIR + "four.nnf\", 4)", "w = new_weighting(4)",
				"set_default_positive_weight(w, 1)", "v = compile_values(d, w, \"min\", 2)", "print count(v)"));
	}

	@Test
	void weightingAndMapping() throws IOException {
		// Each set_ call prints true. x is -x1 x2 -x3: under w it weighs 1 + 3 + 4 = 8, and under
		// v it weighs 2 (x1 false, set explicitly) + 7 + 1 = 10. The mapping then prints each
		// literal under its mapped name.
		assertEquals("true\ntrue\ntrue\n8\n10\n[\n not A\n B\n not C\n]\n",
				run(LOAD, WEIGHTS,
						"x = solve(d)",
						"v = new_weighting(3)",
						"print set_default_positive_weight(v, 7)",
						"print set_default_negative_weight(v, 1)",
						"print set_weight(v, 1, false, 2)",
						"print get_weight(w, x)",
						"print get_weight(v, x)",
						"m = new_mapping(3)",
						"load_map(m, \"" + DIR + "f.map\")",
						"print apply(m, x)"));
	}
}
