/*
 * Shows a story's message as formatted markup in one text view, with tappable links. The
 * constructor looks up the view once. bind casts the incoming story to DeprecatedMessageStory,
 * keeps it for getStory, and fills the text.
 */
package app.messaging.stories;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;

import app.feed3.StoryViewHolder;

public class ArtistMessageViewHolder extends StoryViewHolder {
    public final TextView artistMessage;

    public DeprecatedMessageStory story;

    public ArtistMessageViewHolder(View itemView) {
        super(itemView);
        artistMessage = itemView.findViewById(R.id.artist_message);
    }

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(int storyIndex, int screenWidth, int screenHeight, Story story, boolean isListening, View.OnClickListener clickListener) {
        // The cast throws ClassCastException if this holder is bound to any other Story type.
        this.story = (DeprecatedMessageStory)story;
        artistMessage.setText(com.mivevex.android.shared.util.Utils.formatMarkup(this.story.getMessage(), false));
        // LinkMovementMethod lets taps on link spans in the formatted text be handled by those
        // spans.
        artistMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
