/*
 * Drives the console end to end: each test joins script lines into stdin, runs Main.main with
 * stdout and stderr sent to one shared buffer, and compares the normalized text with an expected
 * listing. runWith saves the three standard streams first and restores them in a finally block, so
 * later tests get the real console back even when Main throws. The tests read their input files
 * from DIR.
 */
package spirals.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Feeds command lines to the console and reads what it prints on stdout and stderr.
 */
public class MainTest {

	static final String DIR = "src/test/resources/";

	static String run(String... lines) throws IOException {
		return runWith(new String[0], lines);
	}

	static String runWith(String[] args, String... lines) throws IOException {
		InputStream in = System.in;
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(buffer, true);
		try {
			// Lines are joined with "\n" and no newline follows the last one, so the final command
			// ends at end of input.
			System.setIn(new ByteArrayInputStream(String.join("\n", lines).getBytes()));
			System.setOut(capture);
			// Both streams write to the same buffer, so error messages and printed values
			// interleave in the order they were written, as namesAndErrors expects.
			System.setErr(capture);
			Main.main(args);
		} finally {
			System.setIn(in);
			System.setOut(out);
			System.setErr(err);
		}
		// Spaces before a newline are dropped, then runs of spaces shrink to one: "x1  x2 \n"
		// becomes "x1 x2\n", while the single leading space of " -x1" inside a listing stays.
		return buffer.toString().replaceAll(" +\n", "\n").replaceAll(" +", " ");
	}

	@Test
	void loadCountAndSolveWithK() throws IOException {
		// The blank input line prints nothing; count gives 4, solve(d) gives one model, and
		// solve(d, 4) lists all four between "[" and "]".
		assertEquals("4\n-x1 x2 -x3\n[\n -x1 x2 -x3\n -x1 x2 x3\n x1 -x2 x3\n x1 x2 x3\n]\n",
				run("d = load_ddnnf(\"" + DIR + "f.nnf\", 3)",
						"",
						"print count(d)",
						"print solve(d)",
						"print solve(d, 4)"));
	}

	@Test
	void namesAndErrors() throws IOException {
		// Assignments print nothing, and each failing command prints one message while the session
		// goes on; "print count(zz)" yields both "Unknown id: zz" and then "null".
		assertEquals("-x1 x2 -x3\n"
				+ "Unknown id: zz\nnull\n"
				+ "Undefined variable: z\n"
				+ "Unknown method: foo\n"
				+ "Unknown method: foo\n"
				+ "Unknown id: zz\n"
				+ "Incorrect call to compile_topk_models(dDNNF d, Weighting w, String opt, int k)\n",
				run("d = load_ddnnf(\"" + DIR + "f.nnf\", 3)",
						"x = solve(d)",
						"print x",
						"print count(zz)",
						"print z",
						"foo(d)",
						"foo()",
						"compile(zz)",
						"w = new_weighting(3)",
						"compile_topk_models(d, w, \"min\")"));
	}

	/**
	 * Order and duplicates are dropped, so model listings compare equal whatever order they are
	 * enumerated in.
	 */
	static Set<String> lines(String output) {
		return new HashSet<>(Arrays.asList(output.split("\n")));
	}

	@Test
	void compiledCnfHasTheModelsOfTheCnf() throws IOException {
		// x4 is in no clause: the solver enumerates the 4 models over x1..x3, and the compiled
		// circuit has each of them with x4 false and with x4 true.
		String enumerated = run("c = load_cnf(\"" + DIR + "free.cnf\")", "print solve(c, 8)");
		String compiled = run("c = load_cnf(\"" + DIR + "free.cnf\")", "d = compile(c)", "print count(d)",
				"print solve(d, 8)");
		assertEquals("8", compiled.substring(0, compiled.indexOf('\n')));
		Set<String> models = lines(compiled.substring(compiled.indexOf('\n') + 1));
		// The 8 models plus the "[" and "]" lines give 10 distinct lines.
		assertEquals(8 + 2, models.size());
		Set<String> projected = new HashSet<>();
		// Removing a trailing " x4" or " -x4" folds each pair of compiled models into one model
		// over x1..x3; the bracket lines pass through unchanged.
		models.forEach(m -> projected.add(m.replaceAll(" -?x4$", "")));
		assertEquals(lines(enumerated), projected);
		// The 4 enumerated models plus the two brackets give 6, so the enumeration found exactly
		// 4.
		assertEquals(4 + 2, lines(enumerated).size());
	}

	@Test
	void compileWithATalkativeD4() throws IOException {
		// This d4 writes 1 MB on stdout before it compiles, more than a pipe holds.
		Path d4 = Files.createTempFile("d4", ".sh");
		// exec replaces the shell, so the stub runs with the same stdout and arguments and its
		// exit status becomes the script's.
		Files.writeString(d4, "#!/bin/sh\nhead -c 1000000 /dev/zero\nexec "
				+ Paths.get("stubs/d4_linux").toAbsolutePath() + " \"$@\"\n");
		d4.toFile().setExecutable(true);
		d4.toFile().deleteOnExit();
		// The call runs in another thread and is cut off after 30 seconds, so a console that
		// stalls on a full pipe fails the test instead of hanging it.
		String out = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> runWith(
				new String[] { "--path-to-d4", d4.toString() },
				"c = load_cnf(\"" + DIR + "free.cnf\")", "d = compile(c)", "print count(d)"));
		// Only the count is printed: none of the million bytes d4 wrote reach the captured output.
		assertEquals("8\n", out);
	}
}
