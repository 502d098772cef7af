package com.zalbenor.airhero.render;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.item.WoodenBarrier;
import com.zalbenor.airhero.render2.GlResource;
import com.zalbenor.airhero.mesh.MeshBuilder;

import javax.microedition.khronos.opengles.GL10;

/**
 * Box of fixed size whose front and side texture can switch between frames; the top keeps the
 * first frame.
 */
public class AnimatedBoxRenderer implements Drawable2{
	private BasicItem item=null;
	private MeshBuilder frontMesh;// front mesh and back mesh
	private MeshBuilder sideMesh;
	private MeshBuilder topMesh;
	private float width;// x
	private float height;// y
	private Bitmap[] frames =null;
	private Bitmap currentFrame =null;
	
	/*
	 *	The box is centered on the x and z axes and rises from y=0 to height in the box local coord system
	 *	The rendering of a box is divided into two major steps:
	 *	build the model by loading vertices and texture information to the buffers;
	 *  render the model.
	 */

	/**Construct (pre-build and pile up buffer) an animated cubic model using preset width and height
	 * @param width
	 * @param height
	 * @param textures animation frames, the first one is shown initially
	 */
	public AnimatedBoxRenderer(float width, float height, Bitmap[] textures){
		// textures must hold at least one bitmap; all three meshes start with the first frame.
		frontMesh=new MeshBuilder(textures[0]);
		sideMesh=new MeshBuilder(textures[0]);
		topMesh=new MeshBuilder(textures[0]);
		currentFrame=textures[0];
		frames =textures;
		this.width=width;
		this.height=height;
		buildFrontFace();
		buildSideFace();
		buildTopFace();
	}

	//	   ____----- +y
	//    /   / | +z
	//   /___/  |
	//   |   |  ----- +x

