/*
 * Takes YUV420 frames from the thread that calls writeSample and draws them on a GLSurfaceView
 * with OpenGL ES 2.0. writeSample copies each frame into a shared buffer under the object's lock,
 * tells the listener about a size change or a requested picture, then asks for a render.
 * onDrawFrame, on the GL thread, copies that buffer out under the same lock and uploads the Y, U
 * and V planes as three textures for a shader that turns them into RGB. The view is made first,
 * this renderer is built with it, then set on it with setRenderer.
 */
package com.minolio.icam.component;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

/**
 * 视频绘制：把 YUV420(I420) 帧画到 GLSurfaceView 上
 */
public class MyRender implements GLSurfaceView.Renderer {

	/**
	 * Both methods run on the thread that calls writeSample, not on the GL thread.
	 */
	public interface RenderListener {
		/** The frame size became known or changed. */
		void initComplete(int what, int width, int height);

		/** The frame after setTakePicture(true), as a copy of its YUV420 bytes. */
		void takePicture(byte[] yuv420, int width, int height);
	}

	private static final String VERTEX_SHADER = "attribute vec4 aPos; attribute vec2 aTex; varying vec2 vTex;"
			+ "void main() { gl_Position = aPos; vTex = aTex; }";
	private static final String FRAGMENT_SHADER = "precision mediump float; varying vec2 vTex;"
			+ "uniform sampler2D sY; uniform sampler2D sU; uniform sampler2D sV;"
			+ "void main() { float y = 1.164 * (texture2D(sY, vTex).r - 0.0625);"
			+ " float u = texture2D(sU, vTex).r - 0.5; float v = texture2D(sV, vTex).r - 0.5;"
			+ " gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0); }";
	// x, y, s, t of a full-screen strip; the first row of the frame is at the top.
	private static final float[] QUAD = { -1f, -1f, 0f, 1f, 1f, -1f, 1f, 1f, -1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f };
	private static final String[] SAMPLERS = { "sY", "sU", "sV" };

	private GLSurfaceView glSurfaceView;
	private RenderListener listener;
	/**
	 * Volatile because it is set by setTakePicture and read and cleared by writeSample, which may
	 * run on different threads.
	 */
	private volatile boolean takePicture = false;

	// The last frame written; guarded by this.
	private byte[] frame;
	private int width = 0;
	private int height = 0;
	private int frameCount = 0;

	// GL thread only.
	private int program;
	private int[] textures = new int[3];
	private FloatBuffer quad;
	private ByteBuffer pixels;

	public MyRender(GLSurfaceView glSurfaceView) {
		this.glSurfaceView = glSurfaceView;
		// Must come before setRenderer, which the caller does after this constructor.
		glSurfaceView.setEGLContextClientVersion(2);
	}

	public void setListener(RenderListener listener) {
		this.listener = listener;
	}

	/** The next frame written goes to RenderListener.takePicture. */
	public void setTakePicture(boolean takePicture) {
		this.takePicture = takePicture;
	}

	/** Frames written so far. */
	public synchronized int getFrameCount() {
		return frameCount;
	}

