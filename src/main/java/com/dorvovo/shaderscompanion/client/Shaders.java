/*
 * Compiles GLSL shaders from the mod's bundled resources and links them into programs. Any failure
 * throws IllegalStateException carrying the GL info log, and the half-built object is deleted.
 * Each stage is compiled once, and link takes the returned ids and deletes them whether or not
 * linking succeeds.
 */
package com.dorvovo.shaderscompanion.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.IntConsumer;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;

public final class Shaders {

    private Shaders() {}

    public static int compile(int type, String name) {
        return compile(type, name, "");
    }

    public static int compile(int type, String name, String defines) {
        String source;
        try (InputStream in = Shaders.class.getResourceAsStream("/assets/shaderscompanion/shaders/" + name)) {
            if (in == null) {
                throw new IllegalStateException("missing shader " + name);
            }
            source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("can't read shader " + name, e);
        }
        // Defines go after the first line, where GLSL requires the version directive. A source
        // with no newline gets them at the very start, because indexOf returns -1.
        if (!defines.isEmpty()) {
            int line = source.indexOf('\n') + 1;
            source = source.substring(0, line) + defines + source.substring(line);
        }
        int id = GL20C.glCreateShader(type);
        GL20C.glShaderSource(id, source);
        GL20C.glCompileShader(id);
        if (GL20C.glGetShaderi(id, GL20C.GL_COMPILE_STATUS) == GL11C.GL_FALSE) {
            String log = GL20C.glGetShaderInfoLog(id);
            GL20C.glDeleteShader(id);
            throw new IllegalStateException(name + " failed to compile: " + log);
        }
        return id;
    }

    public static int link(String name, int... shaders) {
        return link(name, null, shaders);
    }

    public static int link(String name, IntConsumer beforeLink, int... shaders) {
        int program = GL20C.glCreateProgram();
        for (int shader : shaders) {
            GL20C.glAttachShader(program, shader);
        }
        // Runs with the program id after the shaders are attached, for settings that only take
        // effect when the program links.
        if (beforeLink != null) {
            beforeLink.accept(program);
        }
        GL20C.glLinkProgram(program);
        // Shaders are detached and deleted before the status check, so the ids passed in are used
        // up even when linking fails.
        for (int shader : shaders) {
            GL20C.glDetachShader(program, shader);
        }
        for (int shader : shaders) {
            GL20C.glDeleteShader(shader);
        }
        if (GL20C.glGetProgrami(program, GL20C.GL_LINK_STATUS) == GL11C.GL_FALSE) {
            String log = GL20C.glGetProgramInfoLog(program);
            GL20C.glDeleteProgram(program);
            throw new IllegalStateException(name + " program failed to link: " + log);
        }
        return program;
    }
}
