/*
 * Reads cube textures back for debugging. describeTexel turns one texel of the data, distance and
 * albedo textures into a line of text, and dump writes whole textures as PNGs to the screenshots
 * folder. Both work inside a PixelTransfer.save2D scope, and each read-back binds its texture
 * first. The textures read together are expected to share the DATA texture's size.
 */
package com.dorvovo.shaderscompanion.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.dorvovo.shaderscompanion.ShadersCompanion;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.system.MemoryUtil;

/** Saves the cube textures for inspection. */
public final class CubeDump {
	private CubeDump() {}

	/** Decode the data, albedo and distance texels at x, y into a readable line. */
	public static String describeTexel(int x, int y) {
		try (PixelTransfer transfer = PixelTransfer.save2D()) {
			int width = CubeTextures.DATA.width();
			int height = CubeTextures.DATA.height();

			// Sized from DATA: four shorts, one float and four bytes per texel. x and y must lie
			// inside it, or the gets below throw.
			ShortBuffer data = MemoryUtil.memAllocShort(width * height * 4);
			FloatBuffer distance = MemoryUtil.memAllocFloat(width * height);
			ByteBuffer albedo = MemoryUtil.memAlloc(width * height * 4);
			try {
				Gl.bindTexture(CubeTextures.DATA.glId());
				GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA,
						GL11C.GL_UNSIGNED_SHORT, data);
				Gl.bindTexture(CubeTextures.DISTANCE.glId());
				GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RED,
						GL11C.GL_FLOAT, distance);
				Gl.bindTexture(CubeTextures.ALBEDO.glId());
				GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA,
						GL11C.GL_UNSIGNED_BYTE, albedo);

				// Rows are width texels long, so texel 3,2 of a 512-wide texture is index 1,027,
				// and its data shorts sit at 4,108 to 4,111.
				int i = y * width + x;
				// & 0xFFFF reads each short as unsigned. normal and light are then split into high
				// and low bytes, so 0x8040 prints 128/64. A material of 0 prints id -1, and an
				// emissive value of 32,768 prints 0.50.
				int normal = data.get(i * 4) & 0xFFFF;
				int light = data.get(i * 4 + 1) & 0xFFFF;
				int material = data.get(i * 4 + 2) & 0xFFFF;
				int emissive = data.get(i * 4 + 3) & 0xFFFF;
				return String.format(
					"texel %d,%d: albedo %d %d %d %d, normal %d/%d, block light %d/255, sky light %d/255, id %d, light value %.2f, distance %.2f",
					x, y,
					albedo.get(i * 4) & 0xFF, albedo.get(i * 4 + 1) & 0xFF,
					albedo.get(i * 4 + 2) & 0xFF, albedo.get(i * 4 + 3) & 0xFF,
					normal >> 8, normal & 0xFF, light >> 8, light & 0xFF,
					material - 1, emissive / 65535.0, distance.get(i));
			} finally {
				// Freed in finally, so a failed read or format doesn't leak native memory.
				MemoryUtil.memFree(data);
				MemoryUtil.memFree(distance);
				MemoryUtil.memFree(albedo);
			}
		}
	}

	/**
	 * Write the preview, albedo and distance textures (and the mirror view's
	 * while it is active) to the screenshots folder as PNGs.
	 *
	 * @return the prefix the files were written under, or null when no frame
	 *         has been drawn yet
	 */
	public static String dump() throws IOException {
		// Width 0 means the preview was never allocated or was released.
		if (CubeTextures.PREVIEW.width() == 0 || CubeView.frameCounter == 0) {
			return null;
		}

		File folder = new File(Minecraft.m_91087_().f_91069_, "screenshots");
		folder.mkdirs();
		// The stem has one-second resolution, so two dumps in the same second produce the same
		// file names.
		String stem = "shaderscompanion-" + new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss")
			.format(new Date());

		try (PixelTransfer transfer = PixelTransfer.save2D()) {
			saveColor(CubeTextures.PREVIEW, new File(folder, stem + "-preview.png"));
			saveColor(CubeTextures.ALBEDO, new File(folder, stem + "-albedo.png"));
			saveDistance(new File(folder, stem + "-distance.png"));
			// The mirror view is saved only while it is active
			if (MirrorView.active() && CubeTextures.MIRROR_ALBEDO.width() > 1) {
				saveColor(CubeTextures.MIRROR_ALBEDO, new File(folder, stem + "-mirror.png"));
			}
		}
		ShadersCompanion.LOGGER.info("Shaders Companion: cube saved as screenshots/{}-*.png", stem);
		return stem;
	}

	/** A cube texture straight to a PNG, through a native image read back. */
	private static void saveColor(CompanionTexture texture, File file) throws IOException {
		// Binding first lets the read-back act on this texture. The image is sized from the
		// recorded size and closed even when writing fails.
		Gl.bindTexture(texture.glId());
		try (NativeImage image = new NativeImage(texture.width(), texture.height(), false)) {
			image.m_85045_(0, false);
			image.m_85122_();
			image.m_85056_(file);
		}
	}

	/**
	 * Distance as grey, normalized to the last maximum distance, so the whole
	 * range is visible. Far is bright; black where nothing was hit.
	 */
	private static void saveDistance(File file) throws IOException {
		CompanionTexture texture = CubeTextures.DISTANCE;
		int width = texture.width();
		int height = texture.height();

		FloatBuffer data = MemoryUtil.memAllocFloat(width * height);
		try (NativeImage image = new NativeImage(width, height, false)) {
			Gl.bindTexture(texture.glId());
			GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RED,
					GL11C.GL_FLOAT, data);

			// The floor of 1 keeps the division usable while no maximum distance is recorded.
			float max = Math.max(1.0f, CubeView.lastMaxDistance());
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Hits run from grey 40 to 255 and misses are 0, so the nearest hit never
					// looks like a miss. With max 256, d = 64 gives sqrt 0.5, so grey = 40 + 107 =
					// 147. The three channels are equal, so channel order doesn't matter, and row
					// y is written to height - 1 - y.
					float d = data.get(y * width + x);
					// Square root spreads the near range and compresses the far
					int grey = d <= 0.0f ? 0 : 40 + (int) (215.0f * Math.min(1.0f, (float) Math.sqrt(d / max)));
					// GL row 0 is the bottom; flip rather than lose orientation
					image.m_84988_(x, height - 1 - y, 0xFF000000 | (grey << 16) | (grey << 8) | grey);
				}
			}
			image.m_85056_(file);
		} finally {
			// Freed after the image is closed, whether or not the write succeeded.
			MemoryUtil.memFree(data);
		}
	}
}
