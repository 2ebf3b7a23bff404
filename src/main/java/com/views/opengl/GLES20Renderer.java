/*
 * Renders live video into a GLSurfaceView by one of two routes chosen in onDrawFrame: a decoder
 * route that latches frames from Fun_RealPlayerOpenGL's SurfaceTexture and draws them through
 * GLES20DirectDrawer, and a software route that turns YUV planes into an RGB565 Bitmap on a
 * TEXTURE_2D, shown as a flat quad or, for deviceType -1 with _is180 at 0, as a hemisphere mesh.
 * onSurfaceCreated makes the GL objects and onSurfaceChanged the projection. update(w,h,nU) must
 * size the buffers before update(data0,data1,data2) fills them and requests a render. Per-frame
 * transforms build up in mCurrMatrix until getfinalMVPMatrix folds them into the projection and
 * resets them.
 */
package com.views.opengl;

import P2P.SDK;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.utils.Constants;
import com.utils.ExceptionsOperator;
import com.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@TargetApi(15)
public class GLES20Renderer implements GLSurfaceView.Renderer {

	/**
	 * Each vertex is multiplied by uProjectMatrix, which gets the matrix returned by
	 * getfinalMVPMatrix; the texture coordinate passes through unchanged.
	 */
	private static final String VERTEX_SHADER = 
			"attribute vec4 a_position;\n" + 
			"attribute vec2 a_texcoord;\n" + 
			"uniform mat4 uProjectMatrix;\n" + 
			"varying vec2 v_texcoord;\n" + 
			"void main() {\n" + 
			"  gl_Position =uProjectMatrix * a_position;\n" + 
			"  v_texcoord = a_texcoord;\n" + 
			"}\n";

	/**
	 * tex_sampler is never assigned here, so it keeps GL's default of unit 0, the unit that draw
	 * selects with glActiveTexture(GL_TEXTURE0).
	 */
	private static final String FRAGMENT_SHADER = 
			"precision mediump float;\n" + 
			"uniform sampler2D tex_sampler;\n" + 
			"varying vec2 v_texcoord;\n" + 
			"void main() {\n" + 
			"  gl_FragColor = texture2D(tex_sampler, v_texcoord);\n" + 
			"}\n";

	/**
	 * These three locations belong to mProgram and are looked up in createTextureID, so they are
	 * valid only after onSurfaceCreated has run on the GL thread.
	 */
	private int mATextureCoordHandler;
	private int mAPositionHandler;
	private int mUProjectMatrixHandler;

	private FloatBuffer textureBuffer;
	private FloatBuffer vertexBuffer;
	private int mProgram;

	private static final int FLOAT_SIZE_BYTES = 4;

	/**
	 * The t axis is flipped against the vertices: the bottom-left vertex (-1,-1) gets (0,1). A
	 * bitmap uploaded with GLUtils puts its top row at t=0, so the image shows upright.
	 */
	private static final float[] texture_s = new float[]{
		0.0f, 1.0f,
		1.0f, 1.0f,
		0.0f, 0.0f,
		1.0f, 0.0f
	};
	/**
	 * Four corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right), two
	 * floats each; the shader's vec4 a_position fills in z=0 and w=1.
	 */
	private static final float vertices[] = 
	{
		-1f,-1f, 1f,-1f, -1f,1f, 1f,1f
	};

	public float mAngleX; 
	public float mAngleY;
	
	public float mAngleZ;
	GLES20DirectDrawer mDirectDrawer;

	/**
	 * MVP = projectMatrix × mCurrMatrix, after which mCurrMatrix goes back to identity. Each
	 * frame's translate, scale and rotate therefore start from scratch, and a second call in the
	 * same frame returns the projection alone.
	 */
	public float[] getfinalMVPMatrix() {
		Matrix.multiplyMM(mMVPMatrix, 0,  projectMatrix, 0,mCurrMatrix, 0);
		Matrix.setIdentityM(mCurrMatrix, 0);
		return mMVPMatrix;
	}

