/*
 * Builds and draws a textured seven-sided slab of debris. The constructor wraps the bitmap in a
 * TriangleMesh and fills it once through buildGeometry, and the remaining methods hand their work
 * to that mesh. draw and drawBack each start from an identity matrix; when the assigned item is a
 * TankDebris that is not destroyed, they move the matrix to the debris position and turn it by
 * heading and pitch. draw then renders the mesh and drawBack renders its shadow. With no item, or
 * an item of another type, the slab is drawn at the origin without rotation.
 */
package com.zalbenor.airhero.debrisrender;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.zalbenor.airhero.item.BasicItem;
import com.zalbenor.airhero.item.TankDebris;
import com.zalbenor.airhero.render.Drawable2;
import com.zalbenor.airhero.mesh.TriangleMesh;
import com.zalbenor.airhero.render2.GlResource;

import javax.microedition.khronos.opengles.GL10;

public class HexDebrisModel implements Drawable2{

	private TriangleMesh mesh;
	/**
	 * Set through setItem and only read during drawing; it stays null until setItem is called.
	 */
	private BasicItem item;
	
	
	
    
	public HexDebrisModel(Bitmap bitmap){
		
		mesh = new TriangleMesh(bitmap);
		
		// Geometry is added right after the mesh exists, so the finished mesh is ready before load
		// or any draw call.
		buildGeometry();
		
		
		
	}
	
	public void drawTransformed( GL10 gl, float[] matrix )
	{
		
			// The mesh receives the full model matrix; this class keeps no transform of its own.
			mesh.drawInGroup(gl, matrix);
	
	}



	@Override
	public void load(GL10 gl) {
	
		
		mesh.load(gl);
		
	}






	@Override
	public void draw(GL10 gl) {
		
			
		 // A new identity matrix on each call means no transform carries over from an earlier
		 // frame.
		 float[] mtx = new float[16];
		 Matrix.setIdentityM(mtx, 0);
			
		 if(item!=null&&item instanceof TankDebris){
			 
			 TankDebris debris = (TankDebris)item;
			 
			 // A destroyed debris piece returns before any drawing happens, so nothing is rendered
			 // for it.
			 if(debris.isDestroyed()){
				 return;
			 }
			 
			  // Translation is applied first and the rotations after it, so the slab turns about
			  // its own centre and then sits at the debris position.
			  Matrix.translateM(mtx,0, debris.getPosX(), debris.getPosY(), debris.getPosZ());
			  // Heading is in radians and converted to degrees, plus a 90 degree offset about -Y.
			  // For example, a heading of pi/2 gives 90 + 90 = 180 degrees.
			  Matrix.rotateM(mtx,0,(float)(debris.getHeading()*180.0/Math.PI + 90),0,-1,0);
			  Matrix.rotateM(mtx,0,(float)(debris.getPitch()*180.0/Math.PI),-1.0f, 0.0f, 0.0f); 


			 
		 }
			
		 drawTransformed(gl,mtx);
		
		
		
	}



