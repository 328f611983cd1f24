package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleMap {
    boolean thinking;
    /**
     * For a 320-pixel screen this is 320 / 3 - 8 = 98.
     */
    final static short MESSAGE_DELAY = (short) (GameView.screenHeight / 3 - 8);
    protected Vector combatants;
    protected Vector playerUnits = new Vector();
    protected int[] armyValues;
    protected byte[] loadedData;
    protected byte phase;
    protected byte armyType;
    protected GameView view;
    protected Vector mapUnits;
    protected GameState game;
    protected int[] levelValues;
    short[] bounds;
    protected Vector enemyUnits = new Vector();
    private int cursor;
    protected int[] armies;
    protected short[] costValues;
    protected byte[] teams = new byte[2];
    protected Vector iconSprites;
    protected Vector duelSprites;

    private void rebuild(int enemyCount) {
        // The loading flag stays set for the whole rebuild and is cleared only after the second
        // gc.
        game.loading = true;
        view.releaseLayer(duelSprites);
        game.view.setLayer(game.viewLayer, 2, (byte) -1);
        view.loadLayer(2, view.spriteCache, true);

        // These references are dropped before clearCaches and gc so their memory can be reclaimed
        // before the scene change loads new data.
        loadedData = null;
        armies = null;

        game.clearCaches(false, false);
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        System.out.println(runtime.freeMemory());

        // write the cached values back into the game records
        byte[] armyTypes = {1, 3, 7, 10, 8};
        for (int index = 0; index < armyTypes.length; index++) {
            int[] values = {armyValues[index]};
            game.accessRecord(phase, armyTypes[index], values, true);
        }
        armyValues = null;
        byte[] levels = {2, 5, 9};
        for (int index = 0; index < levels.length; index++) {
            int[] values = {levelValues[index]};
            game.accessRecord(phase, levels[index], values, true);
        }
        levelValues = null;
        byte[] costs = {4, 6};
        for (int index = 0; index < costs.length; index++) {
            int[] values = {costValues[index]};
            // Unlike the army and level writes, cost records are accessed with the flag false.
            game.accessRecord(phase, costs[index], values, false);
        }
        costValues = null;

        // update player units from list
        for (int index = 0; index < playerUnits.size(); index++) {
            Unit unit = (Unit) playerUnits.elementAt(index);
            // Stats 0-3 go to records 1-4 unchanged, but records 5 and 6 take playerStats[8] and
            // [9], so playerStats needs at least 10 entries.
            for (int stat = 0; stat < 6; stat++) {
                int[] values = {unit.playerStats[stat]};
                if (stat == 4) {
                    values[0] = unit.playerStats[8];
                }
                if (stat == 5) {
                    values[0] = unit.playerStats[9];
                }
                game.accessUnitRecord(unit.unitTypes[0], stat + 1, values, true);
            }

            int[] values = {unit.playerStats[6]};
            game.accessUnitRecord(unit.unitTypes[0], 8, values, true);
            // Integer division truncates at every step, so this adds one per full 1000 of
            // extraStats[2]. For example, 999 gives 9, then 90/100 = 0, while 1500 gives 15, then
            // 150/100 = 1. The multiplication by 100 overflows int once extraStats[2] passes about
            // 21 million.
            values[0] = unit.playerStats[7] + unit.extraStats[2] * 100 / 10000 * 10 / 100;
            game.accessUnitRecord(unit.unitTypes[0], 9, values, true);
            values[0] = unit.extraStats[2];
            // Record 7 is written only after record 9 has been computed from extraStats[2]. The
            // shared values array is overwritten at each step, so each write must follow its own
            // assignment.
            game.accessUnitRecord(unit.unitTypes[0], 7, values, true);
        }
        playerUnits.removeAllElements();

        // update enemy units from list
        for (int index = 0; index < enemyUnits.size(); index++) {
            Unit unit = (Unit) enemyUnits.elementAt(index);
            for (int stat = 0; stat < 6; stat++) {
                int[] values = {unit.playerStats[stat]};
                if (stat == 4) {
                    values[0] = unit.playerStats[8];
                }
                if (stat == 5) {
                    values[0] = unit.playerStats[9];
                }
                game.accessUnitRecord(unit.unitTypes[0], stat + 1, values, true);
            }

            // playerStats[2] and the link entries are 1-based, hence the -1. The search only runs
            // when the unit's field 0 matches cursor but its current node's field 1 does not.
            if (unit.playerStats[0] == cursor && game.accessRecord(unit.playerStats[2] - 1, 1, null, false) != cursor) {
                byte[] moves = new byte[6];
                game.accessLinks(unit.playerStats[2] - 1, null, moves, false);
                int found = -1;
                // At most six links are read, and a zero entry ends the list early.
                for (int move = 0; move < moves.length && moves[move] != 0; move++) {
                    if (game.accessRecord(moves[move] - 1, 1, null, false) == cursor) {
                        found = move;
                        break;
                    }
                }
                // If no linked node matches cursor, record 1 is cleared to 0. Otherwise the
                // matching 1-based link id goes into record 3.
                if (found < 0) {
                    int[] values = {0};
                    game.accessUnitRecord(unit.unitTypes[0], 1, values, true);
                } else {
                    int[] values = {moves[found]};
                    game.accessUnitRecord(unit.unitTypes[0], 3, values, true);
                }
            }

            int[] values = {unit.playerStats[6]};
            game.accessUnitRecord(unit.unitTypes[0], 8, values, true);
            values[0] = unit.playerStats[7] + unit.extraStats[2] * 100 / 10000 * 10 / 100;
            game.accessUnitRecord(unit.unitTypes[0], 9, values, true);
            values[0] = unit.extraStats[2];
            game.accessUnitRecord(unit.unitTypes[0], 7, values, true);
        }
        enemyUnits.removeAllElements();
        // The enemy count and a zero row offset are stored in the viewport before changeScene(9,
        // -1) reads the new scene.
        game.viewport[2] = (short) enemyCount;
        game.viewport[3] = 0;
        game.accessUnitRecord(44, 3, null, false);
        game.tempData = null;
        game.changeScene(9, -1);
        runtime.gc();
        System.out.println(runtime.freeMemory());
        game.loading = false;
    }

    protected final void paint(Graphics render) {
        int state = game.stateValue(7, 0, false);

        int menu = menuValue(0, 0, false);
        int selected = menuValue(4, 0, false);
        if ((game.repaintFlags & 1) != 0) {
            // State 1 is the duel view, which draws no ground, tiles or count.
            if (state != 1) {
                this.paintGround(render);
                this.paintTiles(render);
            }
            this.drawSelection(render);
            if (state != 1) {
                this.drawCount(render);
            }
        }

        // info panel
        if ((game.repaintFlags & 3) != 0) {
            // Three nested fills leave a 1-pixel light frame between two dark ones.
            render.setColor(0x4D1204);
            render.fillRect(bounds[0], bounds[1], bounds[2], bounds[3]);
            render.setColor(0xBD933B);
            render.fillRect(bounds[0] + 1, bounds[1] + 1, bounds[2] - 2, bounds[3] - 2);
            render.setColor(0x4D1204);
            render.fillRect(bounds[0] + 2, bounds[1] + 2, bounds[2] - 4, bounds[3] - 4);
            switch (state) {
                case 0: {
                    int x = bounds[0] + 4;
                    int y = bounds[1] + 4;
                    Unit unit = null;
                    switch (menu) {
                        case 0: {
                            unit = (Unit) playerUnits.elementAt(selected);
                            break;
                        }

                        case 3: {
                            unit = (Unit) enemyUnits.elementAt(selected);
                            break;
                        }
                    }
                    // Returning here leaves paint entirely, so the menus and the thinking banner
                    // are not drawn on this frame either. The same applies in state 2 below.
                    if (unit == null) {
                        return;
                    }
                    unit.drawInfo(render, x, y, 0);
                    x += 38;
                    unit.drawInfo(render, x, y, 1);
                    y += view.font.getHeight();
                    unit.drawInfo(render, x, y, 6);
                    unit.drawInfo(render, x, y + view.font.getHeight(), 7);
                    x = GameView.screenWidth / 2 + 10;
                    y = bounds[1] + 4;
                    unit.drawInfo(render, x, y, 5);
                    y += view.font.getHeight();
                    unit.drawInfo(render, x, y, 10);
                    unit.drawInfo(render, x, y + view.font.getHeight(), 8);
                    break;
                }


                case 1: {
                    int left = GameView.screenWidth / 2;
                    int y = bounds[1] + bounds[3] / 2;
                    view.drawLayerSprite(render, duelSprites, left, y, 4, -1, null);
                    int right = left + 7;
                    left -= 7;
                    y = bounds[1] + bounds[3] / 3;
                    view.drawLayerSprite(render, duelSprites, left, y, 0, 0, null);
                    view.drawLayerSprite(render, duelSprites, right, y, 0, 1, null);
                    render.setColor(0x4D1204);
                    // The left bar grows leftward from the left sprite by menuValue(1) pixels, and
                    // the right bar grows rightward by menuValue(2).
                    render.fillRect(left - menuValue(1, 0, false), y, menuValue(1, 0, false), 5);
                    render.fillRect(right, y, menuValue(2, 0, false), 5);
                    Unit first = (Unit) combatants.elementAt(0);
                    Unit second = (Unit) combatants.elementAt(1);
                    y += bounds[3] / 3;
                    left -= 37;
                    right += 37;
                    first.drawInfo(render, left, y, 1);
                    // The second name is right-aligned by subtracting its width.
                    second.drawInfo(render, right - view.font.stringWidth(second.name), y, 1);
                    y = bounds[1] + bounds[3] / 2 - 22;
                    left -= 34;
                    right += 2;
                    first.drawInfo(render, left, y, 0);
                    second.drawInfo(render, right, y, 0);
                    break;
                }
                
                case 2: {
                    int x = bounds[0] + 4;
                    int y = bounds[1] + 4;
                    Unit unit = findUnitAt(-1, menuValue(5, 0, false), menuValue(6, 0, false), null);
                    if (unit == null) {
                        return;
                    }
                    unit.drawInfo(render, x, y, 0);
                    x += 38;
                    unit.drawInfo(render, x, y, 1);
                    y += view.font.getHeight();
                    unit.drawInfo(render, x, y, 6);
                    unit.drawInfo(render, x, y + view.font.getHeight(), 7);
                    x = GameView.screenWidth / 2 + 10;
                    y = bounds[1] + 4;
                    unit.drawInfo(render, x, y, 5);
                    y += view.font.getHeight();
                    unit.drawInfo(render, x, y, 10);
                    unit.drawInfo(render, x, y + view.font.getHeight(), 8);
                    break;
                }
            }
        }
        
        // menus and dialogs
        if ((game.repaintFlags & 4) != 0) {
            switch (state) {
                case 0: {
                    switch (menu) {
                        case 2: {
                            short[] fullScreen = {0, 0, GameView.screenWidth, GameView.screenHeight};
                            int left = GameView.screenWidth / 4;
                            int top = GameView.screenHeight / 8;
                            int width = GameView.screenWidth / 2;
                            int height = GameView.screenHeight / 4 * 3;
                            render.setColor(0x4D1204);
                            render.fillRect(left - 4, top - 4, width + 8, height + 8);
                            render.setColor(0xBD933B);
                            render.fillRect(left - 3, top - 3, width + 6, height + 6);
                            render.setColor(0x4D1204);
                            render.fillRect(left - 2, top - 2, width + 4, height + 4);
                            int titleX = GameView.screenWidth / 2 - view.font.stringWidth(view.lineAt(view.strings[17], 2)) / 2;
                            GameView.drawShadowText(view.lineAt(view.strings[17], 2), titleX, top, render, 14605532, 0);
                            int y = top + (view.font.getHeight() + 2);
                            String count = "" + entryValue(-1, 0, false) + view.lineAt(view.strings[17], 3);
                            GameView.drawShadowText(count, GameView.screenWidth / 2 - view.font.stringWidth(count) / 2, y, render, 14605532, 0);
                            y += view.font.getHeight() + 2;
                            // The list is drawn starting at the selected entry, so the selection
                            // always sits on the first row, where the marker is fixed.
                            int entry = selected;
                            int markerX = GameView.screenWidth / 4 + 4;
                            render.setColor(0xBD933B);
                            render.fillArc(markerX + game.frameCounter[0] % 3 * 2, y, 6, 6, 0, 360);
                            // Rows stop at 7/8 of the screen height or at the end of the enemy
                            // list, whichever comes first.
                            for (; y < GameView.screenHeight / 8 * 7 && entry < enemyUnits.size(); y += view.font.getHeight() + 2, entry++) {
                                Unit unit = (Unit) enemyUnits.elementAt(entry);
                                int nameX = GameView.screenWidth / 2 - view.font.stringWidth(unit.name) / 2;
                                // Entries whose entryValue is 1 are drawn bright, and the rest
                                // dimmed.
                                GameView.drawShadowText(unit.name, nameX, y, render, entryValue(entry, 0, false) == 1 ? 14605532 : 9737364, 0);
                            }
                            // scroll arrows
                            if (selected < enemyUnits.size() - 1) {
                                view.drawLayerSprite(render, iconSprites, GameView.screenWidth / 2 + 5, GameView.screenHeight / 8 * 7, 47, 4, null);
                            }
                            if (selected > 0) {
                                view.drawLayerSprite(render, iconSprites, GameView.screenWidth / 2 - 5, GameView.screenHeight / 8 * 7 + 5, 47, 6, null);
                            }
                            break;
                        }
                    }
                    break;
                }

                case 2: {
                    switch (menu) {
                        case 0: {
                            view.drawLayerSprite(render, iconSprites, GameView.screenWidth / 2, game.clipRect[3] / 2, menuValue(3, 0, false), -1, null);
                            break;
                        }

                        case 1: {
                            view.drawLayerSprite(render, iconSprites, GameView.screenWidth / 2, game.clipRect[3] / 2, 5 + menuValue(3, 0, false), -1, null);
                            break;
                        }

                        case 5:
                        case 6:
                        case 7: {
                            int left = game.clipRect[2] / 4;
                            int top = game.clipRect[3] / 4;
                            int width = game.clipRect[2] / 2;
                            int height = game.clipRect[3] / 2;
                            render.setColor(0x4D1204);
                            render.fillRect(left - 3, top - 3, width + 6, height + 6);
                            render.setColor(0xBD933B);
                            render.fillRect(left - 2, top - 2, width + 4, height + 4);
                            render.setColor(0x4D1204);
                            render.fillRect(left - 1, top - 1, width + 2, height + 2);
                            String[] strings4;
                            // Wrapping at a third of the full string width splits it into lines,
                            // and as[0] to as[3] are then read, so at least four lines are
                            // assumed.
                            int lineWidth = view.font.stringWidth(view.lineAt(view.strings[17], 5)) / 3;
                            String as[] = view.wrapText(view.lineAt(view.strings[17], 5), lineWidth);
                            int textX = (game.clipRect[2] - lineWidth) / 2;
                            int y = game.clipRect[3] / 4;
                            Unit unit;
                            // Tile layer 15 decides the list: 0 picks the enemy unit and anything
                            // else the player unit, both at the same selected index.
                            if (game.tileValue(menuValue(5, 0, false), menuValue(6, 0, false), 15) == 0) {
                                unit = (Unit) enemyUnits.elementAt(selected);
                            } else {
                                unit = (Unit) playerUnits.elementAt(selected);
                            }
                            switch (menu) {
                                case 5: {
                                    strings4 = new String[3];
                                    if (unit.status[4] > 0) {
                                        strings4[0] = as[1];
                                    } else {
                                        strings4[0] = as[0];
                                    }
                                    strings4[1] = as[2];
                                    strings4[2] = as[3];
                                    // Rows start at menuValue(3), so the highlighted row is always
                                    // drawn first.
                                    int row = menuValue(3, 0, false);
                                    for (; y < game.clipRect[3] / 4 * 3 - view.font.getHeight() && row < strings4.length; y += view.font.getHeight() + 2) {
                                        // The reference comparison is true only when row 0 was
                                        // given as[0]. The label appears on row 1 always, and on
                                        // row 0 only in that case.
                                        if (row == 1 || strings4[0] == as[0]) {
                                            GameView.drawShadowText(view.lineAt(view.strings[17], 6), textX - view.font.stringWidth(view.lineAt(view.strings[17], 6)), y, render, row == menuValue(3, 0, false) ? 14605532 : 9737364, 0);
                                            if (row == menuValue(3, 0, false)) {
                                                view.drawLayerSprite(render, iconSprites, textX + lineWidth + 5 + game.frameCounter[0] % 3 * 2, y + 5, 47, 5, null);
                                            }
                                        }
                                        GameView.drawShadowText(strings4[row], textX, y, render, row == menuValue(3, 0, false) ? 14605532 : 9737364, 0);
                                        row++;
                                    }

                                    break;
                                }

                                case 6:
                                case 7: {
                                    int bitCount = 0;
                                    unit.toBits(1);
                                    byte[] bits;
                                    if (menu == 6) {
                                        bits = unit.toBits(1);
                                    } else {
                                        bits = unit.toBits(0);
                                    }
                                    for (int bit = 0; bit < bits.length; bit++) {
                                        if (bits[bit] == 1) {
                                            bitCount++;
                                        }
                                    }
                                    // The layout is the first status line, the skill rows, as[2]
                                    // and as[3], with as[2] placed at middle. With 2 set bits,
                                    // menu 6 gives [status, skill, skill, as[2], as[3]] with
                                    // middle 3, and menu 7 gives [status, as[2], skill, skill,
                                    // as[3]] with middle 1.
                                    strings4 = new String[bitCount + 3];
                                    int middle = 1;
                                    if (menu == 6) {
                                        middle = strings4.length - 2;
                                    }
                                    if (unit.status[4] > 0) {
                                        strings4[0] = as[1];
                                    } else {
                                        strings4[0] = as[0];
                                    }
                                    strings4[middle] = as[2];
                                    strings4[strings4.length - 1] = as[3];
                                    for (int skill = 0; skill < bitCount; skill++) {
                                        // (menu + 1) % 2 is 1 for menu 6 and 0 for menu 7,
                                        // matching the toBits argument used to count the bits.
                                        // skill + 1 asks for the n-th set bit, counting from 1.
                                        strings4[skill + (menu == 6 ? 1 : 2)] = view.lineAt(view.strings[menu == 6 ? 10 : 11], unit.findBit((menu + 1) % 2, skill + 1));
                                    }

                                    for (int row = menuValue(3, 0, false); y < game.clipRect[3] / 4 * 3 - view.font.getHeight() && row < strings4.length; y += view.font.getHeight() + 2, row++) {
                                        if (row == 0) {
                                            // The labels on row 0 and on the middle row swap
                                            // between menus 6 and 7: lines 7 and 6 for menu 6,
                                            // lines 6 and 7 for menu 7.
                                            GameView.drawShadowText(view.lineAt(view.strings[17], 7 - menu % 2), textX - view.font.stringWidth(view.lineAt(view.strings[17], 6)), y, render, row == menuValue(3, 0, false) ? 14605532 : 9737364, 0);
                                            if (row == menuValue(3, 0, false)) {
                                                view.drawLayerSprite(render, iconSprites, textX + lineWidth + 5 + game.frameCounter[0] % 3 * 2, y + 5, 47, 5, null);
                                            }
                                        }
                                        if (row == middle) {
                                            GameView.drawShadowText(view.lineAt(view.strings[17], 6 + menu % 2), textX - view.font.stringWidth(view.lineAt(view.strings[17], 6)), y, render, row == menuValue(3, 0, false) ? 14605532 : 9737364, 0);
                                            if (row == menuValue(3, 0, false)) {
                                                view.drawLayerSprite(render, iconSprites, textX + lineWidth + 5 + game.frameCounter[0] % 3 * 2, y + 5, 47, 5, null);
                                            }
                                        }
                                        // Skill rows are indented 6 pixels, while the status,
                                        // middle and last rows are not.
                                        GameView.drawShadowText(strings4[row], textX + (row == 0 || row == middle || row == strings4.length - 1 ? 0 : 6), y, render, row == menuValue(3, 0, false) ? 14605532 : 9737364, 0);
                                    }

                                    break;
                                }

                                default: {
                                    break;
                                }
                            }
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                    break;
                }

                case 7: {
                    view.drawLayerSprite(render, iconSprites, GameView.screenWidth / 2, game.clipRect[3] / 2, 11 + menuValue(3, 0, false), -1, null);
                    // Selection 3 adds a second sprite on top of the first, chosen from state
                    // value 6 in state 7 and from menuValue(14) in state 8.
                    if (menuValue(3, 0, false) == 3) {
                        view.drawLayerSprite(render, iconSprites, GameView.screenWidth / 2, game.clipRect[3] / 2, 15 + game.stateValue(6, 0, false), -1, null);
                    }
                    break;
                }

                case 8: {
                    view.drawLayerSprite(render, iconSprites, GameView.screenWidth / 2, game.clipRect[3] / 2, 11 + menuValue(3, 0, false), -1, null);
                    if (menuValue(3, 0, false) == 3) {
                        view.drawLayerSprite(render, iconSprites, GameView.screenWidth / 2, game.clipRect[3] / 2, menuValue(14, 0, false), -1, null);
                    }
                    break;
                }
            }
        }
        
        // banner shown while the opponent is thinking
        if (state != 1 && thinking) {
            String string = "\u601d\u8003\u4e2d";
            int stringWidth = game.view.font.stringWidth(string);
            int x = (GameView.screenWidth - stringWidth) / 2;
            int y = (GameView.screenHeight - game.view.font.getHeight()) / 2;
            game.view.drawPanel(render, 0, y - 4, GameView.screenWidth, game.view.font.getHeight() + 8, 0, 7, null);
            GameView.drawShadowText(string, x, y, render, 16645628, 11118759);
        }
    }

    /**
     * Draws the tile decorations, markers and units of the battle map.
     */
    private void paintTiles(Graphics layer) {
        if (game.tiles == null) {
            return;
        }
        game.locateOrigin(game.viewport[4] - 1, game.viewport[3], game.viewport);
        int rowX = game.viewport[0] + game.viewport[6];
        int rowY = game.viewport[1] + game.viewport[7];
        int unitIndex = 0;
        int halfWidth = game.tileMetrics[10] >> 1;
        int halfHeight = game.tileMetrics[11] >> 1;

        int row = game.viewport[3];
        while (row < game.viewport[5]) {
            int x = rowX;
            int y = rowY;
            // In tile type 5 the even rows shift right by half a tile width, giving a staggered
            // grid.
            if (game.tileMetrics[0] == 5 && row % 2 == 0) {
                x += game.tileMetrics[10] >> 1;
            }
            
            int column = game.viewport[4] - 1;
            while (column >= game.viewport[2]) {
                int visible = 0;
                // Tile types below 2 skip culling and draw every tile. clipRect holds left, top,
                // right and bottom edges, not a width and height.
                if (game.tileMetrics[0] < 2 || (x + halfWidth > game.clipRect[0] && y + halfHeight > game.clipRect[1] && x - halfWidth < game.clipRect[2] && y - halfHeight < game.clipRect[3])) {
                    visible = 1;
                    int decor;
                    // Decorations and marks are never drawn on row 0.
                    if ((decor = game.tiles[row][column] >> game.tileMetrics[2] & game.tileMasks[1]) > 0 && row > 0) {
                        view.drawSpriteGroup(layer, view.levelData[game.tileSets[0][decor - 1]][0], x, y, game.frameCounter[0], -1, game.clipRect, -1);
                    }

                    // The marker bobs by 0, 2 or 4 pixels with the frame counter, and stays still
                    // in state 6.
                    int _animationFrame = game.frameCounter[0] % 3 * 2;
                    if (game.stateValue(7, 0, false) == 6) {
                        _animationFrame = 0;
                    }
                    int mark8;
                    if ((mark8 = game.tileValue(column, row, 8)) > 0 && row >= 1) {
                        view.drawLayerSprite(layer, iconSprites, x, y, 10, 1, game.clipRect);
                    }
                    int mark10;
                    if ((mark10 = game.tileValue(column, row, 10)) > 0 && row >= 1) {
                        view.drawLayerSprite(layer, iconSprites, x, y, 10, 1, game.clipRect);
                    }
                    int mark9;
                    if ((mark9 = game.tileValue(column, row, 9)) > 0 && row >= 1) {
                        view.drawLayerSprite(layer, iconSprites, x, y, 10, 0, game.clipRect);
                    }
                    int mark12;
                    if ((mark12 = game.tileValue(column, row, 12)) > 0 && row >= 1) {
                        view.drawLayerSprite(layer, iconSprites, x, y, 10, 1, game.clipRect);
                    }
                    int mark11;
                    if ((mark11 = game.tileValue(column, row, 11)) > 0 && row >= 1) {
                        if (game.stateValue(7, 0, false) == 0) {
                            // A tile that also has mark 12 uses frame 4 instead of 0 for this
                            // marker.
                            view.drawLayerSprite(layer, iconSprites, x, y - _animationFrame, 47, mark12 > 0 ? 4 : 0, game.clipRect);
                        } else {
                            view.drawLayerSprite(layer, iconSprites, x, y, 9, game.frameCounter[0] % 2, game.clipRect);
                        }
                    }
                }
                // draw the units standing up to this tile
                Unit unit;
                // mapUnits must be ordered by row, then by descending column, to match this walk.
                // Every unit up to the current tile is consumed, including units on culled tiles,
                // which advance the index without being painted.
                while (unitIndex < mapUnits.size() && ((unit = (Unit) mapUnits.elementAt(unitIndex)).status[1] <= row && (unit.status[1] != row || unit.status[0] >= column))) {
                    if (visible != 0) {
                        unit.paint(layer, game.clipRect);
                        if (game.stateValue(7, 0, false) == 2 && menuValue(0, 0, false) == 9 && game.tileValue(unit.status[0], unit.status[1], 11) > 0) {
                            view.drawLayerSprite(layer, iconSprites, unit.offset[0] + game.viewport[6], unit.offset[1] + game.viewport[7], 47, unit.status[15], game.clipRect);
                        }
                    }
                    unitIndex++;
                }
                
                int overlay;
                // The overlay is drawn after the units on this tile so it covers them.
                if ((overlay = game.tileValue(column, row, 17)) > 0 && row >= 1) {
                    view.drawSpriteGroup(layer, view.levelData[game.tileSets[1][3]][overlay + 1], x, y, game.frameCounter[0], -1, game.clipRect, -1);
                }
                
                column--;
                x -= game.tileMetrics[6];
                y += game.tileMetrics[7];

            }
            rowX += game.tileMetrics[9];
            rowY += game.tileMetrics[8];
            row++;
        }

        // Unit overlays are drawn after the whole grid, so they lie above every tile.
        for (int index = 0; index < mapUnits.size(); index++) {
            ((Unit) mapUnits.elementAt(index)).paintOverlay(layer, game.clipRect);
        }
        
        return;
    }
    
    /**
     * Clears the map area and draws the ground tiles.
     */
    private void paintGround(Graphics layer) {
        layer.setColor(0x000000);
        // The clipRect corners are turned into a width and height to clear the map area in black.
        layer.fillRect(game.clipRect[0], game.clipRect[1], game.clipRect[2] - game.clipRect[0], game.clipRect[3] - game.clipRect[1]);
        if (game.tiles == null) {
            return;
        }
        game.locateOrigin(game.viewport[4] - 1, game.viewport[3], game.viewport);
        int rowX = game.viewport[0] + game.viewport[6];
        int rowY = game.viewport[1] + game.viewport[7];
        int halfWidth = game.tileMetrics[10] >> 1;
        int halfHeight = game.tileMetrics[11] >> 1;
        for (int row = game.viewport[3]; row < game.viewport[5]; row++) {
            int x = rowX;
            int y = rowY;
            if (game.tileMetrics[0] == 5 && row % 2 == 0) {
                x += game.tileMetrics[10] >> 1;
            }
            for (int column = game.viewport[4] - 1; column >= game.viewport[2]; column--) {
                int frame;
                // The ground index is doubled into a frame number. Index 0 draws nothing, and
                // index n uses groundFrames[2n - 2]; for example, index 3 uses groundFrames[4],
                // which requires a length of at least 6.
                if ((game.tileMetrics[0] < 2 || (x + halfWidth > game.clipRect[0] && y + halfHeight > game.clipRect[1] && x - halfWidth < game.clipRect[2] && y - halfHeight < game.clipRect[3])) && (frame = (game.tiles[row][column] >> game.tileMetrics[1] & game.tileMasks[0]) * 2) > 0 && frame <= game.groundFrames.length && row > 0) {
                    view.drawFrameImage(layer, game.groundFrames[frame - 2], x, y, game.clipRect, 0, 0, -1);
                }
                x -= game.tileMetrics[6];
                y += game.tileMetrics[7];
            }
            
            rowX += game.tileMetrics[9];
            rowY += game.tileMetrics[8];
        }
    }
    
}
