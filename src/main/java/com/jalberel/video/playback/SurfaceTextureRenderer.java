/*
 * Draws frames that arrive through an Android Surface. init builds a shader and an external OES
 * texture wrapped by a SurfaceTexture and Surface. renderFrame latches the newest image and draws
 * it on the shared quad using the texture's transform, and setViewSize scales the quad
 * horizontally to keep a 16:9 picture. init must run on a GL thread before the other methods,
 * because they use what it creates.
 */
package com.jalberel.video.playback;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.jalberel.utils.ShaderProgram;

import static android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
import static android.opengl.GLES20.*;

public final class SurfaceTextureRenderer
{
	private ShaderProgram mShader;
	private int vertexAttr, texCoordAttr, mtxSurfaceUniform, mvpMatrixUniform;
	
	private SurfaceTexture mSurfaceTexture;
	private Surface mSurface;
	private int mTexture;
	
	private float[] mvpMatrix = new float[16];
	private float[] mtxSurface = new float[16];
	
	private QuadDrawer mQuad;
	
	private final float mAspectRatio = 16.f / 9.f;

	public SurfaceTextureRenderer() 
	{
		
	}
	
	/**
	 * Frees the shader, the surface objects and the texture made by init; init must run again
	 * before rendering.
	 */
	public final void release()
	{
		mShader.delete();
		mShader = null;
		
		if(mSurface != null)
			mSurface.release();
		mSurface = null;
		
		if(mSurfaceTexture != null)
			mSurfaceTexture.release();
		mSurfaceTexture = null;
		
		int[] toDelete = {mTexture};
		glDeleteTextures(1, toDelete, 0);
	}
	
	public final void setViewSize(int surfaceWidth, int surfaceHeight)
	{
		Matrix.setIdentityM(mvpMatrix, 0);
		// Scales x by 16/9 over the view's aspect. A 1920×1080 view gives 1.0, and a 2400×1080
		// view gives 0.8, which leaves side bars. Narrower views give values above 1, which push
		// the quad's sides past the clip edges.
		Matrix.scaleM(mvpMatrix, 0, mAspectRatio/((float)surfaceWidth/surfaceHeight) , 1, 1);
		
		mShader.use();
		glUniformMatrix4fv(mvpMatrixUniform, 1, false, mvpMatrix, 0);
		glUseProgram(0);
	}
	
	/**
	 * Releases any Surface and SurfaceTexture from an earlier init before creating new ones bound
	 * to a freshly generated texture.
	 */
	public final void init(QuadDrawer quad)
	{
		mQuad = quad;
		
		mShader = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		
		mShader.link();
		
		mShader.use();
		vertexAttr = mShader.getAttribLocation("vPosition");
		texCoordAttr = mShader.getAttribLocation("texCoord");
		mtxSurfaceUniform = mShader.getUniformLocation("textureMatrix");
		mvpMatrixUniform = mShader.getUniformLocation("mvpMatrix");
		glUseProgram(0);
		
		mShader.use();

		if(mSurface != null)
			mSurface.release();
		mSurface = null;
		
		if(mSurfaceTexture != null)
			mSurfaceTexture.release();
		mSurfaceTexture = null;
		
		// Create the external texture and the Surface the decoder writes to
		{
			int textures[] =  new int[1];
			glGenTextures(1, textures ,0);
			mTexture = textures[0];
			
			glBindTexture(GL_TEXTURE_EXTERNAL_OES, mTexture);
			glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
	        glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
	        glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
	        glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
	        
	        glBindTexture(GL_TEXTURE_EXTERNAL_OES, 0);
	        
	        mSurfaceTexture = new SurfaceTexture(mTexture);
	        mSurface = new Surface(mSurfaceTexture);
		}
		
		glUseProgram(0);
	}
	
	public final Surface getSurface()
	{
		return mSurface;
	}
	
	public final void renderFrame()
	{	
		mShader.use();

		// updateTexImage latches the most recent queued image into the external texture and needs
		// its GL context to be current. The transform then maps the quad's 0–1 coordinates onto
		// the valid region of that image.
		mSurfaceTexture.updateTexImage();
		mSurfaceTexture.getTransformMatrix(mtxSurface);
		
		glUniformMatrix4fv(mtxSurfaceUniform, 1, false, mtxSurface, 0);
		
		glActiveTexture(GLES20.GL_TEXTURE0);
		glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture);
		
		mQuad.drawQuad(vertexAttr, texCoordAttr);

		glBindTexture(GL_TEXTURE_EXTERNAL_OES, 0);
		glUseProgram(0);
	}
	
	//////////////////////////////////////////////////////////SHADER PROGRAM FOR OPENGL
    
    private static final String FRAGMENT_SHADER =
						"#extension GL_OES_EGL_image_external : require\n" +
						"precision mediump float;\n" +
						"varying vec2 vTextureCoord;\n" +
						"uniform samplerExternalOES sTexture;\n" +
						"void main() {\n" +
						"  vec4 color = texture2D(sTexture, vTextureCoord);\n" +
						"  gl_FragColor = color;\n" +
						"}\n";
    
    /**
     * texCoord is declared as vec4, but drawQuad supplies two floats. GL fills z with 0 and w with
     * 1, so the texture matrix's translation column still applies.
     */
    private static final String VERTEX_SHADER =
						"attribute vec4 vPosition;\n" +
						"attribute vec4 texCoord;\n" +
						"uniform mat4 textureMatrix;\n" +
						"uniform mat4 mvpMatrix;\n" +
						"varying vec2 vTextureCoord;\n" +
						"void main()\n" +
						"{\n" +
						"    vTextureCoord =  (textureMatrix * texCoord).xy;\n" +
						"    gl_Position = mvpMatrix * vPosition;\n" +
						"}";
}
