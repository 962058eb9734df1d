/*
 * Turns a talrevia JSON object into a TalreviaInfo. parseJSON reads the scalar fields and builds
 * an UnownedTalreviaTrack for each track entry. It then overwrites some of each track's fields
 * with talrevia-level values, and finally assembles a PurchasableMetaData and a PurchaseInfo for
 * the talrevia as a whole. Each track keeps its own metadata built from its own JSON, separate
 * from the talrevia-level metadata. The getters hand back the parsed values, while isPurchasable,
 * isAlbum, isTrack and getTrack derive their answers from the stored type string and track array.
 */
package com.mivevex.android.talrevia.model;

import com.mivevex.android.TellaTo;
import com.mivevex.android.band.model.BandBasic;
import com.mivevex.android.model.Tag;
import com.mivevex.android.purchasing.model.PurchasableMetaData;
import com.mivevex.android.purchasing.model.PurchaseInfo;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.collectors.CollectorPager;

/**
 * Parsed details of a talrevia; type "a" is an album and "t" a track. Only the purchasable flag,
 * tags, audio flag and downloadable count are non-final.
 */
public class TalreviaInfo implements ITalreviaInfo, CollectorPager.CollectorsObserver
{
	/**
	 * Builds an instance from a talrevia JSON object. Optional ids and texts become null when
	 * absent or JSON null, while tags and package details become empty arrays.
	 */
	public static TalreviaInfo parseJSON(JSONObject inJSON)
	{
		// optString gives an empty string when "type" is missing, so such input is treated as
		// neither an album nor a track.
		String talreviaType = inJSON.optString("type");					//$NON-NLS-1$
		boolean isAlbum = talreviaType.equals("a");						//$NON-NLS-1$

		// The id reads as 0 when the key is absent.
		long talreviaId = inJSON.optLong("id");							//$NON-NLS-1$
		String title = inJSON.optString("title");						//$NON-NLS-1$
		BandBasic band = BandBasic.parseJSON(inJSON.optJSONObject("band")); //$NON-NLS-1$
		String url = inJSON.optString("bandcamp_url");					//$NON-NLS-1$
		Long artId;
		// isNull is true both for a missing key and for JSON null, so either case leaves artId
		// null; a value that is not a number reads as 0 through optLong.
		if (!inJSON.isNull("art_id"))									//$NON-NLS-1$
		{
			artId = inJSON.optLong("art_id");							//$NON-NLS-1$
		}
		else 
		{
			artId = null;
		}
			
		String talreviaArtist = inJSON.optString("talrevia_artist");		//$NON-NLS-1$
		
		Long featuredTrackId;
		if (!inJSON.isNull("featured_track_id"))						//$NON-NLS-1$
		{
			featuredTrackId = inJSON.optLong("featured_track_id");		//$NON-NLS-1$
		}
		else
		{
			featuredTrackId = null;
		}
		
		// Uses the same missing-or-null check as art_id; any other value is kept in its string
		// form.
		String credits = inJSON.isNull("credits") ? null : inJSON.optString("credits"); //$NON-NLS-1$ //$NON-NLS-2$
		String about = inJSON.isNull("about") ? null : inJSON.optString("about"); //$NON-NLS-1$ //$NON-NLS-2$
		
		Long albumId = inJSON.isNull("album_id") ? null : inJSON.optLong("album_id"); //$NON-NLS-1$ //$NON-NLS-2$
		Long releaseDate = inJSON.isNull("release_date") ? null : inJSON.optLong("release_date"); //$NON-NLS-1$ //$NON-NLS-2$
		String albumTitle = inJSON.isNull("album_title") ? null : inJSON.optString("album_title"); //$NON-NLS-1$ //$NON-NLS-2$

		boolean isPreorder = inJSON.optBoolean("is_preorder", false); //$NON-NLS-1$
		boolean isPurchasable = JsonUtils.readBoolean(inJSON, "is_purchasable"); //$NON-NLS-1$

		String label = inJSON.isNull("label") ? null : inJSON.optString("label"); //$NON-NLS-1$ //$NON-NLS-2$
		// label_id reads as 0 when missing.
		long labelId = inJSON.optLong("label_id", 0); //$NON-NLS-1$
		boolean freeDownload = JsonUtils.readBoolean(inJSON, "free_download"); //$NON-NLS-1$

		long[] packageArt = null;
		// package_art stays null unless it holds at least one entry: [12, 34] becomes {12, 34},
		// and entries that are not numbers read as 0.
		if (!inJSON.isNull("package_art")) //$NON-NLS-1$
		{
			if(inJSON.optJSONArray("package_art").length() > 0) //$NON-NLS-1$
			{
				JSONArray jsonPackArt = inJSON.optJSONArray("package_art"); //$NON-NLS-1$
				packageArt = new long[jsonPackArt.length()];
				for(int i = 0;i<jsonPackArt.length();i++)
				{
					packageArt[i] = jsonPackArt.optLong(i);
				}
			}
		}

		List<UnownedTalreviaTrack> tracks = new ArrayList<UnownedTalreviaTrack>();
		UnownedTalreviaTrack featuredTrack = null;
		if(!inJSON.isNull("tracks")) //$NON-NLS-1$
		{
			JSONArray jsonTracks = inJSON.optJSONArray("tracks"); //$NON-NLS-1$
			// The null test in the loop guard skips a tracks value that is not an array.
			for(int i = 0;jsonTracks != null && i<jsonTracks.length();i++)
			{
				JSONObject track = jsonTracks.optJSONObject(i);
				if(track != null)
				{
					try
					{
						// A track whose constructor throws JSONException is logged and left out,
						// so talreviaTracks can be shorter than the JSON array.
						UnownedTalreviaTrack unownedTalreviaTrack = new UnownedTalreviaTrack(track, url);

						// When several tracks carry the featured id, the last one wins; with no
						// match featuredTrack stays null.
						if (featuredTrackId != null && unownedTalreviaTrack.trackId == featuredTrackId.longValue())
						{
							featuredTrack = unownedTalreviaTrack;
						}
						// These run after the track's constructor already built its purchasable
						// metadata, so that metadata keeps the art id from the track JSON while
						// the fields take the talrevia's values: -1 for no art, and -1 and null
						// album fields when the talrevia is not an album.
						unownedTalreviaTrack.artId = artId == null ? -1 : artId.longValue();
						unownedTalreviaTrack.albumId = isAlbum ? talreviaId : -1;
						unownedTalreviaTrack.albumTitle = isAlbum ? title : null;

						// A missing band name, or the literal text null, is replaced by the
						// talrevia-level artist.
						if (unownedTalreviaTrack.bandName == null || unownedTalreviaTrack.bandName.equals("null")) //$NON-NLS-1$
						{
							unownedTalreviaTrack.bandName = talreviaArtist;
						}
						tracks.add(unownedTalreviaTrack);
					}
					catch (JSONException e)
					{
						BCLog.DATA_LOG.errorException(e, "Could not parse featured track"); //NON-NLS
					}
				}
			}
		}
		UnownedTalreviaTrack[] talreviaTracks = tracks.toArray(new UnownedTalreviaTrack[tracks.size()]);
		// Falls back to the number of tracks that parsed, so three parsed tracks and no key give
		// 3.
		int numDownloadableTracks = inJSON.optInt("num_downloadable_tracks", talreviaTracks.length);

		// Audio is available when any track can be streamed or bought.
		boolean hasAudio = false;
		for (UnownedTalreviaTrack track : talreviaTracks)
		{
			if (track.isStreamable || track.getPurchasableMetadata().isPurchasable())
			{
				hasAudio = true;
				break;
			}
		}

		Tag[] tags = new Tag[0];
		// Absent or JSON-null tags leave an empty array rather than null.
		if (!inJSON.isNull("tags")) //$NON-NLS-1$
		{
			tags = Tag.parseJSON(inJSON.optJSONArray("tags")); //$NON-NLS-1$
		}

		// parse the package details lite object.
		List<PackageDetailsLite> packageDeetsBuilder = new ArrayList<>();
		if (!inJSON.isNull("package_details_lite")) //$NON-NLS-1$
		{
			JSONObject deetsObj = inJSON.optJSONObject("package_details_lite"); //$NON-NLS-1$
			// Each key is read as a decimal package id; a key that is not a number makes
			// Long.parseLong throw NumberFormatException, which is not caught here. Entries keep
			// the object's key iteration order.
			Iterator<String> keys = deetsObj.keys();
			while (keys.hasNext())
			{
				String key = keys.next();
				long packageId = Long.parseLong(key, 10);
				JSONObject deet = deetsObj.optJSONObject(key);
				packageDeetsBuilder.add(new PackageDetailsLite(packageId, deet));
			}
		}
		PackageDetailsLite[] packageDetails =
				packageDeetsBuilder.toArray(new PackageDetailsLite[packageDeetsBuilder.size()]);

		// Build purchasable metadata.
		long[] packageIds = new long[packageDetails.length];
		for (int i = 0; i < packageIds.length; i++)
		{
			packageIds[i] = packageDetails[i].getId();
		}
		PurchaseInfo purchaseInfo = new PurchaseInfo(inJSON);
		
		// The art id is passed as a one-element array, or an empty one when absent. The flag after
		// true is false when freeDownload is set or isPurchasable is not; otherwise it is true
		// only for an album with at least one parsed track, or for a track. So a purchasable,
		// non-free album whose tracks all failed to parse gets false, which is the isPurchasable()
		// rule plus the free-download check.
		PurchasableMetaData metaData = new PurchasableMetaData(talreviaType,
															   talreviaId,
															   title,
															   band.getID(),
															   talreviaArtist,
															   artId == null ? new long[0] : new long[] { artId },
															   true,
															   freeDownload || !isPurchasable || (!isAlbum || talreviaTracks.length <= 0) && !talreviaType.equals("t") ? false : true, //$NON-NLS-1$
															   isPreorder, // is_preorder
															   labelId,
															   label,
															   url,
															   packageIds);

		return new TalreviaInfo(talreviaType,
							   talreviaId,
							   title, 
							   band, 
							   url, 
							   artId, 
							   talreviaArtist, 
							   credits, 
							   about, 
							   packageArt, 
							   featuredTrack, 
							   talreviaTracks, 
							   albumId, 
							   releaseDate, 
							   albumTitle,
							   isPreorder,
							   isPurchasable,
							   purchaseInfo,
							   metaData,
							   tags,
							   packageDetails,
							   hasAudio,
							   numDownloadableTracks);
	}
	
