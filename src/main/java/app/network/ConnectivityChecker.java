package app.network;

import com.mivevex.shared.util.BCLog;

import java.io.IOException;

import app.sync.SyncController;
import connectivity.ConnectivityMonitor;

public class ConnectivityChecker implements ConnectivityMonitor.Listener, SyncController.ServerInfoCallback
{
    public ConnectivityMonitor.Listener.Callback callback = null;

    @Override
    public void checkConnectivity(Callback callback_)
    {
        // Only the latest callback is kept, so overlapping checks all report to the last one
        // passed in.
        this.callback = callback_;
        SyncController.getInstance().fetchServerInfo(this);
    }

    @Override
    public void onServerInfoResult(Throwable error)
    {
        // Only an IOException counts as offline; a null error or any other failure reports online.
        boolean succeeded = !(error instanceof IOException);
        BCLog.API_LOG.debug("ConnectivityCheck: check " + (succeeded ? "succeeded, connection is online." : "failed, connection is offline."));
        this.callback.onResult(succeeded);
    }
}
