/*
 * Compiles test sources through the javax.tools compiler API from a command-line-style argument
 * list. decodeArg parses the options into instance fields, and everything after the last
 * recognized option becomes the source list. run then picks a compiler, by class name through
 * ServiceLoader or else the system compiler, and lets doCompile set the file manager's locations,
 * attach reflectively loaded annotation processors and call the task. A Collector prints each
 * distinct diagnostic once and counts errors. getCommandLine turns the same parsed fields back
 * into an equivalent javac command line. The fields persist on the instance, so the -A options
 * from repeated decoding accumulate in the same map.
 */
package com.sun.jck.lib;

import com.sun.javatest.Command;
import com.sun.javatest.Status;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.StringTokenizer;

import javax.annotation.processing.Processor;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticListener;
import javax.tools.JavaCompiler;
import javax.tools.JavaCompiler.CompilationTask;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

/**
 * Class that runs currently configured javax.tools.JavaCompiler
 * compiler API
 */
public class CompilerAPICommand extends Command implements ScriptGenCommand {

	/**
	 * This is the result when the compilation task reports success; COMPILATION_FAILED is the
	 * result otherwise.
	 */
	protected static final Status COMPILATION_PASSED = Status
			.passed("Compilation successful");

	protected static final Status COMPILATION_FAILED = Status
			.failed("Compilation failed");

	/**
	 * The raw string is kept for getCommandLine, while cpList holds the same path split into
	 * files.
	 */
	private String classPath;
	protected String outDir;

	private String srcOutDir;

	private String processor;

	private String[] testSource;

	private List<String> otherOpts;



	/**
	 * Holds the -A options; an option written without "=" maps to null.
	 */
	private Map<String, String> processorOpts = new HashMap<String, String>();

	private String compilerClass;

	/**
	 * When set, the entries of testSource are passed to the compiler as class names rather than as
	 * source files.
	 */
	private boolean inputClassMode = false;

	// test source dir and paths
	private String srcDir;


	/**
	 * List of files that represents classpath
	 */
	protected List<? extends File> cpList;

	protected final void decodeAllArgs(String args[]) {
		// Each decodeArg call reports how many entries it consumed; a count of zero is rejected so
		// that the loop cannot stall on one argument.
		for (int i = 0; i < args.length; ) {
			int used = decodeArg(args, i);
			if (used == 0) {
				throw new IllegalArgumentException("Could not recognize argument: " + args[i]);
			}
			i += used;
		}
	}

	/**
	 * Decode single argument from command line parameters. It may consume more than one parameter.
	 * @param args arguments
	 * @param curPos current indix in array of arguments
	 * @return number of consumed arguments
	 */
	protected int decodeArg(String[] args, int curPos) {
		// Options that take a value need a following element; a trailing "-d" with nothing after
		// it falls through to the last branch and becomes a source name.
		if ((args[curPos].equals("-cp") || args[curPos].equals("-classpath")) &&
                curPos + 1 < args.length) {
			this.classPath = args[curPos+1];
			this.cpList = splitLocation(classPath, File.pathSeparator);
			return 2;
		} else if (args[curPos].equals("-d") &&
                curPos + 1 < args.length) {
			this.outDir = args[curPos+1];
			return 2;
		} else if (args[curPos].equals("-srcDir") &&
                curPos + 1 < args.length) {
			this.srcDir = args[curPos+1];
			return 2;
		} else if (args[curPos].equals("-s") &&
                curPos + 1 < args.length) {
			this.srcOutDir = args[curPos+1];
			return 2;
		} else if (args[curPos].equals("-processor") &&
                curPos + 1 < args.length) {
			this.processor = args[curPos+1];
			return 2;
		} else if (args[curPos].startsWith("-A")) {
			// "-Afoo=bar" stores foo mapped to bar, and "-Afoo" stores foo mapped to null.
			int index = args[curPos].indexOf('=');
			if (index == -1) {
				processorOpts.put(args[curPos].substring(2), null);
			} else {
				processorOpts.put(args[curPos].substring(2, index), args[curPos].substring(index + 1));
			}
			return 1;
		} else if (args[curPos].equals("-class") &&
                curPos + 1 < args.length) {
			this.compilerClass = args[curPos+1];
			return 2;
		} else if (args[curPos].startsWith("-inputClassMode") &&
                curPos < args.length) {
			this.inputClassMode = true;
			return 1;
		} else if (args[curPos].equals("-optStart") &&
                curPos + 1 < args.length) {

			// With "-optStart -g -nowarn -optEnd" at position 0, endIndex is 3 and otLen is 2; the
			// options -g and -nowarn are kept and 4 arguments are consumed.
			int endIndex = simpleSearch(args, "-optEnd", curPos);
			if (endIndex == -1) {
				throw new IllegalArgumentException("-optStart without -optEnd");
			}
			if (endIndex <= curPos-1) {
				throw new IllegalArgumentException("Invalid position -optEnd");
			}
            int otLen = endIndex - curPos - 1;
            String[] ot = new String[otLen];
            System.arraycopy(args, curPos + 1, ot, 0, otLen);
            otherOpts = Arrays.asList(ot);

			return 2 + otLen;
		} else {
			// The first unrecognized argument and everything after it become the sources, so
			// options placed after a source file are treated as sources too.
			this.testSource = new String[args.length - curPos];
			System.arraycopy(args, curPos, testSource, 0, args.length - curPos);
			return args.length - curPos;
		}
	}

