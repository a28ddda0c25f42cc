/**
 * NPC info: one row of the NPC table
 *
 */
public final class RecordInfo 
{
    // index of the NPC animation in the role list
    public int aniId;
    
    public String name;
    public String description;

    public int state;
    /**
     * Starts true, so a newly created NPC counts as alive.
     */
    public boolean alive = true;
}
