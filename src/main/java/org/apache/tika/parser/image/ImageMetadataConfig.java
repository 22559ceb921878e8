package org.apache.tika.parser.image;

import java.io.Serializable;

import org.apache.tika.config.ConfigDeserializer;
import org.apache.tika.config.JsonConfig;
import org.apache.tika.parser.ParseContext;

/**
 * The settings of image metadata extraction. It holds no setting yet, so any key in its JSON is
 * refused as unknown.
 */
public class ImageMetadataConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    public ImageMetadataConfig() {
    }

    /**
     * Returns the settings that the request's context carries for the named component, else
     * the given default.
     */
    public static ImageMetadataConfig resolve(ParseContext context, String name,
                                              ImageMetadataConfig defaultConfig) {
        JsonConfig json = context.getJsonConfig(name);
        return json == null ? defaultConfig
                : ConfigDeserializer.buildConfig(json, ImageMetadataConfig.class);
    }
}
