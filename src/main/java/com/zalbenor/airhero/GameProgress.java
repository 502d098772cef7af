package com.zalbenor.airhero;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalbenor.airhero.builder.AlbumLevelCreater;
import com.zalbenor.airhero.gift.Gift;
import com.zalbenor.airhero.gift.GiftCover;
import com.zalbenor.airhero.gift.GiftLaser;
import com.zalbenor.airhero.gift.GiftLife;
import com.zalbenor.airhero.gift.GiftMultiplier;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Progress of a game: unlocked levels, level scores, collected gifts (stock),
 * current album id.
 * 
 * Persistence uses Android SharedPreferences.
*/
public class GameProgress {
	// The max unlocked level (inclusive).
	protected int unlockedLevel = 0;
	// The last level played (inclusive).
	protected int lastLevel = 0;
	// The current album id (starting from 0).
	protected int albumId = 0;
	// Map: level id (key) -> the max score a player obtained.
	private Map<Integer, Integer> levelScores = new HashMap<Integer, Integer>();

	// The gift types.
	private Gift[] giftTypes = null;
	// Map: gift -> list. (The key is the instance, NOT the clone.)
	private HashMap<Gift, Vector<Gift>> giftStock = new HashMap<Gift, Vector<Gift>>();
	
	// Singleton.
	private GameProgress() { }
	/**
	 * Created on the first getInstance call; that check-then-assign has no locking.
	 */
	private static GameProgress singleton = null;
	// --------------------------------------------------------------
	
	/**
	 * The name of the record, unlocked level, in the preferences path.
	 * @return The name of the record.
	 */
	private String unlockLevelKey() {
		return "unlock_level_id_";
	}
		
	/**
	 * The name of the record, last played level, in the preferences path.
	 * @return The name of the record.
	 */
	private String lastLevelKey() {
		return "last_level_id_";
	}

	/**
	 * The name of the record, last played album id, in the preferences path.
	 * @return The name of the record.
	 */
	private String lastAlbumKey() {
		return "last_album_id_";
	}
	
	/**
	 * The name of the record, gift with the specified gift type.
	 * @param gift The gift type.
	 * @return The name of the record.
	 */
	private String giftKey(Gift gift) {
		return "gift_" + gift.getType();
	}
	
	/**
	 * The name of the record, level id with the specified id, in the preferences path.
	 * @param id The level id.
	 * @return The name of the record.
	 */
	private String levelKey(int id) {
		return "level_" + id;
	}
	// --------------------------------------------------------------

	/**
	 * Get the singleton instance.
	 * @return the singleton instance
	 */
	public static GameProgress getInstance() {
		if (singleton == null) {
			singleton = new GameProgress();
		}
		return singleton;
	}
	
	/**
	 * Load the gift stock from preferences.
	 * @param context The context.
	 * @param pref The preferences instance.
	 */
	private void loadGifts(Context context, SharedPreferences pref) {
		// Stock keys are the instances in giftTypes, so a stored count is rebuilt as that many
		// clones under the same key. For example, a record of 3 for a type gives a vector of three
		// clones.
		for (Gift gift: giftTypes) {// Check every gift type.
			String key = giftKey(gift);
			if (pref.contains(key)) {// has this gift.
				int count = pref.getInt(key, -1);
				// A count of zero or below, including the -1 default, adds no entry, so that type
				// stays absent from the map.
				if (count > 0) {
					Vector<Gift> v = new Vector<Gift>();// Vector is thread-safe.
					for (int i = 0; i < count; i++) {// Obtain the count of gifts.
						v.add(gift.clone());
					}
					// This replaces any existing list, so loading twice does not double the
					// in-memory stock.
					giftStock.put(gift, v);
				}
			}
		}
	}
	
