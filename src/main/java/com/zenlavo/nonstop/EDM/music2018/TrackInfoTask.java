package com.zenlavo.nonstop.EDM.music2018;

import android.os.AsyncTask;

/**
 * The common type of the track-info fetches (HtmlFetchTask, MetadataFetchTask, AssetInfoTask). A
 * screen keeps the running fetch in one field of this type and cancels it through that field; a
 * cancelled fetch calls no listener. Each fetch gives a LoadedTrack on the main thread.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, LoadedTrack> {
}