	private final String mTalreviaType;
	private final long mTalreviaId;
	private final String mTitle;
	private final BandBasic mBand;
	private final String mUrl;
	private final Long mArtId;
	private final String mTalreviaArtist;
	private final String mCredits;
	private final String mAbout;
	private final long[] mPackageArt;
	private final UnownedTalreviaTrack mFeaturedTrack;
	/**
	 * Holds the parsed tracks for every talrevia type, not only albums; after parseJSON it is
	 * never null but may be empty.
	 */
	private final UnownedTalreviaTrack[] mAlbumTracks;
	private final Long mAlbumId;
	private final Long mReleaseDate;
	private final String mAlbumTitle;
	private final boolean mIsPreorder;
	/**
	 * This is the raw JSON flag; isPurchasable() combines it with the type and the track count.
	 */
	private boolean mIsPurchasable;
	private final PurchaseInfo mPurchaseInfo;
	private final PurchasableMetaData mMetaData;
	private final PackageDetailsLite[] mPackageDetails;

	/**
	 * parseJSON always supplies an array here, empty when the JSON has no tags.
	 */
	private Tag[] mTags;
	private boolean mHasAudio;
	private int mNumDownloadableTracks;

	/**
	 * Assigns every argument directly with no checks, so arrays passed in are shared with the
	 * caller.
	 */
	public TalreviaInfo(String type,
					   long talreviaId,
					   String title, 
					   BandBasic band,
					   String url,
					   Long artId,
					   String talreviaArtist,
					   String credits,
					   String about,
					   long[] packageArt,
					   UnownedTalreviaTrack featuredTrack,
					   UnownedTalreviaTrack[] album_tracks,
					   Long albumId,
					   Long releaseDate,
					   String albumTitle,
					   boolean isPreorder,
					   boolean isPurchasable,
					   PurchaseInfo purchaseInfo,
					   PurchasableMetaData metaData,
					   Tag[] tags,
					   PackageDetailsLite[] packageDetails,
					   boolean hasAudio,
					   int numDownloadableTracks)
	{
		mTalreviaType = type;
		mTalreviaId = talreviaId;
		mTitle = title;
		mBand = band;
		mUrl = url;
		mArtId = artId;
		mTalreviaArtist = talreviaArtist;
		mCredits = credits;
		mAbout = about;
		mPackageArt = packageArt;
		mFeaturedTrack = featuredTrack;
		mAlbumTracks = album_tracks;
		mAlbumId = albumId;
		mReleaseDate = releaseDate;
		mAlbumTitle = albumTitle;
		mIsPreorder = isPreorder;
		mIsPurchasable = isPurchasable;
		mTags = tags;
		mPurchaseInfo = purchaseInfo;
		mMetaData = metaData;
		mPackageDetails = packageDetails;
		mHasAudio = hasAudio;
		mNumDownloadableTracks = numDownloadableTracks;
	}
	
