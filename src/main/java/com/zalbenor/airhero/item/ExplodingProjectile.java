/*
 * A Projectile2 that moves and falls the same way, but on the step where its vertical velocity
 * turns from non-negative to negative it adds a fan of plain Projectile2 shells to the ItemManager
 * given at construction. The shells start at its position with its vertical velocity and spread
 * across headings around its yaw.
 */
package com.zalbenor.airhero.item;

public class ExplodingProjectile extends Projectile2 {

	
	private ItemManager manager;

	public ExplodingProjectile(boolean hostile, BasicItem owner, ItemManager manager) {
		super(hostile, owner);
		this.manager = manager;
		
	}
	
	
	
	@Override
	public BasicItem copy() {
		asExplodingProjectile();
		return this;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		asExplodingProjectile();
		return this;
	}

	@Override
	public Projectile2 self() {
		asExplodingProjectile();
		return this;
	}

	@Override
	public boolean update(float timeSec) {

		posX += getVelX() * timeSec;
		posY += getVelY() * timeSec;
		posZ += getVelZ() * timeSec;

		// The old velY is kept so the burst fires at most once: it needs y >= 0 before this step
		// and velY < 0 after it, and velY only decreases from then on.
		float y = velY;
		velY -= timeSec * 1.5f;

		// The projectile bursts when falling after first reaching the zenith
		if (y >= 0 && velY < 0) {
			spawnFragments();
		}


		pitch = Math.atan2(velY, Math.sqrt(velX * velX + velZ * velZ));
		
		return true;
	}

	public ExplodingProjectile asExplodingProjectile() {
		return this;
	}
	
	protected void spawnFragments() {
		// 21 shells fanned out over 60 degrees around the current heading,
		// each keeping the horizontal speed of this projectile

		int count = 20;
		// count is 20 but the loop runs i from 0 to 20 inclusive, giving 21 headings res apart,
		// with the first and last on the two edges of the fan.
		double res = 1.0471975511965976 / count;

		for (int i = 0; i <= 20; i++) {
			Projectile2 shell = new Projectile2(hostile, owner);
			
			double shellangle = yaw - 0.5235987755982988 + i * res;
			shell.setPosX(posX);
			shell.setPosY(posY);
			shell.setPosZ(posZ);
			
			shell.setYaw(yaw);
			shell.setPitch(pitch);
			
			double horzVel = Math.sqrt(velX*velX+velZ*velZ);
			
			shell.velY = velY;
			
			shell.velX = (float) (horzVel*Math.cos(shellangle));
			shell.velZ = (float) (horzVel*Math.sin(shellangle));
			shell.speed = this.speed;
			// Each add goes through addProjectile, which drops the oldest projectile once the list
			// passes 100, so one burst can push out older projectiles.
			manager.addProjectile(shell);
		}
		
	
	}

}