	@Override
	public void drawBack(GL10 gl) {
		
		// Builds the same transform as draw, including the early return for destroyed debris, so
		// the shadow lines up with the body.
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
	
public void drawShadow(GL10 gl, float[] matrix){
		
		mesh.drawShadowInGroup(gl, matrix);
	}


	@Override
	public GlResource getParent() {

		return mesh.getParent();
	}




	@Override
	public void setItem(BasicItem item) {
		this.item = item;
		
	}
	
	
	/**
	 * Two rings of seven points form a frustum. The bottom ring lies at y = -0.5 and the top ring
	 * at y = 0.5, with the top scaled by 0.8 in x and 0.75 in z. The two rings are joined into 24
	 * triangles.
	 */
	protected void buildGeometry(){
		
		 //Vertices (these are essentially x,y,z coordinates from the center point [0,0,0])
		 
		  
		  TriangleMesh.Vector3[] v1 = new TriangleMesh.Vector3[7];
		  v1[0] = new  TriangleMesh.Vector3(-1.5f, -0.5f, -1.2f);   //0 Left Bottom
		  v1[1] = new TriangleMesh.Vector3(-0.75f, -0.5f, -1.8000001f);  //1 Front Bottom
		  v1[2] = new  TriangleMesh.Vector3(0.75f, -0.5f, -1.8000001f);  //2 Front Right Bottom
		  v1[3] = new  TriangleMesh.Vector3(1.5f, -0.5f, -1.2f);  //3 Right Bottom
		  v1[4] = new  TriangleMesh.Vector3(1.5f, -0.5f, 1.2f);   //4 Right Back Bottom
		  v1[5] = new  TriangleMesh.Vector3(0f, -0.5f, 1.8000001f);   //5 Middle Back Bottom
		  v1[6] = new  TriangleMesh.Vector3(-1.5f, -0.5f, 1.2f);   //6 Left Back Bottom
		  
		  
		  TriangleMesh.Vector3[] v2 = new TriangleMesh.Vector3[7];
		  v2[0] = new  TriangleMesh.Vector3(-1.2f, 0.5f, -0.9f);   //0 Left Top
		  v2[1] = new TriangleMesh.Vector3(-0.6f, 0.5f, -1.3499999f);  //1 Front Top
		  v2[2] = new  TriangleMesh.Vector3(0.6f, 0.5f, -1.3499999f);  //2 Front Right Top
		  v2[3] = new  TriangleMesh.Vector3(1.2f, 0.5f, -0.9f);  //3 Right Top
		  v2[4] = new  TriangleMesh.Vector3(1.2f, 0.5f, 0.9f);   //4 Right Back Top
		  v2[5] = new  TriangleMesh.Vector3(0f, 0.5f, 1.3499999f);   //5 Middle Back Top
		  v2[6] = new  TriangleMesh.Vector3(-1.2f, 0.5f, 0.9f);   //6 Left Back Top
		  
		  // Texture coordinates for the bottom ring are centred on zero. tv2 holds the matching,
		  // smaller set for the top ring.
		  TriangleMesh.Vector2[] tv1 = new TriangleMesh.Vector2[7];
		  tv1[0] = new  TriangleMesh.Vector2(-0.46f, -0.4f);   //0 Left Bottom
		  tv1[1] = new TriangleMesh.Vector2(-0.31f, -0.52000004f);  //1 Front Bottom
		  tv1[2] = new  TriangleMesh.Vector2(0.31f, -0.52000004f);  //2 Front Right Bottom
		  tv1[3] = new  TriangleMesh.Vector2(0.46f, -0.4f);  //3 Right Bottom
		  tv1[4] = new  TriangleMesh.Vector2(0.46f, 0.4f);   //4 Right Back Bottom
		  tv1[5] = new  TriangleMesh.Vector2(0f, 0.52000004f);   //5 Middle Back Bottom
		  tv1[6] = new  TriangleMesh.Vector2(-0.46f, 0.4f);   //6 Left Back Bottom
		  
		  
		  TriangleMesh.Vector2[] tv2 = new TriangleMesh.Vector2[7];
		  tv2[0] = new  TriangleMesh.Vector2(-0.24000001f, -0.17999999f);   //0 Left Top
		  tv2[1] = new TriangleMesh.Vector2(-0.120000005f, -0.26999998f);  //1 Front Top
		  tv2[2] = new  TriangleMesh.Vector2(0.120000005f, -0.26999998f);  //2 Front Right Top
		  tv2[3] = new  TriangleMesh.Vector2(0.24000001f, -0.17999999f);  //3 Right Top
		  tv2[4] = new  TriangleMesh.Vector2(0.24000001f, 0.17999999f);   //4 Right Back Top
		  tv2[5] = new  TriangleMesh.Vector2(0f, 0.26999998f);   //5 Middle Back Top
		  tv2[6] = new  TriangleMesh.Vector2(-0.24000001f, 0.17999999f);   //6 Left Back Top
		  
		  
		  // Both start at zero, so the shift below is never positive; it only moves coordinates
		  // when negative values are present.
		  float u0 = 0, v0 = 0;
		  
		  for(int i = 0; i<7;i++){
			  if(tv1[i].u<u0){
				  u0 = tv1[i].u;
			  }
			  if(tv1[i].v<v0){
				  v0 = tv1[i].v;
			  }
		  }
		  
		  
		  for(int i = 0; i<7;i++){
			  if(tv2[i].u<u0){
				  u0 = tv2[i].u;
			  }
			  if(tv2[i].v<v0){
				  v0 = tv2[i].v;
			  }
		  }
		  
		  
		  
		  // Each coordinate is shifted by the shared minimum found in both sets, so the smallest u
		  // and v become zero. Here u0 = -0.46 and v0 = -0.52000004, so tv1[1] (-0.31,
		  // -0.52000004) becomes (0.15, 0).
		  for(int i = 0; i<7;i++){
			  tv1[i].u = tv1[i].u - u0 ;
			  tv1[i].v = tv1[i].v  - v0;
			  
		  }
		  
		  for(int i = 0; i<7;i++){
			  tv2[i].u = tv2[i].u - u0;
			  tv2[i].v = tv2[i].v - v0;
			  
		  }
		  	  
		  
		  // The top cap fans out from point 0 over points 1 to 4 and 6; the last triangle, 5-4-6,
		  // closes the back tip.
		  mesh.addTriangle( new TriangleMesh.Triangle(v2[2], v2[1], v2[0], tv2[2], tv2[1], tv2[0]) );		 
		  mesh.addTriangle( new TriangleMesh.Triangle(v2[3], v2[2], v2[0], tv2[3], tv2[2], tv2[0]) ); 
		  mesh.addTriangle( new TriangleMesh.Triangle(v2[4], v2[3], v2[0], tv2[4], tv2[3], tv2[0]) ); 		  
		  mesh.addTriangle( new TriangleMesh.Triangle(v2[6], v2[4], v2[0], tv2[6], tv2[4], tv2[0]) ); 
		  mesh.addTriangle( new TriangleMesh.Triangle(v2[5], v2[4], v2[6], tv2[5], tv2[4], tv2[6]) );
		  		  
		  // The bottom cap uses the same fan with the first two points of each triangle swapped,
		  // which reverses its winding relative to the top cap.
		  mesh.addTriangle( new TriangleMesh.Triangle(v1[1], v1[2], v1[0], tv1[1], tv1[2], tv1[0]) );		 
		  mesh.addTriangle( new TriangleMesh.Triangle(v1[2], v1[3], v1[0], tv1[2], tv1[3], tv1[0]) ); 
		  mesh.addTriangle( new TriangleMesh.Triangle(v1[3], v1[4], v1[0], tv1[3], tv1[4], tv1[0]) ); 		  
		  mesh.addTriangle( new TriangleMesh.Triangle(v1[4], v1[6], v1[0], tv1[4], tv1[6], tv1[0]) ); 
		  mesh.addTriangle( new TriangleMesh.Triangle(v1[4], v1[5], v1[6], tv1[4], tv1[5], tv1[6]) );
		  
		  //sides
		  mesh.addTriangle( new TriangleMesh.Triangle(v2[1], v1[1], v1[0], tv2[1], tv1[1], tv1[0]) );  
	      // Each side face between point i and the next point is a quad split into two triangles.
	      // The last pair joins point 6 back to point 0.
	      mesh.addTriangle( new TriangleMesh.Triangle(v2[0], v2[1], v1[0], tv2[0], tv2[1], tv1[0]) );  
	      
		  mesh.addTriangle( new TriangleMesh.Triangle(v2[2], v1[2], v1[1], tv2[2], tv1[2], tv1[1]) );  
	      mesh.addTriangle( new TriangleMesh.Triangle(v2[1], v2[2], v1[1], tv2[1], tv2[2], tv1[1]) );  
	        
	      mesh.addTriangle( new TriangleMesh.Triangle(v2[3], v1[3], v1[2], tv2[3], tv1[3], tv1[2]) );  
	      mesh.addTriangle( new TriangleMesh.Triangle(v2[2], v2[3], v1[2], tv2[2], tv2[3], tv1[2]) ); 
	      
	      mesh.addTriangle( new TriangleMesh.Triangle(v2[4], v1[4], v1[3], tv2[4], tv1[4], tv1[3]) );  
	      mesh.addTriangle( new TriangleMesh.Triangle(v2[3], v2[4], v1[3], tv2[3], tv2[4], tv1[3]) );  
	        
	      mesh.addTriangle( new TriangleMesh.Triangle(v2[5], v1[5], v1[4], tv2[5], tv1[5], tv1[4]) );  
	      mesh.addTriangle( new TriangleMesh.Triangle(v2[4], v2[5], v1[4], tv2[4], tv2[5], tv1[4]) );  
	        
	      mesh.addTriangle( new TriangleMesh.Triangle(v2[6], v1[6], v1[5], tv2[6], tv1[6], tv1[5]) );  
	      mesh.addTriangle( new TriangleMesh.Triangle(v2[5], v2[6], v1[5], tv2[5], tv2[6], tv1[5]) );  
	        
	      mesh.addTriangle( new TriangleMesh.Triangle(v2[0], v1[0], v1[6], tv2[0], tv1[0], tv1[6]) );  
	      mesh.addTriangle( new TriangleMesh.Triangle(v2[6], v2[0], v1[6], tv2[6], tv2[0], tv1[6]) );  
	      

	        
	       // Runs after every triangle has been added.
	       mesh.build();
		
	}





	

}
