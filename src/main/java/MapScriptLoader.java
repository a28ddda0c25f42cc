/*
 * Reads a map's text script and turns it into game objects, flags and event scripts on the shared
 * GameScreen. loadMap loads the resource, sets the map name, the town flag with its music, and the
 * leaf and bird flags, then walks the phase blocks and hands each one that applies to
 * parseSection. parseSection dispatches on '#' keys: it appends areas, monsters, bird rows, units,
 * boxes and NPCs to the screen's collections, leaves out objects listed in deletedObjects or
 * openedChests, moves units listed in movedObjects, and passes event blocks to parseEvent.
 * parseEvent builds one Vector per event, whose tail is one Command per action line from
 * parseAction, and appends it to game.events. parseAction maps an action name to a Command tagged
 * with a numeric opcode and, through currentEventId and actionIndex, records GOTOEND positions in
 * gotoTable. The phase loop and every while loop that scans repeated records stop once
 * GameCanvas.enabled is false.
 */
import java.util.Vector;

/**
 * Keeps parse state that outlives one call: gotoTable, filled across many events, and the id and
 * action counter of the event being parsed, which parseEvent sets and parseAction reads.
 */
public final class MapScriptLoader {
    /**
     * Screen whose collections (areas, monsters, units, boxes, npcs, npcMarks, events, birds) and
     * flags receive everything parsed; this class appends to them and never clears them, so a
     * caller must empty them before loading another map.
     */
    private GameScreen game;

    /**
     * One slot per event id, indexed by currentEventId, holding the action position where that
     * event's GOTOEND appeared; event ids that reach GOTOEND must stay below 100 to fit, and only
     * column 0 is used.
     */
    int[][] gotoTable = new int[100][1];

    /**
     * Id of the event parseEvent is building, read by parseAction's GOTOEND branch; parseEvent
     * sets it before its deleted and done checks, so it can hold the id of an event that was then
     * skipped.
     */
    int currentEventId = 0;
    /**
     * Number of parseAction calls for the current event: parseEvent resets it to 0 and every call
     * adds one, unknown names that give null included; the extra screen-effect command that
     * parseEvent inserts before a STAGECHANGE is not counted.
     */
    private int actionIndex = 0;

    /**
     * Only stores the screen; nothing is read or parsed until loadMap is called.
     */
    public MapScriptLoader(GameScreen game) {
        this.game = game;

    }

    /**
     * Applies map id's script in a fixed order: map name, town flag and music, leaf and bird
     * flags, then the phase blocks in script order. A missing or empty resource returns before
     * anything changes; a false GameCanvas.enabled stops at the next phase header and keeps
     * whatever was already applied.
     */
    public final void loadMap(int id) {
        StringBuffer path;
        (path = new StringBuffer("/maps/")).append(new StringBuffer(String.valueOf(id)).append("jb.txt").toString());
        String script;
        // A null or empty script ends the load before the name, town flag, music or any object is
        // touched, so the previous map's values stay in place.
        if ((script = GameScreen.canvas.readResourceText(path.toString())) == null || script.equals("")) {
            return;
        }
        int position = 0;
        // The name runs from just after the first '=' that follows @name up to the next CRLF; the
        // name line must end in CRLF, since a missing one makes lineEnd -1 and substring throws.
        if ((position = script.indexOf("@name", 0)) != -1) {
            // position now points at the first character of the name, and the @city search below
            // starts from here.
            position = script.indexOf("=", position) + 1;
            int lineEnd = script.indexOf("\r\n", position);
            this.game.currentMapName = script.substring(position, lineEnd);
        } else {
            // Without @name the map gets a null name rather than keeping the previous map's name.
            this.game.currentMapName = null;
        }

        // Only the presence of @city matters. When @name is absent position is -1, which
        // String.indexOf treats as 0, so the whole script is searched.
        if ((position = script.indexOf("@city", position)) == -1) {
            GameScreen.canvas.inTown = false;
            // Music changes only when musicEnabled: track 1 plays outside towns and track 0 in
            // towns, both with -1 as the second argument.
            if (GameScreen.musicEnabled) {
                GameScreen.musicPlayer.play((byte) 1, -1);
            }
        } else {
            GameScreen.canvas.inTown = true;
            if (GameScreen.musicEnabled) {
                GameScreen.musicPlayer.play((byte) 0, -1);
            }
        }

        position = script.indexOf("@light", 0);
        position = script.indexOf("@piaoling", 0);
        // The flag is reset before each check, so a previous map's setting never carries over;
        // leaves stay off unless @piaoling appears anywhere in the script.
        this.game.leavesOff = true;
        if (position != -1) {
            this.game.leavesOff = false;
        }

        // Birds follow the same rule with @openbird. position keeps this index, so the first
        // @phase search below starts at the @openbird marker, or at the start of the script when
        // the marker is absent (-1 is treated as 0).
        position = script.indexOf("@openbird", 0);
        this.game.birdsOff = true;
        if (position != -1) {
            this.game.birdsOff = false;
        }

        // phase headers look like "@phaseAllStart" or "@phase<task>set<stage|Over>Start"
        do {
            // Index of the current header, then reused as the index of its @phaseEnd marker.
            int phaseStart;
            // Checked before each header, so turning the canvas off abandons the load between
            // phases.
            if (!GameCanvas.enabled) {
                return;
            }

            // No further @phase header means every phase has been handled and the load is done.
            if ((phaseStart = script.indexOf("@phase", position)) == -1) {
                break;
            }

            // The first 'e' at or after the header is the last letter of "@phase", so phaseStart
            // lands on the phase name; for "@phase3set2Start" the name read up to "Start" is
            // "3set2".
            phaseStart = script.indexOf("e", phaseStart) + 1;
            String phaseName;
            // The All phase applies on every load, whatever the task progress.
            if ((phaseName = script.substring(phaseStart, script.indexOf("Start", phaseStart))).equals("All")) {
                // The body starts one past the header's CR, on its LF, and runs up to the next
                // @phaseEnd; parseSection finds keys by '#', so the leading LF does not matter.
                position = script.indexOf("\r\n", phaseStart) + 1;
                phaseStart = script.indexOf("@phaseEnd", position);
                this.parseSection(script.substring(position, phaseStart));
                // Restarting one past the @phaseEnd index keeps that marker, which also begins
                // with "@phase", from being read as the next header.
                position = phaseStart + 1;
                // The first applied phase moves the screen from the loading state to the map
                // state; continue in a do-while jumps to the always-true test, so scanning goes on
                // either way.
                if (GameScreen.state != GameScreen.STATE_LOADING) {
                    continue;
                }

                this.game.setState(GameScreen.STATE_MAP, false);
            } else {
                // Splits "<task>set<stage>": for "3set2" taskIndex becomes 3 and taskStage 2; for
                // "3setOver" taskStage stays -1. A non-numeric task or stage makes parseInt throw.
                int taskIndex = phaseName.indexOf("set");
                taskIndex = Integer.parseInt(phaseName.substring(0, taskIndex));
                int taskStage = -1;
                if (!phaseName.substring(phaseName.indexOf("set") + 3, phaseName.length()).equals("Over")) {
                    taskStage = Integer.parseInt(phaseName.substring(phaseName.indexOf("set") + 3, phaseName.length()));
                }

                // The body bounds are found whether or not the phase applies, so a skipped phase
                // is stepped over as a whole.
                position = script.indexOf("\r\n", phaseStart) + 1;
                phaseStart = script.indexOf("@phaseEnd", position);
                // An Over phase applies only once the task entry is finished; a numbered phase
                // applies only while the entry is unfinished and at exactly that stage. For
                // "3set2" with entry 3 at stage 2 and unfinished, the body is parsed; at stage 1,
                // or once finished, it is skipped and only an Over phase can apply.
                if ((taskStage == -1 && MenuData.entries[taskIndex].finished)
                        || MenuData.entries[taskIndex].stage == taskStage && !MenuData.entries[taskIndex].finished) {
                    this.parseSection(script.substring(position, phaseStart));
                    // As with All, only the first applied phase changes the state; later phases
                    // find it already past loading.
                    if (GameScreen.state == GameScreen.STATE_LOADING) {
                        this.game.setState(GameScreen.STATE_MAP, false);
                    }
                }

                // Advances past this @phaseEnd whether the phase was applied or not.
                position = phaseStart + 1;
            }
        } while (true);
    }

