/*
 * Draws a DecayItem as count textured squares that fly out from its position and fall as its
 * damage value grows. Random directions are made once per item and stored on it with setMatrix.
 * Every draw rebuilds the vertex and texture buffers from those directions and the current damage.
 * draw turns the squares toward the camera when the parent is a VelocityShaderProgram.
 * drawWithMatrix then registers this object as the program's listener, and onBindAttributes binds
 * the texture and buffers and issues the draw.
 */
package com.zalbenor.airhero.render;

import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.item.DecayItem;
import com.zalbenor.airhero.render2.GlResource;
import com.zalbenor.airhero.render2.ParticleProgram;
import com.zalbenor.airhero.render2.VelocityShaderProgram;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * 
 * Renders a decaying item as a burst of textured quads
 * facing the camera. The quads spread out and fall as the
 * item's decay value grows.
 * 
 * 
 **/
public class ParticleRenderer implements Drawable2, ParticleProgram.ProgramListener{

	/**
	 * Number of squares; onBindAttributes draws 6 vertices for each.
	 */
	private int count;
	/**
	 * Upper bound on half the square's side; while scale*damage is smaller, that value is used
	 * instead.
	 */
	private float size;
	protected Bitmap bitmap = null;
	protected int textureId = -1;
	/**
	 * Multiplies damage to get the half-side; the constructor sets it to 1.
	 */
	private double scale = 0.0;

	private BasicItem item;
	
	/**
	 * Seeded from the clock, so the directions differ between runs.
	 */
	private Random random = new Random(System.currentTimeMillis());
	
private FloatBuffer vertexBuffer;
private	FloatBuffer uvBuffer;

	public ParticleRenderer(float size, int count, Bitmap bitmap){
		this.count = count;
		this.size = size;
		this.bitmap = bitmap;
		scale = 1;
	}
	
	private void buildQuads(DecayItem item, float damage){
		
		// Directions are created only on an item's first build, so each item keeps the same spray
		// over its lifetime.
		initPositions(item);
		
		float tsize = this.size;
		float [] positions = item.getMatrix();
		// Each direction's 3 floats become 6 vertices of 3 floats (18) and 6 texture pairs (12),
		// hence the 6x and 4x sizes.
		float [] vertices = new float[6*positions.length];
		float [] texcoords = new float[4*positions.length];
		float x,y,z;
		int j = 0;
		int k = 0;
		// The half-side is min(size, scale*damage); e.g. size 0.4 with damage 0.25 gives 0.25, and
		// damage 2 gives 0.4.
		if(scale*damage < size)
			tsize = (float)(scale*damage);
		
		for(int i = 0; i < positions.length; ){
			// Position is direction times damage, with damage acting as time under a unit fall: y
			// = vy*d - d*d/2. A direction with y 1.5 at damage 2 gives y = 3 - 2 = 1.
			x = positions[i++]*damage;
			y = positions[i++]*damage - 0.5f*damage*damage;
			z = positions[i++]*damage;
			// Two triangles with constant z make a square in the local XY plane: lower-left,
			// upper-right, upper-left, then lower-left, lower-right, upper-right.
			vertices[j++] = x - tsize;
			vertices[j++] = y - tsize;
			vertices[j++] = z;
			vertices[j++] = x + tsize;
			vertices[j++] = y + tsize;
			vertices[j++] = z;
			vertices[j++] = x - tsize;
			vertices[j++] = y + tsize;
			vertices[j++] = z;
			vertices[j++] = x - tsize;
			vertices[j++] = y - tsize;
			vertices[j++] = z;
			vertices[j++] = x + tsize;
			vertices[j++] = y - tsize;
			vertices[j++] = z;
			vertices[j++] = x + tsize;
			vertices[j++] = y + tsize;
			vertices[j++] = z;
			// Texture corners follow the same vertex order, with (0,0) at lower-left and (1,1) at
			// upper-right.
			texcoords[k++] = 0;
			texcoords[k++] = 0;
			texcoords[k++] = 1;
			texcoords[k++] = 1;
			texcoords[k++] = 0;
			texcoords[k++] = 1;
			texcoords[k++] = 0;
			texcoords[k++] = 0;
			texcoords[k++] = 1;
			texcoords[k++] = 0;
			texcoords[k++] = 1;
			texcoords[k++] = 1;
		}
		
		// New direct buffers are made on every build, replacing those from the previous one.
		vertexBuffer = createBuffer(vertices); 
		uvBuffer = createBuffer(texcoords);
	}
	
	private void initPositions(DecayItem item) {
		if(item.getMatrix() != null)
			return;
		
		float[] matrix = new float[count*3];
		double angleA, angleB, offset, x,y,z;
		int j = 0;
		for(int i = 0; i < count; i++){
			// angleA is any azimuth, angleB an elevation between 0.15*pi and 0.5*pi (27 to 90
			// degrees), so every particle starts upward, and offset in [1, 2) sets its speed.
			angleA = random.nextDouble()*2*Math.PI;
			angleB = random.nextDouble()*0.35*Math.PI + 0.15*Math.PI;
			offset = 1.0f + random.nextDouble()*1;
			// Spherical to Cartesian: the horizontal part offset*cos(angleB) is split by azimuth
			// into x and z, and the vertical part is offset*sin(angleB).
			x = offset*Math.cos(angleB)*Math.sin(angleA);
			y = offset*Math.sin(angleB);
			z = offset*Math.cos(angleB)*Math.cos(angleA);
			matrix[j++] = (float) x;
			matrix[j++] = (float) y;
			matrix[j++] = (float) z;
		}
		
		item.setMatrix(matrix);
	}

