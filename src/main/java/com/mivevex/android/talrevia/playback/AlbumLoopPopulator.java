package com.mivevex.android.talrevia.playback;

import android.support.annotation.NonNull;

import com.mivevex.android.playback.model.LoopableTrack;
import com.mivevex.android.playback.queue.QueuePopulator;
import com.mivevex.android.shared.player.Queue;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.talrevia.model.OwnedTalreviaTrack;
import com.mivevex.tellato.model.ModelController;

import api.Controllers;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays one album's playable tracks in order, and wraps back to the first track after the last.
 */
public class AlbumLoopPopulator implements QueuePopulator{

    private List<OwnedTalreviaTrack> mAlbumTracks;
    private int mCurrentTrackIndex;

    /**
     * The start track's position is found with equals(). If the track is not in the filtered list,
     * for example because it has no URL, playback starts from index 0.
     */
    public AlbumLoopPopulator(OwnedTalreviaTrack startTrack){
        mAlbumTracks = filterNonplayables(ModelController.getInstance().albumTracks(startTrack.albumID, Controllers.getCollectionController().readableDatabase()));
        mCurrentTrackIndex = 0;
        int len = mAlbumTracks.size();
        for(int i = 0; i < len; i++){
            OwnedTalreviaTrack albumTrack = mAlbumTracks.get(i);
            if(albumTrack.equals(startTrack)){
                mCurrentTrackIndex = i;
                break;
            }
        }
    }

    @Override
    public void setupQueue(Queue queue){
        List<Track> queueTracks = queue.getTracks();
        // The queue is only rebuilt when its contents differ from the album list, so a queue that
        // already matches keeps its position.
        if(!Utils.listContentsEqual(mAlbumTracks, queueTracks)){
            //swap the queue contents with the album tracks in order, starting from the
            //one that was requested to start from.
            queue.setQueue(mAlbumTracks.get(mCurrentTrackIndex),
                            mAlbumTracks.subList(0, mCurrentTrackIndex), mCurrentTrackIndex == mAlbumTracks.size() ? new ArrayList<Track>() : mAlbumTracks.subList(mCurrentTrackIndex+1, mAlbumTracks.size()));
        }
    }

    @Override
    public void onTrackFinished(Queue queue){
        //if the end of the queue has been passed, loop back to the start.
        if(queue.getCurrentIndex() >= queue.getTracks().size()){
            // An index at or past the size means the last track has ended, and jumping to 0 makes
            // the album loop.
            queue.playTrackAt(0, true);
        }
    }

    /**
     * Throws IllegalArgumentException unless the new track is an OwnedTalreviaTrack that is
     * loopable and allows parent looping. When the queue no longer matches, the album is reloaded
     * from the new track's album ID.
     */
    @Override
    public void onTrackChanged(Queue queue, Track newTrack){
        //if the queue no longer matches the album tracks, reload the album of the now-current track
        if(newTrack instanceof LoopableTrack && ((LoopableTrack) newTrack).canLoopParent()){
            if(newTrack instanceof OwnedTalreviaTrack){
                List<Track> queueTracks = queue.getTracks();
                if(!Utils.listContentsEqual(mAlbumTracks, queueTracks)){
                    //this means that the queue's contents have been modified
                    mAlbumTracks = filterNonplayables(ModelController.getInstance().albumTracks(((OwnedTalreviaTrack) newTrack).albumID, Controllers.getCollectionController().readableDatabase()));
                    mCurrentTrackIndex = 0;
                    int len = mAlbumTracks.size();
                    for(int i = 0; i < len; i++){
                        OwnedTalreviaTrack albumTrack = mAlbumTracks.get(i);
                        if(albumTrack.equals(newTrack)){
                            mCurrentTrackIndex = i;
                            break;
                        }
                    }
                }
            }else{
                throw new IllegalArgumentException("Given track is not of type OwnedTalreviaTrack");
            }
        }else{
            throw new IllegalArgumentException("Given track is not of type LoopableTrack, or does not support parent looping.");
        }
    }

    @Override
    public void release(){
        //do nothing
    }

    @Override
    public boolean equalsAndCanBeReused(QueuePopulator other){
        // Any other AlbumLoopPopulator counts as reusable, whatever album it was built for.
        return other != null && other instanceof AlbumLoopPopulator;
    }

    /**
     * Keeps tracks that have at least one of the two URLs, in their original order.
     */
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
