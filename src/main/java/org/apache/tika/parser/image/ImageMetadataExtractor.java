package org.apache.tika.parser.image;

import com.drew.metadata.Directory;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;

import org.apache.tika.metadata.Metadata;

/**
 * Copies the tags that metadata-extractor read into the host's metadata, each under its
 * directory's name and its own name, such as "Exif IFD0:Make".
 */
public class ImageMetadataExtractor {

    private final Metadata metadata;

    // The settings hold nothing yet that changes which tags are copied.
    public ImageMetadataExtractor(Metadata metadata, ImageMetadataConfig config) {
        this.metadata = metadata;
    }

    public void handle(com.drew.metadata.Metadata exif) throws MetadataException {
        for (Directory directory : exif.getDirectories()) {
            for (Tag tag : directory.getTags()) {
                // A tag that can't be described has no value to show.
                String description = tag.getDescription();
                if (description != null) {
                    metadata.set(directory.getName() + ":" + tag.getTagName(), description);
                }
            }
        }
    }
}
