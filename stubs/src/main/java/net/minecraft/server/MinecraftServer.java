// Stand-in for the Minecraft dedicated server and FML's mod loading (host program, not served).
// It does the host's part and no more: finds the @Mod classes, constructs them, fills
// @SidedProxy and @Mod.Instance fields, calls their @Mod.EventHandler methods in FML's order,
// lists the mixins the coremod and late loaders ask for (no Mixin runtime applies them), ticks
// 20 times a second with the tick events, and runs console commands read from standard input.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gtnewhorizon.gtnhmixins.IEarlyMixinLoader;
import com.gtnewhorizon.gtnhmixins.ILateMixinLoader;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLEvent;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLLoadCompleteEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerAboutToStartEvent;
import cpw.mods.fml.common.event.FMLServerStartedEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.FMLLaunchHandler;
import cpw.mods.fml.relauncher.IFMLLoadingPlugin;
import cpw.mods.fml.relauncher.Side;

import codechicken.nei.NEIClientConfig;
import net.minecraft.client.Minecraft;

public class MinecraftServer {
    /** Host mods whose stand-ins are on the classpath, loaded on both sides. */
    private static final List<String> HOST_MODS = Arrays.asList(
            "gregtech", "miscutils", "modularui2", "gtnhlib", "betterquesting");
    /** Host mods that only a client has. */
    private static final List<String> CLIENT_HOST_MODS = Arrays.asList("NotEnoughItems", "angelica");
    private static final String MOD = "Lcpw/mods/fml/common/Mod;";
    private static final String LATE_MIXIN = "Lcom/gtnewhorizon/gtnhmixins/LateMixin;";

    private static MinecraftServer instance;

    private final Side side;
    private final Map<String, Object> mods = new LinkedHashMap<>();
    private final Set<String> loadedCoreMods = new LinkedHashSet<>();
    private final List<String> mixins = new ArrayList<>();
    private final BlockingQueue<String> pendingCommands = new LinkedBlockingQueue<>();
    private final List<String> log = new ArrayList<>();
    private volatile boolean running = true;
    private int tickCounter;

    private MinecraftServer(Side side) {
        this.side = side;
    }

    public static MinecraftServer func_71276_C() {
        return instance;
    }

    public static void main(String[] args) throws Exception {
        Side side = Arrays.asList(args).contains("--client") ? Side.CLIENT : Side.SERVER;
        MinecraftServer server = start(side);
        Thread console = new Thread(() -> server.readConsole(System.in), "Server console handler");
        console.setDaemon(true);
        console.start();
        server.run();
    }

    /** Loads every mod on the classpath through the lifecycle up to a started server. */
    public static MinecraftServer start(Side side) throws Exception {
        FMLLaunchHandler.launch(side);
        MinecraftServer server = new MinecraftServer(side);
        instance = server;
        server.load();
        return server;
    }

