/*
 * Runs a line-by-line interpreter for a small command language: each line read from standard input
 * is lexed and parsed with the ANTLR api grammar and then evaluated by this visitor. Variables
 * bound by assignment live in the assignement map and persist from line to line. Most function
 * calls are resolved by the type of their first argument and forwarded to the execute method of a
 * CNF, dDNNF, weighting or mapping facade. A handful of names are built in: they load files,
 * create weightings and mappings, or compile a CNF to a dDNNF by running the external d4 program
 * inside a temporary directory that init creates.
 */
package spirals.main;

import btree4j.utils.io.FileUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenFactory;
import org.antlr.v4.runtime.UnbufferedTokenStream;

import spirals.main.api.antlr4.apiBaseVisitor;
import spirals.main.api.antlr4.apiLexer;
import spirals.main.api.antlr4.apiParser;

public class Main extends apiBaseVisitor<Object> {
    /**
     * Set by init; parseArgs and main rely on it before any compile happens.
     */
    private File dir;
    /**
     * Stays null unless --path-to-d4 is given; getD4 then falls back to the bundled Linux binary.
     */
    private String pathToD4 = null;

    /**
     * Ends the process with status 0 after printing, including when it is reached from an error.
     */
    public void usage() {
        System.out.println("Usage: java -jar decision-DNNF-1.0-alpha.jar [OPTIONS]");
        System.out.println("OPTIONS:");
        System.out.println("  --help       print this help ");
        System.out.println("  --path-to-d4 PATH       define where to find d4 ");
        System.exit(0);
    }

    /**
     * Options are scanned left to right; --path-to-d4 takes the next word, so "--path-to-d4
     * /opt/d4 --help" sets the path and then prints usage.
     */
    public void parseArgs(String[] args) {
        int i = 0;
        while (i < args.length) {
            if (args[i].equals("--path-to-d4")) {
                if (i + 1 < args.length) {
                    i++;
                    pathToD4 = args[i];
                    i++;
                } else {
                    System.err.println("Wrong usage of options: --path-to-d4");
                    usage();
                }
            } else if (args[i].equals("--help")) {
                usage();
            } else {
                // Ignore unknown options
                i++;
            }
        }
    }