	/**
	 * Load the max scores of levels into memory.
	 * @param context The context.
	 * @param levelCount The number of levels to look up.
	 * @param pref The preferences instance.
	 */
	private void loadLevelScores(Context context, int levelCount, SharedPreferences pref) {
		// Stops at the first level without a record.
		for (int i = 0; i < levelCount; i++) {
			String key = levelKey(i);
			if (pref.contains(key)) {
				// Only levels 0 to levelCount-1 are read, and reading stops at the first gap. For
				// example, records for levels 0, 1 and 3 load only 0 and 1.
				levelScores.put(i, pref.getInt(key, -1));
			} else {
				break;
			}
		}		
	}
	
	/**
	 * Save the collected gifts.
	 * @param context The context.
	 * @param pref The preferences editor.
	 */
	private void saveGifts(Context context, SharedPreferences.Editor pref) {
		// A type with no stock entry has its record removed, so a used-up type reads as absent on
		// the next load.
		for (Gift gift: giftTypes) {
			if (giftStock.containsKey(gift)) {
				pref.putInt(giftKey(gift), giftStock.get(gift).size());
			} else {
				pref.remove(giftKey(gift));
			}
		}
	}
	
	/**
	 * Save the max scores of levels.
	 * @param context The context.
	 * @param pref The preferences editor.
	 */
	private void saveLevelScores(final Context context, SharedPreferences.Editor pref) {
		// Only entries held in memory are written; records for levels not in the map are left
		// untouched.
		for (Map.Entry<Integer, Integer> entry: levelScores.entrySet()) {
			pref.putInt(levelKey(entry.getKey()), entry.getValue());
		}		
	}
	
	/**
	 * Update the score of the specified level. If the new score is larger, replace it.
	 * Otherwise, do not change.
	 * @param levelId The level ID started from 0.
	 * @param score The new score.
	 */
	public void updateLevelScore(int levelId, int score) {
		// Keeps the maximum; an equal score leaves the entry unchanged.
		if (!levelScores.containsKey(levelId)
			|| levelScores.get(levelId) < score) {
			levelScores.put(levelId, score);
		}
	}
	
	/**
	 * Remove one gift from the specified gift type.
	 * If run out, remove from the map (giftStock).
	 * @param giftInstance Gift type.
	 * @return The removed gift, or null if there is none.
	 */
	public synchronized Gift pollGift(Gift giftInstance) {
		if (giftStock.containsKey(giftInstance)) {
			Vector<Gift> v = giftStock.get(giftInstance);// VECTOR IS THREAD-SAFE.
			// An empty vector reaches here only if it was put in or emptied through the map
			// returned by getGiftStock; it is dropped from the map.
			if (v.size() > 0) {
				Gift r = v.firstElement();
				v.removeElementAt(0);
				// Removing the key when the list is empty keeps the rule saveGifts and loadGifts
				// share: an absent key means zero gifts.
				if (v.size() == 0) {// remove from the map.
					giftStock.remove(giftInstance);
				}
				return r; 
			} else {// empty, 0 gifts.
				giftStock.remove(giftInstance);// remove it.
				return null;
			}
		} else {// has no this gift at all.
			return null;
		}
	}
	
	/**
	 * Add one gift of the specified gift type to the map (giftStock).
	 * @param gift Gift type.
	 */
	public synchronized void addGift(Gift gift) {
		// A gift with a key is filed under that key. A gift without one is treated as the type
		// itself, and a clone of it is stored instead.
		Gift type = gift.getKey();
		if (type == null) {// deep copy.
			type = gift;
			gift = gift.clone();
		}
		if (giftStock.containsKey(type)) {
			Vector<Gift> v = giftStock.get(type);
			v.add(gift);// VECTOR IS THREAD-SAFE.
		} else {
			Vector<Gift> v = new Vector<Gift>();
			v.add(gift);// add one.
			giftStock.put(type, v);
		}
	}
	
	/**
	 * Get the last played level (i.e. the current level)
	 * @return The last played level.
	 */
	public int getLastLevel() {
		return lastLevel;
	}
	
	/**
	 * Get gift stock.
	 * @return The gift stock map.
	 */
	public Map<Gift, Vector<Gift>> getGiftStock() {
		// Returns the live map; changes made through it are written by saveGifts.
		return giftStock;
	}
	
	/**
	 * Get gift types.
	 * @return The gift types.
	 */
	public Gift[] getGiftTypes() {
		return giftTypes;
	}
	
