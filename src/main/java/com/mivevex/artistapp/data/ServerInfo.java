package com.mivevex.artistapp.data;

import com.mivevex.shared.network.API;
import com.mivevex.shared.util.BCLog;

public class ServerInfo {
  public static volatile ServerInfo current;

  public final String uploadUrl, uploadKey, uploadPolicy, siteRoot;
  public final boolean secure;

  public ServerInfo(String uploadUrl, String uploadKey, String uploadPolicy, String siteRoot, boolean secure) {
    this.uploadUrl = uploadUrl;
    this.uploadKey = uploadKey;
    this.uploadPolicy = uploadPolicy;
    this.siteRoot = siteRoot;
    this.secure = secure;
  }
  public ServerInfo() {
    this("", "", "", "", false);
  }

  static public void applyServerInfo(ServerInfo si) {
    BCLog.API_LOG.info("setting uploadURL:", si.uploadUrl, "image siteroot:", si.siteRoot);
    current = si;
    // make uploadURL available to the api
    API.getInstance().getUploader().setUploadInfo(si.uploadUrl, si.uploadKey, si.uploadPolicy);
    // make the image site root available to the image loader
    app.image.ImageCache.getInstance().setSiteRoot(si.siteRoot);
  }

  static {
    MerchType.ensureLoaded();
  }
}
