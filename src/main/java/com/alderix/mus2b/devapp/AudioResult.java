package com.alderix.mus2b.devapp;

/**
 * What a loaded track plays from: the cached file, or the track's URL.
 */
final class AudioResult {
    /**
     * A file path or a URL; AudioService hands either one to setDataSource.
     */
    final String path;

    AudioResult(String path) {
        this.path = path;
    }
}
