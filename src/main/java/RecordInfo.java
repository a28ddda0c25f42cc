/**
 * Record info
 *
 */
public final class RecordInfo 
{
    // Index
    public int index;
    
    public String title;
    public String description;

    public int state;
    public boolean alive = true;
}