	/**
	 * Get the current album id.
	 * The album id starts from 0.
	 * @return The album id.
	 */
	public int getAlbumId() {
		return albumId;
	}
	
	/**
	 * Get the total count of levels.
	 * @return The level count.
	 */
	public int getTotalLevelCount() {
		return AlbumLevelCreater.getInstance().getMaxIndex();
	}
	
	/**
	 * Get the score (max) of the specified level (starting from 0 since beginning of the game).
	 * @return -1 represents not played.
	 */
	public int getLevelScore(int id) {
		if (levelScores.containsKey(id)) {
			return levelScores.get(id);
		} else {
			return -1;
		}
	}
	
	/**
	 * Get the unlocked level id (starting from 0 since beginning of the game).
	 * @return 0 if not found (i.e., the level 0 is unlocked in default.)
	 */
	public int getUnlockedLevel() {
		return unlockedLevel;
	}
	
	/**
	 * Load game progress from preferences.
	 * @param context The context (used to get default preferences.)
	 * @param levelCount The number of levels whose scores are loaded.
	 */
	public void load(Context context, int levelCount) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// 1. unlock level and last level.
		unlockedLevel = pref.getInt(unlockLevelKey(), 0);
		// With no stored last level, it starts at the unlocked level.
		lastLevel = pref.getInt(lastLevelKey(), unlockedLevel);
		// 2. The album id
		albumId = pref.getInt(lastAlbumKey(), 0);
		// The types are created only once, so the stock keys stay the same instances across
		// reloads. A new array would leave the existing map keys unmatched.
		if (giftTypes == null) {// only load once.
			// 3. The gift types
			giftTypes = new Gift[] {
				new GiftLife(context, 20),
				new GiftMultiplier(context, 20),
				new GiftLaser(context, 20),
				new GiftCover(context, 20)
			};
		}
		// 4. Level scores.
		loadLevelScores(context, levelCount, pref);
		// 5. Gift stock.
		loadGifts(context, pref);
	}

	/**
	 * Increment album id by 1.
	 */
	public void incrementAlbumId() {
		albumId++;
	}
	
	/**
	 * Get the next level.
	 * @return The level. Null if the last level is the unlocked level.
	 */
	public AlbumLevelCreater.LevelBundle nextLevel() {
		// This method never moves lastLevel past unlockedLevel; at the end it returns null and
		// leaves lastLevel as it is.
		if (lastLevel < unlockedLevel) {// not reach to the end.
			lastLevel++;
			return AlbumLevelCreater.getInstance().getLevel(lastLevel);
		} else {
			return null;
		}
	}

	/**
	 * Decrement album id by 1, not below 0.
	 */
	public void decrementAlbumId() {
		albumId--;
		if (albumId < 0) albumId = 0;
	}
	
	/**
	 * Save game progress into the preferences.
	 * @param context The context (used to get default preferences.)
	 */
	public void save(Context context) {
		// Commit changes to the preferences file in a synchronous way.
		SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// 1. unlock level and last level.
		pref.putInt(unlockLevelKey(), unlockedLevel);
		pref.putInt(lastLevelKey(), lastLevel);
		// 2. The album id
		pref.putInt(lastAlbumKey(), albumId);
		// 3. Level scores.
		saveLevelScores(context, pref);
		// 4. Gift stock.
		saveGifts(context, pref);
		// commit writes synchronously and returns once the write is done.
		pref.commit();
	}

	/**
	 * Set the last level.
	 * @param lastLevel the last level
	 */
	public void setLastLevel(int lastLevel) {
		this.lastLevel = lastLevel;
	}

	/**
	 * Set the albumId.
	 * @param albumId the albumId to set
	 */
	public void setAlbumId(int albumId) {
		this.albumId = albumId;
	}

	/**
	 * Set the unlocked level.
	 * @param unlockedLevel the unlockedLevel to set
	 */
	public void setUnlockedLevel(int unlockedLevel) {
		this.unlockedLevel = unlockedLevel;
	}
}
