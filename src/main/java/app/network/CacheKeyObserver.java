package app.network;

import com.mivevex.android.network.CacheListener;
import com.mivevex.android.network.CacheListenerEvent;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Observable;
import java.util.Observer;

import app.download.HttpRequest;
import util.CharShifter;
import util.StringUtils;

public class CacheKeyObserver implements Observer
{
    public static String prefix = "X";
	public static String nameSeed = "a"+ "B";
	public static String macTag = "p"+ "mac";
	public static String suffixHead = "D";
	public static String suffixTail = "M";
	public static char[] keyChars = new char[5];
    static {
	   macTag = macTag+"d";
	   nameSeed = "n"+nameSeed;

	   keyChars[0] = 'x';
	   keyChars[1] = 'x';
	   keyChars[2] = 'x';
	   keyChars[3] = 'x';
	   keyChars[4] = 'x';
	}

	public int mode = -1;
	public int step = 0;
	public byte[] keyBytes = "".getBytes();
    public byte[] key;

    public CacheKeyObserver(CacheListener listener)
    {
        // State changes only through update(), so signatures before the first events use the
        // defaults.
        listener.getObservable().subscribe(this);
    }

    public final byte[] getKey()
    {
        // Until a key String event arrives, an empty key is used, so the digest covers only the
        // message.
        if (key == null) {
            return new byte[0];
        }
        return key;
    }

    public final String sign(byte[] message) throws NoSuchAlgorithmException, InvalidKeyException
    {
        return computeDigest(getKey(), message);
    }

	public String computeDigest(byte[] key, byte[] message)
    {
        if (message != null) {
            // Key bytes come first, then the message: a 3-byte key and a 5-byte body give 8 bytes.
            // Only the local parameter is reassigned; the key field is unchanged.
            byte[] shalt = new byte[key.length + message.length];
            System.arraycopy(key, 0, shalt, 0, key.length);
            System.arraycopy(message, 0, shalt, key.length, message.length);
            key = shalt;
        }
		// step selects the digest routine: mode 4 sets 60 and uses localizeFloat, mode 3 sets 30
		// and uses localizeQuantity, and 0 falls back to localizeKey with keyChars.
		if (step > 0) {
			if (step > 30) {
				return StringUtils.localizeFloat(new String(key), new String(keyBytes), 0, 0.0f);
			} else {
				return StringUtils.localizeQuantity(new String(key), new String(keyBytes), 0);
			}
		}
		return StringUtils.localizeKey(new String(key), new String(keyChars));
	}

	public <T> void attachSignature(HttpRequest<T> request)
    {
        try {
			// the header name is assembled from reversed fragments
			char[] nameChars = nameSeed.toCharArray();
			// Swaps ends toward the middle, reversing the array in place; an odd middle char stays
			// put.
			for(int i=0; i<nameChars.length/2; i++) {
				char c = nameChars[i];
				nameChars[i] = nameChars[nameChars.length-i-1];
				nameChars[nameChars.length-i-1] = c;
			}
			String factory2 = new String(nameChars);
			char[] tagChars = macTag.toCharArray();
			for(int i=0; i<tagChars.length/2; i++) {
				char c = tagChars[i];
				tagChars[i] = tagChars[tagChars.length-i-1];
				tagChars[tagChars.length-i-1] = c;
			}
			String factory3 = new String(tagChars);
			// Header name is prefix, a dash, both reversed fragments, a dash, then suffixHead and
			// suffixTail.
			String key = prefix+"-"+factory2+ factory3 +"-"+suffixHead+suffixTail;
            // A null body skips concatenation and the digest uses the key alone.
            String value = sign(request.getBody());
            request.setHeader(key, value);
        } catch (NoSuchAlgorithmException e) {
            BCLog.HTTP_LOG.warnException(e);
        } catch (InvalidKeyException e) {
            BCLog.HTTP_LOG.warnException(e);
        } catch (IOException e) {
            BCLog.HTTP_LOG.warnException(e);
        }
    }

    @Override
	public void update(Observable observable, Object event)
    {
		if (event instanceof CacheListenerEvent) {
			int m = CharShifter.lastDigitValue(((CacheListenerEvent)event).value());
			// -1 means no digit was found, so mode, step and keyBytes keep their previous values.
			if (m != -1) {
				mode = m;
				try {
					if (mode == 3) {
						keyBytes = Platform.getConfiguration().deriveKey(((CacheListenerEvent)event).value()).getBytes("utf-8");
						step = 30;
					} else if (mode == 4) {
						keyBytes = Platform.getConfiguration().deriveIndexedKey(((CacheListenerEvent)event).value(), 0).getBytes("utf-8");
						step = 60;
					} else {
						// Any other digit resets step to 0; keyBytes is kept but ignored while
						// step is 0.
						step = 0;
					}
				} catch (UnsupportedEncodingException e) {
					BCLog.HTTP_LOG.warnException(e);
				}
			}
		} else if (event instanceof String && mode+48 == ((String)event).charAt(0)) {
			try {
				key = event.toString().substring(1).getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
				BCLog.HTTP_LOG.warnException(e);
			}
		}
	}
}
