/*
 * Models a server banner with a name, text, target URL and dismissible flag, built either from a
 * JSON array or from ServerInfo.Banner objects. The JSON path rejects banners that have an empty
 * name, text or URL. The ServerInfo path copies values without checks. getType classifies a banner
 * by substrings of its name.
 */
package com.mivevex.android.support.model;

import com.mivevex.android.support.exception.BannerParseException;
import com.mivevex.tellato.sync.data.ServerInfo;
import com.mivevex.shared.util.BCLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import util.JsonUtils;

import util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class Banner {
   public static final int TYPE_OTHER = 0;
   public static final int TYPE_RATEME = 1;
   public static final int TYPE_UPDATE = 2;
   /**
    * This source-only annotation marks ints meant to be one of the TYPE_ constants; it performs no
    * check of its own.
    */
   @Retention(RetentionPolicy.SOURCE)
   public @interface Type {}

   public boolean dismissible;
   public String name;
   public String text;
   public String url;

   public int getType() {
      // The update test comes first, so a name such as "rate_update" gives TYPE_UPDATE.
      if (name.contains("update")) {
         return TYPE_UPDATE;
      } else if (name.contains("rate")) {
         return TYPE_RATEME;
      } else {
         return TYPE_OTHER;
      }
   }

   @Override
   public String toString() {
      return text + " " + url + " " + name + " " + dismissible;
   }

   public static List<Banner> parse(JSONArray arg) {
      // Null or empty input gives an empty list rather than null.
      if (arg == null || arg.length() == 0) {
         return new ArrayList<>(0);
      }

      List<Banner> banners = new ArrayList<>(arg.length());
      for (int i = 0, size = arg.length(); i < size; ++i) {
         // A bad entry is skipped (invalid objects are logged); the remaining banners are still returned.
         try {
            JSONObject bannerJson = arg.optJSONObject(i);
            // Entries that are not JSON objects are skipped without any log entry.
            if (bannerJson == null) {
               continue;
            }
            Banner banner = parse(bannerJson);
            banners.add(banner);
         } catch (BannerParseException e) {
            BCLog.DATA_LOG.errorException(e, "Invalid banner seen during parsing.");
         }
      }

      return banners;
   }

   public static Banner parse(JSONObject bannerJson) {
      Banner banner = new Banner();
      banner.name = JsonUtils.getString(bannerJson, "name");
      banner.text = JsonUtils.getString(bannerJson, "text");
      banner.url = JsonUtils.getString(bannerJson, "target_url");
      // The key that ServerInfo.Banner reads and writes, as the bootstrap listeners get it.
      banner.dismissible = JsonUtils.getBoolean(bannerJson, "dismissible");

      // Throwing here lets the array parser log the banner and drop it while keeping the other
      // entries.
      if (StringUtils.anyEmpty(banner.name, banner.text, banner.url)) {
         throw new BannerParseException(bannerJson);
      }

      return banner;
   }

   public static List<Banner> fromServerInfoBanners(List<ServerInfo.Banner> banners) {
      List<Banner> out = new ArrayList<>();
      // Unlike parse(JSONObject), no field is checked for emptiness, so these banners can carry an
      // empty name, text or URL.
      for (ServerInfo.Banner banner : banners) {
         Banner converted = new Banner();
         converted.name = banner.getName();
         converted.text = banner.getText();
         converted.url = banner.getTargetUrl();
         converted.dismissible = banner.isDismissible();
         out.add(converted);
      }
      return out;
   }
}
