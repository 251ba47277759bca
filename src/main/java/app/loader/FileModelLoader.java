package app.loader;

import j1.i_2;
import j1.k_2;

import java.io.File;

import l1.v_2;

/**
 * Loader that accepts any File model and always answers with a FileDataFetcher for it.
 */
public class FileModelLoader implements k_2 {

    @Override
    public v_2 a(Object model, int width, int height, i_2 options) {
        // The model must be a File, or this cast throws ClassCastException.
        return buildLoadData((File) model, width, height, options);
    }

    @Override
    public boolean b(Object model, i_2 options) {
        return handles((File) model, options);
    }

    public boolean handles(File file, i_2 options) {
        return true;
    }

    public v_2 buildLoadData(File file, int width, int height, i_2 options) {
        // Width, height and options are ignored; only the file decides what is fetched.
        return new FileDataFetcher(file);
    }
}
