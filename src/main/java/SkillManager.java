/*
 * Holds the skill table as static state loaded from a text resource and answers queries on it:
 * lookups by index or by (rank, rankId), prerequisite and root walks, learnability checks, detail
 * text and drawing of the skill panel. load() must run before any other method, since every query
 * reads the skills array and skillCount it fills. Prerequisites are stored as rankIds one rank up,
 * so findSkill(rank - 1, needId) is the step every tree walk takes. Icons come from one image,
 * loaded on first use from the path read by load and shared by drawTree and drawIcon.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillManager
{
    /**
     * All entries read by load(), indexed by their id; only the first skillCount entries carry
     * rank, rankId and prerequisite data, and findSkill and getChild search only those.
     */
    private static SceneInfo[] skills ;

    /**
     * Shared icon sheet, loaded on first draw from iconPath and reused afterwards; iconPath is set
     * by load().
     */
    private static Image iconImage ;
    private static String iconPath ;
    public static int skillCount ;
    /**
     * Icon tile numbers for the left block of the panel, indexed [column][row]: two columns of
     * four rows, tiles 0 to 7.
     */
    private static int[][] leftIcons = { { 0, 1, 2, 3 }, { 4, 5, 6, 7 } };
    /**
     * Icon tile numbers for the right block, two columns of three rows, tiles 8 to 13.
     */
    private static int[][] rightIcons = { { 8, 9, 10 }, { 11, 12, 13 } };
    /**
     * Indexes into role.skills matching leftIcons cell by cell; they interleave across columns, so
     * cell [1][2] shows tile 6 but the level of skill 9.
     */
    private static int[][] leftIndexes = { { 0, 4, 8, 12 }, { 1, 5, 9, 13 } };
    /**
     * Skill indexes for the right block, paired with rightIcons the same way: cell [0][1] shows
     * tile 9 but the level of skill 6.
     */
    private static int[][] rightIndexes = { { 2, 6, 10 }, { 3, 7, 11 } };
    
    
    /**
     * Returns the pixel distance from skill id2 to skill id1 in the tree layout: x is the
     * difference of their root rankIds and y the difference of their ranks, each times 50.
     * Example: roots at rankId 2 and 0 and ranks 3 and 1 give {100, 100}.
     */
    public static int[] getOffset(int id1,int id2)
    {
         int offset[] = new int[2];
         
         
         SceneInfo s1 = getSkill(id1);
         SceneInfo s2 = getSkill(id2);
         
         offset[0] = (findRootRank(id1) - findRootRank(id2))*50;
         offset[1] = (s1.rank - s2.rank)*50;
         
         return offset;
    }
    
    public static void drawTree(Hero role, int selectedId, Graphics g,
	    int drawX, int drawY, int clipWidth, int clipHeight, int[] cursorPos)
    {
 
        // Centre the panel on the screen; every icon position below is relative to this corner.
        int x = (GameScreen.canvas.screenWidth-GameMenu.panelWidth)/2;
        int y = (GameScreen.canvas.screenHeight-GameMenu.panelHeight)/2;
	
        if( iconImage == null)
        {
            iconImage = RenderHelper.loadImage(iconImage,iconPath);
        }
        
        // Left block: columns 40 px apart, rows 22 px apart, and each level number is drawn 13 px
        // right of its 16 px icon.
        for (int q = 0; q < 2; q++)
        { // 左边
            for (int i = 0; i < 4; i++)
            {
                RenderHelper.drawTiledRegion(g, SkillManager.iconImage, x+27 + q * 40, y+42 + i * 22,
			16, 16, leftIcons[q][i]); // 绘制图标
                if (role.skills[leftIndexes[q][i]] != null) 
                {
                    // The digit style is (level - 1) / 3, so levels 1 to 3 use style 0, levels 4
                    // to 6 style 1, and so on.
                    RenderHelper.drawDigitString(g, x+27 + q * 40 + 13, y+42 + i * 22,new StringBuffer(String.valueOf(role.skills[leftIndexes[q][i]].level)).toString(),(role.skills[leftIndexes[q][i]].level-1)/3, true);
                }
            }
        }
        // Right block starts at x + 112 with its columns 35 px apart.
        for (int j = 0; j < 2; j++) 
        { // 右边
            for (int i = 0; i < 3; i++) 
            {
                RenderHelper.drawTiledRegion(g, SkillManager.iconImage, x+112 + j * 35, y+42 + i * 22,
			16, 16, rightIcons[j][i]); // 绘制图标
                if (role.skills[rightIndexes[j][i]] != null) 
                {
                    RenderHelper.drawDigitString(g, x+112 + j * 35 + 13, y+42 + i * 22,new StringBuffer(String.valueOf(role.skills[rightIndexes[j][i]].level)).toString(), (role.skills[rightIndexes[j][i]].level-1)/3, true);
                }
            }
        }
        
        // Tree pass: each main skill is placed relative to cursorPos, where the selected skill
        // sits, 50 px per root column and 25 px per rank.
        SceneInfo s1 = getSkill(selectedId);
        for (int cur = 0; cur < skillCount; cur++) 
        {
           // Clip to the 112 by 79 tree viewport at drawX, drawY; the clip is set again for every
           // skill.
           g.setClip(drawX,drawY,112,79);
           SceneInfo s2 = getSkill(cur);
            int skillX = cursorPos[0] + (findRootRank(cur) - findRootRank(selectedId)) * 50;
            int skillY = cursorPos[1] + (s2.rank - s1.rank) * 25;
            
            // Color for prerequisite links: red, switched to yellow when the hero holds that
            // prerequisite at its minLevel; with several prerequisites the last one decides the
            // color left set.
            if(s2.needIds != null )
            {
	            for (int i = 0; i < s2.needIds.length; i++) 
	            {
	               SceneInfo  function = findSkill(s2.rank - 1,s2.needIds[i]);
	               g.setColor(0xFF0000);
	               if (role.skills[function.id] != null
	                           && role.skills[function.id].level >= function.minLevel)
	               {
	                   g.setColor(0xFFE400);
	               }
	            }
           }

            // 选择可见区域内技能的颜色
            if (RenderHelper.rectsOverlap(drawX,drawY,112,79, skillX,skillY,20,20))
            {
                // Only skills whose 20 by 20 box overlaps the viewport get a node color: green if
                // learned, else yellow if canLearn allows it, else red; the learned check runs
                // last so it overrides the other two.
                boolean canUpgrade = canLearn(role, cur);
                if (canUpgrade) 
                {
                    g.setColor(0xffff00);
                } 
                else 
                {
                    g.setColor(0xff0000);
                }
                if (role.skills[cur] != null)
                {
                    g.setColor(0x00ff00);
                }

            }
        }
    }

    public static boolean canLearn(Hero role,int id) 
    {
        // True when the skill has no prerequisites or the hero holds every prerequisite at or
        // above that prerequisite's minLevel; the first missing or too-low prerequisite returns
        // false at once.
        SceneInfo skill = getSkill(id);
        if (skill.needIds == null)
        { // 没有任何前置
            return true;
        }
        SceneInfo up = null;      
        for (int i = 0; i < skill.needIds.length; i++) 
        {
            up = findSkill(skill.rank - 1,skill.needIds[i]);
            if (role.skills[up.id] == null
                    || role.skills[up.id].level < up.minLevel) 
            { // 需要的某等级属性未达到
                return false;
            }
        }
        return true;
    }

    /** 描述技能信息 */
    public static String describe(Hero role,SceneInfo skill) 
    {
        // Builds the detail text for skill as one string with inline markup characters; sections
        // come in fixed order: name, intro, learned state or level, requirements, then passive
        // bonuses or active cost.
        StringBuffer sb = new StringBuffer("$");
        //主要信息
        sb.append(skill.name);
        sb.append("/&");
        sb.append("$技能详情");
        sb.append("&");
        sb.append("$");
        sb.append(skill.intro);
        sb.append("/&");
        sb.append("*状态 :");
        sb.append("/&");
        
        
        if (role.skills[skill.id] == null) 
        {
            sb.append("$未修炼 ");
            sb.append("/&");
        } 
        else 
        {
            sb.append("$等级  /");
            sb.append(role.skills[skill.id].level);
            sb.append("&");
        }
        
        // Requirements are listed only for rank above 0 and for unlearned skills other than ids 6,
        // 7, 10 and 11; each entry shows the prerequisite's name and minLevel, looked up one rank
        // up.
        if(skill.rank != 0)
        {
            if (role.skills[skill.id] == null &&
            		skill.id != 6&&skill.id != 10&&skill.id != 7&&skill.id != 11) 
            {
                sb.append("$修炼要求:");              
                for (int i = 0; i < skill.needIds.length; i++) 
                {
                    sb.append("  ");
                    sb.append("/");
                    sb.append('#');                         
                    sb.append(findSkill(skill.rank - 1,skill.needIds[i]).name);
                    sb.append("/");                  
                    sb.append(" Lv ");
                    sb.append(findSkill(skill.rank - 1,skill.needIds[i]).minLevel);
                }
                sb.append("&");
            }
        }

        // A type of -1 marks a passive skill, whose bonuses are listed only when costType is 0.
        if (skill.type == -1)         // 被动技能
        { 
            sb.append("$被动技能 ");
            sb.append("/&");
                if (skill.costType == 0) 
                {
	                // hurtBonus[0] and hurtBonus[1] each hold a stat code from 0 to 6, with -1
	                // meaning unused; hurtBonus[2] is the percentage per level. Example: level 3
	                // with hurtBonus[2] = 5 shows 15%.
	                for (int i = 0; i < 2; i++) 
	                {
	                    if (skill.hurtBonus[i] != -1) 
	                    {
	                        switch (skill.hurtBonus[i]) 
	                        {
	                        case 0:
	                            sb.append("$增加血量：/");
	                            break;
	                        case 1:
	                            sb.append("$增加魔量：/");
	                            break;
	                        case 2:
	                            sb.append("$物理攻击力：/");
	                            break;
	                        case 3:
	                            sb.append("$物理防御力：/");
	                            break;
	                        case 4:
	                            sb.append("$魔法攻击力：/");
	                            break;
	                        case 5:
	                            sb.append("$魔法防御力：/");
	                            break;
	                        case 6:
	                            sb.append("$敏捷：/");
	                            break;
	                        }
	                        if (role.skills[skill.id] != null) 
	                        {
	                            sb.append(role.skills[skill.id].level* skill.hurtBonus[2]);
	                            sb.append("%");
	                            sb.append("&");
	                        } else 
	                        {
	                            sb.append(" ???? ");
	                        }
	                    }
	                }
                }
        }
        else                 // 主动技能
        { 
            sb.append("$主动技能   ");
            
            sb.append("  消耗");
            // A costType of 0 labels the cost as health and any other value as mana; the amount is
            // shown only once the skill is learned and is read from the hero's own skill entry.
            if (skill.costType == 0) 
            {
                sb.append("血量 : /");
                sb.append("  ");
            }
            else 
            {
                sb.append("魔力 : /");
                sb.append("  ");
            }
            if (role.skills[skill.id] != null)
            {
                sb.append(role.skills[skill.id].cost);
            }
            else
            {
                sb.append(" ???? ");
            }
        }
        
        return sb.toString();
    }


    // 根据技能id,找到同系技能树对应的根技能
    private static int findRootRank(int id) 
    {
        // Walks prerequisites up to a skill that has none and returns its rankId, which serves as
        // the tree column. With one prerequisite it follows that one; with more it follows
        // needIds[1], the same choice getPrerequisite makes.
        SceneInfo skill = SkillManager.getSkill(id);
        while (skill.needIds != null) 
        {
            if (skill.needIds.length == 1) 
            {
                skill = findSkill(skill.rank - 1,skill.needIds[0]);
            } else {
                skill = findSkill(skill.rank - 1,skill.needIds[1]);
            }
        }
        return skill.rankId;
    }

     public static void drawIcon(int id,Graphics g,int x,int y)
     {
         // Draws the 16 by 16 icon tile s.imageId at x, y, loading the sheet first if no draw has
         // done so yet.
         if(iconImage == null)
         {
             iconImage = RenderHelper.loadImage(iconImage,iconPath);
         }
         SceneInfo s = getSkill(id);
         RenderHelper.drawTiledRegion(g, iconImage, x,y,16,16,s.imageId);
     }
     
	public static void load() 
	{
	    
	    // Parses /option/magic.txt front to back with one cursor: each value is found by searching
	    // for its @key, then the '=' after it, and ends at the next '|' or CRLF, so the keys must
	    // appear in exactly this order for each entry.
	    int cursor = 0 ;
	    String str = GameScreen.canvas.readResourceText("/option/magic.txt");
	    
	    cursor = str.indexOf("@imgSrc=",cursor);
	    cursor = str.indexOf("=",cursor);
	    iconPath = str.substring(cursor + 1,str.indexOf("|", cursor));
	    
	    cursor = str.indexOf("@count=", cursor);
	    cursor = str.indexOf("=", cursor);
	    int number = Integer.parseInt(str.substring(cursor+1,str.indexOf("\r\n",cursor)));
	    
	    cursor = str.indexOf("@maincount=", cursor);
	    cursor = str.indexOf("=", cursor);
	    skillCount = Integer.parseInt(str.substring(cursor+1,str.indexOf("\r\n",cursor)));
	    // temp counts down so that only the first skillCount entries read imgID, liml, rank,
	    // rankid and the prerequisite fields; later entries go straight to aniID.
	    int temp = skillCount;
	    skills = new SceneInfo[number];
	    for(int i = 0 ; i<skills.length;i++)
	    {
	        SceneInfo s = new SceneInfo();
	        s.id =i;
	        cursor = str.indexOf("@magic=", cursor);
	        cursor = str.indexOf("=", cursor);
	        s.name = str.substring(cursor+1,str.indexOf("|",cursor));
	        cursor = str.indexOf("@sort", cursor);
	        cursor = str.indexOf("=", cursor);
	        String st =str.substring(cursor+1,str.indexOf("|",cursor));
	        // Only the literal F clears sorted; any other value leaves the field as SceneInfo
	        // initialised it.
	        if(st.equals("F"))
	        {
	            s.sorted = false;
	        }
	        if(temp>0)
	        {
                temp--;
    	        cursor = str.indexOf("@imgID=", cursor);
    	        cursor = str.indexOf("=", cursor);
    	        s.imageId = Integer.parseInt(str.substring(cursor+1,str.indexOf("|",cursor)));
    	        
    	        cursor = str.indexOf("@liml=", cursor);
    	        cursor = str.indexOf("=", cursor);
    	        s.minLevel = Integer.parseInt(str.substring(cursor+1,str.indexOf("|",cursor)));
    	        
    	        cursor = str.indexOf("@rank=", cursor);
    	        cursor = str.indexOf("=", cursor);
    	        s.rank = Integer.parseInt(str.substring(cursor+1,str.indexOf("|",cursor)));
    	        
    	        cursor = str.indexOf("@rankid=", cursor);
    	        cursor = str.indexOf("=", cursor);
    	        s.rankId = Integer.parseInt(str.substring(cursor+1,str.indexOf("|",cursor)));
    	        
    	        cursor = str.indexOf("@needcount=", cursor);
    	        cursor = str.indexOf("=", cursor);
    	        int num = Integer.parseInt(str.substring(cursor+1,str.indexOf("|",cursor)));
    	        // A needcount of 0 leaves needIds null, which is how every tree walk recognises a
    	        // root skill.
    	        if(num !=0)
    	        {
    	            s.needIds = new int[num];
        	        cursor = str.indexOf("@needID=", cursor);
        	        cursor = str.indexOf("=", cursor);
        	        // needID holds num rankIds from the previous rank, split into ints by
        	        // RenderHelper.splitInts.
        	        s.needIds = RenderHelper.splitInts(str.substring(cursor+1,str.indexOf("|",cursor)),num);
    	        }  	        
	        }
	        cursor = str.indexOf("@aniID=", cursor);
	        cursor = str.indexOf("=", cursor);
	        s.aniId = (byte)Integer.parseInt(str.substring(cursor+1,str.indexOf("|",cursor)));
	        
	        cursor = str.indexOf("@type=", cursor);
	        cursor = str.indexOf("=", cursor);
	        s.type = Integer.parseInt(str.substring(cursor+1,str.indexOf("|",cursor)));
	        
	        cursor = str.indexOf("@area=", cursor);
	        cursor = str.indexOf("=", cursor);
	        s.area = Integer.parseInt(str.substring(cursor+1,str.indexOf("|",cursor)));
	        
	        cursor = str.indexOf("@hurt=", cursor);
	        cursor = str.indexOf("=", cursor);
	        s.hurt = Integer.parseInt(str.substring(cursor+1,str.indexOf("|",cursor)));
	        
	        cursor = str.indexOf("@effect=", cursor);
	        cursor = str.indexOf("=", cursor);
            s.effect = Integer.parseInt(str.substring(cursor+1,str.indexOf("|",cursor)));
	        
	        
	      
	        cursor = str.indexOf("@fuhurt=", cursor);
	        cursor = str.indexOf("=", cursor);
	        // The number of values parsed is the length of the existing hurtBonus array, so
	        // SceneInfo must already have created it.
	        s.hurtBonus = RenderHelper.splitInts(str.substring(cursor+1,str.indexOf("|",cursor)),s.hurtBonus.length);
	        
	        cursor = str.indexOf("@cost=", cursor);
	        cursor = str.indexOf("=", cursor);
            s.cost = Integer.parseInt(str.substring(cursor+1,str.indexOf("|",cursor)));
	        
	        
	        cursor = str.indexOf("@costtype=", cursor);
	        cursor = str.indexOf("=", cursor);
            s.costType = Integer.parseInt(str.substring(cursor+1,str.indexOf("|",cursor)));
	        
            
	        cursor = str.indexOf("@delay=", cursor);
	        cursor = str.indexOf("=", cursor);
	        s.delay = Integer.parseInt(str.substring(cursor+1,str.indexOf("|",cursor)));
	        
	        cursor = str.indexOf("@intro=", cursor);
	        cursor = str.indexOf("=", cursor);
	        // intro runs to the end of the line rather than to a '|', so it may itself contain
	        // '|'.
	        s.intro = str.substring(cursor+1,str.indexOf("\r\n",cursor));
	        
	        skills[i] = s;

	    }
	    
	}
	
	public static SceneInfo getSkill(int index)
	{
		// Returns null for an index outside the array instead of throwing.
		if (index < 0 || index >= skills.length)
			return null;
		else
			return skills[index];
	}
	
	public static SceneInfo getChild(SceneInfo s)
	{
	    // Returns the first main skill, in array order, one rank deeper that lists s.rankId among
	    // its prerequisites, or null if there is none.
	    for(int i = 0 ;i<skillCount;i++)
	    {
	        if(skills[i].rank == s.rank+1 && skills[i].needIds != null)
	        {
	            for(int j = 0;j<skills[i].needIds.length;j++)
	            {
	                if(skills[i].needIds[j] == s.rankId)
	                    return skills[i];
	            }
	        }
	    }
	    return null;
	}
	
	 public static SceneInfo getPrerequisite(SceneInfo skill)
     {
	     // Returns the prerequisite findRootRank follows: the only one, or needIds[1] when there
	     // are several; a root skill or an empty needIds array gives null.
	     if(skill.needIds == null)
	         return null;
	     else if(skill.needIds.length == 1)
	     {
	         return findSkill(skill.rank - 1,skill.needIds[0]);
	     }
	     else if(skill.needIds.length > 1)
	     {
	         return findSkill(skill.rank - 1,skill.needIds[1]);
	     }
	     else
	         return null;
     }
	 
	 public static SceneInfo findSkill(int rank,int rankId)
	 {
	     // Linear search of the main skills for a rank and rankId pair; negative arguments or no
	     // match give null, and with duplicates the lowest index wins.
	     if(rank <0 || rankId < 0)
	         return null;
	 
	     for(int i = 0 ; i<skillCount;i++)
	     {
	         if(skills[i].rank == rank && skills[i].rankId == rankId)
	         {
	             return skills[i];
	         }
	     }
	     
	     return null;
	 }
}
