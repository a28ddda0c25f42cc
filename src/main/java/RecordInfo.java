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
}
