package com.jalberel.video.playback;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;

import com.jalberel.utils.ShaderProgram;

import static android.opengl.GLES20.*;

/**
 * Renders into a texture-backed framebuffer, then draws that texture as a full-screen quad with a
 * pass-through shader. Every method needs a current GL context.
 */
public final class OffscreenRenderer extends QuadDrawer
{
    /**
     * Null binds framebuffer 0, the default window framebuffer.
     */
    public static void bindFramebuffer(OffscreenRenderer rt)
    {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, rt != null ? rt.mFBO : 0);
    }

    /** Texture ID of the FBO */
    private int mTex = -1;
    /** FrameBuffer Object ID */
    private int mFBO = -1;
    /** The GL context the texture and the FBO belong to; a state loss brings a new one */
    private EGLContext mContext;
    
    /** Simple shader program to blit the FBO content to screen */
    private ShaderProgram mShader;
	private int vertexAttr, textureAttr;
	
	private QuadDrawer mQuad;
    
    public final int getFramebuffer()
    {
    	return mFBO;
    }

    /**
     * Constructor
     */
    public OffscreenRenderer()
    {
        super();
        // GL objects are allocated in allocate() and init().
    }

    /**
     * Allocates and loads the FBO. Must be called on every state loss
     */
    public final void allocate(int width, int height)
    {
        int[] outInt = new int[1];

        // After a state loss the ids name objects of the lost context: they are dropped, not
        // deleted, since the new context may have given the same ids to live objects.
        if (!EGL14.eglGetCurrentContext().equals(mContext))
        {
            mContext = EGL14.eglGetCurrentContext();
            mTex = -1;
            mFBO = -1;
        }

        // A repeated allocate in the same context deletes the previous texture before making a
        // new one; the FBO id itself is kept.
        if (mTex != -1)
        {
            outInt[0] = mTex;
            glDeleteTextures(1, outInt, 0);
            mTex = -1;
        }

        // Create texture on which the final FBO will render
        glGenTextures(1, outInt, 0);
        mTex = outInt[0];

        glBindTexture(GL_TEXTURE_2D, mTex);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        // Null data allocates storage with undefined contents; width and height fix the offscreen
        // resolution.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);

        // The FBO is created once per context; later calls only swap its color attachment.
        if (mFBO == -1)
        {
            // Create FrameBuffer Object
            glGenFramebuffers(1, outInt, 0);
            mFBO = outInt[0];
        }

        // Bind FBO
        OffscreenRenderer.bindFramebuffer(this);

        // Attach texture to FBO (to color bank 0)
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, mTex, 0);

        // Bind normal screen FBO
        OffscreenRenderer.bindFramebuffer(null);
    }

    /**
     * Initializes the FBO renderer, as far as this is possible before knowing FBO size. This
     * method may be called once per renderer lifetime or once per state loss.
     */
    public final void init(QuadDrawer base)
    {
    	mQuad = base;
    	// Creates the vertex buffer of the given quad, which draw() uses.
    	mQuad.upload();
    	
        // We use simple shaders
        mShader = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        mShader.link();
    	
		mShader.use();
		// Locations are looked up once and must match the attribute names in VERTEX_SHADER.
		vertexAttr = mShader.getAttribLocation("vPosition");
		textureAttr = mShader.getAttribLocation("texCoord");
		glUseProgram(0);
    }

    /**
     * Uses the FBO shader and bind the texture on which the FBO was rendered beforehand
     */
    public final void draw()
    {
		mShader.use();

		// Unit 0 is what sTexture samples, since sampler uniforms default to 0 and none is set.
		glActiveTexture(GL_TEXTURE0);
		glBindTexture(GL_TEXTURE_2D, mTex);
		
		mQuad.drawQuad(vertexAttr, textureAttr);
        
		// Unbinding the texture and program leaves neutral GL state for other renderers.
		glBindTexture(GL_TEXTURE_2D, 0);
		
		glUseProgram(0);
    }
    
    //////////////////////////////////////////////////////////SHADER PROGRAM FOR OPENGL
    
    private static final String FRAGMENT_SHADER =
						"precision mediump float;\n" +
						"varying vec2 vTextureCoord;\n" +
						"uniform sampler2D sTexture;\n" +
						"void main() {\n" +
						"  vec4 color = texture2D(sTexture, vTextureCoord);\n" +
						"  gl_FragColor = color;\n" +
						"}\n";
    
    private static final String VERTEX_SHADER =
						"attribute vec4 vPosition;\n" +
						"attribute vec2 texCoord;\n" +
						"varying vec2 vTextureCoord;\n" +
						"void main()\n" +
						"{\n" +
						"    vTextureCoord =  texCoord;\n" +
						"    gl_Position = vPosition;\n" +
						"}";
}
