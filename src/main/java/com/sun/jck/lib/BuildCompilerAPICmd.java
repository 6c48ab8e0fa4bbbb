/*
 * Runs a compiler-API build through a task executor instead of directly. The command line is split
 * into task, test and test-source argument groups, and the remaining arguments select a task
 * manager. The test-source URIs are normalized, and a Task is built whose sources are those URIs
 * and whose call delegates to the run overload that takes the manager and the two argument lists.
 * Executor failures become a failed status; any other throwable becomes an error status.
 */
package com.sun.jck.lib;

import com.sun.javatest.Status;
import com.sun.jck.lib.execonce.Executor;
import com.sun.jck.lib.execonce.ExecutorException;
import com.sun.jck.lib.execonce.Factory;
import com.sun.jck.lib.execonce.Failure;
import com.sun.jck.lib.execonce.Task;
import com.sun.jck.lib.multijvm.group.ExecCmd;
import com.sun.jck.lib.multijvm.group.TaskManager;
import com.sun.jck.lib.multijvm.group.util.ArgMap;

import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class BuildCompilerAPICmd extends ExecCmd {

	private Executor<Status> executor = Factory.getStatusExecutor();

	private void normalize(List<String> uris) throws URISyntaxException
	{
		for (int i = 0; i < uris.size(); i++)
		{
			String uri = uris.get(i);
			// Each entry is rewritten in place, so a URI like "a/./b/../c" becomes "a/c"; a
			// malformed entry throws URISyntaxException, which the outer catch reports as an
			// error.
			uris.set(i, new URI(uri).normalize().toString());
		}
	}

	@Override
	public Status run(String[] args, final PrintWriter out, final PrintWriter err) {
		try {
			ArgMap<Key> am = new ArgMap<Key> (args,
					Key.TASK, Key.TEST, Key.TESTSOURCE);
			List<String> other = am.getUnmapped();
			final List<String> taskArgs = am.get(Key.TASK);
			final List<String> testArgs = am.get(Key.TEST);
			// The source list is copied into a list owned here because normalize replaces its
			// entries with set.
			final ArrayList<String> testsrcArgs = new ArrayList<String>(am.get(Key.TESTSOURCE));
			final TaskManager manager = getManager(other);

			normalize(testsrcArgs);

			Task<Status> task = new Task<Status>() {

				public ArrayList<String> getSources()
				{
					return testsrcArgs;
				}

				public Status call() throws Exception {
					try {
						return BuildCompilerAPICmd.this.run(manager, taskArgs, testArgs, out, err);
					} catch (Throwable t) {
						// Any throwable, errors included, is wrapped so that it reaches the
						// executor as an ExecutorException.
						throw new ExecutorException(t);
					}
				}
			};

			try {
				return executor.run(task);
			} catch (Failure f) {
				f.printStackTrace(err);
				return Status.failed(f.getMessage());
			}
		} catch (Throwable t) {
			if (t instanceof InterruptedException) {
				// The thread's interrupt flag is restored so that callers still see the
				// interruption after it has been turned into an error status.
				Thread.currentThread().interrupt();
			}
			t.printStackTrace(err);
			return Status.error("Unexpected: " + t);
		}
	}
}