    /**
     * Handles each '#' key in a phase body; unrecognised keys are passed over and the scan moves
     * on to the next '#'. Monsters and units take their list size as their index, and boxes count
     * their records, so the order of records in the script fixes those indices.
     */
    private void parseSection(String data) {
        int index = 0;
        // Shared search cursor inside the current block; some branches also reuse it to hold a
        // count or a parsed number.
        int skipIndex = 0;

        // Label that lets the deleted-object checks abandon the current block and resume the '#'
        // scan.
        sections:
        while (GameCanvas.enabled && (index = data.indexOf("#", index)) != -1) {
            // The key is the text after '#' up to that line's CRLF; for "#monster" it is
            // "monster". index is left just after the '#'.
            String key = data.substring(++index, data.indexOf("\r\n", index));
            if (key.equals("rectArea")) {
                index = data.indexOf("\r\n", index) + 1;
                // Area fields end in CRLF, unlike the '|' records in the other blocks, and each
                // tag is searched from the start of the block, so its first occurrence wins.
                String rect = data.substring(index, data.indexOf("@rectEnd", index));
                skipIndex = rect.indexOf("@id");
                skipIndex = rect.indexOf("=", skipIndex) + 1;
                int value = Integer.parseInt(rect.substring(skipIndex, rect.indexOf("\r\n", skipIndex)));
                int s = game.deletedObjects.size();

                // Drops the area when deletedObjects holds {current stage, 1, id}; kind 1 is also
                // the type rect events pass to parseEvent. continue sections resumes the '#' scan
                // from the start of this block.
                for (int i = 0; i < s; i++) {
                    int[] data1;
                    if ((data1 = (int[]) game.deletedObjects.elementAt(i))[0] == GameScreen.stage && data1[1] == 1
                            && data1[2] == value) {
                        continue sections;
                    }
                }

                skipIndex = rect.indexOf("@x");
                skipIndex = rect.indexOf("=", skipIndex) + 1;

                int elements = Integer.parseInt(rect.substring(skipIndex, rect.indexOf("\r\n", skipIndex)));
                skipIndex = rect.indexOf("@y");
                skipIndex = rect.indexOf("=", skipIndex) + 1;

                int rectY = Integer.parseInt(rect.substring(skipIndex, rect.indexOf("\r\n", skipIndex)));
                skipIndex = rect.indexOf("@width");
                skipIndex = rect.indexOf("=", skipIndex) + 1;

                int width = Integer.parseInt(rect.substring(skipIndex, rect.indexOf("\r\n", skipIndex)));
                skipIndex = rect.indexOf("@height");
                skipIndex = rect.indexOf("=", skipIndex) + 1;

                int height = Integer.parseInt(rect.substring(skipIndex, rect.indexOf("\r\n", skipIndex)));
                skipIndex = rect.indexOf("@dir");
                skipIndex = rect.indexOf("=", skipIndex) + 1;

                int dir = Integer.parseInt(rect.substring(skipIndex, rect.indexOf("\r\n", skipIndex)));
                // elements carries the @x value; the area is appended with id, position, size and
                // dir exactly as read.
                Rect area;
                (area = new Rect()).id = value;
                area.x = elements;
                area.y = rectY;
                area.width = width;
                area.height = height;
                area.dir = dir;
                game.areas.addElement(area);
            } else if (key.equals("rectEventS")) {
                // Rect events are event type 1; the body runs from the next line up to the
                // rectEventE marker.
                index = data.indexOf("\r\n", index) + 1;
                this.parseEvent(data.substring(index, data.indexOf("rectEventE", index)), 1);
            } else if (key.equals("monster")) {
                // Without +1 the block starts at the CR, which is harmless because records are
                // found by their @ tags.
                index = data.indexOf("\r\n", index);
                int searchFrom = 0;
                // Each monster record is '|'-terminated and must list @id, @level, @x, @y, @dir in
                // that order, because each tag is searched after the previous one.
                String str2 = data.substring(index, data.indexOf("monsterEnd", index));
                while (GameCanvas.enabled && (skipIndex = str2.indexOf("@id", searchFrom)) != -1) {
                    skipIndex = str2.indexOf("=", skipIndex) + 1;
                    int value = Integer.parseInt(str2.substring(skipIndex, str2.indexOf("|", skipIndex)));
                    skipIndex = str2.indexOf("@level", skipIndex);
                    skipIndex = str2.indexOf("=", skipIndex) + 1;

                    int level = Integer.parseInt(str2.substring(skipIndex, str2.indexOf("|", skipIndex)));
                    skipIndex = str2.indexOf("@x", skipIndex);
                    skipIndex = str2.indexOf("=", skipIndex) + 1;

                    int monsterX = Integer.parseInt(str2.substring(skipIndex, str2.indexOf("|", skipIndex)));

                    skipIndex = str2.indexOf("@y", skipIndex);
                    skipIndex = str2.indexOf("=", skipIndex) + 1;

                    int mY = Integer.parseInt(str2.substring(skipIndex, str2.indexOf("|", skipIndex)));
                    skipIndex = str2.indexOf("@dir", skipIndex);
                    // searchFrom moves past @dir's '=' so the next @id search starts beyond this
                    // record.
                    searchFrom = str2.indexOf("=", skipIndex) + 1;

                    int dir = Integer.parseInt(str2.substring(searchFrom, str2.indexOf("|", searchFrom)));

                    // The index argument is the list size before adding, so the first monster in
                    // the map is 0 and the next 1; setAnim gets the script's dir with 0 and -1.
                    Monster monster;
                    (monster = new Monster(this.game, value, this.game.monsters.size(), monsterX, mY, level))
                            .setAnim(dir, 0, -1);
                    game.monsters.addElement(monster);
                }
            } else if (key.equals("bird")) {
                index = data.indexOf("\r\n", index);
                int searchFrom = 0;
                int birdIndex = 0;
                String str1 = data.substring(index, data.indexOf("birdEnd", index));
                // Bird records fill game.birds from row 0 in script order as {@bird_x, @bird_y,
                // @birdaction}; value and level hold the x and y. There must not be more records
                // than rows, or the row index runs past the array.
                while (GameCanvas.enabled && (skipIndex = str1.indexOf("@bird_x", searchFrom)) != -1) {
                    skipIndex = str1.indexOf("=", skipIndex) + 1;
                    int value = Integer.parseInt(str1.substring(skipIndex, str1.indexOf("|", skipIndex)));

                    skipIndex = str1.indexOf("@bird_y", skipIndex);
                    skipIndex = str1.indexOf("=", skipIndex) + 1;

                    int level = Integer.parseInt(str1.substring(skipIndex, str1.indexOf("|", skipIndex)));
                    skipIndex = str1.indexOf("@birdaction", skipIndex);
                    searchFrom = str1.indexOf("=", skipIndex) + 1;

                    int action = Integer.parseInt(str1.substring(searchFrom, str1.indexOf("|", searchFrom)));
                    game.birds[birdIndex][0] = value;
                    game.birds[birdIndex][1] = level;
                    game.birds[birdIndex][2] = action;
                    birdIndex++;
                }
            } else if (key.equals("organ")) {
                index = data.indexOf("\r\n", index);
                int searchFrom = 0;
                String organs = data.substring(index, data.indexOf("organEnd", index));

                // Each organ record starts with @id, whose value is not read; the @type search
                // starts one past that '@', which anchors it to this record.
                while (GameCanvas.enabled && (skipIndex = organs.indexOf("@id", searchFrom)) != -1) {
                    skipIndex = organs.indexOf("@type", skipIndex + 1);
                    skipIndex = organs.indexOf("=", skipIndex) + 1;

                    int type = Integer.parseInt(organs.substring(skipIndex, organs.indexOf("|", skipIndex)));
                    skipIndex = organs.indexOf("@x", skipIndex);
                    skipIndex = organs.indexOf("=", skipIndex) + 1;

                    int organX = Integer.parseInt(organs.substring(skipIndex, organs.indexOf("|", skipIndex)));
                    skipIndex = organs.indexOf("@y", skipIndex);
                    skipIndex = organs.indexOf("=", skipIndex) + 1;

                    int organY = Integer.parseInt(organs.substring(skipIndex, organs.indexOf("|", skipIndex)));
                    int[] condition = null;
                    skipIndex = organs.indexOf("@condition", skipIndex);
                    searchFrom = organs.indexOf("=", skipIndex) + 1;
                    String conditionText;
                    // An empty @condition value leaves conditionIds null; any other text goes
                    // through RenderHelper.parseIntList.
                    if (!(conditionText = organs.substring(searchFrom, organs.indexOf("|", searchFrom))).equals(""))
                        condition = RenderHelper.parseIntList(conditionText);

                    // The unit's index is units.size() before adding, the same number movedObjects
                    // entries use to find it.
                    Unit unit = new Unit(this.game, this.game.units.size(), type, organX, organY);
                    int savedCount = this.game.movedObjects.size();

                    // The first movedObjects entry {stage, unit index, x, y} matching this map and
                    // unit replaces the script position; without a match the unit stays where the
                    // script puts it.
                    for (int i = 0; i < savedCount; i++) {
                        int[] saved;
                        if ((saved = (int[]) this.game.movedObjects.elementAt(i))[0] == GameScreen.stage
                                && saved[1] == this.game.units.size()) {
                            unit.posX = saved[2];
                            unit.posY = saved[3];
                            break;
                        }
                    }

                    // The animation is set with 0, 0, -1 whatever the script says, and the
                    // condition is attached before the unit is appended.
                    unit.setAnim(0, 0, -1);
                    unit.conditionIds = condition;
                    this.game.units.addElement(unit);
                }
            } else if (key.equals("box")) {
                index = data.indexOf("\r\n", index);
                int index1 = 0;
                // boxIndex counts every box record, opened or not, so a box keeps the same index
                // across loads and openedChests entries {stage, boxIndex} stay valid.
                int boxIndex = 0;
                String str2 = data.substring(index, data.indexOf("boxEnd", index));

                // Box records must list @x, @y, @type, @tid, @count in that order; value and mY
                // hold the x and y.
                while (GameCanvas.enabled && (skipIndex = str2.indexOf("@x", index1)) != -1) {
                    skipIndex = str2.indexOf("=", skipIndex) + 1;
                    int value = Integer.parseInt(str2.substring(skipIndex, str2.indexOf("|", skipIndex)));
                    skipIndex = str2.indexOf("@y", skipIndex);
                    skipIndex = str2.indexOf("=", skipIndex) + 1;
                    int mY = Integer.parseInt(str2.substring(skipIndex, str2.indexOf("|", skipIndex)));
                    skipIndex = str2.indexOf("@type", skipIndex);
                    skipIndex = str2.indexOf("=", skipIndex) + 1;

                    int type = Integer.parseInt(str2.substring(skipIndex, str2.indexOf("|", skipIndex)));
                    skipIndex = str2.indexOf("@tid", skipIndex);
                    skipIndex = str2.indexOf("=", skipIndex) + 1;

                    int itemId = Integer.parseInt(str2.substring(skipIndex, str2.indexOf("|", skipIndex)));
                    skipIndex = str2.indexOf("@count", skipIndex);
                    index1 = str2.indexOf("=", skipIndex) + 1;
                    int count = Integer.parseInt(str2.substring(index1, str2.indexOf("|", index1)));
                    boolean available = true;
                    // skipIndex is reused here as the number of openedChests entries to scan.
                    skipIndex = this.game.openedChests.size();

                    int i;
                    int[] saved;
                    for (i = 0; i < skipIndex; i++) {
                        if ((saved = (int[]) this.game.openedChests.elementAt(i))[0] == GameScreen.stage
                                && saved[1] == boxIndex) {
                            available = false;
                            break;
                        }
                    }

                    // An opened box is left out, but boxIndex below still advances past it.
                    if (available) {
                        // Boxes are created with 2 and the @x and @y position; @type goes into
                        // value and @tid into itemId.
                        Box box;
                        (box = new Box(2, value, mY)).value = type;
                        box.itemId = itemId;
                        box.index = boxIndex;
                        box.count = count;
                        this.game.boxes.addElement(box);
                    }

                    boxIndex++;
                }
            } else if (key.equals("npcState")) {
                index = data.indexOf("\r\n", index) + 1;
                // NPC fields end in CRLF like rect areas. The block runs to @npcEnd and @id is
                // read first.
                String rect = data.substring(index, data.indexOf("@npcEnd", index));
                skipIndex = rect.indexOf("@id");
                skipIndex = rect.indexOf("=", skipIndex) + 1;
                int value = Integer.parseInt(rect.substring(skipIndex, rect.indexOf("\r\n", skipIndex)));
                int s = this.game.deletedObjects.size();
                // Drops the NPC when deletedObjects holds {stage, 0, id}; kind 0 is also the type
                // npc events use.
                for (int i = 0; i < s; i++) {
                    int[] data1;
                    if ((data1 = (int[]) this.game.deletedObjects.elementAt(i))[0] == GameScreen.stage && data1[1] == 0
                            && data1[2] == value) {
                        continue sections;
                    }
                }
                // @type is optional and defaults to 1; when it is absent skipIndex becomes -1, and
                // the @x search from -1 starts at 0.
                int type = 1;
                skipIndex = rect.indexOf("@type", skipIndex);
                if (skipIndex != -1) {
                    skipIndex = rect.indexOf("=", skipIndex) + 1;
                    type = Integer.parseInt(rect.substring(skipIndex, rect.indexOf("\r\n", skipIndex)));
                }
                skipIndex = rect.indexOf("@x", skipIndex);
                skipIndex = rect.indexOf("=", skipIndex) + 1;
                int elements = Integer.parseInt(rect.substring(skipIndex, rect.indexOf("\r\n", skipIndex)));
                skipIndex = rect.indexOf("@y", skipIndex);
                skipIndex = rect.indexOf("=", skipIndex) + 1;

                int npcY = Integer.parseInt(rect.substring(skipIndex, rect.indexOf("\r\n", skipIndex)));
                skipIndex = rect.indexOf("@dir", skipIndex);
                skipIndex = rect.indexOf("=", skipIndex) + 1;

                int dir = Integer.parseInt(rect.substring(skipIndex, rect.indexOf("\r\n", skipIndex)));
                // An optional @tm value is stored as {id, tm} in npcMarks; skipIndex is reused to
                // hold the number.
                skipIndex = rect.indexOf("@tm", skipIndex);
                if (skipIndex != -1) {
                    skipIndex = rect.indexOf("=", skipIndex) + 1;
                    skipIndex = Integer.parseInt(rect.substring(skipIndex, rect.indexOf("\r\n", skipIndex)));
                    int[] counter = new int[] { value, skipIndex };
                    this.game.npcMarks.addElement(counter);
                }

                // The animation id comes from ArrayStore.entries at the NPC id, narrowed to byte,
                // so the id must be a valid index there; the NPC id, position and type follow,
                // with 0 last.
                MovingActor actor;
                (actor = new MovingActor(this.game, (byte) ArrayStore.entries[value].aniId, value, elements, npcY, type,
                        0)).setAnim(dir, 0, -1);
                // Only the presence of @walk matters; its value is never read.
                if (rect.indexOf("@walk") != -1)
                    actor.moving = true;
                this.game.npcs.addElement(actor);
            } else if (key.equals("npcEventS")) {
                // Npc events are event type 0, ending at the npcEventE marker.
                index = data.indexOf("\r\n", index) + 1;
                this.parseEvent(data.substring(index, data.indexOf("npcEventE", index)), 0);
            } else if (key.equals("conEventS")) {
                // Con events are event type 2, ending at the conEventE marker; only this type can
                // carry a condition in parseEvent.
                index = data.indexOf("\r\n", index) + 1;
                this.parseEvent(data.substring(index, data.indexOf("conEventE", index)), 2);
            }
        }
    }

