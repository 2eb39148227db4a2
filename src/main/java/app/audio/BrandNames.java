/*
 * Derives every folder display name from one brand string so that they all change together.
 */
package app.audio;

import app.base.BaseConstants;

public abstract class BrandNames extends BaseConstants {
    /**
     * Upper-casing "f" and appending the rest gives "Feelmatic", so clipsName becomes "Feelmatic
     * Clips".
     */
    public static final String brand = "f".toUpperCase() +"eelmatic";

    //used in Files
    public static final String clipsName = brand + " Clips";
    public static final String assetsName = brand + " Assets";
    public static final String videosName = brand + " Videos";
    public static final String imagesName = brand + " Images";
    public static final String recordsName = brand + " Records";
    public static final String speechesName = brand + " Speeches";
}
