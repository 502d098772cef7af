/*
 * Central store for one scene's game objects. It keeps typed Vector lists for tanks, aircraft,
 * projectiles, debris, fragments, props, barriers and emitters, plus scene settings such as
 * textures, level name, view size, player, home and target. The getters return the field lists
 * themselves, so callers iterate over and change the same Vector the manager holds. Only addScore
 * and some of the projectile add and remove methods synchronize on the manager; each single Vector
 * call is synchronized on its list, but a caller's iteration is not. The capped projectile adds
 * hold the list at 100 by dropping the oldest entries.
 */
package com.zalbenor.airhero.item;

import java.util.Collection;
import java.util.Vector;

public class ItemManager{




	private float viewWidth, viewHeight;
	private ShellItem home;
    private Player player;
    private Aircraft aircraft;
    private String levelName;
    private ShellItem target;
    private String wallTexture;

    /**
     * Each list keeps insertion order and allows duplicates; the remove methods use removeAll,
     * which drops every element equal to any element of the given collection.
     */
    private Vector<Tank> tanks = new Vector<Tank>();
    private Vector<Aircraft> aircrafts = new Vector<Aircraft>();
    private Vector<Projectile2> projectiles = new Vector<Projectile2>();
    private Vector<DecayItem> decayItems = new Vector<DecayItem>();
    private Vector<AttachedItem> attachedItems = new Vector<AttachedItem>();
    private Vector<TankDebris> tankDebris = new Vector<TankDebris>();
    private Vector<PolygonDebris> polygonDebris = new Vector<PolygonDebris>();
    private Vector<ShellFragment> fragments = new Vector<ShellFragment>();
    private Vector<Prop> props = new Vector<Prop>();
    private Vector<WoodenBarrier> woodenBarriers = new Vector<WoodenBarrier>();
    private Vector<DebrisEmitter> debrisEmitters = new Vector<DebrisEmitter>();

    private int score = 0;
	private String groundTexture;

 
	
	
	
	



	
	public float getViewHeight() {
		return viewHeight;
	}

	public float getViewWidth() {
		return viewWidth;
	}
	
	public ItemManager() {

	}

	  // Convenience accessors
	  public int getScore() { return score; }
	  public Vector<Projectile2> getProjectiles()   { return projectiles; }
	  public Vector<TankDebris> getTankDebris() { return tankDebris; }
	  public String getWallTexture() { return wallTexture; }
	  public Vector<Prop> getProps() { return props; }
	  public Vector<WoodenBarrier> getWoodenBarriers() { return woodenBarriers; }
	  
	  //////////////////////////////////////////
	  // Scoring
	  //////////////////////////////////////////

	  public synchronized void addScore(int amount) {
	    // Synchronized so that concurrent additions from different threads do not overwrite each
	    // other.
	    score += amount;
	  }

	  //////////////////////////////////////////
	  // Add / Remove gameplay objects
	  //////////////////////////////////////////

	  public void removeDecayItems(Collection<DecayItem> items)   { decayItems.removeAll(items);   }
	  public void removeFragments(Collection<ShellFragment> shell){ fragments.removeAll(shell);  }
	  public void removeAttachedItems(Collection<AttachedItem> attach){ attachedItems.removeAll(attach);}
	  public void removePolygonDebris(Collection<PolygonDebris> poly){ polygonDebris.removeAll(poly); }
	  /**
	   * Locks the same monitor as addProjectile and addProjectilesCapped, so a removal cannot
	   * interleave with a cap trim.
	   */
	  public synchronized void removeProjectiles(Collection<Projectile2> proj){ projectiles.removeAll(proj); }
	  public void removeTankDebris(Collection<TankDebris> debris) { tankDebris.removeAll(debris); }

	  //////////////////////////////////////////
	  // Lifecycle / scene management
	  //////////////////////////////////////////


	  public void setTarget(ShellItem sp) {
		  target = sp;
	  }
	  
	  public void setGroundTexture(String s) {
		  groundTexture =s;
	  }
	  
	  public void setLevelName(String level) {
		  levelName = level;
	  }

 

	  public void setPaused(boolean paused) {
	  }



	  public void setAircraft(Aircraft ac) {
	    aircraft = ac;
	  }

	  public void setHome(ShellItem point) {
		  this.home = point;
		  
	  }

	  public void setPlayer(Player player) {
	    this.player = player;
	  }
	  public void setViewHeight(float height) {
		  viewHeight = height;
		  
	  }
	  public void setViewWidth(float width) {
		  viewWidth = width;
		  
	  }



	  public void setListener(Vector3D vector3d) {
	    
	  }
	  
	  public void setWallTexture(String name) {
		  wallTexture = name;
	  }



	  /**
	   * Unlike addProjectile and addProjectilesCapped, this path is neither synchronized nor
	   * capped, so the list can grow past 100 until the next capped add trims it.
	   */
	  public void addProjectiles(Collection<Projectile> items)   { projectiles.addAll(items);   }
	  public void addPolygonDebris(Collection<PolygonDebris> items)   { polygonDebris.addAll(items);   }
	  public synchronized void addProjectilesCapped(Collection<Projectile2> items) {
		    projectiles.addAll(items);
		    // Trims from the front, so the earliest-added projectiles go first; 98 stored plus 5
		    // added leaves the last 100 and drops the 3 oldest.
		    while (projectiles.size() > 100) {
		      projectiles.remove(0);
		    }
		  }
	  public void addTankDebris(Collection<TankDebris> items)     { tankDebris.addAll(items);     }
	  public void addAircraft(Aircraft ac)     { aircrafts.add(ac);  }

	  public void addTank(Tank tank)           { tanks.add(tank);      }
	  public void addDecayItem(DecayItem item)       { decayItems.add(item);       }
	  public void addFragment(ShellFragment frag)    { fragments.add(frag);   }
	  public void addAttachedItem(AttachedItem poly)      { attachedItems.add(poly);      }
	  public void addDebrisEmitter(DebrisEmitter d)   { debrisEmitters.add(d); }
	  /**
	   * When the list held at most 100 before, a single add exceeds the cap by at most one, so one
	   * removal from the front brings it back to 100.
	   */
	  public synchronized void addProjectile(Projectile2 proj){projectiles.add(proj); if (projectiles.size() > 100) {
	      projectiles.remove(0);
	    } }
	  public void addProp(Prop prop)           { props.add(prop);        }
	  public void addWoodenBarrier(WoodenBarrier barrier)     { woodenBarriers.add(barrier);       }
	  public Vector<Aircraft> getAircrafts()  { return aircrafts;   }
	  public ShellItem getTarget() { return target; }
	  public Vector<Tank> getTanks()      { return tanks;       }
	  public Vector<DecayItem> getDecayItems()  { return decayItems;  }
	  public Vector<ShellFragment> getFragments(){ return fragments;  }
	  public String getGroundTexture() { return groundTexture; }
	  public Vector<DebrisEmitter> getDebrisEmitters() { return debrisEmitters; }
	  public Vector<AttachedItem> getAttachedItems()   { return attachedItems;   }
	  public String getLevelName() { return levelName; }
	  public Vector<PolygonDebris> getPolygonDebris() { return polygonDebris; }
	  public Aircraft getAircraft() { return aircraft; }
	  public ShellItem getHome() { return home; }
	public Player getPlayer() { return player; }
	  


	  
	  
}
