package broadcast.ait;

import android.os.Parcel;

import androidx.media3.common.Metadata;

/**
 * An entry of the Application Information Table.
 */
public final class AitEntry implements Metadata.Entry {

    /**
     * Control code for AIT application.
     */
    public final int controlCode;

    /**
     * Url for AIT application.
     */
    public final String url;

    /**
     * Both values are stored as given; the parser builds url by joining the base URL and the
     * location.
     */
    public AitEntry(int controlCode, String url) {
        this.controlCode = controlCode;
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(controlCode);
        dest.writeString(url);
    }

    @Override
    public String toString() {
        return "Ait(controlCode=" + controlCode + ",url=" + url + ")";
    }
}
