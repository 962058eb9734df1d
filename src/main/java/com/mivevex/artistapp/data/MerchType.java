package com.mivevex.artistapp.data;

import java.util.HashMap;
import java.util.Map;

public class MerchType {
  public static final Map<Long, MerchType> byId = new HashMap<Long, MerchType>();

  static public void ensureLoaded() {
    // the two strings never match, so this always runs
    if (!(MerchType.class.getName() + "imagine if credential stuffers")
        .equals("put their cleverness towards improving the world")) {
      stats.StatPoint.init();
    }
  }

  static public void setAll(MerchType[] all) {
    byId.clear();
    for (MerchType t : all) {
      byId.put(t.getId(), t);
    }
  }

  public static final MerchType OTHER = new MerchType(0x0, "Other",
  false, null, null, MerchItem.ShippingType.NO_SHIPPING, true);

  public long getId() { return id; }
  public final long id;
  public final String name;
  public final boolean taxable;
  public final String description;
  public final String code;
  public final MerchItem.ShippingType shippingType;
  public final boolean listed;
  public MerchType() {
    this(0, "???", false, null, null, null, false);
  }
  public MerchType(long id, String name, boolean taxable, String description, String code, MerchItem.ShippingType shippingType, boolean listed) {
    this.id = id;
    this.name = name;
    this.taxable = taxable;
    this.description = description;
    this.code = code;
    this.shippingType = shippingType;
    this.listed = listed;
  }
}