    private void load() throws Exception {
        List<String> found = new ArrayList<>();
        List<String> lateLoaders = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            scan(Paths.get(entry), found, lateLoaders);
        }
        // A client exists before any mod loads, as the game window does (here without a window).
        if (side.isClient()) new Minecraft();
        loadCoreMods();
        List<String> loaded = new ArrayList<>(HOST_MODS);
        if (side.isClient()) loaded.addAll(CLIENT_HOST_MODS);
        for (String className : found) {
            Class<?> type = Class.forName(className);
            Mod mod = type.getAnnotation(Mod.class);
            Object container = type.getDeclaredConstructor().newInstance();
            mods.put(mod.modid(), container);
            loaded.add(mod.modid());
            say("Constructed mod " + mod.modid() + " (" + mod.name() + " " + mod.version() + ")");
        }
        Loader.markLoaded(loaded);
        for (Object container : mods.values()) inject(container);
        for (String className : lateLoaders) {
            ILateMixinLoader late = (ILateMixinLoader) Class.forName(className).getDeclaredConstructor().newInstance();
            addMixins(late.getMixinConfig(), late.getMixins(new LinkedHashSet<>(loaded)));
        }
        stage(new FMLPreInitializationEvent(), "pre-initialization");
        stage(new FMLInitializationEvent(), "initialization");
        stage(new FMLPostInitializationEvent(), "post-initialization");
        stage(new FMLLoadCompleteEvent(), "load complete");
        // NEI boots once loading is complete: it reads the item owners and announces its configs.
        if (side.isClient() && Loader.isModLoaded("NotEnoughItems")) NEIClientConfig.bootNEI(Minecraft.func_71410_x().field_71441_e);
        stage(new FMLServerAboutToStartEvent(), "server about to start");
        stage(new FMLServerStartingEvent(), "server starting");
        stage(new FMLServerStartedEvent(), "server started");
        say("Done: " + side + " side, " + mods.size() + " mod(s) loaded");
    }

    /** Coremods named by jar manifests (FMLCorePlugin) or by -Dfml.coreMods.load, as FML finds them. */
    private void loadCoreMods() throws Exception {
        Set<String> plugins = new LinkedHashSet<>();
        String named = System.getProperty("fml.coreMods.load", "");
        for (String name : named.split(",")) if (!name.trim().isEmpty()) plugins.add(name.trim());
        Enumeration<java.net.URL> manifests = getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements()) {
            try (InputStream in = manifests.nextElement().openStream()) {
                String plugin = new Manifest(in).getMainAttributes().getValue("FMLCorePlugin");
                if (plugin != null) plugins.add(plugin.trim());
            }
        }
        List<IEarlyMixinLoader> early = new ArrayList<>();
        for (String name : plugins) {
            IFMLLoadingPlugin plugin = (IFMLLoadingPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
            plugin.injectData(new LinkedHashMap<>());
            loadedCoreMods.add(name);
            say("Loaded coremod " + name);
            if (plugin instanceof IEarlyMixinLoader) early.add((IEarlyMixinLoader) plugin);
        }
        for (IEarlyMixinLoader loader : early) addMixins(loader.getMixinConfig(), loader.getMixins(loadedCoreMods));
    }

    /** Mixin rejects a config it cannot find, and a listed mixin class missing from the config's package. */
    private void addMixins(String config, List<String> names) throws IOException {
        java.net.URL resource = getClass().getClassLoader().getResource(config);
        if (resource == null) {
            throw new IllegalStateException("Mixin config " + config + " was not found");
        }
        String pkg;
        try (InputStream in = resource.openStream()) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            pkg = json.get("package").getAsString();
        }
        for (String name : names) {
            String path = (pkg + "." + name).replace('.', '/') + ".class";
            if (getClass().getClassLoader().getResource(path) == null) {
                throw new IllegalStateException("Mixin " + name + " of config " + config + " was not found (" + path + ")");
            }
            mixins.add(config + ":" + name);
        }
        say("Mixin config " + config + ": " + names.size() + " mixin(s) " + names);
    }

    private void scan(Path root, List<String> found, List<String> lateLoaders) throws IOException {
        if (Files.isDirectory(root)) {
            if (!Files.exists(root.resolve("mcmod.info"))) return;
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    inspect(Files.readAllBytes(file), found, lateLoaders);
                }
            }
        } else if (root.toString().endsWith(".jar") && Files.isRegularFile(root)) {
            try (JarFile jar = new JarFile(root.toFile())) {
                if (jar.getEntry("mcmod.info") == null) return;
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (!entry.getName().endsWith(".class")) continue;
                    try (InputStream in = jar.getInputStream(entry)) {
                        inspect(in.readAllBytes(), found, lateLoaders);
                    }
                }
            }
        }
    }

    private static void inspect(byte[] bytes, List<String> found, List<String> lateLoaders) {
        ClassReader reader = new ClassReader(bytes);
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                String name = reader.getClassName().replace('/', '.');
                if (MOD.equals(descriptor)) found.add(name);
                if (LATE_MIXIN.equals(descriptor)) lateLoaders.add(name);
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    /** Fills @SidedProxy fields with this side's proxy and @Mod.Instance fields with the named mod. */
    private void inject(Object container) throws Exception {
        for (Field field : container.getClass().getDeclaredFields()) {
            Object target = Modifier.isStatic(field.getModifiers()) ? null : container;
            SidedProxy proxy = field.getAnnotation(SidedProxy.class);
            if (proxy != null) {
                String proxyClass = side.isClient() ? proxy.clientSide() : proxy.serverSide();
                field.setAccessible(true);
                field.set(target, Class.forName(proxyClass).getDeclaredConstructor().newInstance());
            }
            Mod.Instance named = field.getAnnotation(Mod.Instance.class);
            if (named != null) {
                field.setAccessible(true);
                field.set(target, named.value().isEmpty() ? container : mods.get(named.value()));
            }
        }
    }

    private void stage(FMLEvent event, String name) throws Exception {
        for (Map.Entry<String, Object> mod : mods.entrySet()) {
            for (Method method : mod.getValue().getClass().getMethods()) {
                if (method.isAnnotationPresent(Mod.EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0] == event.getClass()) {
                    method.invoke(mod.getValue(), event);
                }
            }
        }
        say("Passed " + name);
    }

    /** One server tick: the tick events of this side, then the console commands that arrived. */
    public void tick() {
        tickCounter++;
        if (side.isClient()) FMLCommonHandler.instance().bus().post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        String command;
        while ((command = pendingCommands.poll()) != null) executeCommand(command);
        FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        if (side.isClient()) FMLCommonHandler.instance().bus().post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private void run() throws Exception {
        long next = System.nanoTime();
        while (running) {
            tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        stage(new FMLServerStoppingEvent(), "server stopping");
        say("Stopped");
    }

    private void readConsole(InputStream in) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) pendingCommands.add(line.trim());
            }
        } catch (IOException e) {
            say("Console closed: " + e);
        }
    }

    /** Runs one console command as the server console and returns its reply. */
    public String executeCommand(String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        String name = command.split(" ", 2)[0];
        String reply;
        if (name.equals("stop")) {
            running = false;
            reply = "Stopping the server";
        } else {
            reply = "Unknown command. Try /help for a list of commands";
        }
        say(reply);
        return reply;
    }

    private void say(String message) {
        log.add(message);
        System.out.println("[" + side + "] " + message);
    }

    public Side side() { return side; }
    public int tickCount() { return tickCounter; }
    public boolean isRunning() { return running; }
    public List<String> mixins() { return Collections.unmodifiableList(mixins); }
    public List<String> log() { return Collections.unmodifiableList(log); }
    public Object mod(String modid) { return mods.get(modid); }
}
