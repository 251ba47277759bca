/*
 * Glide ResourceDecoder that treats its source as a File: handles accepts every source, and decode
 * wraps that file in a FileResource without reading it.
 */
package app.loader;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.file.FileResource;

import java.io.File;

/**
 * Loader that accepts any File model and always answers with a FileResource for it.
 */
public class FileModelLoader implements ResourceDecoder {

    @Override
    public Resource decode(Object model, int width, int height, Options options) {
        // Casts before delegating, so a source that is not a File throws ClassCastException here.
        return buildLoadData((File) model, width, height, options);
    }

    @Override
    public boolean handles(Object model, Options options) {
        return handles((File) model, options);
    }

    public boolean handles(File file, Options options) {
        return true;
    }

    /**
     * Width, height and options are ignored, and the file is not opened or read.
     */
    public Resource buildLoadData(File file, int width, int height, Options options) {
        return new FileResource(file);
    }
}