    /**
     * Builds one event Vector and appends it to game.events unless the event is deleted or already
     * done. Layout: [0] type text, [1] id text, [2] beid text, [3] an int[3] condition for type 2
     * events other than ids 0 and 3, otherwise "1" or "0", then one entry per action line.
     */
    private void parseEvent(String data, int eventType) {
        int index = 0;
        int position = 0;
        Vector event;
        (event = new Vector()).addElement(new StringBuffer(String.valueOf(eventType)).toString());
        // The first @id in the block is the event id, ending at CRLF.
        index = data.indexOf("@id");
        index = data.indexOf("=", index) + 1;
        int eventId = Integer.parseInt(data.substring(index, data.indexOf("\r\n", index)));
        // Set here so GOTOEND lines in this event write gotoTable at this id.
        this.currentEventId = eventId;
        int count = this.game.deletedObjects.size();

        // A deletedObjects entry {stage, event type, id} suppresses the event before anything else
        // is read.
        for (int i = 0; i < count; i++) {
            int[] entry;
            if ((entry = (int[]) this.game.deletedObjects.elementAt(i))[0] == GameScreen.stage && entry[1] == eventType
                    && entry[2] == eventId) {
                return;
            }
        }

        event.addElement(new StringBuffer(String.valueOf(eventId)).toString());
        position = data.indexOf("@beid", index);
        position = data.indexOf("=", position) + 1;
        // @beid is searched after the @id value, and the event is skipped when
        // RenderHelper.containsPair finds the current stage with this beid in game.doneEvents.
        int beid = Integer.parseInt(data.substring(position, data.indexOf("\r\n", position)));
        event.addElement(new StringBuffer(String.valueOf(beid)).toString());
        if (RenderHelper.containsPair(GameScreen.stage, beid, this.game.doneEvents)) {
            return;
        }

        // The condition is {@type, @id, @count}, each ending at '|'. @type and @count are searched
        // from the start of the block; @id is searched after the @type value, so the event's own
        // @id line is not read again.
        if (eventType == 2 && eventId != 0 && eventId != 3) {
            int[] condition = new int[3];
            data.indexOf("@condition", position);
            position = data.indexOf("@type");
            position = data.indexOf("=", position) + 1;
            condition[0] = Integer.parseInt(data.substring(position, data.indexOf("|", position)));
            position = data.indexOf("@id", position);
            position = data.indexOf("=", position) + 1;
            condition[1] = Integer.parseInt(data.substring(position, data.indexOf("|", position)));
            position = data.indexOf("@count");
            position = data.indexOf("=", position) + 1;
            condition[2] = Integer.parseInt(data.substring(position, data.indexOf("|", position)));
            event.addElement(condition);
        } else if (data.indexOf("@auto") == -1) {
            event.addElement("1");
        } else {
            event.addElement("0");
        }

        // Action numbering restarts for each event, so gotoTable values are positions within one
        // event.
        this.actionIndex = 0;

        // Each action sits on an @eid line; position only moves forward, so actions keep their
        // script order.
        while (GameCanvas.enabled && (position = data.indexOf("@eid", position)) != -1) {
            // Skips the four characters of "@eid" and the one after them, so line starts at the
            // action name and runs to CRLF.
            position += 5;
            String line;
            if ((line = data.substring(position, data.indexOf("\r\n", position))).indexOf("STAGECHANGE") != -1) {
                // a stage change is preceded by a screen effect with a random even mode
                int roll = RenderHelper.randomInt(10);
                // roll - roll % 2 rounds the roll down to an even number, for example 7 gives 6;
                // 19 is the opcode EFFECTSCREEN also builds, and this command is added ahead of
                // the stage change itself.
                event.addElement(new Command((roll - roll % 2), 19));
            }

            // Added even when parseAction returns null, for GOTOEND or an unknown name, so the
            // action positions line up with actionIndex apart from the inserted screen effect.
            event.addElement(this.parseAction(line));
        }

        // Events are appended in script order, after every action line has been parsed.
        this.game.events.addElement(event);
    }

