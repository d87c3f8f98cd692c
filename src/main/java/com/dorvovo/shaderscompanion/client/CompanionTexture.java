/*
 * Wraps one GL 2D texture with a fixed internal format, pixel format, type, filter and optional
 * depth comparison, and counts how often each texture group's GL name is requested. allocate
 * creates storage only when the size changes, and release sets the recorded size back to zero so
 * the next allocate rebuilds. writeRows uploads inside a PixelTransfer scope, while
 * preparePixelTransfer and restorePixelBuffers set tight pack and unpack state and temporarily
 * unbind pixel buffers around a transfer. Alias hands out another texture's name under a second
 * group.
 */
package com.dorvovo.shaderscompanion.client;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryUtil;

/** A texture the shader pack reads: formats, filtering, pixel transfers. */
final class CompanionTexture extends AbstractTexture {
	/**
	 * Group numbers index requests, so each must stay below its length of 15; FLUIDS at 14 is the
	 * highest.
	 */
	static final int UNTRACKED    = 0;
	static final int CUBE         = 1;
	static final int MIRROR       = 2;
	static final int MIRROR_BEHIND= 3;
	static final int RAIN         = 4;
	static final int LATTICE       = 5;
	static final int LATTICE_FIELD = 6;
	/** First group of the mirror plane views, for two planes. */
	private static final int MIRROR_PLANES_2 = 7;
	/** Far terrain groups. */
	static final int FAR        = 10;
	static final int FAR_INFO   = 11;
	static final int FAR_INFO_STILL = 12;
	static final int FAR_SHADOW = 13;
	static final int FLUIDS     = 14;

	/**
	 * One counter per group, shared by every texture and Alias; nothing in this class resets them.
	 */
	private static final long[] requests = new long[15];

	private final int group;
	private final int internalFormat;
	private final int format;
	private final int type;
	private final int filter;
	/**
	 * When true, allocate also turns on depth comparison, so sampling compares a reference value
	 * against the stored one.
	 */
	private final boolean compare;

	/**
	 * Size of the current storage; 0 by 0 means none has been allocated yet, or it was released.
	 */
	private int w;
	private int h;

	CompanionTexture(int group, int internalFormat, int format, int type, int filter) {
		this(group, internalFormat, format, type, filter, false);
	}

	CompanionTexture(int group, int internalFormat, int format, int type, int filter,
			boolean compare) {
		this.group = group;
		this.internalFormat = internalFormat;
		this.format = format;
		this.type = type;
		this.filter = filter;
		this.compare = compare;
	}

	@Override
	public void m_6704_(ResourceManager resourceManager) {
		// nothing to load
	}

	@Override
	public int m_117963_() {
		// Each request through this accessor is counted under the texture's own group; internal
		// use goes through glId, which doesn't count.
		requests[group]++;
		return super.m_117963_();
	}

	/** Count a request for a group's texture made without the id accessor. */
	static void countRequest(int group) {
		requests[group]++;
	}

	/** The group of the mirror plane views for the given number of planes. */
	static int mirrorPlanesGroup(int planes) {
		// Two planes give 7, three give 8 and four give 9, the groups between LATTICE_FIELD and
		// FAR.
		return MIRROR_PLANES_2 + planes - 2;
	}

	/** Times a group's texture ids have been requested. */
	static long requests(int group) {
		return requests[group];
	}

	int glId() {
		return super.m_117963_();
	}

	/** Release the texture and force reallocation at the next size. */
	@Override
	public void m_117964_() {
		// Zeroing the size after the superclass release makes the next allocate rebuild storage,
		// even at the same size.
		super.m_117964_();
		w = 0;
		h = 0;
	}

	int width() { return w; }
	int height() { return h; }

