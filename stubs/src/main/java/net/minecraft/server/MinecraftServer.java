// Stand-in for the Minecraft dedicated server and FML's mod loading (host program, not served).
// It does the host's part and no more: finds the @Mod classes, orders them and the host mods by
// their dependencies, constructs them, fills @SidedProxy and @Mod.Instance fields, calls their
// @Mod.EventHandler methods in FML's order (GT's own pre-init among them, in its place), lists
// the mixins the coremod and late loaders and the jars' MixinConfigs ask for (no Mixin runtime
// rewrites classes; the stand-in host classes call the listed injectors, see AppliedMixins), loads
// the overworld and every dimension registered with Forge, ticks 20 times a second (tick events,
// worlds, their entities and tile entities), holds the players, and runs the commands mods
// register from the console (standard input) as an operator.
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
import java.util.UUID;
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
import com.mojang.authlib.GameProfile;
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
import cpw.mods.fml.common.event.FMLServerStoppedEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.FMLInjectionData;
import cpw.mods.fml.relauncher.FMLLaunchHandler;
import cpw.mods.fml.relauncher.IFMLLoadingPlugin;
import cpw.mods.fml.relauncher.Side;

import codechicken.nei.NEIClientConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.ServerCommandManager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.NetworkManager;
import net.minecraft.server.management.ServerConfigurationManager;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.storage.SaveHandler;
import net.minecraft.world.storage.WorldInfo;
import net.minecraftforge.common.DimensionManager;

public class MinecraftServer implements ICommandSender {
    /** Host mods whose stand-ins are on the classpath, loaded on both sides. */
    private static final List<String> HOST_MODS = Arrays.asList(
            "gregtech", "miscutils", "modularui2", "gtnhlib", "betterquesting", "structurelib",
            "appliedenergistics2", "bartworks", "tectech", "gtneioreplugin", "GoodGenerator");
    /** Host mods whose own load work a stand-in does: the class whose handlers run in the mod's place. */
    private static final Map<String, String> HOST_CONTAINERS = Map.of("gregtech", "gregtech.GTMod",
            "gtneioreplugin", "gtneioreplugin.GTNEIOrePlugin", "GoodGenerator", "goodgenerator.main.GoodGenerator");
    /** Host mods that only a client has. */
    private static final List<String> CLIENT_HOST_MODS = Arrays.asList("NotEnoughItems", "angelica");
    /** GTNL is a host mod when its classes are on the class path, as its jar in the mods folder would put them. */
    private static final String GTNL = "com/science/gtnl/ScienceNotLeisure.class";
    private static final String MOD = "Lcpw/mods/fml/common/Mod;";
    private static final String LATE_MIXIN = "Lcom/gtnewhorizon/gtnhmixins/LateMixin;";

    private static MinecraftServer instance;

    private final Side side;
    private final Map<String, Object> mods = new LinkedHashMap<>();
    /** Every mod and host mod with handlers to call, in load order. */
    private final Map<String, Object> containers = new LinkedHashMap<>();
    private final Set<String> loadedCoreMods = new LinkedHashSet<>();
    private final List<String> mixins = new ArrayList<>();
    private final BlockingQueue<String> pendingCommands = new LinkedBlockingQueue<>();
    private final List<String> log = new ArrayList<>();
    private volatile boolean running = true;
    private int tickCounter;
    private final ServerCommandManager field_71321_q = new ServerCommandManager();
    private final ServerConfigurationManager field_71318_t = new ServerConfigurationManager(this);
    private SaveHandler saveHandler;
    private NetworkManager clientConnection;
    /** On a client start, the server's player that the client plays as. */
    private EntityPlayerMP clientPlayer;
    private List<String> replies;

    private MinecraftServer(Side side) {
        this.side = side;
    }

    public static MinecraftServer func_71276_C() {
        return instance;
    }

