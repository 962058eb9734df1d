package com.mivevex.android.talrevia.playback;

import android.support.annotation.NonNull;

import com.mivevex.android.playback.queue.QueuePopulator;
import com.mivevex.android.shared.player.Queue;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.talrevia.model.OwnedTalreviaTrack;
import com.mivevex.tellato.model.ModelController;

import api.Controllers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Queues the rest of an album in random order after the start track. It reshuffles once the last
 * queued track becomes current.
 */
public class AlbumShufflePopulator implements QueuePopulator{

    private OwnedTalreviaTrack mStartTrack;

    private final List<OwnedTalreviaTrack> mAlbumTracks;
    private final Random mRandom;

    public AlbumShufflePopulator(OwnedTalreviaTrack startTrack){
        mStartTrack = startTrack;
        mAlbumTracks = filterNonplayables(ModelController.getInstance().albumTracks(startTrack.albumID, Controllers.getCollectionController().readableDatabase()));
        // The seed comes from the clock, so each populator gives a different order.
        mRandom = new Random(System.currentTimeMillis());
    }

    @Override
    public void setupQueue(Queue queue){
        // Every album track except the start track is shuffled. The start track itself is not
        // re-added.
        List<Track> toShuffle = new ArrayList<Track>(mAlbumTracks.size()-1);
        int len = mAlbumTracks.size();
        for(int i = 0; i < len; i++){
            OwnedTalreviaTrack t = mAlbumTracks.get(i);
            if(!t.equals(mStartTrack)){
                toShuffle.add(t);
            }
        }
        Collections.shuffle(toShuffle, mRandom);
        // This replaces whatever was queued after the current track.
        queue.replaceUpcoming(toShuffle);
    }

    @Override
    public void onTrackFinished(Queue queue){
        //do nothing
    }

    @Override
    public void onTrackChanged(Queue queue, Track newTrack){
        //once the last track of the queue is reached, reshuffle the rest of the album
        //around the now-current track
        int currentIndex = queue.getCurrentIndex();
        if(currentIndex == queue.getTracks().size() - 1){ //since we include the current track, there is 1 track left, not 0.
            // The new current track becomes the anchor, so it is left out of the next shuffle.
            mStartTrack = newTrack != null ? (OwnedTalreviaTrack)newTrack : mAlbumTracks.get(mRandom.nextInt(mAlbumTracks.size())); //randomly choose the replacement when there is no current track.
            setupQueue(queue); //this handles adjusting the future tracks that are already in the queue
        }
    }

    @Override
    public void release(){
        //do nothing
    }

    @Override
    public boolean equalsAndCanBeReused(QueuePopulator other){
        // Reusable only when both populators were built from equal filtered track lists.
        return other != null && other instanceof AlbumShufflePopulator && Utils.listContentsEqual(mAlbumTracks, ((AlbumShufflePopulator)other).mAlbumTracks);
    }

    private static List<OwnedTalreviaTrack> filterNonplayables(@NonNull List<OwnedTalreviaTrack> toFilter){
        ArrayList<OwnedTalreviaTrack> result = new ArrayList<OwnedTalreviaTrack>(toFilter.size());
        for(OwnedTalreviaTrack t : toFilter){
            if(t.getURL(true) != null || t.getURL(false) != null){
                result.add(t);
            }
        }
        return result;
    }
}
