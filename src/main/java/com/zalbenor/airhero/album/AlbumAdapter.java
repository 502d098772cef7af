/*
 * Lists the levels of one series for an Android list view, one row per level. The constructor
 * builds a LevelItem for each level bundle, numbering them from the series offset and locking
 * every level above currentLevel. setCurrentLevel unlocks the levels reached since the last call
 * and asks the list to redraw. getView reuses row views through a ViewHolder stored in the row's
 * tag. It then paints unlocked rows with a colour thumbnail and stars from the GameProgress score,
 * and locked rows with a grayscale thumbnail and lock icons.
 */
package com.zalbenor.airhero.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbenor.airhero.GameProgress;
import com.zalbenor.airhero.R;
import com.zalbenor.airhero.builder.AlbumLevelCreater;
import com.zalbenor.airhero.util.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends BaseAdapter {
  /**
   * Row data; level is the absolute level number, not the list position, and only the lock flag
   * can change after construction.
   */
  public static class LevelItem {
    private Bitmap thumbnail;
    private String title;
    private boolean locked;
    private int level;

    public LevelItem(String title, int level, boolean locked, Bitmap thumbnail) {
      this.thumbnail = thumbnail;
      this.title = title;
      this.locked = locked;
      this.level = level;
    }

    public Bitmap getThumbnail() {
      return thumbnail;
    }

    public int getLevel() {
      return level;
    }

    public String getTitle() {
      return title;
    }

    public boolean isLocked() {
      return locked;
    }

    public void setLocked(boolean locked) {
      this.locked = locked;
    }
  }

  /**
   * Caches the child views of one inflated row so a recycled row skips the findViewById lookups.
   */
  class ViewHolder {
    public View row;
    public TextView titleView;
    public ImageView thumbnailView;
    public ImageView[] stars; 
  }
  
  /**
   * Position in this list equals level number minus the series offset.
   */
  private List<LevelItem> items = new ArrayList<LevelItem>();
  /**
   * Highest level reached; every item whose level is above it starts locked.
   */
  private int currentLevel = 0;
  private AlbumLevelCreater.LevelSeries series = null;
  private Context context;
  private Drawable starOn;
  private Drawable starOff;
  private Drawable lockIcon;
  /**
   * One decoded bitmap shared by every item as its thumbnail.
   */
  private Bitmap placeholder;
  
  public AlbumAdapter(AlbumLevelCreater.LevelSeries series, int currentLevel, Context context) {
    this.context = context;
    this.currentLevel = currentLevel;
    this.series = series;
    this.starOn = context.getResources().getDrawable(R.drawable.star_on);
    this.starOff = context.getResources().getDrawable(R.drawable.star_off);
    this.lockIcon = context.getResources().getDrawable(R.drawable.lock);
    this.placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.arroway);
    // Example: offset 10, currentLevel 11 and three bundles give levels 10 and 11 unlocked and 12
    // locked.
    int index = series.getOffset();
    for (AlbumLevelCreater.LevelBundle lb : series.getLevels()) {
      items.add(new LevelItem(lb.getTitle(), index, index > currentLevel, placeholder));      
      ++index;
    }
  }
  
  /**
   * Only unlocks: a value at or below the stored level makes the loop run zero times, so no item
   * is locked again. Example: stored 3, new 5, offset 4, so levels 4 and 5 map to positions 0 and
   * 1 and are unlocked.
   */
  public void setCurrentLevel(int currentLevel) {
    for (int index = this.currentLevel + 1; index < currentLevel + 1; ++index) {
      // Converts a level index to a list position by subtracting the series offset; levels before
      // this series are skipped and levels past its end stop the loop.
      int itemIndex = index - series.getOffset();
      if (itemIndex < 0)
        continue;
      if (itemIndex >= items.size())
        break;
      items.get(itemIndex).setLocked(false);
    }
    // Stored so the next call starts unlocking just above this level.
    this.currentLevel = currentLevel;
    // Without this the list keeps showing the old lock state until its rows are rebound.
    this.notifyDataSetChanged();
  }
  
  @Override
  public int getCount() {
    return items != null ? items.size() : 0;
  }

  @Override
  public Object getItem(int pos) {
    return items.get(pos);
  }

  @Override
  public long getItemId(int pos) {
    // Positions double as ids, since the list's length and order never change after construction.
    return pos;
  }

  @Override
  public View getView(int pos, View view, ViewGroup group) {
    ViewHolder holder = null;
    // A null view means the list has no row to recycle, so one is inflated and its holder
    // attached; otherwise the holder comes back from the tag.
    if (view == null) {
      holder = new ViewHolder();
      view = LayoutInflater.from(context).inflate(R.layout.album_main_view_item, null);
      holder.row = view.findViewById(R.id.item_row);
      holder.thumbnailView = view.findViewById(R.id.thumbnail);
      holder.titleView = view.findViewById(R.id.title);
      holder.stars = new ImageView[] {
        view.findViewById(R.id.star1), 
        view.findViewById(R.id.star2), 
        view.findViewById(R.id.star3)
      };
      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }

    LevelItem item = items.get(pos);
    holder.titleView.setText(item.getTitle());
    if (item.isLocked() == false) {
      holder.thumbnailView.setImageBitmap(item.getThumbnail());
      holder.row.setBackgroundColor(context.getResources().getColor(R.color.dark_blue));
      
      // A negative score puts the lock icon on all three stars; otherwise score counts lit stars,
      // e.g. 2 gives on, on, off.
      int score = GameProgress.getInstance().getLevelScore(item.getLevel());
      for (int i = 0; i < holder.stars.length; ++i) {
        Drawable drawable = score >= 0 ? (i < score ? starOn : starOff) : lockIcon;  
        holder.stars[i].setImageDrawable(drawable);
      }
    } else {
      if (item.getThumbnail() != null) {
        // The grayscale copy is made again on every bind of a locked row.
        Bitmap grayThumb = BitmapUtils.toGrayscale(item.getThumbnail());
        holder.thumbnailView.setImageBitmap(grayThumb);
      }
      holder.row.setBackgroundColor(context.getResources().getColor(R.color.middle_blue));
      
      // Locked rows show lock icons whatever score is stored.
      for (int i = 0; i < holder.stars.length; ++i) {
        holder.stars[i].setImageDrawable(lockIcon);
      }
    }

    return view;
  }
}