	private static int simpleSearch(String[] a, String key, int from) {
		// A linear search that returns the index of the first exact match at or after from, or -1.
		for (int i = from; i < a.length; i++) {
			if (key.equals(a[i])) return i;
		}
		return -1;
	}

	public void printArgs() {
		System.out.println("classPath="+classPath);
		System.out.println("outDir="+outDir);
		System.out.println("srcOutDir="+srcOutDir);
		System.out.println("processor="+processor);
		System.out.println("processorOpts="+processorOpts);
		System.out.println("otherOptions="+otherOpts);

		System.out.println("compilerClass="+compilerClass);
		System.out.println("testSource="+Arrays.toString(testSource));
		System.out.println("srcDir="+srcDir);
		System.out.println("inputClassMode="+inputClassMode);

	}

	protected JavaCompiler getCompiler() {
		// With -class, the first ServiceLoader provider whose class name matches exactly is used;
		// otherwise the platform's system compiler is used, and its absence is a RuntimeException.
		if (compilerClass != null) {
			ServiceLoader<JavaCompiler> compilers = ServiceLoader.load(JavaCompiler.class);
			for (JavaCompiler compiler : compilers) {
				if (compilerClass.equals(compiler.getClass().getName())) {
					return compiler;
				}
			}
			throw new IllegalArgumentException("Compiler class is not found: className=" + compilerClass +
                    " loader=" + compilers);
		} else {
			JavaCompiler defCompiler = ToolProvider.getSystemJavaCompiler();
			if (defCompiler == null) {
				throw new RuntimeException("Default compiler is not available");
			}
			return defCompiler;
		}
	}

	private static List<? extends File> splitLocation(String pathStr, String separator) {
		ArrayList<File> files = new ArrayList<File>();
		// StringTokenizer skips empty elements, so "a.jar::b" split on ":" gives the files a.jar
		// and b.
		StringTokenizer tk = new StringTokenizer(pathStr, separator);
		while (tk.hasMoreElements()) {
			files.add(new File((String)tk.nextElement()));
		}
		return files;
	}

	private static URL[] filesToURLs(Iterable<? extends File> files) throws MalformedURLException {
		ArrayList<URL> list = new ArrayList<URL>();
		for (File f : files) {
			list.add(f.toURI().toURL());
		}
		return list.toArray(new URL[0]);
	}

