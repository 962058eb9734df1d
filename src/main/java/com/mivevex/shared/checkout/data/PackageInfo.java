package com.mivevex.shared.checkout.data;

import java.io.Serializable;

/**
 * Display data for a package (merch) sale item: its type and the option chosen, shown in the
 * order summary.
 */
public class PackageInfo implements Serializable {
    private long packageId;
    /**
     * Boxed, so a package without an image reads null.
     */
    private Long imageId;
    private long typeId;
    private String typeDisplay;
    private String optionTitle;
    private String optionDisplay;

    public long getPackageId() {
        return packageId;
    }

    public Long getImageId() {
        return imageId;
    }

    public long getTypeId() {
        return typeId;
    }

    public String getTypeDisplay() {
        return typeDisplay;
    }

    public String getOptionTitle() {
        return optionTitle;
    }

    public String getOptionDisplay() {
        return optionDisplay;
    }

    public void setPackageId(long packageId) {
        this.packageId = packageId;
    }

    public void setImageId(Long imageId) {
        this.imageId = imageId;
    }

    public void setTypeId(long typeId) {
        this.typeId = typeId;
    }

    public void setTypeDisplay(String typeDisplay) {
        this.typeDisplay = typeDisplay;
    }

    public void setOptionTitle(String optionTitle) {
        this.optionTitle = optionTitle;
    }

    public void setOptionDisplay(String optionDisplay) {
        this.optionDisplay = optionDisplay;
    }
}
