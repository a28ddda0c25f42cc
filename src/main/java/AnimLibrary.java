/**
 * Keeps lazily built Animation objects in four groups (skill, role, monster and organ), with their
 * file paths read from /option/ani.txt. The constructor parses that text once into four path
 * arrays and gives each cache array the same length. getAnim builds an Animation the first time a
 * group and index are asked for, then returns that same object. releaseAll calls clearData on
 * cached role, monster and skill entries and nulls those slots, so the next getAnim builds them
 * again.
 */
public final class AnimLibrary {
    Animation[] skillAnims;
    String[] skillPaths;
    Animation[] roleAnims;
    String[] rolePaths;
    Animation[] monsterAnims;
    String[] monsterPaths;
    Animation[] organAnims;
    String[] organPaths;

    public AnimLibrary(GameScreen screen) {
        // The constructor reads the length of every parsed array, so the text must hold all four
        // Count keys, each with a count above zero; otherwise parseList returns null.
        String list = GameScreen.canvas.readResourceText("/option/ani.txt");
        skillPaths = parseList(list, "@skill");
        rolePaths = parseList(list, "@role");
        monsterPaths = parseList(list, "@monster");
        organPaths = parseList(list, "@organ");
        skillAnims = new Animation[skillPaths.length];
        roleAnims = new Animation[rolePaths.length];
        monsterAnims = new Animation[monsterPaths.length];
        organAnims = new Animation[organPaths.length];
    }

    /**
     * variant picks the group (0 monster, 1 role, 2 skill, 3 organ) and type indexes its path
     * array; any other variant returns null.
     */
    public final Animation getAnim(int type, int variant) {
        switch (variant) {
            case 0:
                if (monsterAnims[type] == null) {
                    monsterAnims[type] = new Animation(monsterPaths[type]);
                }
                return monsterAnims[type];
            case 1:
                if (roleAnims[type] == null) {
                    roleAnims[type] = new Animation(rolePaths[type]);
                }
                return roleAnims[type];
            case 2:
                if (skillAnims[type] == null) {
                    skillAnims[type] = new Animation(skillPaths[type]);
                }
                return skillAnims[type];
            case 3:
                if (organAnims[type] == null) {
                    organAnims[type] = new Animation(organPaths[type]);
                }
                return organAnims[type];
        }
        return null;
    }

    /**
     * The organ cache is left untouched here.
     */
    public final void releaseAll() {
        for (int i = 0; i < roleAnims.length; i++) {
            if (roleAnims[i] != null) {
                Animation.clearData(roleAnims[i]);
            }
            roleAnims[i] = null;
        }
        for (int i = 0; i < monsterAnims.length; i++) {
            if (monsterAnims[i] != null) {
                Animation.clearData(monsterAnims[i]);
            }
            monsterAnims[i] = null;
        }
        for (int i = 0; i < skillAnims.length; i++) {
            if (skillAnims[i] != null) {
                Animation.clearData(skillAnims[i]);
            }
            skillAnims[i] = null;
        }
    }

    /**
     * Parse a counted list of entries from a "key=value" config string.
     *
     * Input format (text):
     *   prefixCount=N\r\n
     *   @ani=path1\r\n  @ani=path2\r\n ...
     *
     * @param text   the full text to parse
     * @param prefix the prefix name to look for
     * @return       an array of strings, or null if not found or the count is zero
     */
    static String[] parseList(String text, String prefix) {
        // For prefix "@skill" the key is "@skillCount=", so
        // "@skillCount=2\r\n@ani=a.ani\r\n@ani=b.ani\r\n" gives count 2 and the entries a.ani and
        // b.ani.
        String key = prefix + "Count=";
        int countKey = 0;
        if ((countKey = text.indexOf(key, countKey)) == -1) return null;
        int nlPos = text.indexOf("\r\n", countKey);
        String countStr = text.substring(text.indexOf("=", countKey) + 1, nlPos);
        int count = Integer.parseInt(countStr);
        if (count == 0) return null;
        String[] result = new String[count];
        for (int i = 0; i < result.length; i++) {
            // Each entry is the next "@ani=" after the previous line end, so a group's entries
            // must follow its count line in order; the value runs from after that '=' up to the
            // next \r\n.
            int eq = text.indexOf("=", text.indexOf("@ani=", nlPos)) + 0;
            nlPos = text.indexOf("\r\n", eq);
            result[i] = text.substring(eq + 1, nlPos);
        }
        return result;
    }
}