    /**
     * init runs before parseArgs so that the temporary directory exists whatever the options are.
     */
    public static void main(String args[]) throws IOException {
        Main main = new Main();
        main.init();
        main.parseArgs(args);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset().name()));
        String line;
        // One command per line until end of input; an IOException from a line is printed and the
        // loop moves on to the next line.
        while ((line = in.readLine()) != null) {
            try {
                main.execute(line);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * dir is a new directory of this session's own, so no other user can place files in it. Files
     * registered later with deleteOnExit are deleted first at exit. The directory, registered here,
     * is therefore removed after the files inside it.
     */
    public void init() {
        File tmpDir = FileUtils.getTempDir();
        if (!tmpDir.exists()) {
            throw new RuntimeException("TempDir doesn't exists");
        }
        try {
            dir = Files.createTempDirectory(tmpDir.toPath(), "dDNNF").toFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        dir.deleteOnExit();
    }

    /**
     * The binary is copied out of the jar only when it is not there yet, so later compile calls in
     * the same session reuse it.
     */
    private File unpackD4Linux() {
        File d4Bin = new File(dir, "d4_linux");

        try (InputStream d4 = getClass().getResourceAsStream("/d4_linux")) {
            if (!d4Bin.exists()) {
                Files.copy(d4, d4Bin.toPath(), StandardCopyOption.REPLACE_EXISTING);
                d4Bin.deleteOnExit();
            }
            // The executable flag is set on every call, whether or not the file was just copied.
            d4Bin.setExecutable(true);
            return d4Bin;

        } catch (IOException e) {
            // Returns null after the message; compile passes that null on to the script.
            System.err.println("Error while loading d4: " + e);
        }
        return null;
    }

    /**
     * A given path takes precedence; the bundled binary is used only when no path was given and
     * the OS name is exactly "linux".
     */
    public File getD4() {
        if (pathToD4 == null && System.getProperty("os.name").toLowerCase().equals("linux")) {
            return unpackD4Linux();
        } else if (pathToD4 != null && new File(pathToD4).exists()) {
            return new File(pathToD4);
        }

        System.err.println("Error: Unknown path to d4.");
        usage();
        return null; //Unreachable
    }



    /**
     * Variable name to value, shared by every line of the session; reassigning a name replaces its
     * value.
     */
    Map<String, Object> assignement = new HashMap<String, Object>();

    /**
     * The line is read through a fresh lexer and parser each time, so state is carried from one
     * line to the next only through assignement.
     */
    public Object execute(String input_data) throws IOException {
        InputStream is = new ByteArrayInputStream(input_data.getBytes());
        Reader isr = new InputStreamReader(is, Charset.defaultCharset().name());
        CharStream input = CharStreams.fromReader(isr);

        apiLexer lexer = new apiLexer(input);
        // The factory makes each token keep its own copy of its text, as the unbuffered token
        // stream below does not keep past tokens.
        lexer.setTokenFactory(new CommonTokenFactory(true));
        apiParser parser = new apiParser(new UnbufferedTokenStream<>(lexer));
        return visitApi(parser.api());
    }

    @Override
    public Object visitApi(apiParser.ApiContext ctx) {
        return visitChildren(ctx);
    }


    @Override
    public Object visitCommandPrintVar(apiParser.CommandPrintVarContext ctx) {
        // Printing relies on the value's toString; an unknown name goes to stderr and nothing is
        // printed on stdout.
        String var = ctx.ID().getText();
        if (assignement.containsKey(var)) {
            System.out.println(assignement.get(var));
        } else {
            System.err.println("Undefined variable: " + var);
        }
        return null;
    }

    @Override
    public Object visitCommandPrintFunc(apiParser.CommandPrintFuncContext ctx) {
        Object res = ctx.function_call().accept(this);
        // A list prints one element per indented line between bracket lines; any other result,
        // null included, prints on one line.
        if (res instanceof List<?> list) {
            System.out.println("[");
            for (Object e : list) {
                System.out.println("  " + e);
            }
            System.out.println("]");
        } else {
            System.out.println(res);
        }
        return null;
    }

    @Override
    public Object visitCommandAsign(apiParser.CommandAsignContext ctx) {
        String var = ctx.ID().getText();
        // The result is stored even when it is null, so a later print of this name shows "null"
        // instead of an undefined-variable error.
        assignement.put(var, visitFunction_call(ctx.function_call()));
        return null;
    }

    @Override
    public Object visitCommandCall(apiParser.CommandCallContext ctx) {
        // The result is discarded by the caller; only the side effects of the call remain.
        return visitFunction_call(ctx.function_call());
    }

    @Override
    public Object visitFunction_call(apiParser.Function_callContext ctx) {
        // The built-in names below read their arguments as literals through the visitors, so an id
        // argument gives its own text, not the value bound to it.
        String function = ctx.ID().getText();

        /*
         * Special case for compiling
        */
        if (function.equals("compile")) {
            // The argument is read as a variable name and looked up in assignement. Anything but an
            // id bound to a CnfFacade goes on to the dispatch below, which reports it.
            Object cnf = ctx.arg().isEmpty() ? null : assignement.get(ctx.arg(0).accept(this));
            if (cnf instanceof CnfFacade) {
                return compile((CnfFacade)cnf);
            }
        }

        if(function.equals("load_ddnnf")) {
            try {
                // The first argument must be a string literal path and the second an integer
                // literal variable count.
                return new DdnnfFacade((String)ctx.arg(0).accept(this), (BigInteger)ctx.arg(1).accept(this));
            } catch (IOException e) {
                System.err.println("Error loading the dDNNF: " + e.getMessage());
                return null;
            }
        }

        if(function.equals("load_cnf")) {
            return new CnfFacade((String)ctx.arg(0).accept(this));
        }

        if(function.equals("new_weighting")) {
            // The integer literal is passed on unchanged; how a weighting uses it is up to
            // WeightingFacade.
            return new WeightingFacade((BigInteger)ctx.arg(0).accept(this));
        }

        if(function.equals("new_mapping")) {
            return new MappingFacade((BigInteger)ctx.arg(0).accept(this));
        }

        // All the non-special case
        LinkedList<Object> args = parseArgs(ctx.arg());
        if(args == null) {
            return null;
        }

        // The first argument's type picks the receiver, and the remaining arguments go on as a
        // view of the same list, without a copy.
        if(args.peekFirst() instanceof WeightingFacade) {
            return ((WeightingFacade)args.get(0)).execute(function, args.subList(1, args.size()));
        }

        if(args.peekFirst() instanceof MappingFacade) {
            return ((MappingFacade)args.get(0)).execute(function, args.subList(1, args.size()));
        }

        if(args.peekFirst() instanceof DdnnfFacade) {
            return ((DdnnfFacade)args.get(0)).execute(function, args.subList(1, args.size()));
        }

        if(args.peekFirst() instanceof CnfFacade) {
            return ((CnfFacade)args.get(0)).execute(function, args.subList(1, args.size()));
        }

        // Reached when the first argument is a plain value such as a string or integer, or when
        // there are no arguments; this message goes to stdout.
        System.out.println("Unknown method: "+function);
        return null;
    }


    /**
     * Literal arguments are converted by visitInteger, visitString or visitBoolean; only ids are
     * looked up.
     */
    private LinkedList<Object> parseArgs(List<apiParser.ArgContext> argsCtx) {
        LinkedList<Object> args = new LinkedList<Object>();
        for(apiParser.ArgContext c : argsCtx) {
            // An unbound id stops the whole call, so f(x, 3) with x unknown returns null without
            // calling f.
            if(c instanceof apiParser.IdContext) {
                String id = (String)c.accept(this);
                if(!assignement.containsKey(id)) {
                    System.err.println("Unknown id: "+id);
                    return null;
                }
                args.addLast(assignement.get(id));
            }
            else {
                args.addLast(c.accept(this));
            }
        }
        return args;
    }

    /**
     * Compile the content of the cnf file to a dDNNF
     * @param cnf
     */
    private DdnnfFacade compile(CnfFacade cnf) {
        File srcFile = new File(cnf.inputFile);

        // The random suffix keeps successive compiles in the same session from writing to the same
        // file.
        File tmpFile = new File(dir, "dDNNF-" + new Random().nextDouble() + ".nnf");

        try {
            File d4Bin = getD4();
            if (d4Bin == null) {
                return null;
            }

            // d4 is given the CNF path, asked for a decision-DNNF, and told where to write the
            // result.
            ProcessBuilder builder = new ProcessBuilder(d4Bin.toString(),
                    srcFile.getAbsolutePath(),
                    "-dDNNF",
                    "-out=" + tmpFile.getAbsolutePath());
            // d4's messages are dropped: an unread pipe would stop d4 once its buffer is full.
            builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);

            Process p = builder.start();
            // The output file is read only after d4 has exited, so the parser never sees a file
            // that is still being written.
            p.waitFor();
            // Registered after d4 runs, so at exit it is deleted before the directory registered
            // in init.
            tmpFile.deleteOnExit();

            // The variable count comes from the CNF header, read again through getNbVariables,
            // because the .nnf parser needs it.
            return new DdnnfFacade(tmpFile.getAbsolutePath(), BigInteger.valueOf(cnf.getNbVariables()));
        } catch (IOException e) {
            // Either failure prints its stack trace and compile then returns null.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String visitId(apiParser.IdContext ctx) {
        return ctx.getText();
    }

    @Override
    public BigInteger visitInteger(apiParser.IntegerContext ctx) {
        // The literal text is parsed whole, so "42" becomes 42 with no size limit.
        return new BigInteger(ctx.getText());
    }

    @Override
    public Object visitString(apiParser.StringContext ctx) {
        // Drops the first and last characters, the quotes, so "\"a.cnf\"" becomes a.cnf; escape
        // sequences inside are left as written.
        return ctx.getText().substring(1, ctx.getText().length() - 1);
    }

    @Override
    public Boolean visitBoolean(apiParser.BooleanContext ctx) {
        // Only the false keyword gives false; every other boolean literal counts as true.
        if (ctx.KW_FALSE() != null) {
            return false;
        }
        return true;
    }

}
