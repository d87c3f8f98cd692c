/*
 * Builds a shader program from a vertex and a fragment source that share one base name, binding
 * caller-given attribute locations and four fixed fragment outputs before linking. After linking
 * it looks up five uniform locations once and keeps them. Each draw calls use first, which binds
 * the program and uploads every view uniform; setCamera then changes only the camera offset.
 */
package com.dorvovo.shaderscompanion.client;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;

/**
 * Shader program with fixed attribute and fragment output bindings that
 * uploads the view uniforms.
 */
final class ViewProgram {

	/**
	 * The fragment output names, bound in order to locations 0 to 3.
	 */
	static final String[] OUTPUTS = {"outAlbedo", "outData", "outDistance", "outPreview"};
	
	/**
	 * Index of the output that holds the distance.
	 */
	static final int DISTANCE_OUTPUT = 2;
	
	final int id;
	
	private final int viewProjection;
	private final int logDepth;
	private final int near;
	private final int clipPlane;
	private final int camera;
	
	/**
	 * Attributes and locations are paired by index, so locations needs at least as many entries as
	 * attributes.
	 */
	ViewProgram(String name, String[] attributes, int[] locations) {
		int vertex = Shaders.compile(GL20C.GL_VERTEX_SHADER, name + ".vsh");
		int fragment;
		try {
			fragment = Shaders.compile(GL20C.GL_FRAGMENT_SHADER, name + ".fsh");
		} catch (Throwable t) {
			GL20C.glDeleteShader(vertex);
			throw t;
		}
		// Attribute and fragment data locations only take effect when set before linking.
		id = Shaders.link(name, id -> {
			for (int i = 0; i < attributes.length; ++i) {
				GL20C.glBindAttribLocation(id, locations[i], attributes[i]);
			}
			for (int i = 0; i < OUTPUTS.length; ++i) {
				GL30C.glBindFragDataLocation(id, i, OUTPUTS[i]);
			}
		}, vertex, fragment);
		viewProjection = uniform("u_ViewProjection");
		logDepth = uniform("u_LogDepth");
		near = uniform("u_Near");
		clipPlane = uniform("u_ClipPlane");
		camera = uniform("u_Camera");
	}
	
	/**
	 * Returns -1 for a name that is not active in the linked program, and GL ignores uniform
	 * uploads to -1.
	 */
	int uniform(String name) {
		return GL20C.glGetUniformLocation(id, name);
	}
	
	void use(FloatBuffer viewProjectionMatrix, float logDepthFC, float nearPlane, float[] clipPlaneEquation, float[] cameraOffset) {
		Gl.useProgram(id);
		GL20C.glUniformMatrix4fv(viewProjection, false, viewProjectionMatrix);
		GL20C.glUniform1f(logDepth, logDepthFC);
		GL20C.glUniform1f(near, nearPlane);
		// The clip plane array needs at least four values and the camera offset array at least
		// three.
		GL20C.glUniform4f(clipPlane, clipPlaneEquation[0], clipPlaneEquation[1], clipPlaneEquation[2], clipPlaneEquation[3]);
		GL20C.glUniform3f(camera, cameraOffset[0], cameraOffset[1], cameraOffset[2]);
	}
	
	/**
	 * glUniform writes to the currently bound program, so this only reaches this program after use
	 * has bound it.
	 */
	void setCamera(float x, float y, float z) {
		GL20C.glUniform3f(camera, x, y, z);
	}
}
