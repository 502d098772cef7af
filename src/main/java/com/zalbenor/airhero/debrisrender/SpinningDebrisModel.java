package com.zalbenor.airhero.debrisrender;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.item.TankDebris;
import com.zalbenor.airhero.render.Drawable2;
import com.zalbenor.airhero.mesh.CylinderMesh;
import com.zalbenor.airhero.render2.GlResource;

import javax.microedition.khronos.opengles.GL10;

/**
 * Cylinder debris placed from the item the same way as HexDebrisModel, plus a fixed local offset.
 */
public class SpinningDebrisModel implements Drawable2{

	private CylinderMesh mesh = null;
	
	private BasicItem item;
	
	

	public SpinningDebrisModel(Bitmap top, Bitmap side){
		
		mesh = new CylinderMesh( 0.55f, 0.475f, 30, top, side , side);

	}
	
	
	/**
	 * This function will render the dynamic debris.
	 */

	public void drawRotated(GL10 gl, float[] matrix){
		
		 //define two matrix to store rotation and translation.
		 float[] rotMatrix = new float[16];
		 // This needs its own output array because multiplyMM's result must not overlap its
		 // inputs. The item matrix is on the left, so the local offset applies first.
		 float[] totalMatrix = new float[16];
		 
		 //rotate about the z axis, then shift along x
		 Matrix.setIdentityM(rotMatrix, 0);    
		 // rotateM followed by translateM gives rot*translate, so the 0.55 shift happens in the
		 // rotated frame. The mesh origin lands at (0,0.55,0), not on x. The 0.55 equals the first
		 // constructor argument.
		 Matrix.rotateM(rotMatrix,0,90,0,0,1);
		 Matrix.translateM(rotMatrix,0,0.55f, 0,0);
		 //multiply the translation matrix and rotation matrix to two matrix.
		 Matrix.multiplyMM(totalMatrix, 0, matrix, 0, rotMatrix, 0);
		 
		 mesh.drawInGroup(gl, totalMatrix);
		 
	}
	

	@Override
	public void load(GL10 gl) {
		
		mesh.load(gl);
		
	}


	@Override	
	public void draw(GL10 gl) {
		
		 float[] mtx = new float[16];
		 Matrix.setIdentityM(mtx, 0);
			
		 // A non-TankDebris item leaves the identity matrix, and a destroyed debris draws nothing.
		 if(item!=null&&item instanceof TankDebris){
			 
			 TankDebris debris = (TankDebris)item;
			 
			 if(debris.isDestroyed()){
				 return;
			 }
			 
			  Matrix.translateM(mtx,0, debris.getPosX(), debris.getPosY(), debris.getPosZ());
			  Matrix.rotateM(mtx,0,(float)(debris.getHeading()*180.0/Math.PI + 90),0,-1,0);
			  Matrix.rotateM(mtx,0,(float)(debris.getPitch()*180.0/Math.PI),-1.0f, 0.0f, 0.0f); 


			 
		 }
			
		 drawRotated(gl,mtx);
		
		
	}

	@Override
	public void drawBack(GL10 gl) {
		
		float[] mtx = new float[16];
		 Matrix.setIdentityM(mtx, 0);
			
		 if(item!=null&&item instanceof TankDebris){
			 
			 TankDebris debris = (TankDebris)item;
			 
			 if(debris.isDestroyed()){
				 return;
			 }
			 
			  Matrix.translateM(mtx,0, debris.getPosX(), debris.getPosY(), debris.getPosZ());
			    
			  Matrix.rotateM(mtx,0,(float)(debris.getHeading()*180.0/Math.PI + 90),0,-1,0);
			  Matrix.rotateM(mtx,0,(float)(debris.getPitch()*180.0/Math.PI),-1.0f, 0.0f, 0.0f); 


			 
		 }
			
		 drawShadow(gl,mtx);
		
	}

	@Override
	public void setParent(GlResource parent) {
		mesh.setParent(parent);
		
	}

	public void drawShadow(GL10 gl, float[] matrix) {
		
		 //define two matrix to store rotation and translation.
		 float[] rotMatrix = new float[16];
		 float[] totalMatrix = new float[16];
		 
		 //rotate about the z axis, then shift along x
		 Matrix.setIdentityM(rotMatrix, 0);    
		 // This must match drawRotated's offset, or the shadow lands somewhere else.
		 Matrix.rotateM(rotMatrix,0,90,0,0,1);
		 Matrix.translateM(rotMatrix,0,0.55f, 0,0);
		 //multiply the translation matrix and rotation matrix to two matrix.
		 Matrix.multiplyMM(totalMatrix, 0, matrix, 0, rotMatrix, 0);
		 
		 mesh.drawShadowInGroup(gl, totalMatrix);
	
		
	}

	@Override
	public GlResource getParent() {
		
		return mesh.getParent();
	}

	@Override
	public void setItem(BasicItem item) {
		  this.item = item;
		  
		
	}

}
