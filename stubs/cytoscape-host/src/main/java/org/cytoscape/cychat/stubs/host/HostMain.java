/* Stand-in for the Cytoscape desktop: its start-up. Opens the window, starts CyREST on 127.0.0.1, starts an embedded
 * Apache Felix that exports the Cytoscape API stand-in's packages and org.slf4j, registers the CySwingApplication
 * service, tracks the bundle's panels, actions and commands, then installs and starts the app bundle. */
package org.cytoscape.cychat.stubs.host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.apache.felix.framework.Felix;
import org.cytoscape.application.swing.CyAction;
import org.cytoscape.application.swing.CySwingApplication;
import org.cytoscape.application.swing.CytoPanelComponent;
import org.cytoscape.work.TaskFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public final class HostMain {
    private static final String USAGE = "Usage: java -jar cytoscape-host-1.0.0.jar [--bundle PATH] [--port N]\n"
            + "  --bundle PATH  app bundle to install and start (default target/cychat-1.0.0.jar)\n"
            + "  --port N       CyREST port on 127.0.0.1 (default: system property cychat.host.port, else 1234)";

    /** The API stand-in's packages and slf4j, exported by the system bundle to the app bundle. */
    private static final String EXTRA_PACKAGES = String.join(",",
            "org.cytoscape.work;version=1.0.0",
            "org.cytoscape.work.json;version=1.0.0",
            "org.cytoscape.application.swing;version=1.0.0",
            "org.cytoscape.service.util;version=1.0.0",
            "org.slf4j;version=1.7.36");

    private HostMain() {
    }

    public static void main(String[] args) throws Exception {
        String bundlePath = "target/cychat-1.0.0.jar";
        int port = Integer.getInteger("cychat.host.port", 1234);
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--bundle") && i + 1 < args.length) {
                bundlePath = args[++i];
            } else if (args[i].equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else {
                System.out.println(USAGE);
                System.exit(args[i].equals("--help") ? 0 : 2);
            }
        }

        Path workDir = Files.createTempDirectory("cychat-host-");
        CommandRunner runner = new CommandRunner();
        Felix[] framework = new Felix[1];
        CyRestServer[] rest = new CyRestServer[1];
        Runnable shutdown = () -> {
            if (framework[0] != null) {
                try {
                    framework[0].stop();
                    framework[0].waitForStop(15000);
                } catch (Exception e) {
                    System.err.println("[host] Stopping the framework failed: " + e);
                }
                framework[0] = null;
            }
            if (rest[0] != null) {
                rest[0].stop();
            }
            deleteTree(workDir);
        };
        Runtime.getRuntime().addShutdownHook(new Thread(shutdown, "host-shutdown"));

        HostWindow[] holder = new HostWindow[1];
        SwingUtilities.invokeAndWait(() -> holder[0] = new HostWindow(runner, () -> System.exit(0)));
        HostWindow window = holder[0];
        window.show();
        window.status("Work dir (framework cache): " + workDir);

        CyRestServer server = new CyRestServer(port, runner, window::log);
        try {
            server.start();
            rest[0] = server;
            window.status("CyREST: " + server.baseUrl());
        } catch (IOException e) {
            window.showProblem("CyREST could not listen on 127.0.0.1:" + port, e);
        }

        Map<String, Object> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, workDir.resolve("felix-cache").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // Only these packages and the framework's own are exported to the app bundle, so a bundle
        // that imports other Cytoscape API packages, such as org.cytoscape.model, fails to resolve
        // here, unlike in Cytoscape, which exports its full API.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, EXTRA_PACKAGES);
        config.put(Constants.FRAMEWORK_BOOTDELEGATION, "sun.*,com.sun.*");
        Felix felix = new Felix(config);
        felix.init();
        felix.start();
        framework[0] = felix;
        BundleContext context = felix.getBundleContext();

        context.registerService(CySwingApplication.class, window, null);
        track(context, CytoPanelComponent.class, window::addPanelComponent, window::removePanelComponent);
        track(context, CyAction.class, window::addAction, window::removeAction);
        new ServiceTracker<TaskFactory, TaskFactory>(context, TaskFactory.class, null) {
            @Override
            public TaskFactory addingService(ServiceReference<TaskFactory> ref) {
                Object namespace = ref.getProperty("commandNamespace");
                Object command = ref.getProperty("command");
                if (namespace == null || command == null) {
                    return null;
                }
                TaskFactory factory = context.getService(ref);
                Map<String, Object> properties = new HashMap<>();
                for (String key : ref.getPropertyKeys()) {
                    properties.put(key, ref.getProperty(key));
                }
                runner.add(new CommandRunner.Command(namespace.toString(), command.toString(), factory, properties));
                window.status("Command registered: " + namespace + " " + command);
                return factory;
            }

            @Override
            public void removedService(ServiceReference<TaskFactory> ref, TaskFactory factory) {
                runner.remove(factory);
                context.ungetService(ref);
            }
        }.open();

        File bundleFile = new File(bundlePath).getAbsoluteFile();
        window.status("Installing bundle: " + bundleFile);
        try {
            Bundle bundle = context.installBundle(bundleFile.toURI().toString());
            bundle.start();
            window.status("Bundle started: " + bundle.getSymbolicName() + " " + bundle.getVersion());
        } catch (Exception e) {
            window.showProblem("The app bundle failed to install or start: " + bundleFile, e);
        }
    }

    /** Hands each service of the type to added when registered and to removed when it goes away. */
    private static <S> void track(BundleContext context, Class<S> type, Consumer<S> added, Consumer<S> removed) {
        new ServiceTracker<S, S>(context, type, null) {
            @Override
            public S addingService(ServiceReference<S> ref) {
                S service = super.addingService(ref);
                if (service != null) {
                    added.accept(service);
                }
                return service;
            }

            @Override
            public void removedService(ServiceReference<S> ref, S service) {
                removed.accept(service);
                super.removedService(ref, service);
            }
        }.open();
    }

    private static void deleteTree(Path root) {
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // best effort: it is a temp dir
        }
    }
}
