/*
 * Owns one framebuffer whose colour attachments are the given CompanionTexture objects, attached
 * in array order from colour attachment 0, plus an optional 24-bit depth and 8-bit stencil
 * renderbuffer. ensureSize creates the GL objects on its first call and reallocates storage only
 * when the size differs from the last successful one. shrink reuses ensureSize to drop to 1x1, and
 * holdsMemory reads the stored size. bind, copyTo and clear work through the GL binding state, so
 * clear must follow bind, and copyTo leaves this target bound.
 */
package com.dorvovo.shaderscompanion.client;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;

/**
 * A framebuffer of {@link CompanionTexture} colour attachments plus an optional depth
 * buffer. Attachment sizes track the requested size, reallocating only when it changes.
 */
final class ViewTarget {
	private final String name;
	/**
	 * Entry i is attached at colour attachment i; clear treats entry 2 differently.
	 */
	private final CompanionTexture[] colours;
	private final boolean depth;
	/** Draw-buffer selection for every output; slots for absent colours stay {@code NONE}. */
	private final int[] drawBuffers = new int[ViewProgram.OUTPUTS.length];

	/**
	 * Zero until the first ensureSize; depthBuffer stays zero when depth is off.
	 */
	private int framebuffer;
	private int depthBuffer;
	/**
	 * Size of the last successful reallocation; both start at zero.
	 */
	private int width;
	private int height;

	ViewTarget(String name, CompanionTexture... colours) {
		this(name, true, colours);
	}

	ViewTarget(String name, boolean depth, CompanionTexture... colours) {
		this.name = name;
		this.depth = depth;
		this.colours = colours;
	}

	/** Ensures attachments of the given size exist; returns whether they reallocated. */
	boolean ensureSize(int newWidth, int newHeight) {
		if (this.framebuffer == 0) {
			this.framebuffer = GL30C.glGenFramebuffers();
			this.depthBuffer = this.depth ? GL30C.glGenRenderbuffers() : 0;
		}

		// An unchanged size means nothing to redo. A failed completeness check below leaves the
		// old size stored, so the next call tries again.
		if (newWidth == this.width && newHeight == this.height) {
			return false;
		}

		for (CompanionTexture texture : this.colours) {
			texture.allocate(newWidth, newHeight);
		}

		// The caller's binding is saved here and restored after the status check, so this method
		// leaves framebuffer state as it found it.
		int previousFramebuffer = GL11C.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING);
		Gl.bindFramebuffer(GL30C.GL_FRAMEBUFFER, this.framebuffer);

		if (this.depth) {
			GL30C.glBindRenderbuffer(GL30C.GL_RENDERBUFFER, this.depthBuffer);
			GL30C.glRenderbufferStorage(GL30C.GL_RENDERBUFFER, GL30C.GL_DEPTH24_STENCIL8, newWidth, newHeight);
			GL30C.glBindRenderbuffer(GL30C.GL_RENDERBUFFER, 0);
			GL30C.glFramebufferRenderbuffer(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_STENCIL_ATTACHMENT, GL30C.GL_RENDERBUFFER, this.depthBuffer);
		}

		// Every output slot is rewritten, so drawBuffers never keeps a stale entry; with two
		// colours and four outputs it becomes ATTACHMENT0, ATTACHMENT1, NONE, NONE.
		for (int i = 0; i < this.drawBuffers.length; i++) {
			if (i < this.colours.length) {
				GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0 + i, GL30C.GL_TEXTURE_2D, this.colours[i].glId(), 0);
				this.drawBuffers[i] = GL30C.GL_COLOR_ATTACHMENT0 + i;
			} else {
				this.drawBuffers[i] = GL30C.GL_NONE;
			}
		}
		GL20C.glDrawBuffers(this.drawBuffers);

		int status = GL30C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER);
		Gl.bindFramebuffer(GL30C.GL_FRAMEBUFFER, previousFramebuffer);

		if (status != GL30C.GL_FRAMEBUFFER_COMPLETE) {
			throw new IllegalStateException(this.name + " framebuffer incomplete: 0x" + Integer.toHexString(status));
		}

		this.width = newWidth;
		this.height = newHeight;
		return true;
	}

	/** Whether the attachments hold real GPU allocations (more than the 1x1 dummies). */
	boolean holdsMemory() {
		// 1x1 gives 1 and a never-sized target gives 0, both false; 2x1 or larger gives true.
		return this.width * this.height > 1;
	}

	/** Sheds the attachments down to dummies, keeping the framebuffer object. */
	void shrink() {
		// With no framebuffer there is nothing to shed, and calling ensureSize would create one.
		if (this.framebuffer != 0) {
			this.ensureSize(1, 1);
		}
	}

	void bind() {
		Gl.bindFramebuffer(GL30C.GL_FRAMEBUFFER, this.framebuffer);
	}

	/** Blits the given region into the same region of another target's framebuffer. */
	void copyTo(ViewTarget other, int x, int y, int width, int height) {
		Gl.bindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, this.framebuffer);
		Gl.bindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, other.framebuffer);

		// Blit one output at a time so each colour lands in its counterpart.
		for (int i = 0; i < Math.min(this.colours.length, other.colours.length); i++) {
			GL11C.glReadBuffer(GL30C.GL_COLOR_ATTACHMENT0 + i);
			GL20C.glDrawBuffers(GL30C.GL_COLOR_ATTACHMENT0 + i);
			GL30C.glBlitFramebuffer(
					x, y, x + width, y + height,
					x, y, x + width, y + height,
					GL30C.GL_COLOR_BUFFER_BIT, GL30C.GL_NEAREST
			);
		}

		// Restores the read buffer and the destination's own draw-buffer list, both overwritten by
		// the per-output loop.
		GL11C.glReadBuffer(GL30C.GL_COLOR_ATTACHMENT0);
		GL20C.glDrawBuffers(other.drawBuffers);
		// Binding GL_FRAMEBUFFER sets both read and draw bindings, so the caller ends with this
		// target bound.
		this.bind();
	}

	/**
	 * Clears all colours to zero, except the colour at index 2, which clears to
	 * {@code farPlane}; also clears depth and stencil when present.
	 */
	void clear(float farPlane) {
		float[] transparent = new float[] {0.0f, 0.0f, 0.0f, 0.0f};

		for (int i = 0; i < this.colours.length; i++) {
			// Draw buffer i of whatever framebuffer is bound is cleared, so bind must come first;
			// entry 2 gets farPlane in its first channel and zero in the rest.
			GL30C.glClearBufferfv(GL30C.GL_COLOR, i, i == ViewProgram.DISTANCE_OUTPUT
					? new float[] {farPlane, 0.0f, 0.0f, 0.0f}
					: transparent);
		}

		if (this.depth) {
			// Depth clears to 1.0 and stencil to 0.
			GL30C.glClearBufferfi(GL30C.GL_DEPTH_STENCIL, 0, 1.0f, 0);
		}
	}
}
