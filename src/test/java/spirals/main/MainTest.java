package spirals.main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * Feeds command lines to the console and reads what it prints on stdout and stderr.
 */
public class MainTest {

	static final String DIR = "src/test/resources/";

	static String run(String... lines) throws IOException {
		InputStream in = System.in;
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(buffer, true);
		try {
			System.setIn(new ByteArrayInputStream(String.join("\n", lines).getBytes()));
			System.setOut(capture);
			System.setErr(capture);
			Main.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
			System.setErr(err);
		}
		return buffer.toString().replaceAll(" +\n", "\n").replaceAll(" +", " ");
	}

	@Test
	void loadCountAndSolveWithK() throws IOException {
		assertEquals("4\n[\n -x1 x2 -x3\n -x1 x2 x3\n x1 -x2 x3\n x1 x2 x3\n]\n",
				run("d = load_ddnnf(\"" + DIR + "f.nnf\", 3)",
						"",
						"print count(d)",
						"print solve(d, 4)"));
	}
}
