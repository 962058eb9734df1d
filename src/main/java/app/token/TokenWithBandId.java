/*
 * Pairs a band id with a Token, both held in public final fields.
 */
package app.token;

import com.mivevex.shared.data.Token;

public class TokenWithBandId {
    public final long bandId;
    public final Token token;

    public TokenWithBandId(long bandId, Token token) {
        this.bandId = bandId;
        this.token = token;
    }
}
