/*
 * Acts as an FML loading plugin that contributes only an early mixin list for the camera config,
 * with no ASM transformers, mod container, setup class or access transformer. On the client it
 * always applies a base set of render and camera mixins. It then probes the classpath for optional
 * Angelica classes and appends the matching mixins only when those classes are present. The server
 * side gets no mixins.
 */
package com.velvelia.miaokatzecore.bootstrap;

import com.gtnewhorizon.gtnhmixins.IEarlyMixinLoader;

import cpw.mods.fml.relauncher.FMLLaunchHandler;
import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Excluding this package keeps the plugin's own classes from being passed through class
 * transformers while it runs during early loading.
 */
@IFMLLoadingPlugin.Name("VELVELIA Core Camera")
@IFMLLoadingPlugin.MCVersion("1.7.10")
@IFMLLoadingPlugin.TransformerExclusions("com.velvelia.miaokatzecore.bootstrap")
public final class CoreLoadingPlugin implements IFMLLoadingPlugin, IEarlyMixinLoader {
    @Override
    public String getMixinConfig() {
        return "mixins.miaokatzecore.camera.json";
    }

    @Override
    public List<String> getMixins(Set<String> loadedCoreMods) {
        if (!FMLLaunchHandler.side().isClient()) {
            return Collections.emptyList();
        }
        // A mutable ArrayList wraps the fixed list because Arrays.asList cannot grow, and the
        // optional mixins are appended below.
        List<String> mixins = new ArrayList<>(Arrays.asList(
            "render.TessellatorAccessor",
            "render.MixinTessellatorCapture",
            "camera.MixinEntityRenderer",
            "camera.MixinRenderGlobal",
            "camera.MixinMinecraft",
            "camera.MixinMovementInputFromOptions",
            "camera.MixinKeyBinding",
            "camera.MixinEntity",
            "camera.MixinCeleritasViewport",
            "camera.MixinAngelicaRenderSectionManager",
            "camera.MixinAngelicaChunkRenderer",
            "camera.slice.shader.MixinSliceShaderReload"));
        // getResource looks up the class file as a resource without defining the class, so this
        // probe does not load it this early; a null result means FpsReducer is absent.
        if (getClass().getClassLoader().getResource("com/gtnewhorizons/angelica/rendering/FpsReducer.class") != null) {
            mixins.add("camera.MixinAngelicaFpsReducer");
        }
        // The slice shader and mesh mixins target Angelica's Celeritas render section manager, so
        // they are added only when that class file exists.
        if (getClass().getClassLoader().getResource("com/gtnewhorizons/angelica/rendering/celeritas/AngelicaRenderSectionManager.class") != null) {
            mixins.addAll(Arrays.asList(
                "camera.slice.shader.MixinSliceShaderLoader",
                "camera.slice.shader.MixinSliceVertexShaderGenerator",
                "camera.slice.shader.MixinSliceFragmentShaderGenerator",
                "camera.slice.shader.MixinSliceShaderManager",
                "camera.slice.shader.MixinSliceDefaultChunkShaderInterface",
                "camera.slice.shader.MixinSliceTerrainDomain",
                "camera.slice.shader.MixinSliceTileEntityDomain",
                "camera.slice.shader.MixinSliceGlStateManager",
                "camera.slice.shader.MixinSliceGlProgram",
                "camera.slice.mesh.MixinAngelicaSliceManager",
                "camera.slice.mesh.MixinAngelicaSliceTask",
                "camera.slice.mesh.MixinSliceBuildOutput",
                "camera.slice.mesh.MixinSliceUploadManager",
                "camera.slice.mesh.MixinSliceRenderBlocks",
                "camera.slice.mesh.MixinSliceLightDataCache",
                "camera.slice.mesh.MixinSliceGTWorldContext",
                "camera.slice.mesh.MixinSliceSortTask"));
        }
        return mixins;
    }

    @Override
    public String[] getASMTransformerClass() {
        // An empty array, not null, signals that there are no ASM transformers.
        return new String[0];
    }

    @Override
    public String getModContainerClass() {
        return null;
    }

    @Override
    public String getSetupClass() {
        return null;
    }

    @Override
    public void injectData(Map<String, Object> data) {
    }

    @Override
    public String getAccessTransformerClass() {
        return null;
    }
}
