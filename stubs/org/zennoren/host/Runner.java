// Stand-in for the host server: starts MongoDB, builds the plug-ins' injector and serves their REST resources on 127.0.0.1.
package org.zennoren.host;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ServiceManager;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.sun.net.httpserver.HttpServer;

import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.graylog2.Configuration;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.periodical.Periodical;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.plugins.datawarehouse.DataWarehouseModule;
import org.zennoren.plugins.illuminate.IlluminateModule;
import org.zennoren.plugins.security.teams.sync.backend.OktaTeamSyncModule;
import org.zennoren.plugins.securityapp.SecurityAppModule;

public class Runner implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(Runner.class);

    public final Injector injector;
    public final int httpPort;
    private final MongoServer mongoServer;
    private final MongoClient mongoClient;
    private final ServiceManager serviceManager;
    private final ScheduledExecutorService periodicals = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("periodicals-%d").build());
    private final HttpServer httpServer;
    private final OktaStandIn oktaStandIn;
    private final IlluminateHubStandIn illuminateHubStandIn;

    public static void main(String[] args) throws Exception {
        final Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args.length > 0 ? args[0] : "runner.properties"))) {
            settings.load(reader);
        }
        final Runner runner = new Runner(settings);
        // Ctrl-C, kill and a closed terminal stop the plug-ins' services before the JVM's shutdown hooks run (Iceberg's worker pool ends in one).
        for (String signal : List.of("INT", "TERM", "HUP")) {
            sun.misc.Signal.handle(new sun.misc.Signal(signal), received -> {
                runner.close();
                System.exit(128 + received.getNumber());
            });
        }
        LOG.info("Server API at http://127.0.0.1:{}/api/", runner.httpPort);
    }

    public Runner(Properties settings) throws Exception {
        mongoServer = new MongoServer(new MemoryBackend());
        mongoServer.bind("127.0.0.1", Integer.parseInt(settings.getProperty("mongodb_port", "0")));
        mongoClient = MongoClients.create("mongodb://127.0.0.1:" + mongoServer.getLocalAddress().getPort());

        final List<PluginModule> plugins = List.of(new OktaTeamSyncModule(), new IlluminateModule(),
                new SecurityAppModule(new FeatureFlags(settings)),
                new DataWarehouseModule(new Configuration(), new FeatureFlags(settings), Boolean.parseBoolean(settings.getProperty("data_warehouse_enabled", "true"))));
        final List<Module> modules = new ArrayList<>(plugins);
        modules.add(new HostModule(settings, mongoClient.getDatabase(settings.getProperty("mongodb_database", "zennoren"))));
        modules.add(ConfigBeans.module(settings, plugins.stream().flatMap(plugin -> plugin.getConfigBeans().stream()).toList()));
        injector = Guice.createInjector(modules);

        // Migrations run once per start, oldest first, before the services start.
        injector.getInstance(Key.get(new TypeLiteral<Set<Migration>>() {})).stream()
                .sorted(Comparator.comparing(Migration::createdAt)).forEach(Migration::upgrade);

        final Set<Service> services = injector.getInstance(Key.get(new TypeLiteral<Set<Service>>() {}));
        serviceManager = services.isEmpty() ? null : new ServiceManager(services).startAsync();
        if (serviceManager != null) {
            serviceManager.awaitHealthy();
        }
        for (Periodical periodical : injector.getInstance(Key.get(new TypeLiteral<Set<Periodical>>() {}))) {
            periodicals.scheduleAtFixedRate(() -> {
                try {
                    periodical.run();
                } catch (Exception e) {
                    LOG.warn("Periodical {} failed", periodical.getClass().getSimpleName(), e);
                }
            }, periodical.getInitialDelaySeconds(), periodical.getPeriodSeconds(), TimeUnit.SECONDS);
        }

        // The Okta stand-in speaks plain HTTP on the loopback, which the Okta SDK refuses unless told.
        System.setProperty("okta.testing.disableHttpsCheck", "true");
        oktaStandIn = settings.containsKey("okta_standin_file")
                ? new OktaStandIn(Path.of(settings.getProperty("okta_standin_file")), Integer.parseInt(settings.getProperty("okta_standin_port", "0")))
                : null;
        illuminateHubStandIn = settings.containsKey("illuminate_hub_standin_folder")
                ? new IlluminateHubStandIn(Path.of(settings.getProperty("illuminate_hub_standin_folder")), Integer.parseInt(settings.getProperty("illuminate_hub_standin_port", "0")))
                : null;

        final ResourceConfig resources = new ResourceConfig();
        injector.getInstance(Key.get(new TypeLiteral<Set<Class<?>>>() {}, Names.named("rest_resources")))
                .forEach(resourceClass -> resources.register(injector.getInstance(resourceClass)));
        resources
                .register(JacksonFeature.class)
                .register(MultiPartFeature.class)
                .register(new Rest.ObjectMapperResolver(injector.getInstance(ObjectMapper.class)))
                .register(new Rest.ShiroAuthFilter(Rest.securityManager(settings)))
                .register(Rest.PermissionsFeature.class)
                .register(Rest.ErrorMapper.class);
        httpServer = JdkHttpServerFactory.createHttpServer(
                URI.create("http://127.0.0.1:" + settings.getProperty("http_port", "9000") + "/api/"), resources);
        httpPort = httpServer.getAddress().getPort();
    }

    /**
     * The Okta stand-in's base URL, when the settings start it.
     */
    public String oktaBaseUrl() {
        return "http://127.0.0.1:" + oktaStandIn.port();
    }

    @Override
    public void close() {
        httpServer.stop(0);
        periodicals.shutdownNow();
        if (oktaStandIn != null) {
            oktaStandIn.close();
        }
        if (illuminateHubStandIn != null) {
            illuminateHubStandIn.close();
        }
        if (serviceManager != null) {
            serviceManager.stopAsync().awaitStopped();
        }
        mongoClient.close();
        mongoServer.shutdownNow();
    }
}
