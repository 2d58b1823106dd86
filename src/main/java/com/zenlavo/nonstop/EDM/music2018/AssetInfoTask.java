package com.zenlavo.nonstop.EDM.music2018;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file shipped as an asset, given as the descriptor that
 * AssetManager.openFd returned, as MetadataFetchTask reads a remote file's.
 */
final class AssetInfoTask extends MetadataFetchTask {

  AssetInfoTask(final MetadataFetchListener listener) {
    super(listener);
  }

  /** The descriptor is closed once the retriever holds the file. */
  @Override
  void setSource(final MediaMetadataRetriever retriever, final Object source) {
    final AssetFileDescriptor file = (AssetFileDescriptor)source;
    try {
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    } finally {
      try {
        file.close();
      } catch (final IOException e) {
        // Nothing is left to read from it.
      }
    }
  }
}
