/*
 * Builds an ItemManager for one level by reading its asset file line by line. Each line is a
 * keyword followed by values separated by spaces or commas. loadFirstLevel first loads all series
 * through AlbumLevelCreater and then builds global level 0. A shared Random supplies the headings
 * for home, target and tank, and it is seeded from the clock, so these differ from run to run.
 * Aircraft take 0.45 of the current view width when they are built, so a SCENE line has to come
 * before any aircraft line. Keywords that match no case are ignored.
 */
package com.zalbenor.airhero.builder;

import android.content.Context;

import com.zalbenor.airhero.builder.AlbumLevelCreater.LevelBundle;
import com.zalbenor.airhero.item.Aircraft;
import com.zalbenor.airhero.item.DebrisEmitter;
import com.zalbenor.airhero.item.ItemManager;
import com.zalbenor.airhero.item.Player;
import com.zalbenor.airhero.item.Prop;
import com.zalbenor.airhero.item.ShellItem;
import com.zalbenor.airhero.item.Tank;
import com.zalbenor.airhero.item.Vector3D;
import com.zalbenor.airhero.item.WoodenBarrier;
import com.zalbenor.airhero.render.ModelFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

public class DefaultGameBuilder implements GameBuilder {
	private Random rand;
	
	public DefaultGameBuilder(){
		this.rand = new Random(System.currentTimeMillis());
	}
	@Override
	public ModelFactory getResourceCreater() {
		return new GameResourceCreater();
	}
	@Override
	public ItemManager loadFirstLevel(final Context ctx){
		try{
		AlbumLevelCreater.getInstance().loadAll(ctx);
		ItemManager itemMan = loadLevel(ctx, AlbumLevelCreater.getInstance().getLevel(0));
		return itemMan;
		}catch(IOException e){
			// Any IOException from loading is swallowed here, and the caller gets null instead of
			// an exception.
			return null;
		}
	}
	@Override
	public ItemManager loadLevel(final Context ctx, final LevelBundle bundle) throws IOException {
		
		ItemManager itemMan = new ItemManager();
		// The title is null if readTitle found no TITLE line in the level file.
		itemMan.setLevelName(bundle.getTitle());
        InputStream is = ctx.getAssets().open(bundle.getPath());
        InputStreamReader streamReader = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(streamReader);
        String line;
        while((line = reader.readLine()) != null){
        	line = line.trim();
        	if(line.isEmpty() || line.charAt(0) == '#')
        		continue;
    	
        	// The keyword keeps its colon. For example, "TANK: 10, 20, 3" splits into "TANK:",
        	// "10", "20" and "3".
        	String[] params = line.split("[ ,]+");
        	float posX, posY, posZ, angle;
        	Aircraft aircraft;
        	double headingDeg;
        	switch(params[0].trim()){
        	case "SCENE:":
        		// SCENE lists height first and then width.
        		itemMan.setViewHeight(Float.parseFloat(params[1].trim()));
        		itemMan.setViewWidth(Float.parseFloat(params[2].trim()));
        		break;
        	case "OWNER:":
        		// This is the player's craft: the first argument is false here and true for the
        		// enemy craft below.
        		aircraft = new Aircraft(false, itemMan.getViewWidth() * 0.45F, null);
        		posX = Float.parseFloat(params[1].trim());
        		posY = Float.parseFloat(params[2].trim());
        		posZ = Float.parseFloat(params[3].trim());
        		angle = Float.parseFloat(params[4].trim());
        		aircraft.setPosX(posX);
        		aircraft.setPosY(posY);
        		aircraft.setPosZ(posZ);
        		// The file gives degrees, and they are converted to radians, so 90 becomes about
        		// 1.571.
        		aircraft.setAngles(angle * Math.PI / 180, 0);
        		aircraft.setMaxHitPoints(Integer.parseInt(params[5].trim()));
        		itemMan.setAircraft(aircraft);
        		break;
        	case "HOME:":
        		posX = Float.parseFloat(params[1].trim());
        		posZ = Float.parseFloat(params[2].trim());
        		// Only the home's fourth argument is random, in [0, 360).
        		headingDeg = rand.nextFloat() * 360;
        		itemMan.setHome(new ShellItem(posX, 0, posZ, headingDeg));
        		break;
        	case "TARGET:":
        		posX = Float.parseFloat(params[1].trim());
        		posZ = Float.parseFloat(params[2].trim());
        		// The target also gets a random heading in degrees, the same way as home.
        		headingDeg = rand.nextFloat() * 360;
        		itemMan.setTarget(new ShellItem(posX, 0, posZ, headingDeg));
        		break;
        	case "LOOP_CRAFT:":
        	// Both enemy kinds share one format, and the keyword picks the aircraft type.
        	case "TRACK_CRAFT:":
        		posX = Float.parseFloat(params[1].trim());
        		posY = Float.parseFloat(params[2].trim());
        		posZ = Float.parseFloat(params[3].trim());
        		angle = Float.parseFloat(params[4].trim());
        		int craftHitPoints = Integer.parseInt(params[5].trim());
        		aircraft = new Aircraft(true, itemMan.getViewWidth() * 0.45F,
        				params[0].trim().equals("TRACK_CRAFT:") ? Aircraft.Type.TYPE_TRACK : Aircraft.Type.TYPE_LOOP);
        		aircraft.setPosX(posX);
        		aircraft.setPosY(posY);
        		aircraft.setPosZ(posZ);
        		aircraft.setMaxHitPoints(craftHitPoints);
        		aircraft.setAngles(angle * Math.PI / 180, 0);
        		itemMan.addAircraft(aircraft);
        		break;
        	case "TANK:":
        		Tank t = new Tank(true);
        		t.setX(Float.parseFloat(params[1].trim()));
        		t.setZ(Float.parseFloat(params[2].trim()));
        		t.setMaxHitPoints(Integer.parseInt(params[3].trim()));
        		// The tank's angle is a random value in radians between 0 and 2π.
        		t.setAngle(Math.PI * 2 * rand.nextFloat());
        		itemMan.addTank(t);
        		break;
        	case "LASER:":
        		// LASER values are x, z, an integer, and two angles in degrees that are converted
        		// to radians. Height is fixed at 0.
        		DebrisEmitter emitter = new DebrisEmitter(
        				Float.parseFloat(params[1].trim()),
        				0,
        				Float.parseFloat(params[2].trim()),
        				Integer.parseInt(params[3].trim()),
        				Math.PI * Float.parseFloat(params[4].trim()) / 180,
        				Math.PI * Float.parseFloat(params[5].trim()) / 180);
        		itemMan.addDebrisEmitter(emitter);
        		break; 
        	case "WALL_TEXTURE:":
        		itemMan.setWallTexture(params[1].trim());
        		break;
        	case "GROUND_TEXTURE:":
        		itemMan.setGroundTexture(params[1].trim());
        		break;
        	case "WALL:":
        	{
        		float x1 = Float.parseFloat(params[1].trim()), z1 = Float.parseFloat(params[2].trim());
        		float x2 = Float.parseFloat(params[3].trim()), z2 = Float.parseFloat(params[4].trim());
        		float height = Float.parseFloat(params[5].trim());
        		
        		// A wall runs between two points. For (0,0) to (3,4), length is 5, the centre is
        		// (1.5, 2) and theta is about 53.13. Theta stays in degrees here, unlike the
        		// radians used elsewhere.
        		float length = (float)Math.sqrt((x2 - x1) * (x2 - x1) + (z2 - z1) * (z2 - z1));
        		double theta = 180 * Math.atan2(z2 - z1, x2 - x1) / Math.PI;
        		Prop prop = new Prop((x1 + x2) / 2, 0, (z1 + z2) / 2, length, 5, height, theta, 5);
        		itemMan.addProp(prop);
        	}
        		break;
        	case "BARRIER:":
        	{
        		float x1 = Float.parseFloat(params[1].trim()), z1 = Float.parseFloat(params[2].trim());
        		float x2 = Float.parseFloat(params[3].trim()), z2 = Float.parseFloat(params[4].trim());
        		// Unlike WALL, no length, centre or angle is worked out here; the parsed values go
        		// straight into Prop with angle 0.
        		Prop prop = new Prop(x1, 0, z1, x2, x2, z2, 0, 5);
        		itemMan.addProp(prop);
        	}
        		break;
        	case "WOOD:":
        	{
        		float x = Float.parseFloat(params[1].trim());
        		float z = Float.parseFloat(params[2].trim());
        		int hitPoints = Integer.parseInt(params[3].trim());
        		// Every wooden barrier has a fixed 5 by 5 size, and only its position and hit
        		// points come from the file.
        		itemMan.addWoodenBarrier(new WoodenBarrier(x, 0, z, 5, 5, hitPoints));
        	}
        		break;
        	}
        }
        reader.close();
        streamReader.close();
        is.close();
        // The same player and listener are attached to every level, whatever the file contains.
        itemMan.setPlayer(new Player(8, 7, 24, 2));
        itemMan.setListener(new Vector3D(0, 100, 0));
        return itemMan;
	}
	
	

}