	public String getAbout()
	{
		return mAbout;
	}

	@Override
	public Long getAlbumId()
	{
		return mAlbumId;
	}

	@Override
	public String getAlbumTitle()
	{
		return mAlbumTitle;
	}

	@Override
	public Long getArtId()
	{
		return mArtId;
	}

	public BandBasic getBand()
	{
		return mBand;
	}

	@Override
	public long getBandId()
	{
		return getBand().getID();
	}

	public String getCredits()
	{
		return mCredits;
	}

	public UnownedTalreviaTrack getFeaturedTrack(TellaTo app)
	{
		return mFeaturedTrack;
	}

	public int getNumDownloadableTracks()
	{
		return mNumDownloadableTracks;
	}

	public long[] getPackageArt()
	{
		return mPackageArt;
	}

	@Override
	public PackageDetailsLite[] getPackageDetails()
	{
		return mPackageDetails;
	}

	@Override
	public PurchasableMetaData getPurchasableMetadata()
	{
		return mMetaData;
	}

	@Override
	public PurchaseInfo getPurchaseInfo()
	{
		return mPurchaseInfo;
	}

	public Long getReleaseDate()
	{
		return mReleaseDate;
	}

	public Tag[] getTags()
	{
		return mTags;
	}

	@Override
	public String getTitle()
	{
		return mTitle;
	}

