/*
 * Adapts AsyncTask so subclasses implement a parameterless doInBackground that may throw checked
 * request errors. The final varargs override calls it, stores any Throwable in mThrowable and
 * returns null instead of propagating.
 */
package util;

import checkout.UnavailableItemsException;

import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.network.exception.UploadException;
import com.mivevex.shared.util.AsyncTask;

import java.io.InterruptedIOException;
import java.net.ProtocolException;

/**
 * Wrapper for AsyncTask, catches and stores throwable thrown in doInBackground
 */

public abstract class AsyncRequestTask<Result> extends AsyncTask<Void, Void, Result> {
    /**
     * volatile so a write made on the background thread is visible to other threads that read it.
     */
    protected volatile Throwable mThrowable ;

    @Override
    public final Result doInBackground(Void... params) {
        Result result = null;
        try {
            result = doInBackground();
        } catch (Throwable throwable) {
            mThrowable = throwable;
        }
        return result;
    }

    public abstract Result doInBackground() throws UnavailableItemsException, MalformedResponseException, NotLoggedInException, ResponseCodeException, UploadException.FileTooBig, InterruptedIOException, ProtocolException;
}
