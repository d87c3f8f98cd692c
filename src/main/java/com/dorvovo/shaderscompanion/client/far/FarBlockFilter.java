/*
 * Turns the farHiddenBlocks setting into a test on block states, read once when a far store starts.
 * Entries follow the .rules targets of MaterialRules: an id (minecraft:jigsaw), an id with *
 * wildcards (modid:*; * never crosses the :, and no namespace means minecraft) or a #tag. An entry
 * that is none of these is logged and left out; the rest are kept as written for toString.
 */
package com.dorvovo.shaderscompanion.client.far;

import com.dorvovo.shaderscompanion.ShadersCompanion;
import com.dorvovo.shaderscompanion.client.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The blocks the far terrain leaves out, by id, mod (modid:*) or tag (#namespace:path). */
final class FarBlockFilter {
	private final Set<ResourceLocation> ids = new HashSet<>();
	private final List<Pattern> patterns = new ArrayList<>();
	private final List<TagKey<Block>> tags = new ArrayList<>();
	private final List<String> entries = new ArrayList<>();

	private FarBlockFilter() {
	}

	static FarBlockFilter fromConfig() {
		FarBlockFilter filter = new FarBlockFilter();
		for (String raw : Config.FAR_HIDDEN_BLOCKS.get()) {
			String entry = raw.trim();
			if (entry.isEmpty()) continue;
			try {
				if (entry.startsWith("#")) {
					filter.tags.add(TagKey.m_203882_(Registries.f_256747_, new ResourceLocation(entry.substring(1))));
				} else if (entry.contains("*")) {
					// As in MaterialRules: each * becomes [^:]*, and the whole id has to match.
					String full = entry.contains(":") ? entry : "minecraft:" + entry;
					filter.patterns.add(Pattern.compile(Pattern.quote(full).replace("*", "\\E[^:]*\\Q")));
				} else {
					filter.ids.add(new ResourceLocation(entry));
				}
				filter.entries.add(entry);
			} catch (RuntimeException e) {
				ShadersCompanion.LOGGER.warn("Shaders Companion far store: farHiddenBlocks entry {} is not an id, modid:* or #tag ({})",
					entry, e.getMessage());
			}
		}
		return filter;
	}

	boolean isEmpty() {
		return entries.isEmpty();
	}

	/** Whether the far store leaves this state out; a null state (an id with no state) is kept. */
	boolean hides(BlockState state) {
		if (state == null) return false;
		ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
		if (ids.contains(id)) return true;
		for (Pattern pattern : patterns) {
			if (pattern.matcher(id.toString()).matches()) return true;
		}
		for (TagKey<Block> tag : tags) {
			if (state.m_204336_(tag)) return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return String.join(", ", entries);
	}
}
