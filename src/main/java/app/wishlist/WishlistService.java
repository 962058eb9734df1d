package app.wishlist;

import com.mivevex.tellato.wishlist.data.WishlistInfoResponse;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;

import java.io.InterruptedIOException;
import java.net.ProtocolException;

/**
 * Fetches the fan's wishlist a page at a time, newest first.
 */
public interface WishlistService {

    WishlistInfoResponse getFirstPage(int pageSize) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException;

    /**
     * The page that follows the item whose token is offset.
     */
    WishlistInfoResponse getPageAfter(int pageSize, String offset) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException;
}
