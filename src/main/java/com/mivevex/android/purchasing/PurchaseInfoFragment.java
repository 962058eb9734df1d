/*
 * Shows the purchase options for one purchasable as a list. bindPurchasable stores the purchasable
 * and its event context, then loadPackages fetches the related package details and the talrevia
 * info together; once both succeed it installs a new PurchaseInfoAdapter on the list view. The
 * adapter builds its rows from that data and binds each package row and the digital row through a
 * PurchasableViewHolder. Thumbnail taps and gallery swipes come back through PackageListener into
 * the adapter's selection indices, and a rebind then shows the selected package with the large
 * gallery. A load that fails with an IOException shows an offline message whose reload prompt
 * retries after a delay.
 */
package com.mivevex.android.purchasing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import api.Controllers;
import app.billing.CountryCodeChecker;
import app.support2.MerchFulfillmentText;
import platform.NetworkMonitor;
import app.ui.common.BaseFragment;
import app.ui.base.GalleryPagerAdapter;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.android.purchasing.model.PurchasableMetaData;
import com.mivevex.android.purchasing.widget.BuyButton;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.PackageDetailsLite;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.CircleViewPagerIndicator;
import com.mivevex.android.widget.OfflineMessageView;
import com.mivevex.android.widget.ScrollingBackgroundListView;
import androidx.viewpager.widget.ViewPager;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class PurchaseInfoFragment extends BaseFragment implements Observer {

  /**
   * Set to false when a load fails with an IOException, and reset from the connectivity state on
   * each platform network event while the fragment is resumed.
   */
  public boolean online = true;
  /**
   * True from the moment reloadPackages starts a retry until the completion listener in
   * loadPackages clears it. While it is set, further reload taps are ignored.
   */
  public boolean loading = false;

  public View rootView;
  public View titleView;
  /**
   * Set by bindPurchasable. loadPackages and setupActionBarTitle dereference it, so
   * bindPurchasable must run before either of them.
   */
  public Purchasable purchasable;
  public String eventSource;
  public String previousEvent;
  /**
   * A value of 0 means no image is preselected. Any other value makes the first successful load
   * select that image and scroll to its package.
   */
  public long preselectedImageId;
  public ScrollingBackgroundListView listView;
  /**
   * Replaced with the fetched value on each successful load, and passed into the new adapter.
   */
  public TalreviaInfo talreviaInfo;
  public View offlineMessageHolder;
  public TextView reloadPrompt;

  /**
   * Lays out rows in this order: a header, an optional preorder notice, an optional digital item,
   * then one row per package. It also tracks which package and which image in it are selected.
   */
  public static class PurchaseInfoAdapter extends BaseAdapter {

    public final String eventSource;
    /**
     * Held weakly. scrollToPosition checks the reference before using it, and getPackageView
     * passes the current referent, which may be null.
     */
    public final WeakReference<ScrollingBackgroundListView> listViewRef;
    public final LayoutInflater inflater;
    public final PackageDetails[] packageDetails;
    public final String previousEvent;
    public final TalreviaInfo talreviaInfo;
    /**
     * A single listener shared by every bound row, so a tap or swipe in any row updates this
     * adapter's selection.
     */
    public PurchasableViewHolder.PackageListener listener = new PurchasableViewHolder.PackageListener() {
      @Override
      public void onPageSelected(int position) {
        // Records only the image index and does not call notifyDataSetChanged. The next rebind
        // reopens the gallery on the page the user swiped to.
        selectedImageIndex = position;
      }

      @Override
      public void onThumbnailClicked(long id) {
        // When offline, a snackbar is shown and the selection stays unchanged.
        if (!Platform.getNetwork().isConnected()) {
          Controllers.getViewUtils().showOfflineSnackbar(inflater.getContext());
          return;
        }

        // Both indices are looked up from the tapped image id. The rebind then opens the large
        // gallery on the tapped package at that image, and every other package shows thumbnails.
        selectedPackageIndex = PackageDetailsLite.getPackageIndexByImageId(id, packageDetails);
        selectedImageIndex = PackageDetailsLite.getPackageImageIndexByImageId(id, packageDetails);
        notifyDataSetChanged();
      }
    };
    /**
     * A value of -1 selects no package. A package row compares this value with its zero-based
     * package index, so every package shows thumbnails.
     */
    public int selectedPackageIndex = -1;
    public int selectedImageIndex = 0;
    /**
     * These positions are recomputed on every getCount call, and getItem relies on them. An absent
     * optional row is set to -1, which no list position can match.
     */
    public int headerPosition;
    public int preorderInfoPosition;
    public int digitalPosition;
    public int count;
    public int firstPackagePosition;

    public PurchaseInfoAdapter(ScrollingBackgroundListView listView, PackageDetails[] packageDetails, TalreviaInfo talreviaInfo, String eventSource, String previousEvent) {
      listViewRef = new WeakReference<>(listView);
      this.talreviaInfo = talreviaInfo;
      this.packageDetails = packageDetails;
      Context context = listView.getContext();
      this.eventSource = eventSource;
      inflater = LayoutInflater.from(context);
      this.previousEvent = previousEvent;
    }

    /**
     * The scroll target adds firstPackagePosition from the last getCount call to the package
     * index. Because the scroll is posted, it runs after the rebind requested here.
     */
    public void selectImage(long imageId) {
      selectedPackageIndex = PackageDetailsLite.getPackageIndexByImageId(imageId, packageDetails);
      selectedImageIndex = PackageDetailsLite.getPackageImageIndexByImageId(imageId, packageDetails);
      notifyDataSetChanged();
      scrollToPosition(selectedPackageIndex + firstPackagePosition);
    }

    // Rows: header, optional preorder notice, optional digital item, then the packages.
    @Override
    public int getCount() {
      // This flag gates the digital row. It is true only when talreviaInfo exists, is purchasable,
      // and has a digital download.
      boolean hasPurchasableMetadata = talreviaInfo != null && talreviaInfo.getPurchasableMetadata().isPurchasable()
          && talreviaInfo.getPurchaseInfo().hasDigitalDownload();
      boolean hasPreorder = talreviaInfo != null && talreviaInfo.getPurchasableMetadata().isPreorder();
      preorderInfoPosition = -1;
      digitalPosition = -1;
      // Counting starts at 1 because the header always takes position 0. For example, with a
      // preorder, a digital item and 2 packages: preorder = 1, digital = 2, firstPackagePosition =
      // 3, count = 5.
      count = 1;
      headerPosition = 0;

      if (hasPreorder) {
        preorderInfoPosition = count++;
      }

      if (hasPurchasableMetadata) {
        digitalPosition = count++;
      }

      firstPackagePosition = count;
      count = firstPackagePosition + packageDetails.length;
      return count;
    }

    @Override
    public Purchasable getItem(int position) {
      // The header row and the preorder row have no purchasable behind them.
      if (position == headerPosition || position == preorderInfoPosition) {
        return null;
      } else if (position == digitalPosition) {
        // The digital row is backed by the talrevia itself, so it binds through the non-package
        // branch of bind.
        return talreviaInfo;
      }

      // Package rows map onto the array by offset. For example, with firstPackagePosition 3,
      // position 4 returns packageDetails[1].
      return packageDetails[position - firstPackagePosition];
    }

    @Override
    public long getItemId(int position) {
      // Rows without an item report -1.
      Purchasable item = getItem(position);
      if (item != null) {
        return item.getPurchasableMetadata().getId();
      }

      return -1;
    }

    @Override
    public int getViewTypeCount() {
      // There are three view types: 0 for the header, 1 for package and digital rows, and 2 for
      // the preorder notice.
      return 3;
    }

    @Override
    public int getItemViewType(int position) {
      // Any row with an item, including the digital row, is type 1. That is why getPackageView
      // binds the digital row.
      if (getItem(position) != null) {
        return 1;
      }

      // The header is checked after the item test, since getItem returns null for it as well.
      if (position == headerPosition) {
        return 0;
      }

      return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = null;

      // ListView only hands back a convertView made for the same view type, so each builder can
      // reuse the layout it inflated.
      switch(getItemViewType(position)) {
        case 0:
          view = getHeaderView(convertView, parent);
          break;
        case 1:
          view = getPackageView(position, getItem(position), convertView, parent);
          break;
        case 2:
          view = getPreorderView(talreviaInfo, convertView, parent);
          break;
      }

      return view;
    }

    /**
     * The talrevia's date takes precedence, then the first package's album date. 0 is returned when
     * neither exists.
     */
    public final Long getReleaseDate(TalreviaInfo talreviaInfo, PackageDetails[] packageDetails) {
      // Reads the adapter's own fields; the only caller passes those same fields. bind multiplies
      // the result by 1000 before formatting it, so the value is treated as seconds.
      if (this.talreviaInfo != null) {
        return this.talreviaInfo.getReleaseDate();
      } else if (this.packageDetails.length > 0) {
        return this.packageDetails[0].getAlbumReleaseDate();
      }

      return 0L;
    }

    public final void scrollToPosition(final int position) {
      final ListView listView = listViewRef.get();
      if (listView == null) {
        return;
      }

      // Even with a delay of 0, the runnable runs after the current main-thread work, once the
      // list has handled the change. The reference is read again inside it because the view may be
      // gone by then.
      listView.postDelayed(new Runnable() {
        @Override
        public void run() {
          ListView listView = listViewRef.get();
          if (listView != null) {
            Context context = listView.getContext();
            Resources.Theme theme = context.getTheme();
            TypedValue typedValue = new TypedValue();
            theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true);
            // Converts the theme's action bar size to pixels. For example, a 56dp attribute on a
            // density-3 screen gives 168 pixels, which becomes the row's offset from the list top.
            int actionBarSize = TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());

            listView.setSelectionFromTop(position, actionBarSize);
          }
        }
      }, 0);
    }


    /**
     * The header is rebound in full on every call, whether its view was just inflated or recycled.
     */
    public final View getHeaderView(View view, ViewGroup parent) {
      if (view == null) {
        view = inflater.inflate(R.layout.purchase_info_header_item, parent, false);
      }

      // Image id 0 is passed when the talrevia has no images.
      Artwork.loadIntoImageView((ImageView) view.findViewById(R.id.art), talreviaInfo.getPurchasableMetadata().getImageIds().length > 0 ? talreviaInfo.getPurchasableMetadata().getImageIds()[0]: 0);

      TextView title = (TextView) view.findViewById(R.id.title);
      title.setText(talreviaInfo.getPurchasableMetadata().getTitle());

      TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
      subtitle.setText(subtitle.getContext().getString(R.string.purchase_info_by_artist, talreviaInfo.getPurchasableMetadata().getArtist()));

      return view;
    }

    /**
     * Type "a" selects the album notice, and any other type selects the track notice. This row
     * exists only when talreviaInfo is non-null, and getView passes talreviaInfo here.
     */
    public final View getPreorderView(Purchasable purchasable, View view, ViewGroup parent) {
      if (view == null) {
        view = inflater.inflate(R.layout.purchase_info_preorder_info_item, parent, false);
      }

      TextView info = (TextView) view.findViewById(R.id.info);

      if (purchasable.getPurchasableMetadata().getType().equals("a")) {
        info.setText(R.string.purchase_info_preorder_info_album);
      } else {
        info.setText(R.string.purchase_info_preorder_info_track);
      }

      return view;
    }

    public final View getPackageView(int position, Purchasable purchasable, View view, ViewGroup parent) {
      PurchasableViewHolder holder = null;
      // Only this method inflates type-1 views, and it tags each one with its holder, so the cast
      // on a recycled view finds a holder.
      if (view == null) {
        view = inflater.inflate(R.layout.purchase_info_purchasable_item, parent, false);
        holder = new PurchasableViewHolder(view);
        view.setTag(holder);
      } else {
        holder = (PurchasableViewHolder) view.getTag();
      }

      // A null value here keeps the buy button from getting a parent purchasable when the talrevia
      // cannot be bought.
      TalreviaInfo showBuyButtonFor = talreviaInfo != null && talreviaInfo.getPurchasableMetadata().isPurchasable() ? talreviaInfo : null;
      // The selected flag compares the package index with this row's offset. Only package rows use
      // it, because the digital branch of bind ignores that argument.
      holder.bind(showBuyButtonFor, purchasable, eventSource, getReleaseDate(talreviaInfo, packageDetails), listViewRef.get(), previousEvent, selectedPackageIndex == position - firstPackagePosition, selectedImageIndex);
      // The listener is attached after bind. Clicks read the listener field when they happen, and
      // page events fired during bind are suppressed anyway.
      holder.setListener(listener);

      return view;
    }
  }

  /**
   * Caches the views of one purchasable row. It owns a gallery adapter wired to both the pager and
   * its dot indicator.
   */
  public static class PurchasableViewHolder {
    // Ignores page changes while the gallery is being repopulated.
    public boolean suppressPageEvents = true;
    public PackageListener listener;
    public final LinearLayout thumbsLayout;
    /**
     * Held weakly. If the context is cleared, bind returns without touching any view.
     */
    public final WeakReference<Context> contextRef;
    public final View rootView;
    public final TextView title;
    public final View largeImagesView;
    public final TextView subtitle;
    public final BuyButton buyButton;
    public final View imagesContainer;
    public final GalleryPagerAdapter galleryAdapter;
    public final CircleViewPagerIndicator pagerIndicator;
    public final ViewPager viewPager;
    public final TextView description;
    public final TextView downloadDescription;
    public final TextView fulfillmentDetails;
    public final TextView stockDetails;

    public PurchasableViewHolder(View rootView) {
      contextRef = new WeakReference<>(rootView.getContext());
      this.rootView = rootView;
      buyButton = (BuyButton) rootView.findViewById(R.id.buy_button);
      imagesContainer = rootView.findViewById(R.id.package_images_container);
      thumbsLayout = (LinearLayout) rootView.findViewById(R.id.package_thumbs);
      title = (TextView) rootView.findViewById(R.id.title);
      subtitle = (TextView) rootView.findViewById(R.id.subtitle);
      description = (TextView) rootView.findViewById(R.id.description);
      downloadDescription = (TextView) rootView.findViewById(R.id.download_description);
      fulfillmentDetails = (TextView) rootView.findViewById(R.id.fulfillment_details);
      stockDetails = (TextView) rootView.findViewById(R.id.stock_details);
      // The gallery starts with no artwork, and bind fills it through setArtworkIds.
      galleryAdapter = new GalleryPagerAdapter(rootView.getContext(), new long[]{}, false, R.layout.purchase_info_gallery_page);
      largeImagesView = rootView.findViewById(R.id.large_package_images);
      viewPager = (ViewPager) rootView.findViewById(R.id.large_package_images_vp);
      pagerIndicator = (CircleViewPagerIndicator) rootView.findViewById(R.id.large_package_images_vpi);
      viewPager.setAdapter(galleryAdapter);
      pagerIndicator.setPagerAdapter(galleryAdapter);
      // The indicator listens to page changes so its dots follow swipes. The next listener
      // forwards the changes to PackageListener.
      viewPager.addOnPageChangeListener(pagerIndicator);

      viewPager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
          if (listener != null && !suppressPageEvents) {
            listener.onPageSelected(position);
          }
        }
      });
    }

    public void setListener(PackageListener listener) {
      this.listener = listener;
    }

    /**
     * Visibility is reset first because a recycled row still carries the visibility set by
     * whichever row it showed before.
     */
    public void bind(final TalreviaInfo talreviaInfo, final Purchasable purchasable, String eventSource, long releaseDate, ScrollingBackgroundListView listView, String previousEvent, boolean largePackageImageLayout, int largePackageImagePosition) {
      Context context = contextRef.get();
      if (context == null) {
        return;
      }

      buyButton.setPreviousPressedEvent(previousEvent);
      buyButton.setPurchasable(purchasable, eventSource);
      buyButton.setParentPurchasable(talreviaInfo);
      buyButton.setBuyOnWebClickEvent("buy_on_web_purchase_info");

      imagesContainer.setVisibility(View.GONE);
      largeImagesView.setVisibility(View.GONE);
      subtitle.setVisibility(View.VISIBLE);

      // The non-package branch is the digital row, which is backed by talreviaInfo.
      if (!(purchasable instanceof PackageDetails)) {
        title.setText(purchasable.getPurchasableMetadata().getType().equals("a") ? R.string.digital_album : R.string.digital_track);
        subtitle.setVisibility(View.GONE);

        // The web notice appears only when checkCountryAllowed is false and isPurchaseAllowed is
        // true.
        if (!CountryCodeChecker.checkCountryAllowed() && CountryCodeChecker.isPurchaseAllowed()) {
          description.setVisibility(View.VISIBLE);
          description.setText(R.string.purchase_info_digital_available_on_web);
        } else {
          description.setVisibility(View.GONE);
        }

        downloadDescription.setVisibility(View.VISIBLE);
        largeImagesView.setVisibility(View.GONE);

        if (purchasable.getPurchasableMetadata().isPreorder()) {
          fulfillmentDetails.setVisibility(View.VISIBLE);

          // Seconds are converted to milliseconds for formatDateTime. Spaces become no-break
          // spaces so the date cannot wrap across lines.
          String releaseDateStr = DateUtils.formatDateTime(context, releaseDate * 1000, MerchFulfillmentText.FORMAT_FLAGS).replaceAll(" ", "\u00a0");

          fulfillmentDetails.setText(context.getString(R.string.talrevia_label_releases, releaseDateStr));

          // talreviaInfo is non-null here because the digital row exists only when the talrevia is
          // purchasable, and that is also the condition for passing it in. The track count picks
          // the plural form and is also a format argument.
          String downloadText = context.getResources().getQuantityString(R.plurals.preorder_download_description_digital, talreviaInfo.getNumDownloadableTracks(), talreviaInfo.getTitle(), talreviaInfo.getNumDownloadableTracks());
          // A count of 0 replaces the plural text with the no-tracks string.
          if (talreviaInfo.getNumDownloadableTracks() == 0) {
            downloadText = context.getString(R.string.preorder_download_description_digital_no_tracks, talreviaInfo.getTitle());
          }

          SpannableStringBuilder sb = new SpannableStringBuilder();

          // Text between the first "[[" and the first "]]" is set in italics, and the markers are
          // dropped. For example, "Get [[Title]] now" gives subStart 4 and subEnd 11, becomes "Get
          // Title now", and the span runs from 4 to 9. If either marker is missing or out of
          // order, the text is used as is.
          int subStart = downloadText.indexOf("[[");
          int subEnd = downloadText.indexOf("]]");

          if (subStart < 0 || subEnd <= subStart) {
            sb.append(downloadText);
          } else {
            sb.append(downloadText.substring(0, subStart));
            sb.append(downloadText.substring(subStart + 2, subEnd));
            sb.append(downloadText.substring(subEnd + 2));

            StyleSpan span = new StyleSpan(Typeface.ITALIC);
            sb.setSpan(span, subStart, subEnd - 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
          }

          downloadDescription.setText(sb);
        } else {
          fulfillmentDetails.setVisibility(View.GONE);
        }

        stockDetails.setVisibility(View.GONE);
      } else {
        PackageDetails details = (PackageDetails) purchasable;


        // Thumbnails and the gallery are built only when the package has images. Otherwise both
        // image containers stay hidden from the reset above.
        if (details.getImageIds() != null && details.getImageIds().length > 0) {
          imagesContainer.setVisibility(View.VISIBLE);

          // Clears any thumbnails left from the package this recycled row showed before.
          thumbsLayout.removeAllViews();

          // The adapter is used only as a view factory. A new thumbnail view is inflated for each
          // image, since convertView is null.
          ThumbnailAdapter adapter = new ThumbnailAdapter(thumbsLayout.getContext(), details);
          for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, thumbsLayout);
            // The image id is stored as a boxed Long, and the click handler casts it back.
            v.setTag(adapter.getItemId(i));
            v.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (listener != null) {
                  listener.onThumbnailClicked((Long)v.getTag());
                }
              }
            });
            thumbsLayout.addView(v);
          }

          thumbsLayout.requestLayout();
          // setCurrentItem in showImagesLayout can report a page change. Suppressing events keeps
          // the rebind from overwriting the adapter's selectedImageIndex.
          suppressPageEvents = true;
          galleryAdapter.setArtworkIds(details.getImageIds());
          showImagesLayout(largePackageImageLayout, largePackageImagePosition);
          suppressPageEvents = false;
        }

        title.setText(details.getTitle());

        // A package with a download gets a subtitle that names its type plus the digital track or
        // album.
        if (details.hasDownload()) {
          int stringId = details.isDownloadATrack() ? R.string.package_details_type_name_and_digital_track : R.string.package_details_type_name_and_digital_album;
          subtitle.setText(context.getString(stringId, details.getTypeName()));
        } else {
          subtitle.setText(details.getTypeName());
        }


        if (TextUtils.isEmpty(details.getDescription())) {
          description.setVisibility(View.GONE);
        } else {
          description.setVisibility(View.VISIBLE);
          description.setText(details.getDescription());
        }


        if (details.hasDownload()) {
          downloadDescription.setVisibility(View.VISIBLE);

          // The preorder download text is set only when talreviaInfo is non-null and is a
          // preorder. It uses the same marker handling as the digital branch.
          if (talreviaInfo != null && talreviaInfo.isPreorder()) {
            String downloadText = context.getResources().getQuantityString(R.plurals.preorder_download_description_merch, talreviaInfo.getNumDownloadableTracks(), talreviaInfo.getTitle(), talreviaInfo.getNumDownloadableTracks());
            if (talreviaInfo.getNumDownloadableTracks() == 0) {
              downloadText = context.getString(R.string.preorder_download_description_merch_no_tracks, talreviaInfo.getTitle());
            }

            SpannableStringBuilder sb = new SpannableStringBuilder();

            int subStart = downloadText.indexOf("[[");
            int subEnd = downloadText.indexOf("]]");

            if (subStart < 0 || subEnd <= subStart) {
              sb.append(downloadText);
            } else {
              sb.append(downloadText.substring(0, subStart));
              sb.append(downloadText.substring(subStart + 2, subEnd));
              sb.append(downloadText.substring(subEnd + 2));

              StyleSpan span = new StyleSpan(Typeface.ITALIC);
              sb.setSpan(span, subStart, subEnd - 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            downloadDescription.setText(sb);
          }
        } else {
          downloadDescription.setVisibility(View.GONE);
        }

        // A null blurb hides the view. The stock blurb below follows the same rule.
        final CharSequence merchFulfillmentText = MerchFulfillmentText.getFulfillmentBlurb(context, details);
        if (merchFulfillmentText != null) {
          fulfillmentDetails.setVisibility(View.VISIBLE);
          fulfillmentDetails.setText(merchFulfillmentText);
        } else {
          fulfillmentDetails.setVisibility(View.GONE);
        }

        final CharSequence stockDetailText = MerchFulfillmentText.getStockBlurb(context, details);
        if (stockDetailText != null) {
          stockDetails.setVisibility(View.VISIBLE);
          stockDetails.setText(stockDetailText);
        } else {
          stockDetails.setVisibility(View.GONE);
        }
      }
    }

    /**
     * The large gallery and the thumbnail strip are mutually exclusive. The pager jumps to the
     * given page without animating.
     */
    public final void showImagesLayout(boolean largePackageImageLayout, int largePackageImagePosition) {
      largeImagesView.setVisibility(largePackageImageLayout ? View.VISIBLE : View.GONE);
      imagesContainer.setVisibility(largePackageImageLayout ? View.GONE : View.VISIBLE);
      viewPager.setCurrentItem(largePackageImagePosition, false);
    }

    /**
     * Callbacks a row sends back to its adapter: a thumbnail tap with its image id, and a gallery
     * page change with its index.
     */
    public interface PackageListener {
      void onThumbnailClicked(long id);
      void onPageSelected(int position);
    }
  }

  /**
   * Exposes the image ids from a purchasable's metadata. Both getItem and getItemId return the id
   * at an index.
   */
  public static class ThumbnailAdapter extends BaseAdapter {

    public final long[] imageIds;
    public final LayoutInflater inflater;

    public ThumbnailAdapter(Context context, Purchasable purchasable) {
      inflater = LayoutInflater.from(context);
      imageIds = purchasable.getPurchasableMetadata().getImageIds();
    }

    @Override
    public int getCount() {
      return imageIds.length;
    }

    @Override
    public Object getItem(int index) {
      return imageIds[index];
    }

    @Override
    public long getItemId(int index) {
      return imageIds[index];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.purchase_info_merch_image_thumb, parent, false);
      }

      ImageView artView = (ImageView) convertView.findViewById(R.id.img);
      // Loads the merch image for the id at this position into the thumbnail.
      Image.loadMerchIntoPurchasingImage(artView, getItemId(position));
      return convertView;
    }
  }

  /**
   * Does nothing before onCreateView has set rootView.
   */
  private void hideLoadingSpinner() {
    if (rootView == null) {
      return;
    }

    rootView.findViewById(R.id.loading_spinner).setVisibility(View.GONE);
  }

  /**
   * Hides the offline message and shows the spinner, then calls loadPackages 500 ms later on the
   * main thread. The loading flag stays set until that load completes.
   */
  private void reloadPackages() {
    if (!loading) {
      loading = true;
      offlineMessageHolder.setVisibility(View.GONE);
      showLoadingSpinner();

      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          loadPackages();
        }
      }, 500);
    }
  }

  /**
   * Shows the offline message, whose reload prompt calls reloadPackages.
   */
  private void showOffline() {
    online = false;
    offlineMessageHolder.setVisibility(View.VISIBLE);
  }

  private void showLoadingSpinner() {
    if (rootView == null) {
      return;
    }

    rootView.findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The views found below are needed by loadPackages and the offline handling, so this must run
    // before results arrive for them to be bound.
    rootView = inflater.inflate(R.layout.purchase_info_fragment, container, false);

    listView = (ScrollingBackgroundListView) rootView.findViewById(R.id.list_view);

    offlineMessageHolder = rootView.findViewById(R.id.offline_message_holder);
    reloadPrompt = (TextView) rootView.findViewById(R.id.offline_message_reload_prompt);
    // A tap both starts a retry and shows the offline dialog.
    reloadPrompt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        reloadPackages();
        OfflineMessageView.showOfflineDialog();
      }
    });

    return rootView;

  }

  /**
   * Fetches packages and talrevia info for the stored purchasable. It requires bindPurchasable to
   * have run and runs its listeners on the main thread.
   */
  public final void loadPackages() {
    final PurchasableMetaData purchasableMetaData = purchasable.getPurchasableMetadata();
    // Both requests start right away and run concurrently.
    final Promise packagesPromise = Controllers.getPackageDetailsFetcher().fetchPackages(purchasableMetaData.getBandId(), purchasableMetaData.getRelatedPackageIds());
    final Promise talreviaInfoPromise = Controllers.getTalreviaCache().fetchTalrevia(
        purchasableMetaData.getBandId(), purchasableMetaData.getType(), purchasableMetaData.getId());

    // The list is bound only when both the packages and the talrevia info have loaded.
    Promise.AllPromise allPromise = new Promise.AllPromise<>(packagesPromise, talreviaInfoPromise);

    allPromise.addSuccessListener(new Promise.MainThreadSuccessListener() {
      @Override
      public void onSuccessOnMainThread(Object obj) {
        // Results are dropped if getView() returns null.
        if (getView() != null) {
          PackageDetails[] packages = (PackageDetails[]) packagesPromise.getValue();
          talreviaInfo = (TalreviaInfo) talreviaInfoPromise.getValue();

          // Each successful load replaces the previous adapter and its selection state.
          PurchaseInfoAdapter adapter = new PurchaseInfoAdapter(listView, packages, talreviaInfo, eventSource, previousEvent);
          listView.setAdapter(adapter);
          listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              // The header is always at position 0. Tapping it calls finish() on getActivity() and
              // opens the talrevia preview with the same metadata.
              if (position == 0) {
                PurchasableMetaData metaData = purchasable.getPurchasableMetadata();
                getActivity().finish();
                TellaTo.getInstance().newTalreviaPreview(metaData.getType(), metaData.getId(), metaData.getBandId())
                    .setTalreviaTitle(metaData.getTitle())
                    .setTalreviaArtist(metaData.getArtist())
                    .setReferrer(eventSource)
                    .launch();
              }
            }
          });

          // Selects the image and scrolls its package into view.
          if (preselectedImageId != 0) {
            adapter.selectImage(preselectedImageId);
          }
        }
      }
    }).addFailureListener(new Promise.MainThreadFailureListener() {
      @Override
      public void onFailureOnMainThread(String errorMessage, Throwable cause) {
        // Every failure with a cause is logged, but only an IOException shows the offline message.
        if (cause != null) {
          BCLog.UI_LOG.errorException(cause, errorMessage);
        }

        if (cause instanceof IOException) {
          showOffline();
        }
      }
    }).addCompletionListener(new Promise.MainThreadCompletionListener() {
      @Override
      public void runOnMainThread() {
        // Clearing the flag lets reloadPackages start another attempt.
        loading = false;
        hideLoadingSpinner();
      }
    });

  }

  /**
   * Builds the custom title view only once. Later calls only clear the activity title.
   */
  public final void setupActionBarTitle() {
    if (rootView == null) {
      return;
    }

    // Clears the activity title; the text shown comes from the custom view set up below.
    getBaseActivityOrNull().setTitle(null);

    if (titleView == null) {
      PurchasableMetaData data = purchasable.getPurchasableMetadata();
      int titleResource;

      // Type "a" and the preorder flag together pick one of four title strings.
      if (data.getType().equals("a")) {
        titleResource = data.isPreorder() ? R.string.purchase_flow_title_preorder_album : R.string.purchase_flow_title_buy_album;
      } else {
        titleResource = data.isPreorder() ? R.string.purchase_flow_title_preorder_track : R.string.purchase_flow_title_buy_track;
      }

      titleView = Controllers.getViewUtils().setupActionBarRes(getBaseActivityOrNull(), R.layout.action_bar_text, titleResource);
    }
  }

  /**
   * Stores everything loadPackages needs and starts a load at once. If called before onCreateView,
   * the spinner call does nothing and the load still runs.
   */
  public void bindPurchasable(Purchasable purchasable, String eventSource, String previousEvent, long preselectedImageId) {
    this.purchasable = purchasable;
    this.eventSource = eventSource;
    this.previousEvent = previousEvent;
    this.preselectedImageId = preselectedImageId;

    showLoadingSpinner();
    loadPackages();
  }

  @Override
  public void onPause() {
    // Removes the observer that onResume added.
    Platform.getNetwork().getObservable().deleteObserver(this);

    super.onPause();
  }

  @Override
  public void update(Observable observable, Object data) {
    // Only platform network events refresh the online flag.
    if (data instanceof NetworkMonitor.PlatformEvent) {
      online = Platform.getNetwork().isConnected();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The toolbar is installed as the support action bar on every resume, before
    // setupActionBarTitle uses that action bar.
    Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
    getBaseActivityOrNull().setSupportActionBar(toolbar);
    setupActionBarTitle();

    // The observer added here is removed in onPause.
    Platform.getNetwork().getObservable().addObserver(this);
  }

}