    private Command parseAction(String content) {
        int fromIndex = 0;
        Command command = null;
        // The name is the text before the first '|', for example "WAIT" in "WAIT|@a=30|".
        String substring = content.substring(0, content.indexOf("|"));
        int index;
        if (substring.equals("STAGECHANGE")) {
            // Reads the target map, x, y and dir, each searched from the start of the line; the
            // Command gets opcode 0.
            index = content.indexOf("@map");
            index = content.indexOf("=", index) + 1;

            int map = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            index = content.indexOf("@x");
            index = content.indexOf("=", index) + 1;

            int x = Integer.parseInt(content.substring(index, content.indexOf("|", index)));

            index = content.indexOf("@y");
            index = content.indexOf("=", index) + 1;

            int y = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            index = content.indexOf("@dir");
            index = content.indexOf("=", index) + 1;

            int dir = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            command = new Command(map, x, y, dir, 0);
        } else if (substring.equals("GAMBLING")) {
            // No arguments are read.
            command = new Command(68);
        } else if (substring.equals("EFFECTSCREEN")) {
            // @a is optional; without it the effect mode is -1.
            index = content.indexOf("@a");
            int a = -1;
            if (index != -1) {
                index = content.indexOf("=", index) + 1;
                a = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            }
            command = new Command(a, 19);
        } else if (substring.equals("MANUI")) {
            // Same optional @a as EFFECTSCREEN with default -1, opcode 59.
            index = content.indexOf("@a");
            int a = -1;
            if (index != -1) {
                index = content.indexOf("=", index) + 1;
                a = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            }
            command = new Command(a, 59);
        } else if (substring.equals("FONTSHOW")) {
            // @str is taken as written up to the next '|', so the shown text cannot contain '|'.
            index = content.indexOf("@type");
            index = content.indexOf("=", index) + 1;
            int type = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            index = content.indexOf("@str");
            index = content.indexOf("=", index) + 1;
            substring = content.substring(index, content.indexOf("|", index));
            command = new Command(substring, type, 69);
        } else if (substring.equals("GETTASK")) {
            // Task id only, opcode 1.
            index = content.indexOf("@taskID");
            index = content.indexOf("=", index) + 1;
            int taskID = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            command = new Command(taskID, 1);
        } else if (substring.equals("ADDEXP")) {
            // The @a value is the experience amount, opcode 54.
            index = content.indexOf("@a");
            index = content.indexOf("=", index) + 1;
            int exp = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            command = new Command(exp, 54);
        } else if (substring.equals("COLOR")) {
            command = new Command(55);
        } else if (substring.equals("SETTASK")) {
            // Task id and stage, opcode 3.
            index = content.indexOf("@taskID");
            index = content.indexOf("=", index) + 1;
            int taskID = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            index = content.indexOf("@stage");
            index = content.indexOf("=", index) + 1;
            int stage = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            command = new Command(taskID, stage, 3);
        } else if (substring.equals("PLAYMUSIC")) {
            // Music type and loop value are passed as read, opcode 60.
            index = content.indexOf("@type");
            index = content.indexOf("=", index) + 1;
            int type = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            index = content.indexOf("@loop");
            index = content.indexOf("=", index) + 1;
            int loop = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            command = new Command(type, loop, 60);
        } else if (substring.equals("CLEANHINT")) {
            // The @type value is passed as read, opcode 61.
            index = content.indexOf("@type");
            index = content.indexOf("=", index) + 1;
            int type = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            command = new Command(type, 61);
        } else if (substring.equals("KEYPRESSED")) {
            // Each key number becomes a bit: "3" gives 1 << 3 = 8, and "3&5" gives 8 | 32 = 40.
            // Only one '&' is handled; the text after it must be a single number.
            index = content.indexOf("@a");
            index = content.indexOf("=", index) + 1;
            substring = content.substring(index, content.indexOf("|", index));
            int a;
            if ((index = substring.indexOf("&")) == -1) {
                a = 1 << Integer.parseInt(substring);
            } else {
                int a1 = 1 << Integer.parseInt(substring.substring(0, index));
                int a2 = 1 << Integer.parseInt(substring.substring(index + 1, substring.length()));
                a = a1 | a2;
            }
            command = new Command(a, 52);
        } else if (substring.equals("KEYRELEASED")) {
            command = new Command(53);
        } else if (substring.equals("GETKEY")) {
            // The @set text is handed to RenderHelper.splitInts with 5, along with the key index
            // and the hint text.
            index = content.indexOf("@key");
            index = content.indexOf("=", index) + 1;
            int keyIndex = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            index = content.indexOf("@hint");
            index = content.indexOf("=", index) + 1;
            String hint = content.substring(index, content.indexOf("|", index));
            index = content.indexOf("@set");
            index = content.indexOf("=", index) + 1;
            substring = content.substring(index, content.indexOf("|", index));
            command = new Command(keyIndex, hint, RenderHelper.splitInts(substring, 5), 67);
        } else if (substring.equals("MOVIE")) {
            // Height -1 becomes half the screen height plus one, -2 a quarter plus one; with a
            // 320-pixel screen that is 161 or 81. Other values pass unchanged.
            index = content.indexOf("@high");
            index = content.indexOf("=", index) + 1;
            int high = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            index = content.indexOf("@speed");
            index = content.indexOf("=", index) + 1;
            int speed = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            if (high == -1) {
                high = GameScreen.canvas.screenHeight / 2;
                high++;
            } else if (high == -2) {
                high = GameScreen.canvas.screenHeight / 4;
                high++;
            }
            command = new Command(high, speed, 47);
        } else if (substring.equals("OVERTASK")) {
            // Task id only, opcode 20; GIVEUPTASK below reads the same tag with opcode 37.
            index = content.indexOf("@taskID");
            index = content.indexOf("=", index) + 1;
            int taskID = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            command = new Command(taskID, 20);

        } else if (substring.equals("GIVEUPTASK")) {
            index = content.indexOf("@taskID");
            index = content.indexOf("=", index) + 1;
            int taskID = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            command = new Command(taskID, 37);
        } else if (substring.equals("REINIT")) {
            // No arguments are read.
            command = new Command(2);
        } else if (substring.equals("SPEAK")) {
            // @return is a presence flag whose value is not read; the speaker number and text are
            // passed with it.
            index = content.indexOf("@man");
            index = content.indexOf("=", index) + 1;
            int man = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            index = content.indexOf("@str");
            index = content.indexOf("=", index) + 1;
            substring = content.substring(index, content.indexOf("|", index));
            boolean returns = false;
            if ((index = content.indexOf("@return")) != -1) {
                returns = true;
            }
            command = new Command(returns, substring, man, 4);
        } else if (substring.equals("SMS")) {
            // The @costid value is passed as read, opcode 45.
            index = content.indexOf("@costid");
            index = content.indexOf("=", index) + 1;
            int costId = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            command = new Command(costId, 45);
        } else if (substring.equals("SENCELAYOUT")) {
            // @src is read only when @isbg is present, and @islapin only when that source is
            // non-empty; otherwise the source stays null and lapin -1.
            boolean isBackground = false;
            if ((index = content.indexOf("@isbg")) != -1) {
                isBackground = true;
            }

            substring = null;
            int lapin;
            if (isBackground && (index = content.indexOf("@src")) != -1) {
                lapin = content.indexOf("=", index) + 1;
                substring = content.substring(lapin, content.indexOf("|", lapin));
            }

            lapin = -1;
            if (substring != null && !substring.equals("")
                    && (index = content.indexOf("@islapin")) != -1) {
                int valueStart = content.indexOf("=", index) + 1;
                lapin = Integer.parseInt(content.substring(valueStart, content.indexOf("|", valueStart)));
            }

            command = new Command(isBackground, substring, lapin, 5);
        } else if (substring.equals("GOTOEVENT")) {
            // The @beid value is the target event, opcode 6.
            index = content.indexOf("@beid");
            index = content.indexOf("=", index) + 1;
            int eventID = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            command = new Command(eventID, 6);
        } else if (substring.equals("DELEVENT")) {
            // @map is optional and defaults to GameScreen.stage at parse time, not when the
            // command runs.
            index = content.indexOf("@beid");
            index = content.indexOf("=", index) + 1;
            int eventID = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            int mapId = GameScreen.stage;
            if ((index = content.indexOf("@map")) != -1) {
                index = content.indexOf("=", index) + 1;
                mapId = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            }
            command = new Command(eventID, mapId, 7);
        } else if (substring.equals("RECEVENT")) {
            // Unlike DELEVENT, @map is required here.
            index = content.indexOf("@beid");
            index = content.indexOf("=", index) + 1;
            int eventID = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            index = content.indexOf("@map");
            index = content.indexOf("=", index) + 1;
            int mapId = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            command = new Command(eventID, mapId, 25);
        } else if (substring.equals("MOVESCREEN")) {
            // -1 means the screen centre and -99 the player's position, both resolved now; with a
            // 240-pixel-wide screen x = -1 becomes 120.
            index = content.indexOf("@x");
            index = content.indexOf("=", index) + 1;
            int x = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            index = content.indexOf("@y");
            index = content.indexOf("=", index) + 1;

            int y = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            if (x == -1) {
                x = GameScreen.canvas.screenWidth / 2;
            } else if (x == -99) {
                x = this.game.player.posX;
            }

            if (y == -1) {
                y = GameScreen.canvas.screenHeight / 2;
            } else if (y == -99) {
                y = this.game.player.posY;
            }

            index = content.indexOf("@speed");
            index = content.indexOf("=", index) + 1;
            int speed = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            command = new Command(x, y, speed, 8);
        } else if (substring.equals("FOCUSSCREEN")) {
            // Speaker number and speed, opcode 10.
            index = content.indexOf("@man");
            index = content.indexOf("=", index) + 1;
            int man = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            index = content.indexOf("@speed");
            index = content.indexOf("=", index) + 1;
            int speed = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            command = new Command(man, speed, 10);
        } else if (substring.equals("NPCMOVE")) {
            // Repeats per @man record with @x, @y, @dir; the +1 after each tag search only moves
            // past its '@'. Positions use the same -1 and -99 rules as MOVESCREEN.
            int cursor = 0;
            Vector moves = new Vector(3);

            int moveX;
            int moveY;
            int[] move;
            while (GameCanvas.enabled && (cursor = content.indexOf("@man", cursor)) != -1) {
                cursor = content.indexOf("=", cursor) + 1;
                int man = Integer.parseInt(content.substring(cursor, content.indexOf("|", cursor)));
                cursor = content.indexOf("@x", cursor) + 1;
                cursor = content.indexOf("=", cursor) + 1;
                moveX = Integer.parseInt(content.substring(cursor, content.indexOf("|", cursor)));
                cursor = content.indexOf("@y", cursor) + 1;
                cursor = content.indexOf("=", cursor) + 1;

                moveY = Integer.parseInt(content.substring(cursor, content.indexOf("|", cursor)));
                cursor = content.indexOf("@dir", cursor) + 1;
                cursor = content.indexOf("=", cursor) + 1;
                int dir = Integer.parseInt(content.substring(cursor, content.indexOf("|", cursor)));
                if (moveX == -1) {
                    moveX = GameScreen.canvas.screenWidth / 2;
                } else if (moveX == -99) {
                    moveX = this.game.player.posX;
                }

                if (moveY == -1) {
                    moveY = GameScreen.canvas.screenHeight / 2;
                } else if (moveY == -99) {
                    moveY = this.game.player.posY;
                }

                move = new int[] { man, moveX, moveY, dir };
                moves.addElement(move);
            }

            // Copies the records into a table in script order; with no records the table has zero
            // rows rather than being null.
            int[][] table = new int[moves.size()][4];
            int i = 0;
            while (true) {
                if (i >= table.length) {
                    command = new Command(table, 9);
                    break;
                }
                table[i] = (int[]) moves.elementAt(i);
                i++;
            }
        } else if (substring.equals("NPCACTION")) {
            // Repeats per @npc record as {npc, action, loop}, copied into a table the same way as
            // NPCMOVE, opcode 49.
            int cursor = 0;
            Vector actions = new Vector(3);

            int i;
            int action;
            while (GameCanvas.enabled && (cursor = content.indexOf("@npc", cursor)) != -1) {
                cursor = content.indexOf("=", cursor) + 1;
                int npc = Integer.parseInt(content.substring(cursor, content.indexOf("|", cursor)));
                cursor = content.indexOf("@action", cursor) + 1;
                cursor = content.indexOf("=", cursor) + 1;
                action = Integer.parseInt(content.substring(cursor, content.indexOf("|", cursor)));
                cursor = content.indexOf("@loop", cursor) + 1;
                cursor = content.indexOf("=", cursor) + 1;
                int loop = Integer.parseInt(content.substring(cursor, content.indexOf("|", cursor)));
                int[] entry = new int[] { npc, action, loop };
                actions.addElement(entry);
            }

            int[][] table = new int[actions.size()][3];
            i = 0;

            while (true) {
                if (i >= table.length) {
                    command = new Command(table, 49);
                    break;
                }

                table[i] = (int[]) actions.elementAt(i);
                i++;
            }
        } else if (substring.equals("GOTOSHOP")) {
            // The @a value is passed as the shop item type, opcode 11.
            index = content.indexOf("@a");
            index = content.indexOf("=", index) + 1;
            int itemType = Integer.parseInt(content.substring(index, content.indexOf("|", index)));

            command = new Command(itemType, 11);
        } else if (substring.equals("GOTOPET")) {
            // GOTOPET and GOTOEQUIP below read no arguments.
            command = new Command(50);
        } else if (substring.equals("GOTOEQUIP")) {
            command = new Command(51);
        } else if (substring.equals("SELEVENT")) {
            // @a gives the option count, then each option needs an @str followed by an @beid;
            // "@a=2" reads two texts and two target ids. A count of 0 gives empty arrays.
            index = content.indexOf("@a");
            int valueStart = content.indexOf("=", index) + 1;
            int valueEnd = content.indexOf("|", valueStart);

            int optionCount = Integer.parseInt(content.substring(valueStart, valueEnd));
            String[] options = new String[optionCount];
            int[] targets = new int[optionCount];

            for (int i = 0; i < optionCount; i++) {
                index = content.indexOf("@str", valueStart);
                index = content.indexOf("=", index) + 1;
                options[i] = content.substring(index, content.indexOf("|", index));
                valueStart = content.indexOf("@beid", index);
                valueStart = content.indexOf("=", valueStart) + 1;
                valueEnd = content.indexOf("|", valueStart);
                targets[i] = Integer.parseInt(content.substring(valueStart, valueEnd));
            }

            // re-parses the last value read; the result is not used
            Integer.parseInt(content.substring(valueStart, valueEnd));
            command = new Command(options, targets, 12);
        } else if (substring.equals("ISHAVEITEM")) {
            // @type, @id, an optional @count defaulting to 1, then two @beid values; each is
            // searched after the previous value, so this order is required.
            index = content.indexOf("@type");
            index = content.indexOf("=", index) + 1;

            int type = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            index = content.indexOf("@id", index);
            index = content.indexOf("=", index) + 1;
            int id = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            int amount = 1;
            if (content.indexOf("@count", index) != -1) {
                index = content.indexOf("@count", index);
                index = content.indexOf("=", index) + 1;
                amount = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            }

            index = content.indexOf("@beid", index);
            index = content.indexOf("=", index) + 1;
            int beID1 = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            index = content.indexOf("@beid", index);
            index = content.indexOf("=", index) + 1;
            int beID2 = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            command = new Command(type, id, amount, beID1, beID2, 13);
        } else if (substring.equals("LOSTITEM")) {
            // Same fields as ISHAVEITEM without the @beid pair, opcode 15; GETITEM below uses
            // opcode 17.
            index = content.indexOf("@type");
            index = content.indexOf("=", index) + 1;
            int type = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            index = content.indexOf("@id", index);
            index = content.indexOf("=", index) + 1;
            int id = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            int amount = 1;
            // When @count is absent index becomes -1, which nothing reads afterwards, and amount
            // stays 1.
            if ((index = content.indexOf("@count", index)) != -1) {
                index = content.indexOf("@count", index);
                index = content.indexOf("=", index) + 1;
                amount = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            }
            command = new Command(type, id, amount, 15);
        } else if (substring.equals("GETITEM")) {
            index = content.indexOf("@type");
            index = content.indexOf("=", index) + 1;
            int type = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            index = content.indexOf("@id", index);
            index = content.indexOf("=", index) + 1;
            int id = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            int amount = 1;
            if ((index = content.indexOf("@count", index)) != -1) {
                index = content.indexOf("@count", index);
                index = content.indexOf("=", index) + 1;
                amount = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            }
            command = new Command(type, id, amount, 17);
        } else if (substring.equals("ISHAVESW")) {
            // The two @beid values are read in order, @sw and @camp from the line start; the
            // Command receives camp first and sw last.
            index = content.indexOf("@beid");
            index = content.indexOf("=", index) + 1;

            int beID1 = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            index = content.indexOf("@beid", index);
            index = content.indexOf("=", index) + 1;
            int beID2 = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));

