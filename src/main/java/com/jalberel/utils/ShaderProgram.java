/*
 * Wraps an OpenGL ES 2.0 program built from two shader source strings. link must run on a thread
 * with a current GL context before use, getAttribLocation or getUniformLocation. It compiles both
 * shaders, links them, and deletes the shader objects afterwards, which leaves only the program
 * handle. delete frees the program and sets the handle back to zero.
 */
package com.jalberel.utils;

import android.opengl.GLES20;
import android.util.Log;

public final class ShaderProgram {

	private String vertexSource;
	private String fragmentSource;

	private int program;
	private int vertexShader;
	private int fragmentShader;

	public ShaderProgram(String vertexSource, String fragmentSource) {
		this.vertexSource = vertexSource;
		this.fragmentSource = fragmentSource;
	}

	private static int compileShader(int shaderType, String shaderSource) {
		int shader = GLES20.glCreateShader(shaderType);
		GLES20.glShaderSource(shader, shaderSource);
		GLES20.glCompileShader(shader);
		Log.d("MoaiView",
				"Shader compilation : " + GLES20.glGetShaderInfoLog(shader));
		return shader;
	}

	public final int getAttribLocation(String attribName) {
		return GLES20.glGetAttribLocation(program, attribName);
	}

	public final boolean link() {

		// Compile the shader sources
		this.vertexShader = compileShader(GLES20.GL_VERTEX_SHADER,
				this.vertexSource);
		this.fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER,
				this.fragmentSource);

		// The shader sources are no longer necessary
		vertexSource = null;
		fragmentSource = null;

		// link returns true on failure and false on success. A zero shader id here, or a zero
		// program id below, means creation failed; compile and link errors are only logged.
		if (this.vertexShader <= 0 || this.fragmentShader <= 0) {
			return true;
		}

		program = GLES20.glCreateProgram();

		// Link both shaders together in the program object.
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);

		Log.d("MoaiView",
				"Shader link : " + GLES20.glGetProgramInfoLog(program));

		// Deleting the shaders after linking is allowed, because GL only frees a shader once it is
		// no longer attached to a program.
		GLES20.glDeleteShader(this.vertexShader);
		this.vertexShader = 0;
		GLES20.glDeleteShader(this.fragmentShader);
		this.fragmentShader = 0;

		if (this.program <= 0) {
			return true;
		}

		return false;
	}

	public final int getUniformLocation(String uniformName) {
		return GLES20.glGetUniformLocation(program, uniformName);
	}

	public final void delete() {
		GLES20.glDeleteProgram(program);
		program = 0;
	}

	public final void use() {
		GLES20.glUseProgram(program);
	}

}
