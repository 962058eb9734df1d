/*
 * Fills a footer text with a subscription thanks message built from the story's date and band
 * name. The constructor keeps the application object and the text view, and bind formats the
 * string resource with those two values.
 */
package app.messaging.stories;

import android.view.View;
import android.widget.TextView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;

import app.feed3.StoryViewHolder;

/**
 * View holder item for the subscription thanks footer
 */

public class FooterStoryViewHolder extends StoryViewHolder {
    public final TellaTo app;

    public final TextView footerText;
    public DeprecatedMessageStory story;

    public FooterStoryViewHolder(View itemView) {
        super(itemView);
        // The application context is cast to TellaTo; this fails if the app runs under a different
        // Application class.
        app = (TellaTo)itemView.getContext().getApplicationContext();
        footerText = itemView.findViewById(R.id.footer_text);
    }

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(int storyIndex, int screenWidth, int screenHeight, Story story, boolean isListening, View.OnClickListener clickListener) {
        this.story = (DeprecatedMessageStory)story;
        // The resource receives two format arguments in order: the formatted date, converted from
        // milliseconds to seconds by dividing by 1000, and the band name.
        footerText.setText(app.getString(
                R.string.subscription_thanks_footer,
                Utils.formatDate(itemView.getResources(), story.getStoryDateMillis() / 1000),
                this.story.getBandName()));
    }
}
