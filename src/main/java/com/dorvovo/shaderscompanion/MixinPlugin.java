/*
 * The plugin of shaderscompanion.mixins.json. It decides which mixins apply: those on TaCZ classes
 * only where TaCZ is loaded, every other one always. Each mixin it lets through is registered with
 * MixinReport.expect, and each one applied is handed to MixinReport.log, which checks its changes
 * and logs the "Patched" lines.
 */
package com.dorvovo.shaderscompanion;

import com.dorvovo.shaderscompanion.platform.Platform;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Chooses the mixins to apply and reports each one to {@link MixinReport}. */
public final class MixinPlugin implements IMixinConfigPlugin {

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // The TaCZ mixins name TaCZ classes directly, so without TaCZ they stay out; asked while
        // the mods are being loaded, so Platform answers from the loading mod list.
        if (targetClassName.startsWith("com.tacz.") && !Platform.INSTANCE.isModLoaded("tacz")) {
            return false;
        }
        MixinReport.expect(targetClassName, mixinClassName);
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        MixinReport.log(targetClassName, targetClass, mixinClassName, mixinInfo);
    }
}
