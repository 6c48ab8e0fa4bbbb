/*
 * Makes sure a delegate Command's resource files are available before running it. run reads the
 * leading dash-prefixed options, then takes the next argument as the delegate class name and the
 * rest as its arguments. In memory mode the resources are passed to the delegate as extra
 * -resourcesBaseDir and -resource arguments. Otherwise, resources missing from the suite directory
 * are copied there by ResourceLoaderClient, the delegate runs, and the copied files are removed
 * afterwards unless the removing strategy is "no". Exceptions while loading or running the
 * delegate become a failed Status.
 */
package com.sun.jck.lib;

import com.sun.javatest.Command;
import com.sun.javatest.Status;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * Command-wrapper that loads required resource before executing command with delegated-command args
 */
public class ResourceLoaderCmd extends Command {
    private final Logger logger = Logger.getLogger(ResourceLoaderCmd.class.getCanonicalName());

    /**
     * @param   args                Command args, consists of:
     *                                  Command-wrapper args:
     *                                      "-suite" JCK path
     *                                      "-resourcesRemovingStrategy" no|filesOnly|filesAndParents
     *                                      "-resource" relative resource path (can be repeatable)
     *                                      "-loadResourcesIntoMemory" true|false (to switch between OnDisk and OnMemory resource loader)
     *                                  Delegate Command:
     *                                      delegate-command classname
     *                                      delegate-command-args
     * @param   log, ref            Print Writers for logging
     * @return  Status              Proxy Status for delegate-command
     * 
     */
    @Override
    public Status run(String[] allArgs, PrintWriter log, PrintWriter ref) {
        logger.fine(Arrays.toString(allArgs));
        // The TreeSet drops repeated -resource values and keeps them sorted, which fixes the order
        // of the extra arguments built in memory mode.
        final Set<String> resources = new TreeSet<>();

        int argsIndex = 0;
        String jckPath = null;
        String removingStrategy = null;
        Boolean removeResources = null;
        boolean loadIntoMemory = false;

        // Each option takes exactly one value: the key is read at argsIndex++, its value sits at
        // argsIndex, and the increment at the end of the loop skips past the value. For example,
        // "-suite /x Cmd a" leaves argsIndex at 2, pointing at Cmd. Parsing stops at the first
        // argument without a leading "-", so the delegate class name must follow the options.
        while (allArgs[argsIndex].startsWith("-")) {
            String key = allArgs[argsIndex++];
            switch (key) {
                case "-suite":
                    jckPath = ResourceLoaderCmd.validatedJCKPath(allArgs[argsIndex]);
                    break;
                case "-resourcesRemovingStrategy":
                    removingStrategy = ResourceLoaderCmd.validatedRemovingStrategy(allArgs[argsIndex]);
                    // Any strategy other than "no" turns removal on; "filesAndParents" also
                    // removes emptied parent directories later.
                    removeResources = removingStrategy.equals("no") ? false : true;
                    break;
                case "-resource":
                    resources.add(allArgs[argsIndex]);
                    break;
                case "-loadResourcesIntoMemory":
                    loadIntoMemory = Boolean.parseBoolean(allArgs[argsIndex]);
                    break;
                default:
                    // argsIndex has already moved past the key, so the unknown key is at argsIndex
                    // - 1.
                    throw new IllegalArgumentException("Unknown argument: " + allArgs[argsIndex - 1]);
            }
            argsIndex++;
        }

        // -suite and -resourcesRemovingStrategy are required; these checks throw
        // NullPointerException before the try, so a missing option is not turned into a Status.
        Objects.requireNonNull(jckPath);
        Objects.requireNonNull(removingStrategy);
        Objects.requireNonNull(removeResources);

        String delegateCommandClass = allArgs[argsIndex++];
        String[] delegateCommandArgs = new String[allArgs.length - argsIndex];
        System.arraycopy(allArgs, argsIndex, delegateCommandArgs, 0, delegateCommandArgs.length);

        try {
            Command command = (Command) Class.forName(delegateCommandClass).newInstance();
            // Memory mode neither checks the disk nor installs anything; the delegate receives the
            // suite path and resource names instead.
            if (loadIntoMemory) {
                String[] args = addResourceLoadingArgs(delegateCommandArgs, jckPath, resources);
                return command.run(args, log, ref);
            } else {
                // Only resources absent under the suite directory are installed and later removed,
                // so files already present are never deleted by this command.
                final Set<String> resourcesToInstall = formResourcesToInstall(resources, jckPath);
                if (resourcesToInstall.isEmpty()) {
                    return command.run(delegateCommandArgs, log, ref);
                }

                ResourceLoaderClient resourceLoaderClient = new ResourceLoaderClient(jckPath);
                resourceLoaderClient.installResources(resourcesToInstall);
                Status status = command.run(delegateCommandArgs, log, ref);

                // Removal runs only after the delegate returns normally; if run throws, the
                // installed files remain.
                if (removeResources)
                    resourceLoaderClient.uninstallResources(resourcesToInstall, removingStrategy.equals("filesAndParents"));

                return status;
            }
        } catch (Exception e) {
            e.printStackTrace(ref);
            return Status.failed("Exception occurred: " + e.getClass() + ", " + e.getMessage());
        }
    }

    private Set<String> formResourcesToInstall(Set<String> resources, String jckPath) {
        Set<String> toInstall = new TreeSet<>();
        for (String resource : resources) {
            if (!Files.exists(Paths.get(jckPath).resolve(resource)))
                toInstall.add(resource);
        }
        logger.fine("Resources need to be installed: " + toInstall.size() + " " + toInstall);
        return toInstall;
    }

    /**
     * For example, args [a] with resources {r1, r2} gives [a, -resourcesBaseDir, suitePath,
     * -resource, r1, -resource, r2], a length of 1 + 2 + 2*2 = 7.
     */
    private String[] addResourceLoadingArgs(String[] args, String suitePath, Set<String> resources) {
        if (resources.isEmpty())
            return args;

        String[] newArgs = new String[args.length + 2 + 2 * resources.size()];
        System.arraycopy(args, 0, newArgs, 0, args.length);

        int newArgIndex = args.length;
        newArgs[newArgIndex] = "-resourcesBaseDir";

        newArgIndex++;
        newArgs[newArgIndex] = suitePath;

        for (String resource : resources) {
            newArgIndex++;
            newArgs[newArgIndex] = "-resource";

            newArgIndex++;
            newArgs[newArgIndex] = resource;
        }
        return newArgs;
    }

    /**
     * Accepts only "no", "filesOnly" or "filesAndParents", case-sensitively.
     */
    private static String validatedRemovingStrategy(String strategy) {
        final List<String> strategies = Arrays.asList("no", "filesOnly", "filesAndParents");
        if (!strategies.contains(strategy))
            throw new IllegalArgumentException("Unknown resource removing strategy: " + strategy);
        return strategy;
    }

    private static String validatedJCKPath(String jckPath) {
        return jckPath;
    }
}
