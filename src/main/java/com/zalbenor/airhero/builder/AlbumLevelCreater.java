/*
 * Loads the game's level list from asset text files into one shared, ordered list of series, and
 * maps between a flat global level number and a level inside a series. loadAll reads four series
 * files in a fixed order. In each series file, the first line is the series name, and every other
 * line that is not blank and does not start with '#' is the asset path of a level file. loadSeries
 * then opens each level file to take its first TITLE entry. globalIndex and getLevel both count
 * the levels of earlier series, so they rely on the list keeping load order.
 */
package com.zalbenor.airhero.builder;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Vector;

public class AlbumLevelCreater {
	private static AlbumLevelCreater instance = new AlbumLevelCreater();
	private Vector<LevelSeries> series = new Vector<LevelSeries>();
	private AlbumLevelCreater() {
	}
	public static AlbumLevelCreater getInstance(){
		return instance;
	}
	public Vector<LevelSeries> getSeries() {
		return series;
	}
	/**
	 * Adds up the level counts of all series before serIndex. For example, with series of 3 and 5
	 * levels, globalIndex(1, 2) is 3 + 2 = 5.
	 */
	public int globalIndex(int serIndex, int levIndex){
		int index = 0;
		for(int i = 0; i < serIndex; i++)
			index += series.get(i).getLevelCount();
		return index + levIndex;
	}
	/**
	 * Takes each series' count off the index until it fits inside a series. With counts 3 and 5,
	 * index 5 becomes 2 in the second series. An index at or past the total returns null.
	 */
	public LevelBundle getLevel(int globalIndex){
		for(LevelSeries ser: series)
			if(globalIndex < ser.getLevelCount()){
				return ser.getLevels().get(globalIndex);
			}else{
				globalIndex -= ser.getLevelCount();
			}
		return null;
	}
	/**
	 * Returns the total number of levels minus one, so it is -1 before anything is loaded.
	 */
	public int getMaxIndex(){
		int index = 0;
		for(LevelSeries ser: series)
			index += ser.getLevelCount();
		return index - 1;
	}
	
	public void loadAll(final Context context) throws IOException {
		// Later calls do nothing once any series has been loaded, so the files are read only once.
		if(series.size() > 0) return;
		
		// each series starts right after the levels of the previous one
		LevelSeries ser = new LevelSeries();
		
		ser = loadSeries(context, ser.getOffset() + ser.getLevelCount(),
				"series_attack.txt");
		
		ser = loadSeries(context, ser.getOffset() + ser.getLevelCount(),
				"series_tank.txt");
		
		ser = loadSeries(context, ser.getOffset() + ser.getLevelCount(),
				"series_barrier.txt");

		ser = loadSeries(context, ser.getOffset() + ser.getLevelCount(),
				"series_laser.txt");
	}
		
	public LevelSeries loadSeries(final Context context, final int offset, final String fileName) throws IOException {
		LevelSeries ser = new LevelSeries();
		ser.setOffset(offset);
		// The series joins the shared list before its file is read, so it stays there even if
		// reading stops early.
		series.add(ser);

        InputStream is = context.getAssets().open(fileName);
        InputStreamReader streamReader = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(streamReader);
        String line = reader.readLine();
        if(line == null) return null;
        ser.setName(line.trim());
        
        while((line = reader.readLine()) != null){
        	line = line.trim();
        	if(line.isEmpty() || line.charAt(0) == '#')
        		continue;
    	
        	LevelBundle bundle = new LevelBundle();
        	bundle.setPath(line);
        	ser.getLevels().add(bundle);
        }
        reader.close();
        streamReader.close();
        is.close();

        for(LevelBundle bundle: ser.getLevels()){
        	readTitle(context, bundle);
        }
        
        return ser;
	}
	
	protected void readTitle(final Context context, final LevelBundle bundle) throws IOException{
        final InputStream is = context.getAssets().open(bundle.getPath());
        final InputStreamReader streamReader = new InputStreamReader(is);
        final BufferedReader reader = new BufferedReader(streamReader);
        String line;
        boolean finished = false;
        // Stops at the first TITLE line. Splitting on runs of ':' and ',' means "TITLE: Dawn,
        // Raid" gives the title "Dawn" only.
        while(!finished && (line = reader.readLine()) != null){
        	line = line.trim();
        	if(line.isEmpty() || line.charAt(0) == '#')
        		continue;
    	
        	final String[] params = line.split("[:,]+");
        	switch(params[0].trim()){
        	case "TITLE":
        		bundle.setTitle(params[1].trim());
        		finished = true;
        		break;
        	}
        }
        reader.close();
        streamReader.close();
        is.close();		
	}
	
	
	/**
	 * offset holds the global index of the series' first level, as set by loadSeries.
	 */
	public static class LevelSeries{
		private String name;
		private Vector<LevelBundle> levels  = new Vector<LevelBundle>();
		private int offset = 0;
		
		public Vector<LevelBundle> getLevels() {
			return levels;
		}
		
		public int getLevelCount(){
			return levels.size();
		}
		public int getOffset() {
			return offset;
		}
		public String getName() {
			return name;
		}
		public void setOffset(int offset) {
			this.offset = offset;
		}
		public void setName(String name) {
			this.name = name;
		}
	}
	/**
	 * Holds a level's asset path together with the title that readTitle fills in.
	 */
	public static class LevelBundle implements Serializable {
		private String path;
		private String title; // the title of a level

		public String getTitle() {
			return title;
		}
		public String getPath() {
			return path;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public void setPath(String path) {
			this.path = path;
		}
	}
}