	/**
	 * Kept so that wheelEvent can rebuild the perspective with the current aspect ratio.
	 */
	private int view_w = 0;

	private int view_h = 0;

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// A zero height would divide by zero in the ratio and the aspect below.
		if (height == 0) {
			height = 1;
		}
		// Adjust the viewport based on geometry changes,
		// such as screen rotation
		view_w = width;
		view_h = height;
		GLES20.glViewport(0, 0, width, height);	

		float ratio = 1.0f * width / height;
		// For a 1920x1080 surface, ratio = 1.778, so scaleX = 0.889 and scaleY = 0.889 - 0.1 =
		// 0.789. The scaleInit fields keep these values.
		scaleX = ratio/2 ;
		scaleY = ratio/2 - scaleBase;
		
		scaleInitX = ratio/2;
		scaleInitY = scaleY;
		
		Matrix.frustumM(projectMatrix, 0, -ratio, ratio, -1, 1, 1, 80);
		Matrix.setIdentityM(mCurrMatrix, 0); 
		Matrix.setIdentityM(mMVPMatrix, 0);
		ANGLE=80;
		// ANGLE is the vertical field of view in degrees. Because translateM and scaleM
		// post-multiply, a vertex is first scaled by 4 and then moved to z = -2. A quad corner at
		// x = 1 thus ends at x = 4, z = -2 before the perspective divide.
		Matrix.perspectiveM(projectMatrix, 0, ANGLE, (float)width/height, 0.1f, 100);
		Matrix.translateM(projectMatrix, 0, 0, 0, -2);
		Matrix.scaleM(projectMatrix, 0, 4,4,4);
	}
	final float[] mCurrMatrix = new float[16];
	
	private final float[] projectMatrix = new float[16]; 
	final float[] mMVPMatrix=new float[16];

	@SuppressWarnings("unused")
	public void onDrawFrame(GL10 gl) {
		try {
			if (Fun_RealPlayerOpenGL.instance != null) {
				// The decoder route draws only once playback is flagged stopped, decoding is on
				// the GPU and the decoder debugger reports success.
				if (Fun_RealPlayerOpenGL.instance.isStop && Fun_RealPlayerOpenGL.isGpu && Fun_RealPlayerOpenGL.instance._decoderDebugger.decoderSuccess == 1) {
					GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);
					GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
					// updateTexImage latches the newest decoded frame into the external texture;
					// getTransformMatrix then gives that frame's texture-coordinate transform,
					// which the drawer receives.
					Fun_RealPlayerOpenGL.instance.mSurfaceTexture.updateTexImage();

					float[]	mtx = new float[16];
					Fun_RealPlayerOpenGL.instance.mSurfaceTexture.getTransformMatrix(mtx);

					Matrix.translateM(mCurrMatrix, 0, xAngle, yAngle, zAngle);
					// A z scale of 0 flattens the geometry onto the z = 0 plane before projection.
					Matrix.scaleM(mCurrMatrix, 0, scaleX, scaleY, 0);
					GLES20.glUniformMatrix4fv(mDirectDrawer.mUProjectMatrixHandler, 1, false, getfinalMVPMatrix(), 0);
					mDirectDrawer.draw(mtx);
				} 
				// Because isGpu is tested with opposite values, at most one of the two branches
				// runs in a frame.
				if (Fun_RealPlayerOpenGL.isPlay && !Fun_RealPlayerOpenGL.isGpu) {
					GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);
					GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
					updateTexture();
					// deviceType -1 moves the scene along z by the amount wheelEvent derived. With
					// _is180 at 0 it also rotates it: mAngleY about the x axis, then mAngleX about
					// the y axis.
					if(Constants.deviceType == -1){
						Matrix.translateM(mCurrMatrix, 0, 0, 0, m_z_translate);
						if(_is180 == 0){
							Matrix.rotateM(mCurrMatrix, 0, mAngleY, 1, 0, 0);
							Matrix.rotateM(mCurrMatrix, 0, mAngleX, 0, 1, 0);
						}
					}else{
						Matrix.translateM(mCurrMatrix, 0, xAngle, yAngle, zAngle);
						Matrix.scaleM(mCurrMatrix, 0, scaleX, scaleY, 0);
					}
					GLES20.glUniformMatrix4fv(mUProjectMatrixHandler, 1, false, getfinalMVPMatrix(), 0);
					// deviceType -1 with a non-zero _is180 falls through to the flat quad, moved
					// only along z and not scaled.
					if(Constants.deviceType == -1 && _is180 == 0){
						paintGL();
					}
					else{
						draw();
					}
				}
			}
		} catch (Exception e) {
			// Any exception in a frame is logged here instead of leaving onDrawFrame; that frame
			// is simply not finished.
			LogUtil.e("OpenGLRenderer", ExceptionsOperator.getExceptionInfo(e));
		}
	}

	/**
	 * Draws the full-screen quad as two strip triangles, sampling whatever texture mTextureID
	 * names at the time, bound as TEXTURE_2D on unit 0, with blending off.
	 */
	public void draw() {
		GLES20.glUseProgram(mProgram);
		GLES20.glDisable(GLES20.GL_BLEND);

		GLES20.glVertexAttribPointer(mATextureCoordHandler, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
		GLES20.glEnableVertexAttribArray(mATextureCoordHandler);

		GLES20.glVertexAttribPointer(mAPositionHandler, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		GLES20.glEnableVertexAttribArray(mAPositionHandler);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	public int imgType = 0;
	/**
	 * Only the first call, while bitmap is still null, raises the calling thread's priority to -4,
	 * and any failure there is ignored. Each call makes a new RGB_565 bitmap at 2 bytes per pixel,
	 * the same layout that toRgb565 holds.
	 */
	public Bitmap CreateBitmap(int w,int h) 
	{
		if(bitmap==null)
		{
	        try {
				android.os.Process.setThreadPriority(-4);
			} catch(Exception e) {}
		}
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		// the next upload makes the texture's storage at the new size
		flag1 = 0;
		return bitmap;
	}
	private int mVideoWidth;
	private int mVideoHeight;
	private int nUVStride;
	public float xAngle;
	public float yAngle;
	public float zAngle;
	Random r=new Random();
	byte[] toRgb24;
	byte[] toRgb565;
	private ByteBuffer _rgb;
	Context context;
	/**
	 * Buffers are rebuilt only when w and h are positive and each differs from the stored size.
	 * For 1280x720 that gives toRgb24 = 2,764,800 bytes and toRgb565 = 1,843,200 bytes. The bitmap
	 * is rebuilt too, and updateTexture then reallocates the texture.
	 */
	public void update(int w,int h,int nU)
	{
		if(w > 0 && h > 0 && w != mVideoWidth && h != mVideoHeight)
		{
			mVideoWidth= w;
			mVideoHeight= h;
			nUVStride = nU;
			toRgb24 = new byte[mVideoWidth*mVideoHeight*3];
			toRgb565 = new byte[mVideoWidth*mVideoHeight*2];
			// This gives updateTexture a buffer to rewind before the first frame arrives;
			// update(data0,data1,data2) swaps it for a wrap of toRgb565.
			_rgb = ByteBuffer.allocate((mVideoWidth+1)*(mVideoHeight+1)*2);
			CreateBitmap(mVideoWidth, mVideoHeight);
		}
	}
	public void update(byte[] data0,byte[] data1,byte[] data2)
	{
		try {
			synchronized (this) {

				// Converts the three planes with a luma stride equal to mVideoWidth and a chroma
				// stride of nUVStride, filling toRgb24 and toRgb565.
				SDK.YuvToRgb(SDK._sessionIdContext, data0, data1, data2, mVideoWidth,
						mVideoHeight, mVideoWidth, nUVStride, toRgb24,
						toRgb565);
				_rgb = ByteBuffer.wrap(toRgb565);

				_rgb.rewind();
				// copyPixelsFromBuffer needs at least bitmap-size bytes left in the buffer.
				// toRgb565 is exactly w×h×2, which matches an RGB_565 bitmap of the same size, so
				// it must be rewound first.
				bitmap.copyPixelsFromBuffer(_rgb);
			}
			// Runs after the lock is released and schedules onDrawFrame. If any step throws, the
			// exception is swallowed and no render is requested, so that frame is dropped.
			mTargetSurface.requestRender();
		} catch (Exception e) {
		}
	}
	/**
	 * 0 means the next upload must allocate texture storage with texImage2D; 1 means it reuses
	 * that storage with texSubImage2D, which needs the same bitmap size.
	 */
	public int flag1=0;
	/**
	 * Called on the GL thread from onDrawFrame and uploads the bitmap that
	 * update(data0,data1,data2) last filled.
	 */
	public void updateTexture() {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID); 
		_rgb.position(0);
			if(flag1==0)
			{
				flag1=1;
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			}
			else
			{
				GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
			}
	}
	/**
	 * The mesh is computed once, up front, and the view is kept so that update(data0,data1,data2)
	 * can call requestRender on it.
	 */
	public GLES20Renderer(GLSurfaceView layout) {
		m_points=new float[36][36][3];
		texture=new float[36][36][2];
		mTargetSurface=layout;
		init();
	}
	private GLSurfaceView mTargetSurface;

	public int _is180 = 0;
	
	public float scaleX = 0.6f;
	public float scaleY = 0.5f;
	public float scaleZ = 0.6f;
	public float scaleBase = 0.1f;
	
	public float scaleInitX = 0.6f;
	public float scaleInitY = 1.0f;
	
	/**
	 * -1 until onSurfaceCreated runs. After that it names the TEXTURE_2D used by the bitmap route,
	 * while the external texture id goes only to the drawer and to glViewCreated.
	 */
	int mTextureID = -1;
	Bitmap bitmap = null;
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Besides the external texture, this call builds the shader program, its locations and the
		// quad buffers, so it must come before any draw.
		mTextureID = createTextureID();

		mDirectDrawer = new GLES20DirectDrawer(mTextureID);
		if(Fun_RealPlayerOpenGL.instance != null){
			Fun_RealPlayerOpenGL.instance.glViewCreated(mTextureID);
		}
		// The bitmap path samples a TEXTURE_2D: it gets a texture of its own, as one bound first as
		// external OES can't be bound as TEXTURE_2D. Its first upload makes its storage.
		int[] texture = new int[1];
		GLES20.glGenTextures(1, texture, 0);
		mTextureID = texture[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID);
		GLToolUtils.initTexParams();
		flag1 = 0;
	}
	
	/**
	 * GL names and programs must be made on the GL thread while its context is current, which
	 * onSurfaceCreated provides.
	 */
	private int createTextureID() {
		int[] texture = new int[1];
		GLES20.glGenTextures(1, texture, 0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
		GLToolUtils.initTexParams();
		
		mProgram = GLToolUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		mATextureCoordHandler = GLES20.glGetAttribLocation(mProgram, "a_texcoord");
		mAPositionHandler = GLES20.glGetAttribLocation(mProgram, "a_position");
		mUProjectMatrixHandler = GLES20.glGetUniformLocation(mProgram, "uProjectMatrix");
		
		// Client-side vertex arrays passed to glVertexAttribPointer must be direct buffers in
		// native byte order.
		textureBuffer = ByteBuffer.allocateDirect(texture_s.length * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
		textureBuffer.put(texture_s).position(0);
		
		vertexBuffer = ByteBuffer.allocateDirect(vertices.length * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(vertices).position(0);

		// These run after initTexParams, so linear filtering and edge clamping are the final
		// settings on the external texture.
		GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);  
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE); 
		return texture[0];
	}
	/**
	 * Field of view in degrees. onSurfaceChanged sets it to 80 and wheelEvent changes it by a
	 * twentieth per step.
	 */
	int ANGLE=0;
	float m_z_translate = 0; 
	/**
	 * A positive y_wheel narrows the view: 80 → (int)76.0 = 76. A non-positive one widens it: 80 →
	 * 84, then 84 + 4.2 → 88. At 88 m_z_translate = (80 − 88)/50 = −0.16, which pushes the mesh
	 * further away.
	 */
	@SuppressLint("NewApi")
	public void wheelEvent(float y_wheel)
	{
		if(y_wheel>0){
			ANGLE=(int) (ANGLE-ANGLE/20.0f);
		}
		else{
			ANGLE=(int) (ANGLE+ANGLE/20.0f);	
		}  
		if (ANGLE<80) {
			m_z_translate=0;
		}else {
			m_z_translate=(80.0f-ANGLE)/50.0f;
		}
		// perspectiveM rewrites the whole matrix, so after a wheel event projectMatrix no longer
		// holds the translate(−2) and scale(4) that onSurfaceChanged added.
		Matrix.perspectiveM(projectMatrix, 0, ANGLE, (float)view_w/view_h, 0.1f, 100);
	}

	/**
	 * 36 rings by 36 segments. Each entry holds a unit-sphere point or its matching texture
	 * coordinate, and init fills both.
	 */
	float[][][] texture=new float[36][36][2];
	float[][][] m_points=new float[36][36][3];
	float Image_H=1080; 
	float Image_W=1920;
	
	float HC= (float) 680.64;
	float WC= 946;
	double  a0= 567.479675292968750;
	double  a2=-0.0007103500;
	double  a3=0.000000345790;
	double  a4=-0.00000000051822; 
	double W_div = Image_W / 72.0f;
	double H_div = Image_H / 72.0f; 

	/**
	 * For ring i and segment j, the angle is 10°×j and the radius is (i+1)×0.97×1920/72 ≈
	 * 25.87×(i+1) px. Z comes from the polynomial a0 + a2·r² + a3·r³ + a4·r⁴, and (X,Y,Z) is
	 * normalised onto the unit sphere with z negated. For i=0, j=0: Z ≈ 567.01, the point is (0,
	 * 0.0456, −0.9989) and the texture coordinate is (946/1920, (680.64−25.87)/1080) = (0.493,
	 * 0.606).
	 */
	public void init()
	{
		for (int i = 0; i <36; i++) {
			for (int j = 0; j < 36; j++) {
				float AperPixImg=10;
				float A = AperPixImg * j * (float) Math.PI * 2 / 360.0f; //此时的经度（分隔为N份）
				float r_pixel= (float) ( (i+ 1) * .97 * Image_W / (72.0));
				float X_pixel = r_pixel * (float) (Math.sin(A));
				float Y_pixel = r_pixel * (float) (Math.cos((A)));
				float Z_pixel = (float)(a0 + a2 * r_pixel * r_pixel+a3* r_pixel * r_pixel* r_pixel 
						+ a4* r_pixel * r_pixel*  r_pixel *  r_pixel );
				float R_pixel = (float) Math.sqrt(X_pixel * X_pixel + Y_pixel * Y_pixel + Z_pixel * Z_pixel);
				float X_sphere=X_pixel/R_pixel;
				float Y_sphere=Y_pixel/R_pixel;
				float Z_sphere=Z_pixel/R_pixel;
				float x_texture = (WC + X_pixel )/ Image_W;
				float y_texture=(HC - Y_pixel) / Image_H;
				m_points[i][j][0] = X_sphere;
				m_points[i][j][1] = Y_sphere;
				m_points[i][j][2] = -Z_sphere;
				texture[i][j][0]= x_texture;
				texture[i][j][1] = y_texture;
			}
		}
	}
	/**
	 * Ring 0 is a fan of 36 triangles around the pole (0,0,−1), textured at (WC, HC). Rings 1–35
	 * each join the ring before with two triangles per segment. That makes 36 + 35×72 = 2556
	 * three-vertex draws per frame, each with two new direct buffers.
	 */
	public void paintGL() {
		GLES20.glUseProgram(mProgram);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID);
		for (int i = 0; i < 36; i++) {
			for (int j = 0; j < 36; j++) {
				if (i == 0) {
					if (j == 35) {
						// last segment of the ring wraps back to index 0
						float[] vtx1 = new float[] { 0,0,-1,
								m_points[i][j][0],m_points[i][j][1],m_points[i][j][2],
								m_points[i][0][0],m_points[i][0][1],m_points[i][0][2] };
						float[] tex1 = new float[] {
								WC / Image_W, HC / Image_H,
								texture[i][j][0], texture[i][j][1],
								texture[i][0][0], texture[i][0][1], };
						FloatBuffer vf1 = ByteBuffer.allocateDirect(vtx1.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
						vf1.put(vtx1).position(0);
						FloatBuffer vf2 = ByteBuffer.allocateDirect(tex1.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
						vf2.put(tex1).position(0);
						GLES20.glVertexAttribPointer(mAPositionHandler, 3, GLES20.GL_FLOAT, false, 0, vf1);
						GLES20.glEnableVertexAttribArray(mAPositionHandler);
						GLES20.glVertexAttribPointer(mATextureCoordHandler, 2, GLES20.GL_FLOAT, false, 0, vf2);
						GLES20.glEnableVertexAttribArray(mATextureCoordHandler);
						GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3);

						continue;	
					}
					float[] vtx1 = new float[] { 0,0,-1,
							m_points[i][j][0],m_points[i][j][1],m_points[i][j][2],
							m_points[i][j + 1][0],m_points[i][j + 1][1],m_points[i][j + 1][2] };
					float[] tex1 = new float[] {
							WC / Image_W, HC / Image_H,
							texture[i][j][0], texture[i][j][1],
							texture[i][j + 1][0], texture[i][j + 1][1], };
										
					FloatBuffer vf1 = ByteBuffer.allocateDirect(vtx1.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
					vf1.put(vtx1).position(0);
					FloatBuffer vf2 = ByteBuffer.allocateDirect(tex1.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
					vf2.put(tex1).position(0);
					GLES20.glVertexAttribPointer(mAPositionHandler, 3, GLES20.GL_FLOAT,
							false, 0, vf1);
					GLES20.glEnableVertexAttribArray(mAPositionHandler);
					GLES20.glVertexAttribPointer(mATextureCoordHandler, 2,
							GLES20.GL_FLOAT, false, 0, vf2);
					GLES20.glEnableVertexAttribArray(mATextureCoordHandler);
					GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3);

				}
				else if (j == 35) {
					float[] vtx1 = new float[] { 
							m_points[i - 1][j][0], m_points[i - 1][j][1], m_points[i - 1][j][2],
							m_points[i][j][0], m_points[i][j][1], m_points[i][j][2],
							m_points[i][0][0],m_points[i][0][1],m_points[i][0][2] };
					float[] tex1 = new float[] {
							texture[i - 1][j][0], texture[i - 1][j][1],
							texture[i][j][0], texture[i][j][1],
							texture[i][0][0], texture[i][0][1], };

					FloatBuffer vf1 = ByteBuffer.allocateDirect(vtx1.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
					vf1.put(vtx1).position(0);
					FloatBuffer vf3 = ByteBuffer.allocateDirect(tex1.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
					vf3.put(tex1).position(0);

					GLES20.glVertexAttribPointer(mAPositionHandler, 3, GLES20.GL_FLOAT, false, 0, vf1);
					GLES20.glEnableVertexAttribArray(mAPositionHandler);
					GLES20.glVertexAttribPointer(mATextureCoordHandler, 2, GLES20.GL_FLOAT, false, 0, vf3);
					GLES20.glEnableVertexAttribArray(mATextureCoordHandler);

					GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3);
					
				
					float[] vtx11 = new float[] { 
							m_points[i - 1][j][0], m_points[i - 1][j][1], m_points[i - 1][j][2],
							m_points[i][0][0], m_points[i][0][1], m_points[i][0][2],
							m_points[i-1][0][0],m_points[i-1][0][1],m_points[i-1][0][2] };
					float[] tex11 = new float[] {
							texture[i - 1][j][0], texture[i - 1][j][1],
							texture[i][0][0], texture[i][0][1],
							texture[i-1][0][0], texture[i-1][0][1], };
					
					FloatBuffer vf11 = ByteBuffer.allocateDirect(vtx11.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
					vf11.put(vtx11).position(0);
					FloatBuffer vf33 = ByteBuffer.allocateDirect(tex11.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
					vf33.put(tex11).position(0);
					
					GLES20.glVertexAttribPointer(mAPositionHandler, 3, GLES20.GL_FLOAT, false, 0, vf11);
					GLES20.glEnableVertexAttribArray(mAPositionHandler);
					GLES20.glVertexAttribPointer(mATextureCoordHandler, 2, GLES20.GL_FLOAT, false, 0, vf33);
					GLES20.glEnableVertexAttribArray(mATextureCoordHandler);

					GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3);
				} else {					
					float[] vtx1 = new float[] { 
							m_points[i - 1][j][0], m_points[i - 1][j][1], m_points[i - 1][j][2],
							m_points[i][j][0], m_points[i][j][1], m_points[i][j][2],
							m_points[i][j + 1][0],m_points[i][j + 1][1],m_points[i][j + 1][2] };
					
					float[] tex1 = new float[] {
							texture[i - 1][j][0], texture[i - 1][j][1],
							texture[i][j][0], texture[i][j][1],
							texture[i][j + 1][0], texture[i][j + 1][1], };
					
					FloatBuffer vf1 = ByteBuffer.allocateDirect(vtx1.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
					vf1.put(vtx1).position(0);
					FloatBuffer vf3 = ByteBuffer.allocateDirect(tex1.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
					vf3.put(tex1).position(0);

					GLES20.glVertexAttribPointer(mAPositionHandler, 3, GLES20.GL_FLOAT, false, 0, vf1);
					GLES20.glEnableVertexAttribArray(mAPositionHandler);
					GLES20.glVertexAttribPointer(mATextureCoordHandler, 2, GLES20.GL_FLOAT, false, 0, vf3);
					GLES20.glEnableVertexAttribArray(mATextureCoordHandler);

					GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3);
			
					float[] vtx2 = new float[] { 
							m_points[i - 1][j][0], m_points[i - 1][j][1], m_points[i - 1][j][2],
							m_points[i][j + 1][0],m_points[i][j + 1][1],m_points[i][j + 1][2],
							m_points[i - 1][j + 1][0],m_points[i - 1][j + 1][1],m_points[i - 1][j + 1][2] };
					float[] tex2 = new float[] {
							texture[i - 1][j][0], texture[i - 1][j][1],
							texture[i][j + 1][0], texture[i][j + 1][1],
							texture[i - 1][j + 1][0], texture[i - 1][j + 1][1], };
					
					FloatBuffer vf22 = ByteBuffer.allocateDirect(vtx2.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
					vf22.put(vtx2).position(0);
					FloatBuffer vf44 = ByteBuffer.allocateDirect(tex2.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
					vf44.put(tex2).position(0);
					
					GLES20.glVertexAttribPointer(mAPositionHandler, 3, GLES20.GL_FLOAT, false, 0, vf22);
					GLES20.glEnableVertexAttribArray(mAPositionHandler);
					GLES20.glVertexAttribPointer(mATextureCoordHandler, 2, GLES20.GL_FLOAT, false, 0, vf44);
					GLES20.glEnableVertexAttribArray(mATextureCoordHandler);

					GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3);
				}
			}
		}
		// Blocks until every queued GL command has finished before the frame returns.
		GLES20.glFinish();
	}
}
