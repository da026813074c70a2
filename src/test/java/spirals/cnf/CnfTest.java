/*
 * The ANTLR grammar must read f.cnf without syntax errors. The same file is also loaded into a
 * SAT4J pseudo-boolean solver with a linear objective, and the three enumerators must report the
 * models' objective values in the expected order.
 */
package spirals.cnf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.sat4j.core.Vec;
import org.sat4j.core.VecInt;
import org.sat4j.pb.ObjectiveFunction;
import org.sat4j.pb.SolverFactory;
import org.sat4j.pb.core.PBSolver;
import org.sat4j.specs.TimeoutException;

import spirals.cnf.dimacsFormat.AntlrDimacsParser;
import spirals.cnf.dimacsFormat.DimacsParser;
import spirals.cnf.dimacsFormat.antlr4.dimacsLexer;
import spirals.cnf.dimacsFormat.antlr4.dimacsParser;
import spirals.cnf.util.MaxModelEnumerator;
import spirals.cnf.util.MinModelEnumerator;
import spirals.cnf.util.TestMinModelEnumerator;

/**
 * On f.cnf, (x1 or x2) and (not x1 or x3), whose models are -x1 x2 x3, x1 -x2 x3, -x1 x2 -x3 and
 * x1 x2 x3.
 */
public class CnfTest {

	/**
	 * The path is resolved against the working directory of the test run.
	 */
	static final String CNF = "src/test/resources/f.cnf";

	@Test
	void dimacsGrammarReadsTheCnf() throws IOException {
		dimacsParser parser = new dimacsParser(new CommonTokenStream(new dimacsLexer(CharStreams.fromFileName(CNF))));
		dimacsParser.DimacsContext cnf = parser.dimacs();
		new AntlrDimacsParser().visit(cnf);
		assertEquals(0, parser.getNumberOfSyntaxErrors());
		// f.cnf holds two clauses and a single problem line.
		assertEquals(2, cnf.clause().size());
		assertEquals(1, cnf.problem().size());
	}

	/**
	 * objective[i] is the coefficient of variable i + 1, so solver(3, 1, 2) sets 3 x1 + x2 + 2 x3.
	 * Each call builds a new solver and reloads the file, so no enumerator sees another's state.
	 */
	static PBSolver solver(int... objective) {
		PBSolver solver = SolverFactory.newDefault();
		DimacsParser.loadDimacs(CNF, solver);
		VecInt lits = new VecInt();
		Vec<BigInteger> coeffs = new Vec<>();
		for (int i = 0; i < objective.length; i++) {
			lits.push(i + 1);
			coeffs.push(BigInteger.valueOf(objective[i]));
		}
		solver.setObjectiveFunction(new ObjectiveFunction(lits, coeffs));
		return solver;
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void enumeratorsGiveTheBestValueFirst() throws TimeoutException {
		List<Integer> values = new ArrayList<>();
		// Records each value in the order the enumerator reports it. List.add returns true, which
		// becomes the listener's result.
		BiFunction<int[], BigInteger, Boolean> listener = (model, value) -> values.add(value.intValue());
		// With the objective 3 x1 + x2 + 2 x3 the models are worth 3, 5, 1 and 6.
		MinModelEnumerator min = new MinModelEnumerator(solver(3, 1, 2));
		min.addListener(listener);
		min.enumerate();
		// Traced: -x1 x2 -x3 gives 1, -x1 x2 x3 gives 0 + 1 + 2 = 3, x1 -x2 x3 gives 5, and x1 x2
		// x3 gives 6.
		assertEquals(List.of(1, 3, 5, 6), values);

		values.clear();
		MaxModelEnumerator max = new MaxModelEnumerator(solver(3, 1, 2));
		max.addListener(listener);
		max.enumerate();
		assertEquals(List.of(1, 3, 5, 6), values);

		// Negative weights: -3 x1 + 4 x2 - 2 x3 gives 2, -5, 4 and -1.
		values.clear();
		TestMinModelEnumerator negative = new TestMinModelEnumerator(solver(-3, 4, -2));
		negative.addListener(listener);
		negative.enumerate();
		// Traced: x1 -x2 x3 gives -3 - 2 = -5, x1 x2 x3 gives -1, -x1 x2 x3 gives 4 - 2 = 2, and
		// -x1 x2 -x3 gives 4.
		assertEquals(List.of(-5, -1, 2, 4), values);
	}
}