    public static void main(String[] args) throws Exception {
        if (Boolean.getBoolean("gtnl") && MinecraftServer.class.getClassLoader().getResource(GTNL) == null) {
            // -Dgtnl=true: the game runs again in a class loader that also has GTNL's classes (-Dgtnl.classes).
            List<java.net.URL> path = new ArrayList<>();
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) path.add(new File(entry).toURI().toURL());
            path.add(new File(System.getProperty("gtnl.classes", "target/gtnl-classes")).toURI().toURL());
            ClassLoader loader = new java.net.URLClassLoader(path.toArray(new java.net.URL[0]), ClassLoader.getPlatformClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            loader.loadClass(MinecraftServer.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        Side side = Arrays.asList(args).contains("--client") ? Side.CLIENT : Side.SERVER;
        MinecraftServer server = start(side);
        Thread console = new Thread(() -> server.readConsole(System.in), "Server console handler");
        console.setDaemon(true);
        console.start();
        server.run();
    }

    /** Loads every mod on the classpath through the lifecycle up to a started server. */
    public static MinecraftServer start(Side side) throws Exception {
        // The host logs INFO and above to the console; the mods' loggers do the same here.
        setDefault("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        setDefault("org.apache.logging.log4j.simplelog.level", "INFO");
        setDefault("org.apache.logging.log4j.simplelog.logFile", "system.out");
        FMLInjectionData.setMinecraftHome(new File(System.getProperty("minecraft.gameDir", ".")));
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
        // The game registers its own blocks and items before any mod loads.
        Class.forName("net.minecraft.init.Blocks");
        Class.forName("net.minecraft.init.Items");
        loadCoreMods();
        List<String> loaded = new ArrayList<>(HOST_MODS);
        if (side.isClient()) loaded.addAll(CLIENT_HOST_MODS);
        if (getClass().getClassLoader().getResource(GTNL) != null) {
            loaded.add("gtnl");
            say("Host mod gtnl: GTNL's classes are on the class path");
        }
        Map<String, Class<?>> types = new LinkedHashMap<>();
        Map<String, String> dependencies = new LinkedHashMap<>();
        for (String className : found) {
            Class<?> type = Class.forName(className);
            Mod mod = type.getAnnotation(Mod.class);
            types.put(mod.modid(), type);
            dependencies.put(mod.modid(), mod.dependencies());
            loaded.add(mod.modid());
        }
        Loader.markLoaded(loaded);
        for (String modid : loadOrder(loaded, dependencies)) {
            Loader.setActiveMod(modid);
            if (types.containsKey(modid)) {
                Class<?> type = types.get(modid);
                Mod mod = type.getAnnotation(Mod.class);
                Object container = type.getDeclaredConstructor().newInstance();
                mods.put(modid, container);
                containers.put(modid, container);
                Loader.registerMod(modid, container);
                say("Constructed mod " + modid + " (" + mod.name() + " " + mod.version() + ")");
            } else if (HOST_CONTAINERS.containsKey(modid)) {
                containers.put(modid, Class.forName(HOST_CONTAINERS.get(modid)).getDeclaredConstructor().newInstance());
            }
            Loader.setActiveMod(null);
        }
        for (Object container : mods.values()) inject(container);
        for (String className : lateLoaders) {
            ILateMixinLoader late = (ILateMixinLoader) Class.forName(className).getDeclaredConstructor().newInstance();
            addMixins(late.getMixinConfig(), late.getMixins(new LinkedHashSet<>(loaded)));
        }
        // FML also sends each mod an FMLConstructionEvent before pre-initialization and hands out
        // IMC messages between initialization and post-initialization; neither happens here, so
        // such handlers are never called.
        stage(new FMLPreInitializationEvent(), "pre-initialization");
        stage(new FMLInitializationEvent(), "initialization");
        stage(new FMLPostInitializationEvent(), "post-initialization");
        stage(new FMLLoadCompleteEvent(), "load complete");
        // NEI boots once loading is complete: it reads the item owners and announces its configs.
        if (side.isClient() && Loader.isModLoaded("NotEnoughItems")) NEIClientConfig.bootNEI(Minecraft.func_71410_x().field_71441_e);
        stage(new FMLServerAboutToStartEvent(), "server about to start");
        loadAllWorlds();
        stage(new FMLServerStartingEvent(this), "server starting");
        stage(new FMLServerStartedEvent(), "server started");
        say("Done: " + side + " side, " + mods.size() + " mod(s) loaded");
    }

    /**
     * Loads the overworld (in the folder -Dworld.dir names, else a new temporary one, removed when
     * the program ends) and then every other dimension registered with Forge's DimensionManager.
     */
    private void loadAllWorlds() throws IOException {
        String dir = System.getProperty("world.dir");
        Path folder = dir != null ? Paths.get(dir) : Files.createTempDirectory("world");
        if (dir == null) Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(folder)));
        saveHandler = new SaveHandler(folder.toFile());
        // The seed is fixed at 0 here, where the dedicated server takes level-seed or a random
        // one, and no spawn area is generated before the server starts, as the host's start does.
        WorldServer overworld = new WorldServer(this, saveHandler, "world", 0, new WorldInfo(0L, "world"));
        DimensionManager.load(0, overworld);
        for (Integer dim : DimensionManager.getStaticDimensionIDs()) {
            if (dim != 0) DimensionManager.initDimension(dim);
        }
    }

    private static void delete(Path folder) {
        try (Stream<Path> files = Files.walk(folder)) {
            files.sorted(Collections.reverseOrder()).forEach(file -> file.toFile().delete());
        } catch (IOException ignored) {
            // A temporary folder left behind is harmless.
        }
    }

    /** The world of a dimension, loaded on demand (null for an unregistered one). */
    public WorldServer func_71218_a(int dimension) {
        WorldServer world = DimensionManager.getWorld(dimension);
        if (world == null) {
            DimensionManager.initDimension(dimension);
            world = DimensionManager.getWorld(dimension);
        }
        return world;
    }

    public ServerConfigurationManager func_71203_ab() { return field_71318_t; }

    public ServerCommandManager func_71187_D() { return field_71321_q; }

    public boolean func_71278_l() { return running; }

    /**
     * Fixed at 4 here; the dedicated server reads op-permission-level from server.properties, 4
     * when it is unset.
     */
    public int func_110455_j() { return 4; }

    /** Chunks around a player that it watches and keeps loaded (the server's view distance). */
    public int viewDistance() { return 10; }

    /**
     * A player joins with a new in-process connection (its server and client ends joined) and
     * enters the overworld at its spawn. Its client end then is the one the client sends to the
     * server through (see {@link #clientConnection()}).
     */
    public EntityPlayerMP addPlayer(String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        EntityPlayerMP player = new EntityPlayerMP(this, func_71218_a(0), profile);
        NetworkManager[] ends = NetworkManager.pair(true);
        new NetHandlerPlayServer(this, ends[0], player);
        NetHandlerPlayClient client = new NetHandlerPlayClient(side.isClient() ? Minecraft.func_71410_x() : null, null, ends[1]);
        ends[1].func_150719_a(client);
        clientConnection = ends[1];
        if (side.isClient()) {
            FMLCommonHandler.instance().bus().post(new cpw.mods.fml.common.network.FMLNetworkEvent.ClientConnectedToServerEvent(ends[1], true, "MODDED"));
        }
        field_71318_t.func_72377_c(player);
        // On a client start the first player to join is the one the client plays as.
        Minecraft minecraft = side.isClient() ? Minecraft.func_71410_x() : null;
        if (minecraft != null && minecraft.field_71439_g == null) {
            clientPlayer = player;
            minecraft.field_71441_e = new WorldClient((WorldServer) player.field_70170_p);
            minecraft.field_71439_g = new EntityClientPlayerMP(minecraft, minecraft.field_71441_e, client, profile);
            minecraft.field_71451_h = minecraft.field_71439_g;
            followClientPlayer(minecraft);
        }
        say(name + " joined the game");
        return player;
    }

    /**
     * The client's world and player follow the client's player on the server, as the host's
     * packets carry them: a new world after a dimension change, the position, the inventory and the
     * held slot; when that player has left, the client has neither.
     */
    private void followClientPlayer(Minecraft minecraft) {
        EntityClientPlayerMP local = minecraft.field_71439_g;
        if (clientPlayer == null || local == null || local.func_110124_au() == null
                || !local.func_110124_au().equals(clientPlayer.func_110124_au())) return;
        if (!field_71318_t.field_72404_b.contains(clientPlayer)) {
            minecraft.field_71441_e = null;
            minecraft.field_71439_g = null;
            minecraft.field_71451_h = null;
            clientPlayer = null;
            return;
        }
        if (!(minecraft.field_71441_e instanceof WorldClient) || ((WorldClient) minecraft.field_71441_e).source() != clientPlayer.field_70170_p) {
            minecraft.field_71441_e = new WorldClient((WorldServer) clientPlayer.field_70170_p);
        }
        local.field_70170_p = minecraft.field_71441_e;
        local.field_71093_bK = clientPlayer.field_71093_bK;
        local.func_70107_b(clientPlayer.field_70165_t, clientPlayer.field_70163_u, clientPlayer.field_70161_v);
        for (int slot = 0; slot < local.field_71071_by.field_70462_a.length; slot++) {
            ItemStack stack = clientPlayer.field_71071_by.field_70462_a[slot];
            local.field_71071_by.field_70462_a[slot] = stack == null ? null : stack.func_77946_l();
        }
        local.field_71071_by.field_70461_c = clientPlayer.field_71071_by.field_70461_c;
    }

    /**
     * The client end the client sends to the server through: the client's own connection when it
     * has one, else that of the player who joined last (null before any).
     */
    public NetworkManager clientConnection() {
        if (side.isClient() && Minecraft.func_71410_x() != null && Minecraft.func_71410_x().func_147114_u() != null
                && Minecraft.func_71410_x().func_147114_u().func_147298_b().peer() != null) {
            return Minecraft.func_71410_x().func_147114_u().func_147298_b();
        }
        return clientConnection;
    }

    /** Coremods named by jar manifests (FMLCorePlugin) or by -Dfml.coreMods.load, as FML finds them. */
    private void loadCoreMods() throws Exception {
        Set<String> plugins = new LinkedHashSet<>();
        String named = System.getProperty("fml.coreMods.load", "");
        for (String name : named.split(",")) if (!name.trim().isEmpty()) plugins.add(name.trim());
        Set<String> mixinConfigs = new LinkedHashSet<>();
        Enumeration<java.net.URL> manifests = getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements()) {
            try (InputStream in = manifests.nextElement().openStream()) {
                java.util.jar.Attributes attributes = new Manifest(in).getMainAttributes();
                String plugin = attributes.getValue("FMLCorePlugin");
                if (plugin != null) plugins.add(plugin.trim());
                String configs = attributes.getValue("MixinConfigs");
                if (configs != null) for (String config : configs.split(",")) if (!config.trim().isEmpty()) mixinConfigs.add(config.trim());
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
        for (String config : mixinConfigs) addMixinConfig(config);
    }

    /**
     * A config a jar names in its manifest: its plugin (if any) is loaded with the package and then decides, per
     * target, which of the config's mixins (common and this side's) apply; those are listed and checked as
     * {@link #addMixins} does, and their injectors taken by {@link AppliedMixins}.
     */
    private void addMixinConfig(String config) throws Exception {
        java.net.URL resource = getClass().getClassLoader().getResource(config);
        if (resource == null) throw new IllegalStateException("Mixin config " + config + " was not found");
        JsonObject json;
        try (InputStream in = resource.openStream()) {
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = json.get("package").getAsString();
        List<String> names = new ArrayList<>();
        for (String list : new String[] { "mixins", side.isClient() ? "client" : "server" }) {
            if (json.has(list)) json.getAsJsonArray(list).forEach(name -> names.add(name.getAsString()));
        }
        org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin plugin = null;
        if (json.has("plugin")) {
            plugin = (org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin) Class.forName(json.get("plugin").getAsString())
                    .getDeclaredConstructor().newInstance();
            // Mixin also calls the plugin's getRefMapperConfig, acceptTargets, preApply and
            // postApply; here only onLoad, getMixins and shouldApplyMixin are called.
            plugin.onLoad(pkg);
            List<String> extra = plugin.getMixins();
            if (extra != null) names.addAll(extra);
        }
        JsonObject refmap = null;
        if (json.has("refmap")) {
            java.net.URL refmapResource = getClass().getClassLoader().getResource(json.get("refmap").getAsString());
            if (refmapResource != null) {
                try (InputStream in = refmapResource.openStream()) {
                    refmap = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                            .getAsJsonObject("mappings");
                }
            }
        }
        List<String> applied = new ArrayList<>();
        Map<String, Set<String>> targets = new LinkedHashMap<>();
        ClassLoader loader = getClass().getClassLoader();
        for (String name : names) {
            String mixinClass = pkg + "." + name;
            if (loader.getResource(mixinClass.replace('.', '/') + ".class") == null) {
                applied.add(name);
                continue;
            }
            Set<String> accepted = new LinkedHashSet<>();
            for (String target : AppliedMixins.targets(AppliedMixins.read(mixinClass, loader))) {
                if (plugin == null || plugin.shouldApplyMixin(target, mixinClass)) accepted.add(target);
            }
            if (accepted.isEmpty()) continue;
            applied.add(name);
            targets.put(mixinClass, accepted);
        }
        addMixins(config, applied);
        for (Map.Entry<String, Set<String>> mixin : targets.entrySet()) {
            JsonObject mappings = refmap == null ? null : refmap.getAsJsonObject(mixin.getKey().replace('.', '/'));
            AppliedMixins.apply(mixin.getKey(), mixin.getValue(), mappings, loader);
        }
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
            // A folder or jar without mcmod.info is passed over here, while FML still loads @Mod
            // classes from one that lacks it, with a warning.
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
            // FML fills only static @SidedProxy fields and stops the start on an instance one;
            // here either kind is filled, an instance field on the container.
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

    /** Calls each mod's handlers for the event, in load order, with that mod active. */
    private void stage(FMLEvent event, String name) throws Exception {
        for (Map.Entry<String, Object> mod : containers.entrySet()) {
            Loader.setActiveMod(mod.getKey());
            for (Method method : mod.getValue().getClass().getMethods()) {
                if (method.isAnnotationPresent(Mod.EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0] == event.getClass()) {
                    method.invoke(mod.getValue(), event);
                }
            }
            Loader.setActiveMod(null);
        }
        say("Passed " + name);
    }

    /**
     * FML's order: "after:x" and "required-after:x" put the mod behind x, "before:x" and
     * "required-before:x" put x behind the mod, otherwise mods keep the order they were found in.
     * A required mod that is missing, or a circle, stops the start.
     */
    private static List<String> loadOrder(List<String> modids, Map<String, String> dependencies) {
        Map<String, Set<String>> behind = new LinkedHashMap<>();
        for (String modid : modids) behind.put(modid, new LinkedHashSet<>());
        for (Map.Entry<String, String> mod : dependencies.entrySet()) {
            for (String entry : mod.getValue().split(";")) {
                int colon = entry.indexOf(':');
                if (colon < 0) continue;
                String kind = entry.substring(0, colon).trim();
                // Everything from @ on, the version range, is dropped unchecked; FML stops the
                // start when a required mod's version falls outside it.
                String other = entry.substring(colon + 1).split("@")[0].trim();
                // FML reads after:* and before:* as behind or ahead of every other mod; here such
                // an entry has no effect.
                if (other.equals("*")) continue;
                if (!behind.containsKey(other)) {
                    if (kind.startsWith("required-")) {
                        throw new IllegalStateException("Mod " + mod.getKey() + " requires " + other + ", which is not loaded");
                    }
                    continue;
                }
                if (kind.endsWith("after")) behind.get(mod.getKey()).add(other);
                else if (kind.endsWith("before")) behind.get(other).add(mod.getKey());
            }
        }
        List<String> order = new ArrayList<>();
        while (order.size() < modids.size()) {
            String next = null;
            for (String modid : modids) {
                if (!order.contains(modid) && order.containsAll(behind.get(modid))) {
                    next = modid;
                    break;
                }
            }
            if (next == null) throw new IllegalStateException("Mods depend on each other in a circle: " + behind);
            order.add(next);
        }
        return order;
    }

    private static void setDefault(String property, String value) {
        if (System.getProperty(property) == null) System.setProperty(property, value);
    }

    /**
     * One server tick: the tick events of this side; each loaded world ticks (time, weather,
     * forced chunks, block events) between its world tick events and then ticks its entities and
     * tile entities; worlds queued to unload go; then the console commands that arrived run. On a
     * client start the client's world first follows the server's and ticks its own entities and
     * tile entities, within the client tick events.
     */
    public void tick() {
        tickCounter++;
        if (side.isClient()) {
            FMLCommonHandler.instance().bus().post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            followClientPlayer(Minecraft.func_71410_x());
            if (Minecraft.func_71410_x().field_71441_e != null) Minecraft.func_71410_x().field_71441_e.followSource();
            Minecraft.func_71410_x().func_71407_l();
            if (Minecraft.func_71410_x().field_71441_e != null) Minecraft.func_71410_x().field_71441_e.func_72939_s();
        }
        // Unlike the host's tick, nothing here updates entity trackers, ticks the network or the
        // player list, or saves the worlds every so often.
        FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        for (WorldServer world : DimensionManager.getWorlds()) {
            FMLCommonHandler.instance().bus().post(new TickEvent.WorldTickEvent(Side.SERVER, TickEvent.Phase.START, world));
            world.func_72835_b();
            world.func_72939_s();
            FMLCommonHandler.instance().bus().post(new TickEvent.WorldTickEvent(Side.SERVER, TickEvent.Phase.END, world));
        }
        DimensionManager.unloadWorlds();
        String command;
        while ((command = pendingCommands.poll()) != null) executeCommand(command);
        FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        if (side.isClient()) FMLCommonHandler.instance().bus().post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private void run() throws Exception {
        long next = System.nanoTime();
        while (running) {
            tick();
            // A late tick is made up by running the following ones back to back for as long as the
            // lag lasts, while the host caps a lag at 2000 ms with a warning; for example, a tick
            // that takes 170 ms leaves the next deadline 120 ms behind, so the ticks after it
            // start at once until it is caught up.
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        // No player or world is saved before the worlds unload here; the host's stop saves both
        // first.
        stage(new FMLServerStoppingEvent(), "server stopping");
        DimensionManager.unloadAll();
        stage(new FMLServerStoppedEvent(), "server stopped");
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

    /**
     * Runs one console command as the server console (an operator) through the command manager
     * and returns its replies, one per line; each is also printed.
     */
    public String executeCommand(String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        String name = command.split(" ", 2)[0];
        // Stop is caught here instead of going through the command manager, where the game's stop
        // command would call for the shutdown.
        if (name.equals("stop")) {
            running = false;
            say("Stopping the server");
            return "Stopping the server";
        }
        replies = new ArrayList<>();
        try {
            field_71321_q.func_71556_a(this, command);
            return String.join("\n", replies);
        } finally {
            replies = null;
        }
    }

    @Override public String func_70005_c_() { return "Server"; }

    @Override public IChatComponent func_145748_c_() { return new net.minecraft.util.ChatComponentText(func_70005_c_()); }

    /** A reply to the console: printed and kept as the command's reply. */
    @Override
    public void func_145747_a(IChatComponent message) {
        String text = message.func_150260_c();
        if (replies != null) replies.add(text);
        say(text);
    }

    /** The console may run every command. */
    @Override public boolean func_70003_b(int level, String command) { return true; }

    @Override public ChunkCoordinates func_82114_b() { return new ChunkCoordinates(0, 0, 0); }

    @Override public World func_130014_f_() { return func_71218_a(0); }

    private synchronized void say(String message) {
        log.add(message);
        System.out.println("[" + side + "] " + message);
    }

    public Side side() { return side; }
    public int tickCount() { return tickCounter; }

    /** The ticks run since the start (getTickCounter). */
    public int func_71259_af() { return tickCounter; }
    public boolean isRunning() { return running; }
    public List<String> mixins() { return Collections.unmodifiableList(mixins); }
    public List<String> log() { return Collections.unmodifiableList(log); }
    public Object mod(String modid) { return mods.get(modid); }
}
