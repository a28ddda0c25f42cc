import javax.microedition.lcdui.Image;

/**
 * Tile set of a map
 *
 */
public final class ImageItem 
{
    /**
     * Tile set identifier; as a short it holds -32768 to 32767.
     */
    public short id;
    
    // path of the tile set image
    public String imagePath;
    
    // tile set image
    public Image image;
}
