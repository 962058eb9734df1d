/*
 * Shows a horizontal list of collectors inside a talrevia row. Each of the three bind variants
 * calls showCollectors with a tap event name, and showCollectors installs a new layout manager and
 * a new adapter over the pager's secondary items. Each collector cell pads itself by its position,
 * loads a fan image, and stores the fan id as a view tag. Tapping a cell records the tap event and
 * opens that fan's profile. Cells also implement MonkeyHandler by clicking themselves, and the
 * list gets a NestedScrollInterceptor touch listener once, in the constructor.
 */
package app.talrevia.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.talrevia.data.TalreviaCollector;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;

import api.Controllers;
import app.collectors.CollectorPager;
import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;
import app.stats.StatsController;
import app.ui.recyclerview.NestedScrollInterceptor;

import java.util.List;

/**
 * ViewHolder for the "supported by" list of collectors.
 */
public class SupportedByViewHolder extends BaseTalreviaViewHolder {
  /**
   * The click listener depends on the fan-id tag that bindCollector sets, so a cell that was never
   * bound has no tag and does nothing when tapped.
   */
  public static class CollectorViewHolder extends RecyclerView.ViewHolder implements MonkeyHandler {

    public final int edgePadding;
    public final int startPadding; // used for all but the first collector
    public final int endPadding;

    public final String tapEvent;

    public CollectorViewHolder(@NonNull View itemView, String tapEvent) {
      super(itemView);
      // edgePadding is 20 dp converted to pixels and replaces the outer padding on the first and
      // last cells.
      edgePadding = (int) Controllers.getViewUtils().dpToPx(20);

      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Long fanId = (Long) v.getTag(R.id.item_tag_fan_id);
          if (fanId != null) {
            // The event name is the one given by the adapter, so taps are recorded under whichever
            // name showCollectors was called with.
            StatsController.getInstance().recordEvent(getTapEvent(CollectorViewHolder.this));
            TellaTo.getInstance().openFanProfileById(fanId);
          }
        }
      });

      // These read the inflated layout's own left and right padding before any bind changes it, so
      // bindCollector can restore them on recycled cells.
      startPadding = itemView.getPaddingLeft();
      endPadding = itemView.getPaddingRight();

      this.tapEvent = tapEvent;
    }

    public static String getTapEvent(CollectorViewHolder holder) {
      return holder.tapEvent;
    }

    /**
     * Padding depends on position: with total 3, index 0 gets edge, end; index 1 gets start, end;
     * index 2 gets start, edge. With total 1, index 0 takes the first branch, so a lone collector
     * gets edge padding only on its left.
     */
    public void bindCollector(int index, int total, TalreviaCollector collector) {
      ImageView image = itemView.findViewById(R.id.collected_by_unjustified_image);

      // the first and last collectors get the wider edge padding on their outer side
      if (index == 0) {
        itemView.setPadding(edgePadding, itemView.getPaddingTop(), endPadding, itemView.getPaddingBottom());
      } else if (index == total -1) {
        itemView.setPadding(startPadding, itemView.getPaddingTop(), edgePadding, itemView.getPaddingBottom());
      } else {
        itemView.setPadding(startPadding, itemView.getPaddingTop(), endPadding, itemView.getPaddingBottom());
      }

      long imageId;
      // When the collector's fan id equals the bio controller's id, the image id comes from the
      // bio controller instead of the collector record.
      if (collector.getFanId() == Controllers.getBioController().getId()) {
        imageId = Controllers.getBioController().getImageId();
      } else {
        imageId = collector.getImageId();
      }

      Image.loadFanImageInto(image, imageId);

      // The tag is set last; the click listener reads it back and skips the tap when it is null.
      itemView.setTag(R.id.item_tag_fan_id, collector.getFanId());
    }

    @Override
    public void onMonkeyEvent(MonkeyMode monkeyMode) {
      // performClick runs the click listener, so a monkey event records the tap event and opens a
      // profile just as a real tap does.
      itemView.performClick();
    }
  }

  /**
   * The adapter keeps the list it is given rather than a copy, and its item count is that list's
   * size.
   */
  public static class CollectorsAdapter extends RecyclerView.Adapter<CollectorViewHolder> {
    public final List<TalreviaCollector> collectors;
    public final String tapEvent;

    public CollectorsAdapter(List<TalreviaCollector> collectors, String tapEvent) {
      this.collectors = collectors;
      this.tapEvent = tapEvent;
    }

    @NonNull
    @Override
    public CollectorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      return new CollectorViewHolder(inflater.inflate(R.layout.collected_by_unjustified_review, parent, false), tapEvent);
    }

    @Override
    public void onBindViewHolder(@NonNull CollectorViewHolder holder, int position) {
      // The list size is passed as total so bindCollector can tell which position is last.
      holder.bindCollector(position, collectors.size(), collectors.get(position));
    }

    @Override
    public int getItemCount() {
      return collectors.size();
    }
  }

  public SupportedByViewHolder(@NonNull View itemView) {
    super(itemView);

    ((RecyclerView) itemView.findViewById(R.id.unjustified_collectors_list)).addOnItemTouchListener(new NestedScrollInterceptor());
  }

  @Override
  public void bindPackage(PackageDetails details, BandInfo bandInfo, CollectorPager collectorPager, int pos) {
    // bindPackage and bindUnowned use the limited tap event; only bindCollectionItem uses the
    // other name.
    showCollectors(collectorPager, "supported_by_tap_limited_talrevia");
  }

  @Override
  public void bindCollectionItem(CollectionItem collectionItem, DiscoverSpec discoverSpec, CollectorPager collectorPager, int pos) {
    showCollectors(collectorPager, "supported_by_tap_talrevia");
  }

  @Override
  public void bindUnowned(UnownedTalreviaDetails unownedTalreviaDetails, DiscoverSpec discoverSpec, CollectorPager collectorPager, int pos) {
    showCollectors(collectorPager, "supported_by_tap_limited_talrevia");
  }

  /**
   * Every call replaces the layout manager and adapter, so rebinding a recycled row rebuilds the
   * list from the pager's current secondary items.
   */
  public void showCollectors(CollectorPager collectorPager, String tapEvent) {
    RecyclerView collectorsView = itemView.findViewById(R.id.unjustified_collectors_list);

    LinearLayoutManager layoutManager = new MonkeyLinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
    collectorsView.setLayoutManager(layoutManager);

    collectorsView.setAdapter(new CollectorsAdapter(collectorPager.getSecondaryItems(), tapEvent));
  }
}
