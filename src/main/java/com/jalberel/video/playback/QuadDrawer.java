/*
 * Holds a full-screen quad in a GL vertex buffer and draws it as a triangle strip. It feeds
 * position and texture coordinates to the attribute slots the caller passes, and upload must run
 * with a current GL context before drawQuad.
 */
package com.jalberel.video.playback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.*;

public class QuadDrawer
{
	/**
	 * Interleaved x, y, u, v per corner, ordered bottom-left, top-left, bottom-right, top-right,
	 * so the four-vertex strip covers the square from -1 to 1.
	 */
	private final float mQuadVertices[] =
	{
			//Vertex coordinates //Texture Coordinates
		    -1.0f,  -1.0f,   0, 0,
		    -1.0f,   1.0f,   0, 1,
		     1.0f,  -1.0f,   1, 0,
		     1.0f,   1.0f,   1, 1
	};
	
	/**
	 * Byte offsets into each 16-byte vertex: texture coordinates start after the two position
	 * floats, at 2 × 4 = 8 bytes.
	 */
	private final int mPositionOffset = 0,
	                  mTextureOffset = 8,
	                  mStride       = 2 * 2 * 4; /* 2 per vertex, 2 per texture, 4 bytes per float */

	private int mVertexBuffer;
	private FloatBuffer mFloatBuffer;

	public QuadDrawer()
	{}
	
	public final void drawQuad(int vertexPosition, int texCoord) 
    {
    	glBindBuffer(GL_ARRAY_BUFFER, mVertexBuffer);
        glVertexAttribPointer(vertexPosition, 2, GL_FLOAT, false, mStride, mPositionOffset);
        glEnableVertexAttribArray(vertexPosition);
        
        glVertexAttribPointer(texCoord, 2, GL_FLOAT, false, mStride, mTextureOffset);
        glEnableVertexAttribArray(texCoord);

		glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
		glDisableVertexAttribArray(vertexPosition);
		glDisableVertexAttribArray(texCoord);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
    }
    
    public final void upload()
    {
    	mFloatBuffer = ByteBuffer.allocateDirect(mQuadVertices.length * 4).
                             order(ByteOrder.nativeOrder()).asFloatBuffer();
		mFloatBuffer.put(mQuadVertices).position(0);

		int buffer[] = new int[1];
    	glGenBuffers(1, buffer, 0);
    	mVertexBuffer = buffer[0];
		
		glBindBuffer(GL_ARRAY_BUFFER, mVertexBuffer);
		glBufferData(GL_ARRAY_BUFFER, mQuadVertices.length*4, mFloatBuffer, GL_STATIC_DRAW);
		glBindBuffer(GL_ARRAY_BUFFER, 0);
	
		// glBufferData has already copied the vertices into the GL buffer, so the client-side copy
		// is dropped.
		mFloatBuffer = null;
    }
}