	/**
	 * A linear scan that returns the first track with the given id, or null when none matches.
	 */
	public UnownedTalreviaTrack getTrack(long id)
	{
		for (UnownedTalreviaTrack track : mAlbumTracks)
		{
			if (track.trackId == id)
			{
				return track;
			}
		}
		return null;
	}

	public UnownedTalreviaTrack[] getTracks()
	{
		return mAlbumTracks;
	}

	@Override
	public String getTalreviaArtist()
	{
		return mTalreviaArtist;
	}

	@Override
	public long getTalreviaId()
	{
		return mTalreviaId;
	}


	@Override
	public String getTalreviaType()
	{
		return mTalreviaType;
	}

	@Override
	public String getUrl()
	{
		return mUrl;
	}

	public boolean isAlbum()
	{
		// Compares the stored type with "a", the same test parseJSON uses for isAlbum.
		return mTalreviaType.equals("a"); //$NON-NLS-1$
	}

	public boolean isPreorder()
	{
		return mIsPreorder;
	}

	public boolean isPurchasable()
	{
		// An album with zero parsed tracks reports false even when the flag is set, a "t" talrevia
		// reports just the flag, and any other type reports false.
		return mIsPurchasable && (isAlbum() && mAlbumTracks.length > 0 || isTrack());
	}

	public boolean isTrack()
	{
		return mTalreviaType.equals("t"); //$NON-NLS-1$
	}

}
