import javax.microedition.lcdui.Image;

/**
 * Image item
 *
 */
public final class ImageItem 
{
    public short style;
    
    // UI labels
    public String label;
    
    // image of UI
    public Image icon;
}