	/**
	 * This method initializes JavaCompiler api and perform compilation, returns status of compilation
	 */
	public Status run(String args[], PrintWriter out, PrintWriter err) {
		// This call sits outside the try, so an unrecognized argument propagates as
		// IllegalArgumentException instead of becoming an error status.
		decodeAllArgs(args);
		try {
			JavaCompiler compiler = getCompiler();
			StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null);
			try {
				return doCompile(compiler, fileManager, err) ? COMPILATION_PASSED : COMPILATION_FAILED;
			} finally {
				// The file manager is closed even when compilation throws.
				fileManager.close();
			}
		} catch (Throwable fault) {
			fault.printStackTrace(err);
			return Status.error(fault.toString());
		}
	}

	protected class Collector implements DiagnosticListener<JavaFileObject> {
		private Set<String> messages = new HashSet<String>();
		private int errorCount = 0;
		private PrintWriter err;
		public Collector(PrintWriter err) {
			this.err = err;
		}

		public void clear() {
			messages.clear();
			errorCount = 0;
		}

		public void report(Diagnostic<? extends JavaFileObject> diagnostic) {
			// Notes are printed every time and never recorded; any other diagnostic is printed and
			// counted only the first time its text is seen, so a repeated error counts once.
			if (diagnostic.getKind() == Diagnostic.Kind.NOTE || messages.add(diagnostic.toString())) {
				err.println(diagnostic.toString());
				if (diagnostic.getKind() == Diagnostic.Kind.ERROR) {
					++errorCount;
				}
			}
		}

		public void printSummary() {
			if (errorCount > 0) {
				err.println("Number of errors: " + errorCount);
			}
		}

		/**
		 * Only prints a warning when the task result and the error count disagree; the returned
		 * status is not changed.
		 */
		public void checkDiagnostics(boolean wasSucceed) {
			if (wasSucceed) {
				if (errorCount > 0) {
					err.println("WARNING! Compilation succeed but an error has been recieved");
				}
			} else {
				if (errorCount == 0) {
					err.println("WARNING! Compilation failed but no errors have been recieved");
				}
			}
		}
	}


	/**
	 * Method performs compilation
	 *
	 * @param compiler java compilation API compiler
	 * @param fileManager file manager for new compilation
	 * @param out Print writer for outputting log messages
	 * @return true if compilation was successful
	 * @throws IOException
	 */
	protected boolean doCompile(JavaCompiler compiler,
							 StandardJavaFileManager fileManager,
							 PrintWriter out) throws IOException {
		// Holding the manager's lock across the location changes and the compile keeps callers
		// that share one manager from interleaving their settings.
		synchronized(fileManager) {
			Iterable<? extends JavaFileObject> compUnits = null;
			List<String> classNames = null;
			if (inputClassMode) {
				classNames = Arrays.asList(testSource);
			} else {
				compUnits = getCompilationUnits(fileManager);
			}
			// The classpath also serves as the processor path, but only when -processor was given.
			if (cpList != null) {
				fileManager.setLocation(StandardLocation.CLASS_PATH, cpList);
				if (processor != null) {
					fileManager.setLocation(StandardLocation.ANNOTATION_PROCESSOR_PATH, cpList);
				}
			}
			if (outDir != null) {
				fileManager.setLocation(StandardLocation.CLASS_OUTPUT, Collections.singleton(new File(outDir)));
			}

			if (srcOutDir != null) {
				fileManager.setLocation(StandardLocation.SOURCE_OUTPUT, Collections.singleton(new File(srcOutDir)));
			}

			Collector c = new Collector(out);
			// A null options list means no extra options, and exactly one of classNames and
			// compUnits is non-null, depending on inputClassMode.
			CompilationTask compTask = compiler.getTask(out, fileManager, c, this.otherOpts, classNames, compUnits);
			if (processor != null) {
				compTask.setProcessors(getProcessors());
			}
			boolean passed = compTask.call();
			c.printSummary();
			c.checkDiagnostics(passed);
			return passed;
		}
	}

	/**
	 * Gets java file objects
	 * @param fileManager
	 * @return
	 */
	protected Iterable<? extends JavaFileObject> getCompilationUnits(
			StandardJavaFileManager fileManager) {
		if (srcDir == null) {
			// Without -srcDir the source names are used as given; with it, each name is resolved
			// against that directory.
			return fileManager.getJavaFileObjectsFromStrings(Arrays.asList(testSource));
		} else {
			List<File> f = new ArrayList<File>();
			for (String fname : testSource) {
				f.add(new File(srcDir, fname));
			}
			return fileManager.getJavaFileObjectsFromFiles(f);
		}
	}


	public static void main(String[] args)
	{
		PrintWriter out = new PrintWriter(System.out);
		PrintWriter err = new PrintWriter(System.err);

		Status s;
		try {
			s = new CompilerAPICommand().run(args, out, err);
		} finally {
			out.close();
			err.close();
		}

		// Exit code 0 means passed, 1 means failed, and 2 covers error or any other status; the
		// writers are closed first so that their output is flushed.
		if (s.isPassed()) {
			System.exit(0);
		} else if (s.isFailed()) {
			System.exit(1);
		} else {
			System.exit(2);
		}
	}

	protected List<? extends Processor> getProcessors() {
		try {
			ArrayList<Processor> pl = new ArrayList<Processor>();
			ClassLoader ld;
			if (cpList != null) {
				// Processors load through a class loader over the classpath entries, with this
				// class's loader as parent, or through this class's loader when no classpath was
				// given.
				ld = new URLClassLoader(filesToURLs(cpList), getClass().getClassLoader());
			} else {
				ld = getClass().getClassLoader();
			}
			// Several processor class names can be separated by ";"; each is created through its
			// no-argument constructor, and any failure is rethrown with the processor and option
			// settings in the message.
			for (String p : processor.split(";")) {
				Class<?> cls = ld.loadClass(p);
				Processor o = (Processor)cls.newInstance();
				setProcessorOptions(o);
				pl.add(o);
			}
			return pl;
		} catch (Exception e) {
			throw new IllegalArgumentException("Error initilizing processors " +
					"(processor=" + processor + ";processorOpts="+processorOpts+")", e);
		}

	}

	private void setProcessorOptions(Processor p) throws ClassNotFoundException,
            NoSuchMethodException,
            IllegalAccessException,
            InvocationTargetException
	{
		Class[] params = new Class[1];
		params[0] = Class.forName("java.util.Map");
		try	{
			// A processor gets the option map only if it has a public setProcessorOpts(Map)
			// method; the map object itself is passed, and processors without that method are
			// skipped silently.
			Method setter = p.getClass().getMethod("setProcessorOpts", params);
			setter.invoke(p, processorOpts);
		} catch (NoSuchMethodException e) {
			// quiet
		}

	}

	public String[] getCommandLine(String[] args) {
		decodeAllArgs(args);
		ArrayList<String> argList = new ArrayList<String>();
		// The first element is a placeholder for the compiler command rather than a real path.
		argList.add("{{javac}}");
		if (classPath != null) {
			argList.add("-cp");
			argList.add(classPath);
		}
		if (outDir != null) {
			argList.add("-d");
			argList.add(outDir);
		}
		if (srcOutDir != null) {
			argList.add("-s");
			argList.add(srcOutDir);
		}
		if (processor != null) {
			argList.add("-processor");
			argList.add(processor);
		}
		// -A options that have no value are left out, and their order follows HashMap iteration.
		for (String procOpt: processorOpts.keySet()) {
			String procOptVal = processorOpts.get(procOpt);
			if (procOptVal != null) {
				argList.add("-A" + procOpt + "=" + procOptVal);
			}
		}
		if (otherOpts != null) {
			for (String o : otherOpts) {
				argList.add(o);
			}
		}
		// inputClassMode, -srcDir and -class are not reproduced, so the source names appear
		// exactly as they were given.
		for (String t : testSource) {
			argList.add(t);
		}
		return argList.toArray(new String[0]);
	}

	/**
	 * Whether the options between -optStart and -optEnd set a module source path.
	 */
	protected boolean isModuleSourcePathSet() {
		if (otherOpts != null) {
			for (String o : otherOpts) {
				// Both the two-token form and the "--module-source-path=" form are recognized.
				if (o.equals("--module-source-path") || o.startsWith("--module-source-path=")) {
					return true;
				}
			}
		}
		return false;
	}

	protected String[] getTestSource() {
		return testSource;
	}

	protected void setTestSource(String[] testSource) {
		this.testSource = testSource;
	}

}
