/* Stand-in for Minecraft 1.20.1's BufferUploader (stubs/): only the member the mod calls. */
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    private BufferUploader() {
    }

    /** invalidate: forgets the last bound vertex buffer; this stand-in keeps no such cache, so nothing is left to forget. */
    public static void m_231208_() {
    }
}
