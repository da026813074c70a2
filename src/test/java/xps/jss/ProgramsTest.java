/*
 * Runs the command-line programs of the ddnnf and sat4j packages on test files and checks the
 * lines they print. run swaps System.out for a buffer only around the call and cuts the figures
 * after "time" so the expected lists stay fixed from run to run. The last test starts
 * EnumOptModelsLimits in a separate JVM with the same classpath and reads its merged stdout and
 * stderr.
 */
package xps.jss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import xps.jss.ddnnf.ComputeTopKSolStats;
import xps.jss.ddnnf.ComputeTopKValuesStats;
import xps.jss.ddnnf.Count;
import xps.jss.ddnnf.PointOutConfigurations;
import xps.jss.ddnnf.SampleKUS;
import xps.jss.sat4j.Enum10OptModels;
import xps.jss.sat4j.Enum10OptValues;

/**
 * nested.nnf has 10 models over 4 variables, 5 over the 3 it mentions; eleven.cnf (with a double
 * space and a blank line, as DIMACS files may have), x1 or ... or
 * x11, has 2047 models, and with all weights 1 their values are 1 to 11.
 */
public class ProgramsTest {

	static final String DIR = "src/test/resources/";

	/**
	 * Lets each program's static main, which may throw checked exceptions, be passed as a method
	 * reference.
	 */
	interface Program {
		void main(String[] args) throws Exception;
	}

	/**
	 * The printed lines, with the figures after "time" cut off.
	 */
	static List<String> run(Program program, String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(buffer, true));
			// Only stdout is captured; anything the program writes to stderr is not part of the
			// result.
			program.main(args);
		} finally {
			System.setOut(out);
		}
		List<String> lines = new ArrayList<>();
		// "Parsing time: 12" becomes "Parsing time:" and "Model 10: 0  time: 3" becomes "Model 10:
		// 0  time:", double space kept, since nothing else is normalized here.
		for (String line : buffer.toString().split("\n"))
			lines.add(line.replaceAll("time: .*", "time:"));
		return lines;
	}

	@Test
	void ddnnfPrograms() throws Exception {
		String nested = DIR + "nested.nnf";
		// Count prints the input path before the count of 10 over the 4 variables given.
		assertEquals(List.of(nested, "Count: 10", "Parsing time:", "Count time:", "Total time:"), run(Count::main, nested, "4"));
		assertEquals(List.of("Sample generated: 5", "Parsing time:", "Preparation time:", "Sampling time:"),
				run(SampleKUS::main, nested, "4", "5"));
		assertEquals(List.of("Configurations found: 5", "Parsing time:", "Preparation time:", "Sampling time:"),
				run(PointOutConfigurations::main, nested, "5"));
		List<String> stats = List.of("Parsing time:", "Smoothing time:", "Top time:", "Total time:");
		// For the same arguments both statistics programs print the same four timing lines and no
		// results.
		assertEquals(stats, run(ComputeTopKSolStats::main, nested, "4", "3", "5"));
		assertEquals(stats, run(ComputeTopKValuesStats::main, nested, "4", "3", "5"));
	}

	@Test
	void sat4jPrograms() throws Exception {
		String eleven = DIR + "eleven.cnf";
		List<String> models = run(Enum10OptModels::main, eleven, "1");
		assertEquals(12, models.size());
		// Index i holds the line for model i, so index 10 is the tenth model.
		assertEquals("Model 10: 0  time:", models.get(10));
		List<String> values = run(Enum10OptValues::main, eleven, "1");
		assertEquals(12, values.size());
		// With all weights 1 the values come out in increasing order from 1, so value i is printed
		// on line i.
		for (int i = 1; i <= 10; i++)
			assertEquals("Value " + i + ": " + i + "  time:", values.get(i));
	}

	@Test
	void enumOptModelsLimitsStopsAtItsTimeLimitOrItsModelLimit() throws Exception {
		// f.cnf has 4 models: a limit of 10 models counts them all, a limit of 2 stops at 2.
		for (String[] limitAndFound : new String[][] { { "10", "4" }, { "2", "2" } }) {
			// A child JVM from java.home with this test's classpath runs the class; stderr is
			// merged into stdout.
			Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
					"-cp", System.getProperty("java.class.path"), "xps.jss.sat4j.EnumOptModelsLimits", DIR + "f.cnf", "5", "1",
					limitAndFound[0]).redirectErrorStream(true).start();
			// waitFor with a timeout returns false if the child is still running, failing the test
			// rather than hanging it.
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
			String out = new String(p.getInputStream().readAllBytes());
			// The whole output is the failure message, so a mismatch shows what the program
			// printed.
			assertTrue(out.contains("#models found: " + limitAndFound[1] + "\nTotal time: "), out);
		}
	}
}
