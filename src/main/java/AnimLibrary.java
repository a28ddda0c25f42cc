public final class AnimLibrary {
    Animation[] slotAnims;
    String[] slotPaths;
    Animation[] itemAnims;
    String[] itemPaths;
    Animation[] frameAnims;
    String[] framePaths;
    Animation[] effectAnims;
    String[] effectPaths;

    public AnimLibrary(GameScreen screen) {
        String list = GameScreen.canvas.readResourceText("/option/ani.txt");
        slotPaths = parseList(list, "@skill");
        itemPaths = parseList(list, "@role");
        framePaths = parseList(list, "@monster");
        effectPaths = parseList(list, "@organ");
        slotAnims = new Animation[slotPaths.length];
        itemAnims = new Animation[itemPaths.length];
        frameAnims = new Animation[framePaths.length];
        effectAnims = new Animation[effectPaths.length];
    }

    public final Animation getAnim(int type, int layer) {
        switch (layer) {
            case 0:
                if (frameAnims[type] == null) {
                    frameAnims[type] = new Animation(framePaths[type]);
                }
                return frameAnims[type];
            case 1:
                if (itemAnims[type] == null) {
                    itemAnims[type] = new Animation(itemPaths[type]);
                }
                return itemAnims[type];
            case 2:
                if (slotAnims[type] == null) {
                    slotAnims[type] = new Animation(slotPaths[type]);
                }
                return slotAnims[type];
            case 3:
                if (effectAnims[type] == null) {
                    effectAnims[type] = new Animation(effectPaths[type]);
                }
                return effectAnims[type];
        }
        return null;
    }

    public final void releaseAll() {
        for (int i = 0; i < itemAnims.length; i++) {
            if (itemAnims[i] != null) {
                Animation.clearData(itemAnims[i]);
            }
            itemAnims[i] = null;
        }
        for (int i = 0; i < frameAnims.length; i++) {
            if (frameAnims[i] != null) {
                Animation.clearData(frameAnims[i]);
            }
            frameAnims[i] = null;
        }
        for (int i = 0; i < slotAnims.length; i++) {
            if (slotAnims[i] != null) {
                Animation.clearData(slotAnims[i]);
            }
            slotAnims[i] = null;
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
        String key = prefix + "Count=";
        int countKey = 0;
        if ((countKey = text.indexOf(key, countKey)) == -1) return null;
        int nlPos = text.indexOf("\r\n", countKey);
        String countStr = text.substring(text.indexOf("=", countKey) + 1, nlPos);
        int count = Integer.parseInt(countStr);
        if (count == 0) return null;
        String[] result = new String[count];
        for (int i = 0; i < result.length; i++) {
            int eq = text.indexOf("=", text.indexOf("@ani=", nlPos)) + 0;
            nlPos = text.indexOf("\r\n", eq);
            result[i] = text.substring(eq + 1, nlPos);
        }
        return result;
    }
}