            index = content.indexOf("@sw");
            index = content.indexOf("=", index) + 1;
            int sw = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));

            index = content.indexOf("@camp");
            index = content.indexOf("=", index) + 1;
            int camp = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));

            command = new Command(camp, beID1, beID2, sw, 62);
        } else if (substring.equals("ISHAVEMONEY")) {
            // Two @beid values then @money from the line start, opcode 14.
            index = content.indexOf("@beid");
            index = content.indexOf("=", index) + 1;

            int beID1 = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            index = content.indexOf("@beid", index);
            index = content.indexOf("=", index) + 1;
            int beID2 = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            index = content.indexOf("@money");
            index = content.indexOf("=", index) + 1;
            int money = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            command = new Command(beID1, beID2, money, 14);
        } else if (substring.equals("NOKEYTIME")) {
            // The @a value is passed as a time, opcode 58.
            index = content.indexOf("@a");
            index = content.indexOf("=", index) + 1;
            int time = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            command = new Command(time, 58);
        } else if (substring.equals("ISHAVELEVEL")) {
            // @level comes first in the line but last in the Command, after the two @beid values.
            index = content.indexOf("@level");
            index = content.indexOf("=", index) + 1;

            int level = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            index = content.indexOf("@beid", index);
            index = content.indexOf("=", index) + 1;
            int beID1 = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            index = content.indexOf("@beid", index);
            index = content.indexOf("=", index) + 1;
            int beID2 = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            command = new Command(beID1, beID2, level, 56);
        } else if (substring.equals("ISKILL")) {
            // @count is searched from the line start, so in a line with several @count tags the
            // first one is read.
            index = content.indexOf("@monster");
            index = content.indexOf("=", index) + 1;

            int monster = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            index = content.indexOf("@count");
            index = content.indexOf("=", index) + 1;
            int count = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            index = content.indexOf("@beid", index);
            index = content.indexOf("=", index) + 1;
            int beID1 = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            index = content.indexOf("@beid", index);
            index = content.indexOf("=", index) + 1;
            int beID2 = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            command = new Command(monster, beID1, beID2, count, 48);
        } else if (substring.equals("ISSMS")) {
            // Two @beid values then @costid, opcode 46.
            index = content.indexOf("@beid");
            index = content.indexOf("=", index) + 1;

            int beID1 = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            index = content.indexOf("@beid", index);
            index = content.indexOf("=", index) + 1;
            int beID2 = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            index = content.indexOf("@costid");
            index = content.indexOf("=", index) + 1;
            int costId = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            command = new Command(beID1, beID2, costId, 46);
        } else if (substring.equals("LOSTMONEY")) {
            // Money amount, opcode 16; GETMONEY below uses 18.
            index = content.indexOf("@money");
            index = content.indexOf("=", index) + 1;

            int money = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            command = new Command(money, 16);
        } else if (substring.equals("GETMONEY")) {
            index = content.indexOf("@money");
            index = content.indexOf("=", index) + 1;

            int money = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            command = new Command(money, 18);
        } else if (substring.equals("LOSTSW")) {
            // @sw and @camp, opcode 64; ADDSW below reads the same tags with opcode 63.
            index = content.indexOf("@sw");
            index = content.indexOf("=", index) + 1;

            int sw = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            index = content.indexOf("@camp");
            index = content.indexOf("=", index) + 1;
            int camp = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));

            command = new Command(sw, camp, 64);
        } else if (substring.equals("ADDSW")) {
            index = content.indexOf("@sw");
            index = content.indexOf("=", index) + 1;

            int sw = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            index = content.indexOf("@camp");
            index = content.indexOf("=", index) + 1;
            int camp = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));

            command = new Command(sw, camp, 63);
        } else if (substring.equals("GAMEHINT")) {
            // @str is read up to '|' just like FONTSHOW, with opcode 21.
            index = content.indexOf("@type");
            index = content.indexOf("=", index) + 1;

            int type = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            index = content.indexOf("@str");
            index = content.indexOf("=", index) + 1;
            substring = content.substring(index, content.indexOf("|", index));
            command = new Command(substring, type, 21);
        } else if (substring.equals("SETMOTION")) {
            // A count of 0 or less leaves motions null, and no pairs are read. Each pair is @man
            // then @a, searched on from the previous pair.
            index = content.indexOf("@count");
            index = content.indexOf("=", index) + 1;

            int count = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            int[][] motions = null;
            if (count > 0) {
                motions = new int[count][2];
            }

            for (int i = 0; i < count; i++) {
                int valueStart = content.indexOf("@man", index);
                valueStart = content.indexOf("=", valueStart) + 1;
                fromIndex = content.indexOf("|", valueStart);
                motions[i][0] = Integer.parseInt(content.substring(valueStart, fromIndex));
                index = content.indexOf("@a", valueStart);
                index = content.indexOf("=", index) + 1;
                fromIndex = content.indexOf("|", index);
                motions[i][1] = Integer.parseInt(content.substring(index, fromIndex));
            }

            command = new Command(motions, 22);
        } else if (substring.equals("DELVECTOR")) {
            // target is {map, type, id}, the same layout as the deletedObjects entries {stage,
            // kind, id} checked in parseSection; the first argument is null.
            index = content.indexOf("@type");
            index = content.indexOf("=", index) + 1;

            int type = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            index = content.indexOf("@id", index);
            index = content.indexOf("=", index) + 1;
            int id = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            index = content.indexOf("@map", index);
            index = content.indexOf("=", index) + 1;
            int map = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            int[] target = new int[] { map, type, id };
            command = new Command(null, target, 23);
        } else if (substring.equals("RECVECTOR")) {
            // Same fields and layout as DELVECTOR, opcode 24.
            index = content.indexOf("@type");
            index = content.indexOf("=", index) + 1;

            int type = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            index = content.indexOf("@id", index);
            index = content.indexOf("=", index) + 1;
            int id = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            index = content.indexOf("@map", index);
            index = content.indexOf("=", index) + 1;
            int map = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            int[] target = new int[] { map, type, id };

            command = new Command(null, target, 24);
        } else if (substring.equals("SENDMAN")) {
            // Same record format as NPCMOVE, but only -1 is turned into the screen centre; -99
            // passes through unchanged.
            int cursor = 0;
            Vector men = new Vector(3);

            while (GameCanvas.enabled && (cursor = content.indexOf("@man", cursor)) != -1) {
                cursor = content.indexOf("=", cursor) + 1;
                int man = Integer.parseInt(content.substring(cursor, content.indexOf("|", cursor)));
                cursor = content.indexOf("@x", cursor) + 1;
                cursor = content.indexOf("=", cursor) + 1;

                int sendX = Integer.parseInt(content.substring(cursor, content.indexOf("|", cursor)));
                cursor = content.indexOf("@y", cursor) + 1;
                cursor = content.indexOf("=", cursor) + 1;
                int sendY = Integer.parseInt(content.substring(cursor, content.indexOf("|", cursor)));
                cursor = content.indexOf("@dir", cursor) + 1;
                cursor = content.indexOf("=", cursor) + 1;
                int dir = Integer.parseInt(content.substring(cursor, content.indexOf("|", cursor)));
                if (sendX == -1) {
                    sendX = GameScreen.canvas.screenWidth / 2;
                }

                if (sendY == -1) {
                    sendY = GameScreen.canvas.screenHeight / 2;
                }

                int[] entry = new int[] { man, sendX, sendY, dir };
                men.addElement(entry);
            }

            int[][] table = new int[men.size()][4];

            for (int i = 0; i < table.length; i++) {
                table[i] = (int[]) men.elementAt(i);
            }

            command = new Command(table, 27);
        } else if (substring.equals("SETNPCPOS")) {
            // Same format and -1/-99 rules as NPCMOVE; the @dir value is stored in place.
            int cursor = 0;
            Vector positions = new Vector(3);

            int posX;
            int[] entry;
            while (GameCanvas.enabled && (cursor = content.indexOf("@man", cursor)) != -1) {
                cursor = content.indexOf("=", cursor) + 1;
                int man = Integer.parseInt(content.substring(cursor, content.indexOf("|", cursor)));
                cursor = content.indexOf("@x", cursor) + 1;
                cursor = content.indexOf("=", cursor) + 1;
                posX = Integer.parseInt(content.substring(cursor, content.indexOf("|", cursor)));
                cursor = content.indexOf("@y", cursor) + 1;
                cursor = content.indexOf("=", cursor) + 1;

                int y = Integer.parseInt(content.substring(cursor, content.indexOf("|", cursor)));
                cursor = content.indexOf("@dir", cursor) + 1;
                cursor = content.indexOf("=", cursor) + 1;
                int place = Integer.parseInt(content.substring(cursor, content.indexOf("|", cursor)));
                if (posX == -1) {
                    posX = GameScreen.canvas.screenWidth / 2;
                } else if (posX == -99) {
                    posX = this.game.player.posX;
                }

                if (y == -1) {
                    y = GameScreen.canvas.screenHeight / 2;
                } else if (y == -99) {
                    y = this.game.player.posY;
                }

                entry = new int[] { man, posX, y, place };
                positions.addElement(entry);
            }

            int[][] table = new int[positions.size()][4];
            int i = 0;

            while (true) {
                if (i >= table.length) {
                    command = new Command(table, 66);
                    break;
                }

                table[i] = (int[]) positions.elementAt(i);
                i++;
            }
        } else if (substring.equals("RELIVE")) {
            // RELIVE, CLEANPOINT, GAMESTART and GAMEOVER read no arguments.
            command = new Command(28);
        } else if (substring.equals("CLEANPOINT")) {
            command = new Command(38);
        } else if (substring.equals("GAMESTART")) {
            command = new Command(39);
        } else if (substring.equals("GAMEOVER")) {
            command = new Command(42);
        } else if (substring.equals("DELANI")) {
            // The @id value is passed on, opcode 44.
            index = content.indexOf("@id");
            index = content.indexOf("=", index) + 1;
            int type = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            command = new Command(type, 44);
        } else if (substring.equals("PLAYANI")) {
            // Each record gives eight values in this order: @id, @type, @typeid, @x, @y, @action,
            // @loop, @laststop, stored in that order too.
            int cursor = 0;
            Vector anims = new Vector(3);

            while (GameCanvas.enabled && (cursor = content.indexOf("@id", cursor)) != -1) {
                cursor = content.indexOf("=", cursor) + 1;
                int id = Integer.parseInt(content.substring(cursor, content.indexOf("|", cursor)));
                cursor = content.indexOf("@type", cursor) + 1;
                cursor = content.indexOf("=", cursor) + 1;
                int type = Integer.parseInt(content.substring(cursor, content.indexOf("|", cursor)));
                cursor = content.indexOf("@typeid", cursor) + 1;
                cursor = content.indexOf("=", cursor) + 1;

                int typeId = Integer.parseInt(content.substring(cursor, content.indexOf("|", cursor)));
                cursor = content.indexOf("@x", cursor) + 1;
                cursor = content.indexOf("=", cursor) + 1;
                int animX = Integer.parseInt(content.substring(cursor, content.indexOf("|", cursor)));
                cursor = content.indexOf("@y", cursor) + 1;
                cursor = content.indexOf("=", cursor) + 1;
                int animY = Integer.parseInt(content.substring(cursor, content.indexOf("|", cursor)));
                cursor = content.indexOf("@action", cursor) + 1;
                cursor = content.indexOf("=", cursor) + 1;
                int action = Integer.parseInt(content.substring(cursor, content.indexOf("|", cursor)));
                cursor = content.indexOf("@loop", cursor) + 1;
                cursor = content.indexOf("=", cursor) + 1;
                int loop = Integer.parseInt(content.substring(cursor, content.indexOf("|", cursor)));
                cursor = content.indexOf("@laststop", cursor) + 1;
                cursor = content.indexOf("=", cursor) + 1;
                int lastStop = Integer.parseInt(content.substring(cursor, content.indexOf("|", cursor)));
                int[] entry = new int[] { id, type, typeId, animX, animY, action, loop, lastStop };
                anims.addElement(entry);
            }

            int[][] table = new int[anims.size()][8];
            cursor = 0;

            while (true) {
                if (cursor >= table.length) {
                    command = new Command(table, 43);
                    break;
                }

                table[cursor] = (int[]) anims.elementAt(cursor);
                cursor++;
            }
        } else if (substring.equals("GAMESAVE")) {
            // The @a value is passed on, opcode 40.
            index = content.indexOf("@a");
            index = content.indexOf("=", index) + 1;

            int num = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            command = new Command(num, 40);
        } else if (substring.equals("WAIT")) {
            // The @a value is the tick count, opcode 29.
            index = content.indexOf("@a");
            index = content.indexOf("=", index) + 1;

            int tick = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            command = new Command(tick, 29);
        } else if (substring.equals("SHANGPING")) {
            // The @times value is passed on, opcode 70.
            index = content.indexOf("@times");
            index = content.indexOf("=", index) + 1;

            int times = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            command = new Command(times, 70);
        } else if (substring.equals("LEVELUP")) {
            // The @a value is passed on, opcode 72.
            index = content.indexOf("@a");
            index = content.indexOf("=", index) + 1;

            int a = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            command = new Command(a, 72);
        } else if (substring.equals("GOTO")) {
            // Reads the speaker and text. A GOTOEND line, in the next branch, builds no Command;
            // it stores actionIndex, which is then its own zero-based position among this event's
            // parsed actions, for example 4 when four actions came before it.
            index = content.indexOf("@man");
            index = content.indexOf("=", index) + 1;

            int man = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            index = content.indexOf("@str");
            index = content.indexOf("=", index) + 1;
            substring = content.substring(index, index = content.indexOf("|", index));

            command = new Command(substring, man, 73);
        } else if (substring.equals("GOTOEND")) {
            // remembers the action position where the current event's GOTO block ends
            gotoTable[currentEventId][0] = actionIndex;
        } else if (substring.equals("GUN_OPEN")) {
            // The @open value is passed on, opcode 71.
            index = content.indexOf("@open");
            index = content.indexOf("=", index) + 1;

            int open = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            command = new Command(open, 71);
        } else if (substring.equals("MONSTERITEM")) {
            // Repeats per @id record as {id, type, tid, rnd}, copied into a table in script order,
            // opcode 30.
            int cursor = 0;
            Vector drops = new Vector(3);

            while (GameCanvas.enabled && (cursor = content.indexOf("@id", cursor)) != -1) {
                cursor = content.indexOf("=", cursor) + 1;
                int id = Integer.parseInt(content.substring(cursor, index = content.indexOf("|", cursor)));
                cursor = content.indexOf("@type", cursor) + 1;
                cursor = content.indexOf("=", cursor) + 1;
                int type = Integer.parseInt(content.substring(cursor, index = content.indexOf("|", cursor)));
                cursor = content.indexOf("@tid", cursor) + 1;
                cursor = content.indexOf("=", cursor) + 1;
                int itemId = Integer.parseInt(content.substring(cursor, index = content.indexOf("|", cursor)));
                cursor = content.indexOf("@rnd", cursor) + 1;
                cursor = content.indexOf("=", cursor) + 1;

                int rnd = Integer.parseInt(content.substring(cursor, index = content.indexOf("|", cursor)));
                int[] drop = new int[] { id, type, itemId, rnd };
                drops.addElement(drop);
            }

            int[][] table = new int[drops.size()][4];
            cursor = 0;

            while (true) {
                if (cursor >= table.length) {
                    command = new Command(table, 30);
                    break;
                }

                table[cursor] = (int[]) drops.elementAt(cursor);
                cursor++;
            }
        } else if (substring.equals("DELMONSTERITEM")) {
            // The @id value is passed on, opcode 31.
            index = content.indexOf("@id");
            index = content.indexOf("=", index) + 1;

            int id = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            command = new Command(id, 31);
        } else if (substring.equals("ADDPOINT")) {
            // @type then @num, opcode 32.
            index = content.indexOf("@type");
            index = content.indexOf("=", index) + 1;

            int type = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            index = content.indexOf("@num", index);
            index = content.indexOf("=", index) + 1;
            int num = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            command = new Command(type, num, 32);
        } else if (substring.equals("COUNTKILL")) {
            // The @id value is passed on, opcode 33; DELCOUNTKILL below uses 34.
            index = content.indexOf("@id");
            index = content.indexOf("=", index) + 1;

            int id = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            command = new Command(id, 33);
        } else if (substring.equals("DELCOUNTKILL")) {
            index = content.indexOf("@id");
            index = content.indexOf("=", index) + 1;

            int id = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            command = new Command(id, 34);
        } else if (substring.equals("COUNTTIME")) {
            // The @id value is passed as a time, opcode 35.
            index = content.indexOf("@id");
            index = content.indexOf("=", index) + 1;

            int time = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            command = new Command(time, 35);
        } else if (substring.equals("DELCOUNTTIME")) {
            command = new Command(36);
        } else if (substring.equals("QUAKE")) {
            // The @a value is passed on, opcode 41.
            index = content.indexOf("@a");
            index = content.indexOf("=", index) + 1;

            int ms = Integer.parseInt(content.substring(index, index = content.indexOf("|", index)));
            command = new Command(ms, 41);
        } else if (substring.equals("SETTASKMOTION")) {
            // Same layout as SETMOTION, with @tm in place of @a in each pair; a count of 0 or less
            // leaves the table null.
            index = content.indexOf("@count");
            index = content.indexOf("=", index) + 1;

            int count = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            int[][] motions = null;
            if (count > 0) {
                motions = new int[count][2];
            }

            for (int i = 0; i < count; i++) {
                int valueStart = content.indexOf("@man", index);
                valueStart = content.indexOf("=", valueStart) + 1;
                fromIndex = content.indexOf("|", valueStart);
                motions[i][0] = Integer.parseInt(content.substring(valueStart, fromIndex));
                index = content.indexOf("@tm", valueStart);
                index = content.indexOf("=", index) + 1;
                fromIndex = content.indexOf("|", index);
                motions[i][1] = Integer.parseInt(content.substring(index, fromIndex));
            }

            command = new Command(motions, 57);
        } else if (substring.equals("NPCDIR")) {
            // Same layout again, with @dir in each pair, opcode 65.
            index = content.indexOf("@count");
            index = content.indexOf("=", index) + 1;

            int count = Integer.parseInt(content.substring(index, content.indexOf("|", index)));
            int[][] directions = null;
            if (count > 0) {
                directions = new int[count][2];
            }

            for (int i = 0; i < count; i++) {
                int valueStart = content.indexOf("@man", index);
                valueStart = content.indexOf("=", valueStart) + 1;
                fromIndex = content.indexOf("|", valueStart);
                directions[i][0] = Integer.parseInt(content.substring(valueStart, fromIndex));
                index = content.indexOf("@dir", valueStart);
                index = content.indexOf("=", index) + 1;
                fromIndex = content.indexOf("|", index);
                directions[i][1] = Integer.parseInt(content.substring(index, fromIndex));
            }

            command = new Command(directions, 65);
        }
        // Counts every call, including GOTOEND and unknown names, so actionIndex matches the
        // action's place among the event's parsed lines.
        actionIndex += 1;
        return command;
    }
}