	/**
	 * Called by the camera SDK with each I420 frame: Y plane, then U and V at a quarter size each.
	 */
	public void writeSample(byte[] yuv420, int width, int height) {
		// Bytes in one frame: a full-size Y plane and two quarter-size chroma planes, so 640x480
		// gives 307200 + 2 * 76800 = 460800.
		int size = width * height * 3 / 2;
		// Null, empty or short input is dropped with no callback, so neither frameCount nor a
		// pending picture request changes.
		if (yuv420 == null || width <= 0 || height <= 0 || yuv420.length < size) {
			return;
		}
		boolean sizeChanged;
		synchronized (this) {
			// Compared with the last stored size, which starts at 0 by 0, so the first valid frame
			// always reports initComplete.
			sizeChanged = width != this.width || height != this.height;
			// The shared buffer is replaced only when the frame size changes; otherwise each frame
			// overwrites it in place.
			if (frame == null || frame.length != size) {
				frame = new byte[size];
			}
			System.arraycopy(yuv420, 0, frame, 0, size);
			this.width = width;
			this.height = height;
			frameCount++;
		}
		// Read once into a local, so a concurrent setListener(null) cannot land between the null
		// check and the call.
		RenderListener l = listener;
		if (l != null) {
			if (sizeChanged) {
				// The first argument is always 0 here.
				l.initComplete(0, width, height);
			}
			// Handed over here rather than from the GL thread, so a picture is taken even
			// where nothing draws.
			if (takePicture) {
				takePicture = false;
				// A fresh copy, since yuv420 belongs to the caller and frame is overwritten by the
				// next sample, so the listener may keep it.
				byte[] copy = new byte[size];
				System.arraycopy(yuv420, 0, copy, 0, size);
				l.takePicture(copy, width, height);
			}
		}
		try {
			// In RENDERMODE_WHEN_DIRTY this schedules one onDrawFrame; frames that arrive faster
			// than drawing overwrite each other, and only the latest is drawn.
			glSurfaceView.requestRender();
		} catch (NullPointerException e) {
			// No renderer set on the view yet: nothing to draw with.
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// The render mode can only be set once the caller has set the renderer.
		glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		// Runs for every new EGL context, so the program, textures and buffers are rebuilt each
		// time the surface is recreated.
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
		// Vertex data has to be in a direct buffer in native byte order for glVertexAttribPointer;
		// each float takes four bytes.
		quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		quad.put(QUAD);
		// One texture per plane. Linear filtering without mipmaps and edge clamping are what GLES
		// 2.0 needs for textures whose sizes are not powers of two, such as 640x480.
		GLES20.glGenTextures(3, textures, 0);
		for (int i = 0; i < 3; i++) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		// Chroma rows can be any width.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		GLES20.glClearColor(0f, 0f, 0f, 1f);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The quad fills the whole viewport, so the picture is stretched to the view's shape
		// rather than kept at its own aspect.
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Cleared first, so the view shows black until a frame arrives.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		int w, h;
		synchronized (this) {
			if (frame == null) {
				return;
			}
			// The direct buffer grows only when needed and is then reused. Copying under the lock
			// lets writeSample overwrite frame while the GL calls below run.
			if (pixels == null || pixels.capacity() < frame.length) {
				pixels = ByteBuffer.allocateDirect(frame.length);
			}
			pixels.clear();
			pixels.put(frame);
			w = width;
			h = height;
		}
		GLES20.glUseProgram(program);
		// Start of each plane; for 640x480, Y is at 0, U at 307200 and V at 384000.
		int[] offsets = { 0, w * h, w * h + (w / 2) * (h / 2) };
		for (int i = 0; i < 3; i++) {
			int pw = i == 0 ? w : w / 2;
			int ph = i == 0 ? h : h / 2;
			pixels.position(offsets[i]);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
			// Each plane is uploaded as a one-channel LUMINANCE texture on unit i, so the shader
			// reads its byte from .r, scaled to 0..1.
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, pw, ph, 0, GLES20.GL_LUMINANCE,
					GLES20.GL_UNSIGNED_BYTE, pixels);
			// Ties sampler sY, sU or sV to texture unit 0, 1 or 2.
			GLES20.glUniform1i(GLES20.glGetUniformLocation(program, SAMPLERS[i]), i);
		}
		int pos = GLES20.glGetAttribLocation(program, "aPos");
		int tex = GLES20.glGetAttribLocation(program, "aTex");
		quad.position(0);
		// A stride of 16 bytes is one vertex of four floats; buffer position 0 gives x, y and
		// position 2 gives s, t from the same data.
		GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(pos);
		quad.position(2);
		GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(tex);
		// The four strip vertices make two triangles that cover the viewport.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * Compiles source into a new shader object of the given type and returns its handle.
	 */
	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