	/**
	 * Tight pixel transfers without pixel buffers, set through GlStateManager.
	 *
	 * @return the bound pixel-transfer buffers, to restore afterwards
	 */
	static int[] preparePixelTransfer() {
		// Row lengths and skips of 0 take rows from the width of each transfer, and 4-byte
		// alignment fits RGBA float rows, which are always multiples of 16 bytes.
		GlStateManager._pixelStore(GL11C.GL_UNPACK_ROW_LENGTH, 0);
		GlStateManager._pixelStore(GL11C.GL_UNPACK_SKIP_PIXELS, 0);
		GlStateManager._pixelStore(GL11C.GL_UNPACK_SKIP_ROWS, 0);
		GlStateManager._pixelStore(GL11C.GL_UNPACK_ALIGNMENT, 4);
		GlStateManager._pixelStore(GL11C.GL_PACK_ROW_LENGTH, 0);
		GlStateManager._pixelStore(GL11C.GL_PACK_SKIP_PIXELS, 0);
		GlStateManager._pixelStore(GL11C.GL_PACK_SKIP_ROWS, 0);
		GlStateManager._pixelStore(GL11C.GL_PACK_ALIGNMENT, 4);
		// Bindings are read as [unpack, pack]; while a pixel buffer is bound, GL reads a client
		// pointer as an offset into it. Each non-zero binding is therefore unbound, and this array
		// must later go to restorePixelBuffers.
		int[] bindings = {
			GL11C.glGetInteger(GL21C.GL_PIXEL_UNPACK_BUFFER_BINDING),
			GL11C.glGetInteger(GL21C.GL_PIXEL_PACK_BUFFER_BINDING)
		};
		if (bindings[0] != 0) GlStateManager._glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, 0);
		if (bindings[1] != 0) GlStateManager._glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, 0);
		return bindings;
	}

	static void restorePixelBuffers(int[] bindings) {
		if (bindings[0] != 0) GlStateManager._glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, bindings[0]);
		if (bindings[1] != 0) GlStateManager._glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, bindings[1]);
	}

	/** Write one row of RGBA floats, texels wide, at (0, 0). */
	void writeRow(FloatBuffer pixels, int texels) {
		writeRows(pixels, texels, 1);
	}

	/** Write rows [0, rows) of RGBA floats in one transfer. */
	void writeRows(FloatBuffer pixels, int texels, int rows) {
		try (PixelTransfer transfer = PixelTransfer.bind2D(glId())) {
			// Data is always read as RGBA floats, whatever this texture's own format. pixels must
			// hold texels × rows × 4 floats (256 texels by 2 rows is 2,048), and the region must
			// fit the allocated size.
			GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, 0, texels, rows,
					GL11C.GL_RGBA, GL11C.GL_FLOAT, pixels);
		}
	}

	/** Allocate storage at the given size, applying our parameters. */
	void allocate(int width, int height) {
		// The same size keeps the existing contents and parameters.
		if (width == w && height == h) return;

		try (PixelTransfer transfer = PixelTransfer.bind2D(glId())) {
			// Up to 4,096 texels, a zeroed buffer is uploaded so storage starts cleared; 64 by 64
			// takes 65,536 bytes. Larger sizes pass null, which leaves GL contents undefined.
			ByteBuffer mekanismCrashWorkaround = width * height <= 4096
				// 16 bytes per texel, enough for RGBA32F
				? MemoryUtil.memCalloc(width * height * 16)
				: null;
			try {
				GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, this.internalFormat,
						width, height, 0, this.format, this.type, mekanismCrashWorkaround);
			} finally {
				if (mekanismCrashWorkaround != null) {
					MemoryUtil.memFree(mekanismCrashWorkaround);
				}
			}

			// A maximum level of 0 makes the base level alone a complete texture, so no mipmaps
			// are needed.
			GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, this.filter);
			GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, this.filter);
			GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
			GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
			GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
			if (this.compare) {
				// The comparison passes where the reference is less than or equal to the stored
				// value.
				GlStateManager._texParameter(GL11C.GL_TEXTURE_2D,
						GL14C.GL_TEXTURE_COMPARE_MODE, GL30C.GL_COMPARE_REF_TO_TEXTURE);
				GlStateManager._texParameter(GL11C.GL_TEXTURE_2D,
						GL14C.GL_TEXTURE_COMPARE_FUNC, GL11C.GL_LEQUAL);
			}
		}

		// The size is recorded only after storage and parameters are set, so if anything above
		// throws, the next call tries again.
		this.w = width;
		this.h = height;
	}

	/**
	 * Another texture's name under its own group: requests through it are
	 * counted for that group, and the target owns the GL texture.
	 */
	static final class Alias extends AbstractTexture {
		private final CompanionTexture target;
		private final int group;

		Alias(CompanionTexture target, int group) {
			this.target = target;
			this.group = group;
		}

		@Override
		public void m_6704_(ResourceManager resourceManager) {
			// nothing to load
		}

		@Override
		public int m_117963_() {
			// Counted under the alias group only, since the target's glId counts nothing.
			requests[group]++;
			return target.glId();
		}

		/**
		 * Releasing an alias does nothing, so the target's storage and recorded size stay valid.
		 */
		@Override
		public void m_117964_() {
			// the target owns the name
		}
	}
}
