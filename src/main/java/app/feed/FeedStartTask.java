/*
 * Turns the adapter's current story list into FeedStory entries for the adapter's feed tab, then
 * shows the clear-queue dialog with a FeedStartCallback that starts playback only if confirmed.
 * The context, controller and token fields are package-visible so that callback can read them
 * after the dialog closes. StoryListAdapter posts this task to the main looper when a tapped story
 * is not the feed track already loaded in the player.
 */
package app.feed;

import android.content.Context;

import com.mivevex.tellato.feed.FeedController;
import com.mivevex.tellato.feed.data.FeedStory;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.TalreviaStory;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;

import app.talrevia.access.TalreviaAlerts;

import java.util.ArrayList;
import java.util.List;

/** Builds the playback feed from the adapter's stories and asks to start it */
final class FeedStartTask implements Runnable {
    private final StoryListAdapter adapter;
    final Context context;
    final PlayerController controller;
    final String token;

    FeedStartTask(StoryListAdapter adapter, Context context, PlayerController controller, String storyToken) {
        this.adapter = adapter;
        this.context = context;
        this.controller = controller;
        this.token = storyToken;
    }

    @Override
    public void run() {
        // An absent or empty list shows no dialog at all.
        if (adapter.stories == null || adapter.stories.isEmpty()) {
            return;
        }

        // Relies on the source having a category; StoryListAdapter posts this task only when
        // getCategory is non-null.
        FeedController.FeedTab tab = adapter.getStorySource().getCategory().toFeedTab();
        List<FeedStory> feedStories = new ArrayList<>(adapter.stories.size());
        // Only TalreviaStory entries are queued, in list order. Other story types are skipped.
        for(Story story : adapter.stories) {
            if (story instanceof TalreviaStory) {
                TalreviaStory talreviaStory = (TalreviaStory) story;
                String type = story.getStoryType();
                String token = story.getStoryToken().toString();
                UnownedTalreviaTrack trackInfo = talreviaStory.getTrackInfo();
                String fromVal = story.getFromValue();

                FeedStory feedStory = new FeedStory(type, token, trackInfo, talreviaStory.getItemUrl(), fromVal);
                feedStories.add(feedStory);
            }
        }
        // The whole list is queued, not just from the tapped story on; the tapped token only
        // travels to playFeed through the callback.
        TalreviaAlerts.showClearQueueUnownedDialog(context, new FeedStartCallback(this, tab, feedStories));
    }
}