	/**
	 * Left empty: this renderer binds no depth position.
	 */
	@Override
	public void onBindDepthPosition(GL10 gl, int positionHandle) {
		
	}

	@Override
	public void load(final GL10 gl){
		loadTexture();
	}
	@Override
	public void draw(GL10 gl) {

		float[] matrixView = new float[16];
		// Without a VelocityShaderProgram parent, matrixView is passed on exactly as created.
		if(parent != null && parent instanceof VelocityShaderProgram){
			float dx,dy,dz;
			VelocityShaderProgram shader = 
					(VelocityShaderProgram)parent;
			Matrix.multiplyMM(matrixView, 0, shader.getProjMatrix(), 0, shader.getViewMatrix(), 0);
			// Elements 2, 6 and 10 of the view matrix form the negated view direction.
			dx = -shader.getViewMatrix()[2];
			dy = -shader.getViewMatrix()[6];
			dz = -shader.getViewMatrix()[10];
			if(item != null && item instanceof DecayItem){
				if(((DecayItem)item).isDestroyed())
					return;
				Matrix.translateM(matrixView, 0, ((DecayItem)item).getPosX(), ((DecayItem)item).getPosY(),
						((DecayItem)item).getPosZ());
				
				// (-dx, -dy, -dz) points back at the camera; yaw about Y aligns the square's +Z
				// normal with its horizontal part and pitch about -X raises it by its vertical
				// part, so the squares face the viewer.
				double yaw = Math.atan2(-dx, -dz)*180/Math.PI;
				double pitch = Math.atan2(-dy, Math.sqrt(dx*dx + dz*dz))*180/Math.PI;
				
				Matrix.rotateM(matrixView, 0,(float)(yaw), 0,1.0f,0);
				Matrix.rotateM(matrixView, 0,(float)pitch,-1.0f,0,0);
			}
			
		}
		drawWithMatrix(gl, matrixView);
	}
	
	/**
	 * No back pass: particles draw nothing here.
	 */
	public void drawBack(GL10 gl) {}
	/**
	 * @param parent the parent to set
	 */
	public void setParent(GlResource parent) {
		// Any other resource type is ignored and the current parent is kept.
		if(parent instanceof ParticleProgram)
			this.parent = (ParticleProgram) parent;
	}
	@Override
	public void onBindAttributes(GL10 gl, int texUniform, int positionAttribute, int colorAttribute,
			int textureCoordinatesAttribute) {
		
		// The texture goes on unit 0 and the sampler uniform is set to that unit.
		GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
		GLES30.glUniform1i(texUniform, 0);
		GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
		
		GLES30.glEnableVertexAttribArray(positionAttribute);
		GLES30.glVertexAttribPointer(positionAttribute, 3, 
				GLES30.GL_FLOAT, false, 0, vertexBuffer);
		GLES30.glEnableVertexAttribArray(textureCoordinatesAttribute);
		GLES30.glVertexAttribPointer(textureCoordinatesAttribute, 2, GLES30.GL_FLOAT,
					false, 0, uvBuffer);
		
		// 6*count matches the buffer length only when the item's direction array holds count
		// entries, as initPositions makes it.
		GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6*count);
		
		GLES30.glDisableVertexAttribArray(positionAttribute);
		GLES30.glDisableVertexAttribArray(textureCoordinatesAttribute);
	
	}
	public GlResource getParent() {
		return parent;
	}
	
	protected FloatBuffer createBuffer(float[] values){
		// Direct, native-order storage of 4 bytes per float, as GL reads it; the position is reset
		// to 0 so reading starts at the first value.
		ByteBuffer B = ByteBuffer.allocateDirect(values.length * 4);
		B.order(ByteOrder.nativeOrder());
		FloatBuffer A = B.asFloatBuffer();
		A.put(values);
		((Buffer) A).position(0);
		return A;
	}
	private ParticleProgram parent = null;
	/**
	 * @param item the item to set
	 */
	@Override
	public void setItem(BasicItem item) {
		this.item = item;
	}
	public void drawWithMatrix(GL10 gl, float[] mvMatrix) {
		// Skips missing, non-decay or destroyed items before any buffer work.
		if(item == null || !(item instanceof DecayItem) || ((DecayItem)item).isDestroyed())
			return;
		
		double damage = ((DecayItem)item).getDamage(); 
		// Quads are rebuilt before the program gets this listener and matrix, so the buffers bound
		// in onBindAttributes reflect the current damage.
		buildQuads((DecayItem)item, (float)damage);
		
		if(parent != null){
			parent.setProgramListener(this);
			parent.applyMatrix(gl, mvMatrix);
		}
	}
	
	protected void loadTexture(){
		final int[] textureHandle = new int[1];

		// Without a usable bitmap no texture is made and textureId stays -1.
		if(bitmap != null && !bitmap.isRecycled()){
			GLES30.glGenTextures(1, textureHandle, 0);
			textureId = textureHandle[0];

			// setup texture
			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureHandle[0]);

			// filtering modes
			GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, 
							GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
			// Nearest filtering when shrunk, linear when enlarged; only level 0 is uploaded, so no
			// mipmaps are used.
			GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, 
							GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);

			// clamp to edge horizontally and vertically
			GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
			GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);


			// load the texture from the bitmap into the texture handle
			GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);
			
		}

	}
}
