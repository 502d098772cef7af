package com.zalbenor.airhero.render;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.item.Prop;
import com.zalbenor.airhero.render2.GlResource;
import com.zalbenor.airhero.mesh.MeshBuilder;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renders a Prop as an open-bottomed box of five faces. Only three meshes are built; the back and
 * opposite side reuse the front and side meshes, drawn after a 180 degree turn about y.
 */
public class BoxRenderer implements Drawable2{
	private Prop item=null;
	private MeshBuilder frontMesh;// front mesh and back mesh
	private MeshBuilder sideMesh;
	private MeshBuilder topMesh;

	/*
	 *	The box is centered on the x and z axes and rises from y=0 to the item's length.
	 *	The rendering of a box is divided into two major steps:
	 *	build the model by loading vertices and texture information to the buffers; 
	 *  render the model.
	 */

	/**Construct (pre-build and pile up buffer) a textured box model using the item's width, height, length and scale
	 * @param item
	 * @param Texture Bitmap (transparent or opaque) to be drawn on the faces
	 */
	public BoxRenderer(Prop item, Bitmap Texture){// build mesh
		this.item=item;
		frontMesh=new MeshBuilder(Texture);
		sideMesh=new MeshBuilder(Texture);
		topMesh=new MeshBuilder(Texture);
		buildFrontFace();
		buildSideFace();
		buildTopFace();
	}
	private void buildFrontFace(){
		float scale=item.getScale();//length of individual grid
		double squarePerEdge=item.getWidth()/scale;//number of square per edge
		float startX=-item.getWidth()/2;//start coordinates
		float startY=-item.getHeight()/2;
		float height=item.getLength();
		// Loop runs ceil(width/scale) times, so with width 5 and scale 2 columns start at i=0,1,2
		// and the closing column at +2.5 makes the last square partial (u from 2 to 2.5).
		for(int i=0;i<squarePerEdge;i++) {
			frontMesh.addPositions(startX+i*scale,0,startY,startX+i*scale, height,startY);//bottom and top vertex
			// u counts grid squares, so the texture repeats once per scale units; v spans
			// length/scale repeats up the face.
			frontMesh.addTexCoords((float)i,0,(float)i, height/scale);//u v coordinates in two dimension text rectangle
			frontMesh.addNormal(0,0,-1);
		}
		// The closing column is added outside the loop so the face always ends exactly at
		// +width/2, whether or not width is a multiple of scale.
		frontMesh.addPositions(item.getWidth()/2,0,startY,item.getWidth()/2,height,startY);
		frontMesh.addTexCoords(item.getWidth()/scale,0,item.getWidth()/scale,height/scale);//u v coordinates in two dimension text rectangle
		frontMesh.addNormal(0,0,-1);
		frontMesh.build();
	}
	private void buildSideFace(){
		float scale=item.getScale();//length of individual grid
		// The side face spans the item's height along z, not its width, so its column count comes
		// from getHeight.
		double squarePerEdge=item.getHeight()/scale;//number of square per edge
		float startX=item.getWidth()/2;//start coordinates
		float startY=-item.getHeight()/2;
		float height=item.getLength();
		for(int i=0;i<squarePerEdge;i++) {
			sideMesh.addPositions(startX,0,startY+i*scale,startX, height,startY+i*scale);//bottom and top vertex
			sideMesh.addTexCoords((float)i,0,(float)i, height/scale);//u v coordinates in two dimension text rectangle
			sideMesh.addNormal(1,0,0);
		}
		sideMesh.addPositions(startX,0,item.getHeight()/2,startX,height,item.getHeight()/2);
		sideMesh.addTexCoords(item.getHeight()/scale,0,item.getHeight()/scale,height/scale);//u v coordinates in two dimension text rectangle
		sideMesh.addNormal(1,0,0);
		sideMesh.build();
	}
	private void buildTopFace(){
		float scale=item.getScale();//length of individual grid
		double squarePerEdge=item.getWidth()/scale;//number of square per edge
		float startX=-item.getWidth()/2;//start coordinates
		float startY=-item.getHeight()/2;
		float height=item.getLength();
		for(int i=0;i<squarePerEdge;i++) {
			// Both vertices sit at y=length; the pair runs from z=-height/2 to +height/2, so the
			// top covers the whole footprint.
			topMesh.addPositions(startX+i*scale,height,startY,startX+i*scale, height,-startY);//near and far vertex
			topMesh.addTexCoords((float)i,0,(float)i, item.getHeight()/scale);//u v coordinates in two dimension text rectangle
			topMesh.addNormal(0,1,0);
		}
		topMesh.addPositions(item.getWidth()/2,height,startY,item.getWidth()/2,height,-startY);
		topMesh.addTexCoords(item.getWidth()/scale,0,item.getWidth()/scale,item.getHeight()/scale);//u v coordinates in two dimension text rectangle
		topMesh.addNormal(0,1,0);
		topMesh.build();
	}
	/**Draw the top, front, side, back and opposite side of the 3D object. Note that special attributes of each side (e.g. number of gridsquares should be dealt with
	 * in their corresponding method.
	 * @param gl
	 * @param modelMatrix
	 */
	public void drawFaces(GL10 gl, float[] modelMatrix){// five draw calls, the back faces reuse the front and side meshes
		topMesh.drawInGroup(gl,modelMatrix);
		frontMesh.drawInGroup(gl,modelMatrix);
		sideMesh.drawInGroup(gl,modelMatrix);
		// This mutates the caller's matrix; the top, front and side must be drawn before it, and
		// the caller's array keeps the rotation afterwards.
		Matrix.rotateM(modelMatrix,0,180,0,1,0);// back mesh is rotated front mesh
		frontMesh.drawInGroup(gl,modelMatrix);
		sideMesh.drawInGroup(gl,modelMatrix);
	}
	@Override
	public void load(GL10 glUnused){// load the mesh buffers
		frontMesh.load(glUnused);
		sideMesh.load(glUnused);
		topMesh.load(glUnused);
	}
	@Override
	public void draw(GL10 glUnused) {
		float[] m=new float[16];
		Matrix.setIdentityM(m,0);
		// With no item the box is drawn at the origin unrotated; a destroyed item draws nothing.
		if(item!=null){
			if(item.isDestroyed())
				return;
			Matrix.translateM(m,0,item.getPosX(),item.getPosY(),item.getPosZ());
			// Rotating about -y makes a positive angle turn clockwise seen from above.
			Matrix.rotateM(m,0,(float)item.getAngleDegrees(),0,-1,0);
		}
		drawFaces(glUnused,m);
	}
	@Override
	public void drawBack(GL10 glUnused) {
		float[] m=new float[16];
		Matrix.setIdentityM(m,0);
		if(item!=null){
			if(item.isDestroyed())
				return;
			Matrix.translateM(m,0,item.getPosX(),item.getPosY(),item.getPosZ());
			Matrix.rotateM(m,0,(float)item.getAngleDegrees(),0,-1,0);
		}
		drawShadowFaces(glUnused,m);
	}

	@Override
	public void setParent(GlResource resource) {
		frontMesh.setParent(resource);
		sideMesh.setParent(resource);
		topMesh.setParent(resource);
	}
	/**Same faces as drawFaces, drawn with the meshes' shadow pass.
	 * 
	 * @param glUnused
	 * @param modelMatrix
	 */
	public void drawShadowFaces(GL10 glUnused, float[] modelMatrix) {
		topMesh.drawShadowInGroup(glUnused,modelMatrix);
		frontMesh.drawShadowInGroup(glUnused,modelMatrix);
		sideMesh.drawShadowInGroup(glUnused,modelMatrix);
		// Same in-place rotation as in drawFaces; draw order must stay the same.
		Matrix.rotateM(modelMatrix,0,180,0,1,0);// back mesh is rotated front mesh
		frontMesh.drawShadowInGroup(glUnused,modelMatrix);
		sideMesh.drawShadowInGroup(glUnused,modelMatrix);
	}

	@Override
	public GlResource getParent() {
		return frontMesh.getParent();
	}

	@Override
	public void setItem(BasicItem item) {
		// Items that are not Props are ignored and the previous item is kept.
		if(item instanceof Prop)
			this.item = (Prop)item;
	}
}