	private void buildFrontFace(){
		// Grid length equals width, so every face is a single square and the loop runs once.
		float scale=width;//length of individual grid
		double squarePerEdge=width/scale;//number of square per edge
		float startX=-width/2;//start coordinates
		// -z
		float startY=-width/2;
		float height=this.height;
		for(int i=0;i<squarePerEdge;i++) {
			frontMesh.addPositions(startX+i*scale,0,startY,startX+i*scale, height,startY);//bottom and top vertex
			frontMesh.addTexCoords((float)i,0,(float)i, height/scale);//u v coordinates in two dimension text rectangle
			frontMesh.addNormal(0,0,-1);
		}
		frontMesh.addPositions(width/2,0,startY,width/2,height,startY);
		frontMesh.addTexCoords(width/scale,0,width/scale,height/scale);
		frontMesh.addNormal(0,0,-1);
		frontMesh.build();
	}
	private void buildSideFace(){
		// +x
		float scale=width;//grid length
		double squarePerEdge=width/scale;//number of square per edge
		float startX=width/2;
		// Front and back are width apart, so the side face also spans width along z, making the
		// footprint square.
		float startY=-width/2;
		float height=this.height;
		for(int i=0;i<squarePerEdge;i++) {
			sideMesh.addPositions(startX,0,startY+i*scale,startX, height,startY+i*scale);//bottom and top vertex
			sideMesh.addTexCoords((float)i,0,(float)i, height/scale);//u v coordinates in two dimension text rectangle
			sideMesh.addNormal(1,0,0);
		}
		sideMesh.addPositions(startX,0,width/2,startX,height,width/2);
		sideMesh.addTexCoords(width/scale,0,width/scale,height/scale);
		sideMesh.addNormal(1,0,0);
		sideMesh.build();
	}
	private void buildTopFace(){
		// +y
		float scale=width;//grid length
		double squarePerEdge=width/scale;//number of square per edge
		float startX=-width/2;//start coordinates
		float startY=-width/2;
		float height=this.height;
		for(int i=0;i<squarePerEdge;i++) {
			topMesh.addPositions(startX+i*scale,height,startY,startX+i*scale, height,-startY);
			// The top is width by width, so v is 1 here; the front and side use height/width
			// instead.
			topMesh.addTexCoords((float)i,0,(float)i, width/scale);
			topMesh.addNormal(0,1,0);
		}
		topMesh.addPositions(width/2,height,startY,width/2,height,-startY);
		topMesh.addTexCoords(width/scale,0,width/scale,width/scale);
		topMesh.addNormal(0,1,0);
		topMesh.build();
	}
	/**Draw the top, front, side, back and opposite side of the 3D object. The front and side texture follows the
	 * item's lost hit points when the item is a WoodenBarrier.
	 * @param gl
	 * @param modelMatrix
	 */
	public void drawFaces(GL10 gl, float[] modelMatrix){// five draw calls, the back faces reuse the front and side meshes
		if(item instanceof WoodenBarrier){
			WoodenBarrier tmp = (WoodenBarrier) item;
			// Frame index grows with lost hit points. With a maximum of 10, 3 frames and 4 left:
			// (10-4)*3/10 = 1. Capacity 0 throws on the division.
			int frameNum = (tmp.getMaxHitPoints()-tmp.getHitPoints())*frames.length/tmp.getMaxHitPoints();
			// With no hit points left the index equals frames.length, so it is clamped to the last
			// frame.
			if(frameNum>=frames.length) {
				frameNum = frames.length-1;}
			// Compared by reference so the texture is only re-uploaded when the frame actually
			// changes.
			if(currentFrame!= frames[frameNum]){
				currentFrame = frames[frameNum];
				frontMesh.updateTexture(currentFrame);
				sideMesh.updateTexture(currentFrame );
			}

		}

		topMesh.drawInGroup(gl,modelMatrix);
		frontMesh.drawInGroup(gl,modelMatrix);
		sideMesh.drawInGroup(gl,modelMatrix);
		Matrix.rotateM(modelMatrix,0,180,0,1,0);
		frontMesh.drawInGroup(gl,modelMatrix);
		sideMesh.drawInGroup(gl,modelMatrix);
	}
	@Override
	public void load(GL10 glUnused){
		frontMesh.load(glUnused);
		sideMesh.load(glUnused);
		topMesh.load(glUnused);
	}
	@Override
	public void draw(GL10 gl) {
		float[] m=new float[16];
		Matrix.setIdentityM(m,0);
		// Only translated; this renderer ignores the item's angle.
		if(item!=null){
			if(item.isDestroyed())
				return;
			Matrix.translateM(m,0,item.getPosX(),item.getPosY(),item.getPosZ());
		}
		drawFaces(gl,m);
	}
	@Override
	public void drawBack(GL10 gl) {
		float[] m=new float[16];
		Matrix.setIdentityM(m,0);
		if(item!=null){
			if(item.isDestroyed())
				return;
			Matrix.translateM(m,0,item.getPosX(),item.getPosY(),item.getPosZ());
		}
		drawShadowFaces(gl,m);
	}
	@Override
	public void setParent(GlResource resource) {
		frontMesh.setParent(resource);
		sideMesh.setParent(resource);
		topMesh.setParent(resource);
	}
	/**Same faces as drawFaces, drawn with the meshes' shadow pass.
	 *
	 * @param gl
	 * @param modelMatrix
	 */
	public void drawShadowFaces(GL10 gl, float[] modelMatrix) {
		topMesh.drawShadowInGroup(gl,modelMatrix);
		frontMesh.drawShadowInGroup(gl,modelMatrix);
		sideMesh.drawShadowInGroup(gl,modelMatrix);
		Matrix.rotateM(modelMatrix,0,180,0,1,0);
		frontMesh.drawShadowInGroup(gl,modelMatrix);
		sideMesh.drawShadowInGroup(gl,modelMatrix);
	}

	@Override
	public GlResource getParent() {
		return frontMesh.getParent();
	}

	@Override
	public void setItem(BasicItem item) {
		this.item=item;
	}
}
