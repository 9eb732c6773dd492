/*
 * Rebuilds chunk sections that MachineVisualVisibility asks to restore, and reports section
 * lifecycle events back to it, from inside Embeddium's render section manager. At the head of each
 * updateChunks outside the shadow pass, pending requests for this manager's world are polled and
 * matched to live sections by packed position. Each bound section is then queued for an important
 * rebuild. Section info updates report presence, while section removal and manager destroy report
 * disposal. The world used in every call comes from the MachineVisualSectionWorldAccess view of
 * this same manager.
 */
package com.velvelia.gtsr.mixin.angelica;

import com.gtnewhorizons.angelica.rendering.celeritas.CeleritasWorldRenderer;
import com.velvelia.gtsr.client.machinevisual.MachineVisualVisibility;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;
import it.unimi.dsi.fastutil.objects.ReferenceSet;

import net.minecraft.world.World;

import org.embeddedt.embeddium.impl.render.chunk.ChunkUpdateType;
import org.embeddedt.embeddium.impl.render.chunk.RenderSection;
import org.embeddedt.embeddium.impl.render.chunk.data.BuiltRenderSectionData;
import org.embeddedt.embeddium.impl.util.PositionUtil;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(
        targets = "org.embeddedt.embeddium.impl.render.chunk.RenderSectionManager",
        remap = false)
public abstract class MachineVisualRestorationMixin {

    @Shadow
    @Final
    private Long2ReferenceMap<RenderSection> sectionByPosition;

    @Shadow
    @Final
    protected ReferenceSet<RenderSection> sectionsRequestingUpdate;

    @Shadow
    protected abstract void invalidateCachedSectionData(RenderSection section);

    @Shadow
    public abstract boolean isInShadowPass();

    /**
     * Carries the section found at the head of onSectionRemoved over to its return hook, so that
     * the same object can be checked for disposal.
     */
    private RenderSection gtsr$removedSection;

    @Inject(
            method = "updateChunks",
            at = @At("HEAD"),
            require = 1)
    private void gtsr$mandatoryRestorations(boolean updateImmediately, CallbackInfo ci) {
        // Shadow-pass updates, and managers that lack the world accessor, return before any
        // request is polled.
        if (isInShadowPass() || !(this instanceof MachineVisualSectionWorldAccess sectionWorldAccess)) {
            return;
        }

        CeleritasWorldRenderer renderer = CeleritasWorldRenderer.getInstanceOrNull();
        // Only the manager that the active Celeritas renderer currently holds goes on to poll
        // requests; any other manager returns first.
        if (renderer == null || renderer.getRenderSectionManager() != (Object) this) {
            return;
        }

        World sectionWorld = sectionWorldAccess.gtsr$sectionWorld();
        for (MachineVisualVisibility.RestorationRequest job : MachineVisualVisibility.pollRestorations(sectionWorld, this)) {
            // Requests carry section coordinates, and packSection turns them into the key that
            // sectionByPosition uses.
            RenderSection section = sectionByPosition.get(PositionUtil.packSection(
                    job.sectionX,
                    job.sectionY,
                    job.sectionZ));
            Object expected = job.expectedSection();
            // If the request names a specific section object that has since been disposed, the
            // disposal is reported and nothing is rebuilt at that position.
            if (expected instanceof RenderSection expectedSection && expectedSection.isDisposed()) {
                MachineVisualVisibility.sectionDisposed(sectionWorld, this, expectedSection);
                continue;
            }
            // With no section loaded at that position, the request is reported absent and nothing
            // is rebuilt.
            if (section == null) {
                MachineVisualVisibility.restorationSectionAbsent(job, sectionWorld, this);
                continue;
            }
            // bindRestoration decides whether this section is rebuilt; when it returns false the
            // request is skipped for this pass.
            if (!MachineVisualVisibility.bindRestoration(job, sectionWorld, this, section)) {
                continue;
            }
            // Cached data is invalidated before requesting IMPORTANT_REBUILD, and the section is
            // added to sectionsRequestingUpdate so the manager sees the request; the promotion is
            // reported only after both steps.
            invalidateCachedSectionData(section);
            section.requestUpdate(ChunkUpdateType.IMPORTANT_REBUILD);
            sectionsRequestingUpdate.add(section);
            MachineVisualVisibility.restorationPromoted(job);
        }
    }

    @Inject(
            method = "updateSectionInfo",
            at = @At("RETURN"),
            require = 1)
    private void gtsr$sectionPresent(
            RenderSection section,
            BuiltRenderSectionData info,
            CallbackInfoReturnable<Boolean> cir) {
        // Runs after every section info update and reports the section and its origin as present,
        // whatever boolean the method returned.
        if (this instanceof MachineVisualSectionWorldAccess sectionWorldAccess) {
            MachineVisualVisibility.sectionPresent(
                    sectionWorldAccess.gtsr$sectionWorld(),
                    this,
                    section,
                    section.getOriginX(),
                    section.getOriginY(),
                    section.getOriginZ());
        }
    }

    @Inject(
            method = "onSectionRemoved",
            at = @At("HEAD"),
            require = 1)
    private void gtsr$beforeSectionRemoved(int x, int y, int z, CallbackInfo ci) {
        gtsr$removedSection = sectionByPosition.get(PositionUtil.packSection(x, y, z));
    }

    @Inject(
            method = "onSectionRemoved",
            at = @At("RETURN"),
            require = 1)
    private void gtsr$afterSectionRemoved(int x, int y, int z, CallbackInfo ci) {
        RenderSection section = gtsr$removedSection;
        // The field is cleared before it is checked, so a section never carries over into the next
        // removal; only a section that actually ended up disposed is reported.
        gtsr$removedSection = null;
        if (section != null && section.isDisposed() && this instanceof MachineVisualSectionWorldAccess sectionWorldAccess) {
            MachineVisualVisibility.sectionDisposed(sectionWorldAccess.gtsr$sectionWorld(), this, section);
        }
    }

    @Inject(
            method = "destroy",
            at = @At("RETURN"),
            require = 1)
    private void gtsr$managerDisposed(CallbackInfo ci) {
        // Once destroy completes, the whole manager is reported disposed for its world.
        if (this instanceof MachineVisualSectionWorldAccess sectionWorldAccess) {
            MachineVisualVisibility.managerDisposed(sectionWorldAccess.gtsr$sectionWorld(), this);
        }
    }
}
