package com.norrovio.www.weatherclock;

/**
 * Serves the dial images that Main writes into getFilesDir(), under the authority
 * "com.norrovio.www.weatherclock.FileProvider" (see the manifest and xml/file_paths).
 */
public class FileProvider extends android.support.v4.content.FileProvider {
}
