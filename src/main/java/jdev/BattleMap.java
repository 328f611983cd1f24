/*
 * Runs a grid battle between playerUnits and enemyUnits. loadScenario builds both lists and the
 * opening state. Each processKeyAction call advances a numbered state kept in game.packedByte(7).
 * paint draws the map, info panel and menus for that state, and rebuild writes the results back
 * through the Board when the battle ends. Scratch values such as the focus step, menu row, cursor
 * cell, selected index and acting side 45 or 46 live in header row 0 of game.bitTable and are read
 * through tempValue. Map cells carry bit fields that markers write with setBits and paint reads
 * with cellField. Side 45 turns go through planMove and side 46 turns through keys.
 */
package jdev;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Holds one battle at a time. loadScenario replaces the per-battle arrays, and rebuild sets
 * cacheBytes, armies, sideCounts, levelCounts and costs to null. Any method that reads those
 * arrays therefore needs a fresh loadScenario after the last rebuild. Both unit lists are emptied
 * by rebuild as well, so paint and the key handler have nothing to work on until the next scenario
 * is loaded.
 */
public final class BattleMap {

   /**
    * Record index of this battle. loadScenario sets it from sideId, and rebuild writes every
    * stored counter into record phase through game.accessField. The two end states also give
    * surviving units values[2] = phase + 1 before they call rebuild(phase).
    */
   protected byte phase;
   /**
    * Set from loadScenario's enemyExtra and passed to findCellByType as its oppo argument. The
    * start cell is therefore the first one whose field-3 mask names an entry of cacheBytes equal
    * to armyType + 1.
    */
   protected byte armyType;
   //units
   //敌方武将
   // 当前交战的两个单位
   protected Vector units, events;
   /**
    * Starts as six bytes and then holds loadScenario's copy of nativeType. findCellByType compares
    * its entries with armyType + 1, each entry standing for one bit of a cell's field-3 mask.
    * rebuild sets it to null.
    */
   protected byte[] cacheBytes;

   protected GameCanvas view;
   /**
    * Shared Board whose bitTable holds the cells. Row 0 of bitTable is the tempValue header and
    * rows from 1 on are map cells, which is why every map loop here starts at row 1 and every
    * cursor limit stops at row 1.
    */
   protected Board game;

   /**
    * Two switch values. shuffleFlags flips buffer[0] between 0 and 1 and redraws buffer[1].
    * drawCount shows entry buffer[0] and entry 2 + buffer[1] of strings[19]. useSkill cases 4 and
    * 10 and planMove read buffer[0]. The state 7 round step uses buffer[1] as an index into
    * Board.directions when it spreads overlay value 2.
    */
   protected byte[] buffer = new byte[2];
   //lists
   protected Vector icons;
   /**
    * Sprite layer 8, loaded by loadScenario and released by rebuild. The duel panel and the duel
    * frame strips in drawSelection draw from it.
    */
   protected Vector history;
   /**
    * Copy of the starting sideCounts[0], taken by loadScenario. rebuild compares enemy units'
    * values[0] with it after the end states may have overwritten sideCounts[0].
    */
   private int cursor;
   /**
    * Passed as the last argument to the showText and runDialog calls in this class. With a
    * 320-pixel-high screen it is 320 / 3 - 8 = 98.
    */
   static final short MESSAGE_DELAY = (short) (GameCanvas.screenHeight / 3 - 8);

   // 防守方数值, 下标 1 为粮草
   protected int[] levelCounts;
   /**
    * Info panel rectangle as x, y, width and height. The constructor places it below the map area,
    * and paint draws the three-step border inside it.
    */
   short[] bounds;
   /**
    * Side values. loadScenario replaces the array with a copy of nativeFlags. Entry 0 is compared
    * with game.packedByte(1) + 1 to map side codes 45 and 46 onto the two lists. rebuild writes
    * entries 0 to 4 into record fields 1, 3, 7, 10 and 8, so the array must hold at least five
    * entries when the battle ends.
    */
   protected int[] sideCounts = new int[5];
   // 进攻方的单位
   protected Vector playerUnits = new Vector();
   //我方武将
   // 防守方的单位
   protected Vector enemyUnits = new Vector();
   /**
    * Two costs that rebuild writes into record fields 4 and 6. The end states cut them first to 70
    * or 90 percent with integer division, for example 500 becomes 350 or 450.
    */
   protected short[] costs;
   // 进攻方数值, 下标 1 为粮草
   protected int[] armies;

   /**
    * Set by planMove before it plans and cleared by processKeyAction after planMove returns in
    * states 0 and 2. While it is set and the state is not the duel state 1, paint draws a centred
    * banner over the map.
    */
   boolean thinking = false;

   /**
    * Allocates placeholder arrays that loadScenario replaces, with the sizes rebuild expects. It
    * also divides the screen: the top two thirds go to the map and the rest to the info panel.
    */
   public BattleMap(GameCanvas gc, Board board) {
      costs = new short[2];
      levelCounts = new int[3];
      history = new Vector();
      cursor = 0;
      armies = new int[2];
      bounds = new short[4];
      icons = new Vector();
      this.view = gc;
      this.game = board;
      events = new Vector();
      units = new Vector();
      cacheBytes = new byte[6];
      // This writes into the shared Board, so creating a BattleMap also changes the board's
      // infoBarRect[3]. With a 320-pixel screen it is 2 * 320 / 3 = 213.
      this.game.infoBarRect[3] = (short) (GameCanvas.screenHeight * 2 / 3);
      // 定位面板
      bounds[0] = 0;
      // The panel starts where the map ends, at the infoBarRect[3] value just written.
      bounds[1] = this.game.infoBarRect[3];
      bounds[2] = GameCanvas.screenWidth;
      // The panel takes the height left below the map: with a 320-pixel screen, 320 - 213 = 107.
      bounds[3] = (short) (GameCanvas.screenHeight - bounds[1]);

   }

   /**
    * 让与 u 同组的单位按给定偏移重新设定相对位置并开始移动。
    */
   private void adjustAdjacent(Unit u, int type, int offsetX, int offsetY) {
      // getUnitList returns null for codes other than 45 and 46, so callers pass one of those.
      // Each living unit whose team[1] equals u.team[0] gets state[2] and state[3] set to its
      // destination: the target cell plus its offset from u. u itself qualifies when u.team[1]
      // equals u.team[0]. For example, u at (3,4), a member at (4,4) and target (6,5) give that
      // member the destination (7,5).
      Vector units = getUnitList(type);
      for (int idx = 0; idx < units.size(); idx++) {
         Unit temp;
         if ((temp = (Unit) units.elementAt(idx)).state[7] >= 0) {
            // 如果是同一组
            if (temp.team[1] == u.team[0]) {
               temp.state[2] = (byte) (temp.state[0] - u.state[0] + offsetX);
               temp.state[3] = (byte) (temp.state[1] - u.state[1] + offsetY);
               // Every member gets u's state[9] as the first setAction argument and action code 1.
               // The callers then set focus 12, whose handlers wait for state[10] to reach 5
               // before attacking.
               temp.setAction(u.state[9], 1, 0, null);
            }
         }
      }
   }

   /**
    * 使用技能。
    */
   protected final boolean useSkill(int x, int y, Unit user, int operator, boolean needRange) {
      // 是否需要在范围内
      if (needRange && game.cellField(x, y, 9) != 1) {
         // Field 9 is the attack-range mark that markTargets writes. The key handlers pass
         // needRange true, so only marked cells can be chosen. planMove passes false because it
         // picks the cell itself from collectTargets results.
         return false;
      }
      // check becomes true once any effect is applied and is the value returned at the end. note
      // collects failure entries from strings[17]; a note that still holds its starting literal
      // means nothing has failed yet.
      boolean check = false;
      String note = "";
      // 选中的地方恰好有敌人
      if (game.cellField(x, y, 13) == 1) {
         // Field 13 marks an occupied cell. Field 14 is 1 under side 45's units and 0 under side
         // 46's, as placeUnit writes it, so the acting side in slot 14 may only target the other
         // side. A cell without field 13 skips every case and reaches the final return false.
         if (game.cellField(x, y, 14) != 1 && tempValue(14, 0, false) == 46) {
            return false;
         }
         if (game.cellField(x, y, 14) != 0 && tempValue(14, 0, false) == 45) {
            return false;
         }
         // 获得地形
         byte type = (byte) getTerrainType(0, game.cellField(user.state[0], user.state[1], 0));
         if (type == -1) {
            type = (byte) getTerrainType(1, game.cellField(user.state[0], user.state[1], 1));
         }
         // type ends as the target cell's terrain class, read from layer 0 first and from layer 1
         // when layer 0 is empty. Cases 4 and 10 test it for class 1 when buffer[0] is 1.
         type = (byte) getTerrainType(0, game.cellField(x, y, 0));
         // 获得地形
         if (type == -1) {
            type = (byte) getTerrainType(1, game.cellField(x, y, 1));
         }
         // dam is reused by every case. Each damage value is split by the struck group's living
         // member count before it is subtracted from attributes[2].
         int dam;
         // list holds the living members of the user's group, drawn from the user's own list; the
         // user is included while alive because it always shares its own team[1]. Cases 6, 7, 8,
         // 12 and 13 use this list without rebuilding it.
         Vector list = getSideUnits(user, true);
         // operator picks the action. 0 is the plain attack and 1 to 13 are skills. The focus-10
         // handler maps skill bits to them: bit 0 to 1, bit 1 to 2, bits 3 to 5 unchanged, bits 7
         // to 12 to 6 to 11, and bits 14 and 15 to 12 and 13. planMove uses the same mapping,
         // except that it has no case for bit 1.
         switch (operator) {
            case 0:// 普通攻击
               dam = 0;
               // 获得攻击方向
               byte d = directionTo(user.state[0], user.state[1], x, y);
               // 逐个判断
               for (int idx = 0; idx < list.size(); idx++) {
                  Unit temp;
                  if ((temp = (Unit) list.elementAt(idx)).state[7] < 0) {
                     continue;
                  }
                  // A lone unit strikes the chosen cell directly. In a larger squad each member
                  // takes its own cell from findAttackCell along direction d. A null cell or an
                  // empty cell only skips that member.
                  byte[] cells = { (byte) x, (byte) y, (byte) d };
                  // 只有一个单位直接攻击
                  if (list.size() > 1) {
                     cells = findAttackCell(temp, d);
                  }

                  Unit attacked;
                  // findUnitAt with side -1 searches playerUnits first and then enemyUnits by
                  // cell, and skips dead units.
                  if (cells == null || (attacked = findUnitAt(-1, cells[0], cells[1], null)) == null) {
                     continue;
                  }
                  // 获得地形 
                  int terrain = getTerrainType(0, game.cellField(attacked.state[0], attacked.state[1], 0));
                  // getTerrainType returns -1 for an empty tile index, so the layer-1 class is
                  // used where layer 0 has nothing. The class becomes the effect argument of
                  // computeDamage and so indexes its bonus table.
                  if (terrain == -1) {
                     terrain = getTerrainType(1, game.cellField(attacked.state[0], attacked.state[1], 1));
                  }
                  // 最终伤害
                  dam = computeDamage(temp, attacked, terrain);
                  // The damage is shared among the living members of the struck unit's group. dam
                  // * 100 / (n * 100) equals dam / n with integer division: 570 across 3 members
                  // costs each 190, and 100 across 3 costs each 33.
                  Vector v = getSideUnits(attacked, true);
                  for (int i = 0; i < v.size(); i++) {
                     ((Unit) v.elementAt(i)).attributes[2] -= (dam * 100 / (v.size() * 100));
                  }
                  // The attacker plays action 2 facing cells[2], which is the direction
                  // findAttackCell resolved, or d itself for a lone unit. The struck unit plays
                  // action 6 facing its own state[9].
                  temp.setAction(cells[2], 2, 1, null);
                  attacked.setAction(attacked.state[9], 6, 2, null);
                  check = true;
               }
               break;
            case 1:// 计穿
               // Costs 20 points of values[6]. The check runs before anything changes, so a
               // refusal returns false with the unit untouched and a message from entry 8.
               if (user.values[6] < 20) {
                  view.showText(view.lineAt(view.strings[17], 8), null, MESSAGE_DELAY);
                  return false;
               }
               // The points are spent before the roll, so a failed attempt below still costs 20
               // and still returns true.
               user.values[6] -= 20;
               check = true;
               // 敌方
               Unit enemy = findUnitAt(-1, x, y, null);
               // 成功率
               if (game.nextRandom(user.values[5]) < enemy.values[5] / 3) {
                  view.showText(view.lineAt(view.strings[17], 12), null, MESSAGE_DELAY);
                  user.setAction(user.state[9], 5, 5, null);
                  return true;
               }
               // 战场
               startBattle(user, enemy);
               break;
            case 2:// 内对分断
               // Same pattern at 40 points. The points are taken before the resist roll, so a
               // resisted attempt still costs them.
               if (user.values[6] < 40) {
                  view.showText(view.lineAt(view.strings[17], 8), null, MESSAGE_DELAY);
                  return false;
               }
               user.values[6] -= 40;
               check = true;
               enemy = findUnitAt(-1, x, y, null);
               // The resist bar here is a quarter of the enemy's values[5], so an enemy with 60
               // sets it at 15.
               if (game.nextRandom(user.values[5]) < enemy.values[5] / 4) {
                  note = view.lineAt(view.strings[17], 12);
               }
               if (note == "") {
                  // On success the enemy plays action 3 and its state[5] becomes 2. The state 7
                  // round step lowers state[5] by one for each counted unit and resets the unit's
                  // action to 0 when it reaches 0, so the effect lasts two round steps.
                  enemy.setAction(enemy.state[9], 3, 3, null);
                  enemy.state[5] = 2;
               } else {
                  view.showText(note, null, MESSAGE_DELAY);
                  user.setAction(user.state[9], 5, 5, null);
               }
               break;
            case 3:// 直内決断
               // Unlike cases 1 and 2, the cost of 25 is only checked here. The points are taken
               // later from every group member, split by member count.
               if (user.values[6] < 25) {
                  note += view.lineAt(view.strings[17], 8);
               }
               // Needs at least one orthogonal neighbour of the target whose layer-0 class is 0 or
               // whose layer-1 class is 4. Without one, entries 9 and 10 are added. Missing points
               // and a bad site are then reported together, followed by entry 13, in one message.
               if (getTerrainType(0, game.cellField(x - 1, y, 0)) != 0
                       && getTerrainType(0, game.cellField(x + 1, y, 0)) != 0
                       && getTerrainType(0, game.cellField(x, y - 1, 0)) != 0
                       && getTerrainType(0, game.cellField(x, y + 1, 0)) != 0
                       && getTerrainType(1, game.cellField(x - 1, y, 1)) != 4
                       && getTerrainType(1, game.cellField(x + 1, y, 1)) != 4
                       && getTerrainType(1, game.cellField(x, y - 1, 1)) != 4
                       && getTerrainType(1, game.cellField(x, y + 1, 1)) != 4) {
                  note += view.lineAt(view.strings[17], 9);
                  note += view.lineAt(view.strings[17], 10);
               }
               // note differs from its starting literal once anything has been appended, and the
               // skill is then refused before any points are spent.
               if (note != "") {
                  view.showText(note + view.lineAt(view.strings[17], 13), null, MESSAGE_DELAY);
                  return false;
               }
               check = true;
               enemy = findUnitAt(-1, x, y, null);
               // The resist roll uses a quarter of the enemy's values[5], as in case 2. Its
               // failure text is only acted on after the power sum, so members still spend points
               // and play action 2 on a resisted roll.
               if (game.nextRandom(user.values[5]) < enemy.values[5] / 4) {
                  note = view.lineAt(view.strings[17], 12);
               }
               dam = 0;
               list = getSideUnits(user, true);
               for (int idx = 0; idx < list.size(); idx++) {
                  Unit temp;
                  (temp = (Unit) list.elementAt(idx)).values[6] -= 2500 / list.size() / 100;
                  byte[] pace;
                  // Only members holding skill bit 3 add their values[5] to the power sum and play
                  // action 2; the others pay their share without adding power.
                  if ((pace = temp.toBits(0))[3] == 1) {
                     dam += temp.values[5];
                     temp.setAction(temp.state[9], 2, 1, null);
                  }
               }
               // 简单估算为伤害
               // A sum of exactly half the enemy's values[5] would divide by zero; it fails as a
               // smaller sum does.
               if (dam * 2 == enemy.values[5]) {
                  dam = -1;
               } else {
                  // Example: a power sum of 20 against an enemy values[5] of 15 gives 500 / 25 * 5
                  // = 100. A sum of 5 gives a negative divisor, a negative result and the failure
                  // message below. A large sum such as 300 gives 500 / 585 = 0 and so no damage.
                  dam = (500 / (dam * 2 - enemy.values[5])) * 5;
               }
               if (dam < 0) {
                  note = view.lineAt(view.strings[17], 12);
               }
               if (note == "") {
                  Vector v = getSideUnits(enemy, true);
                  // 承受伤害
                  for (int idx2 = 0; idx2 < v.size(); idx2++) {
                     Unit temp;
                     (temp = (Unit) v.elementAt(idx2)).attributes[2] -= (dam * 100 / (v.size() * 100));
                  }
                  // 受击画面反应
                  enemy.setAction(enemy.state[9], 6, 2, null);
                  // Sets overlay value 1 in field 17 at the target, which paintTiles draws over
                  // the cell. At the next state 7 round step, value 1 is cleared before any
                  // overlay damage is charged.
                  game.setBits(x, y, 17, 1);
               } else {
                  view.showText(note, null, MESSAGE_DELAY);
                  user.setAction(user.state[9], 5, 5, null);
               }
               break;
            case 4:// 直付決断
               // Costs 30, checked here and taken later from every member as 3000 / n / 100.
               if (user.values[6] < 30) {
                  note += view.lineAt(view.strings[17], 8);
               }
               // With buffer[0] at 1, a target whose own terrain class is 1 blocks the skill. With
               // buffer[0] at 0, the target needs an orthogonal neighbour of layer-0 class 3.
               if (buffer[0] == 1) {

                  if (type == 1) {
                     note += view.lineAt(view.strings[17], 9);
                  }
               } else if (getTerrainType(0, game.cellField(x - 1, y, 0)) != 3
                       && getTerrainType(0, game.cellField(x + 1, y, 0)) != 3
                       && getTerrainType(0, game.cellField(x, y - 1, 0)) != 3
                       && getTerrainType(0, game.cellField(x, y + 1, 0)) != 3) {
                  note += view.lineAt(view.strings[17], 9);
                  note += view.lineAt(view.strings[17], 10);
               }
               if (note != "") {
                  view.showText(note + view.lineAt(view.strings[17], 13), null, MESSAGE_DELAY);
                  return false;
               }
               check = true;
               enemy = findUnitAt(-1, x, y, null);
               // The resist bar here is a third of the enemy's values[5].
               if (game.nextRandom(user.values[5]) < enemy.values[5] / 3) {
                  note = view.lineAt(view.strings[17], 12);
               }
               dam = 0;
               list = getSideUnits(user, true);
               for (int idx = 0; idx < list.size(); idx++) {
                  Unit temp;
                  (temp = (Unit) list.elementAt(idx)).values[6] -= 3000 / list.size() / 100;
                  byte[] pace;
                  // Power comes from members holding skill bit 4.
                  if ((pace = temp.toBits(0))[4] == 1) {
                     dam += temp.values[5];
                     temp.setAction(temp.state[9], 2, 1, null);
                  }
               }
               if (dam * 2 == enemy.values[5]) {
                  dam = -1;
               } else {
                  // Power 20 against 15 gives 600 / 25 * 7 = 168.
                  dam = (600 / (dam * 2 - enemy.values[5])) * 7;
               }
               if (dam < 0) {
                  note = view.lineAt(view.strings[17], 12);
               }
               if (note == "") {
                  Vector v = getSideUnits(enemy, true);
                  for (int idx2 = 0; idx2 < v.size(); idx2++) {
                     Unit temp;
                     (temp = (Unit) v.elementAt(idx2)).attributes[2] -= (dam * 100 / (v.size() * 100));
                  }
                  // 受击画面反应
                  enemy.setAction(enemy.state[9], 6, 2, view.levelData[game.rowData[1][3]][0]);
               } else {
                  view.showText(note, null, MESSAGE_DELAY);
                  user.setAction(user.state[9], 5, 5, null);
               }
               break;
            case 5:// 強襲攻法
               if (user.values[6] < 40) {
                  note += view.lineAt(view.strings[17], 8);
               }
               // Needs a neighbour whose layer-1 class is 1 or whose layer-0 class is 2. Only
               // entry 9 is added when none qualifies.
               if (getTerrainType(1, game.cellField(x - 1, y, 1)) != 1
                       && getTerrainType(1, game.cellField(x + 1, y, 1)) != 1
                       && getTerrainType(1, game.cellField(x, y - 1, 1)) != 1
                       && getTerrainType(1, game.cellField(x, y + 1, 1)) != 1
                       && getTerrainType(0, game.cellField(x - 1, y, 0)) != 2
                       && getTerrainType(0, game.cellField(x + 1, y, 0)) != 2
                       && getTerrainType(0, game.cellField(x, y - 1, 0)) != 2
                       && getTerrainType(0, game.cellField(x, y + 1, 0)) != 2) {
                  note += view.lineAt(view.strings[17], 9);
               }
               if (note != "") {
                  view.showText(note + view.lineAt(view.strings[17], 13), null, MESSAGE_DELAY);
                  return false;
               }
               check = true;
               enemy = findUnitAt(-1, x, y, null);
               if (game.nextRandom(user.values[5]) < enemy.values[5] / 3) {
                  note = view.lineAt(view.strings[17], 12);
               }
               dam = 0;
               list = getSideUnits(user, true);
               for (int idx = 0; idx < list.size(); idx++) {
                  Unit temp;
                  (temp = (Unit) list.elementAt(idx)).values[6] -= 4000 / list.size() / 100;
                  byte[] pace;
                  if ((pace = temp.toBits(0))[5] == 1) {
                     dam += temp.values[5];
                     temp.setAction(temp.state[9], 2, 1, null);
                  }
               }
               if (dam * 2 == enemy.values[5]) {
                  dam = -1;
               } else {
                  // Power 20 against 15 gives 750 / 25 * 10 = 300.
                  dam = (750 / (dam * 2 - enemy.values[5])) * 10;
               }
               if (dam < 0) {
                  note = view.lineAt(view.strings[17], 12);
               }
               if (note == "") {
                  Vector v = getSideUnits(enemy, true);
                  for (int idx2 = 0; idx2 < v.size(); idx2++) {
                     Unit temp;
                     (temp = (Unit) v.elementAt(idx2)).attributes[2] -= (dam * 100 / (v.size() * 100));
                  }
                  // 受击画面反应
                  enemy.setAction(enemy.state[9], 6, 2, view.levelData[game.rowData[1][3]][4]);
               } else {
                  view.showText(note, null, MESSAGE_DELAY);
                  user.setAction(user.state[9], 5, 5, null);
               }
               break;
            case 6:// 炮击
               // Refused before any cost is taken when values[6] is below 30. The cost itself is
               // taken per member later, after the unit-type check.
               if (user.values[6] < 30) {
                  view.showText(view.lineAt(view.strings[17], 8), null, MESSAGE_DELAY);
                  return false;
               }
                  // 获得攻击方向
               d = directionTo(user.state[0], user.state[1], x, y);
                  // l starts at the group size and drops by one for each dead member or member
                  // whose values[3] is not 2. When no member is left, the skill is refused with a
                  // fixed message.
                  int l = list.size();
                  // 逐个判断
                  for (int idx = 0; idx < list.size(); idx++) {
                     Unit temp;
                     // 死了
                     if ((temp = (Unit) list.elementAt(idx)).state[7] < 0) {
                        l--;
                        continue;
                     }
                     if (temp.values[3] != 2) {
                        l--;
                     }
                  }
                  if (l <= 0) {
                     view.showText("非弓兵不能使用", null, MESSAGE_DELAY);
                     return false;
                  }
                  // 逐个判断......
                  for (int idx = 0; idx < list.size(); idx++) {
                     // Every member pays 3000 / n / 100, including members that cannot take part.
                     // Afterwards, only living members whose values[3] is 2 strike, each at its
                     // own findAttackCell target in direction d.
                     Unit temp;
                     (temp = (Unit) list.elementAt(idx)).values[6] -= 3000 / list.size() / 100;
                     // 死了
                     if (temp.state[7] < 0 || temp.values[3] != 2) {
                        continue;
                     }
                     byte[] cells = findAttackCell(temp, d);
                     Unit attacked;
                     if (cells == null || (attacked = findUnitAt(-1, cells[0], cells[1], null)) == null) {
                        continue;
                     }
                     // 获得地形 
                     int terrain = getTerrainType(0, game.cellField(attacked.state[0], attacked.state[1], 0));
                     if (terrain == -1) {
                        terrain = getTerrainType(1, game.cellField(attacked.state[0], attacked.state[1], 1));
                     }
                     // 最终伤害
                     dam = computeDamage(temp, attacked, terrain);
                     Vector v = getSideUnits(attacked, true);
                     for (int i = 0; i < v.size(); i++) {
                        ((Unit) v.elementAt(i)).attributes[2] -= (dam * 100 / (v.size() * 100));
                     }
                     temp.setAction(cells[2], 2, 1, null);
                  // The struck unit plays action 6; the hit roll below then decides whether the
                  // cell also gets an overlay.
                  attacked.setAction(attacked.state[9], 6, 2, null);
                     // 自身命中率
                     if (game.nextRandom(100) < temp.values[5]) {
                     // Reached when game.nextRandom(100) rolls below the striker's values[5]: the
                     // struck cell gets overlay value 1.
                     game.setBits(attacked.state[0], attacked.state[1], 17, 1);
                     }
                     check = true;
                  }
                  break;
         case 7:// 三段炮击
                  // Costs 55, taken as 5500 / n / 100 per member. Works like case 6, but makes two
                  // passes over the group and has no overlay roll.
                  if (user.values[6] < 55) {
                     view.showText(view.lineAt(view.strings[17], 8), null, MESSAGE_DELAY);
                     return false;
                  }
                  // 获得攻击方向
                  d = directionTo(user.state[0], user.state[1], x, y);
                  
                l = list.size();
                  // 逐个判断
                  for (int idx = 0; idx < list.size(); idx++) {
                     Unit temp;
                     // 死了
                     if ((temp = (Unit) list.elementAt(idx)).state[7] < 0) {
                        l--;
                        continue;
                     }
                     if (temp.values[3] != 2) {
                        l--;
                     }
                  }
                  if (l <= 0) {
                     view.showText("非弓兵不能使用", null, MESSAGE_DELAY);
                     return false;
                  }
                  
                  // 逐个判断......
                  for (int idx = 0; idx < list.size(); idx++) {
                     Unit temp;
                     (temp = (Unit) list.elementAt(idx)).values[6] -= 5500 / list.size() / 100;
                // 死了
                     if (temp.state[7] < 0 || temp.values[3] != 2) {
                        continue;
                     }
                     byte[] cells = findAttackCell(temp, d);
                     Unit attacked;
                     if (cells == null || (attacked = findUnitAt(-1, cells[0], cells[1], null)) == null) {
                        continue;
                     }
                     // 获得地形 
                     int terrain = getTerrainType(0, game.cellField(attacked.state[0], attacked.state[1], 0));
                     if (terrain == -1) {
                        terrain = getTerrainType(1, game.cellField(attacked.state[0], attacked.state[1], 1));
                     }
                     // 最终伤害
                     dam = computeDamage(temp, attacked, terrain); 
                     Vector v = getSideUnits(attacked, true);
                     for (int i = 0; i < v.size(); i++) {
                        ((Unit) v.elementAt(i)).attributes[2] -= (dam * 100 / (v.size() * 100));
                     }
                     temp.setAction(cells[2], 2, 1, null);
                  attacked.setAction(attacked.state[9], 6, 2, null);
                     check = true;
                  }
                  
                  // 第二轮攻击
                  for (int idx = 0; idx < list.size(); idx++) {
                    
                     // The second pass looks up targets afresh with findAttackCell, so a unit
                     // struck in the first pass can be struck again.
                     Unit u2;
                     // 死了
                if ((u2 = (Unit) list.elementAt(idx)).state[7] < 0 || u2.values[3] != 2) {
                        continue;
                     }
                     byte[] cells = findAttackCell(u2, d);
                Unit attacked;
                     if (cells == null || (attacked = findUnitAt(-1, cells[0], cells[1], null)) == null) {
                        continue;
                     }
                     // 获得地形 
                     int terrain = getTerrainType(0, game.cellField(attacked.state[0], attacked.state[1], 0));
                     if (terrain == -1) {
                        terrain = getTerrainType(1, game.cellField(attacked.state[0], attacked.state[1], 1));
                     }
                     // 最终伤害
                     dam = computeDamage(u2, attacked, terrain);
                     Vector v = getSideUnits(attacked, true);
                     for (int i = 0; i < v.size(); i++) {
                        ((Unit) v.elementAt(i)).attributes[2] -= (dam * 100 / (v.size() * 100));
                     }
                     u2.setAction(cells[2], 2, 1, null);
                  attacked.setAction(attacked.state[9], 6, 2, null);
                     check = true;
                  }
                  break;
               case 8:
                  // Costs 45, taken as 4500 / n / 100 per member. Each member whose values[3] is 2
                  // strikes every unit found at the offsets of its range row.
                  if (user.values[6] < 45) {
                     view.showText(view.lineAt(view.strings[17], 8), null, MESSAGE_DELAY);
                     return false;
                  }
                  // 逐个判断
                  l = list.size();
                  for (int idx = 0; idx < list.size(); idx++) {
                     Unit temp;
                     if ((temp = (Unit) list.elementAt(idx)).state[7] < 0) {
                        l--;
                        continue;
                     }
                     if (temp.values[3] != 2) {
                        l--;
                     }
                  }
                  if (l <= 0) {
                     view.showText("非弓兵不能使用", null, MESSAGE_DELAY);
                     return false;
                  }
                  // 逐个判断
                  for (int idx = 0; idx < list.size(); idx++) {
                     Unit u;
                     (u = (Unit) list.elementAt(idx)).values[6] -= 4500 / list.size() / 100;
                     // 弓兵
                     if (u.state[7] < 0 || u.values[3] != 2) {
                        continue;
                     }
                     // values[3] is 2 here, so getTerrainEffects(1, -1) returns the odd-kind range
                     // row. Each packed byte is turned into a cell as the comment below describes.
                     byte[] cellsIn = getTerrainEffects(u.values[3] - 1, -1);
                     for (int j = 0; j < cellsIn.length; j++) {
                        Unit temp;
                        // 每个字节是一个相对偏移：位5、位2为 x、y 的符号，位3-4、位0-1为距离
                        if ((temp = findUnitAt(-1, (byte) (u.state[0] + (2 * (1 - (cellsIn[j] >> 5 & 1)) - 1) * ((cellsIn[j] >> 3) & 3)), (byte) (u.state[1] + (2 * (1 - (cellsIn[j] >> 2 & 1)) - 1) * (cellsIn[j] & 3)), null)) == null) {
                           continue;
                        }
                        // The unit found may come from either list, because findUnitAt with side
                        // -1 searches both. Its terrain class sets the damage effect.
                        int terrain = getTerrainType(0, game.cellField(temp.state[0], temp.state[1], 0));
                        if (terrain == -1) {
                           terrain = getTerrainType(1, game.cellField(temp.state[0], temp.state[1], 1));
                        }
                        dam = computeDamage(u, temp, terrain);
                        Vector v = getSideUnits(temp, true);
                        for (int idx2 = 0; idx2 < v.size(); idx2++) {
                           // 承受伤害
                           ((Unit) v.elementAt(idx2)).attributes[2] -= (dam * 100 / (v.size() * 100));
                        }
                        // The striker turns toward each victim in turn and so ends facing the last
                        // one struck.
                        u.setAction(directionTo(u.state[0], u.state[1], temp.state[0], temp.state[1]), 2, 1, null);
                        temp.setAction(temp.state[9], 6, 2, null);
                        check = true;
                     }
                  }
                  break;
            case 9:
               // Costs 35, taken as 3500 / n / 100 per member. Uses the same site rule as case 3
               // and skill bit 10.
               if (user.values[6] < 35) {
                  note += view.lineAt(view.strings[17], 8);
               }
               if (getTerrainType(0, game.cellField(x - 1, y, 0)) != 0
                       && getTerrainType(0, game.cellField(x + 1, y, 0)) != 0
                       && getTerrainType(0, game.cellField(x, y - 1, 0)) != 0
                       && getTerrainType(0, game.cellField(x, y + 1, 0)) != 0
                       && getTerrainType(1, game.cellField(x - 1, y, 1)) != 4
                       && getTerrainType(1, game.cellField(x + 1, y, 1)) != 4
                       && getTerrainType(1, game.cellField(x, y - 1, 1)) != 4
                       && getTerrainType(1, game.cellField(x, y + 1, 1)) != 4) {
                  note += view.lineAt(view.strings[17], 9);
                  note += view.lineAt(view.strings[17], 10);
               }
               if (note != "") {
                  view.showText(note + view.lineAt(view.strings[17], 13), null, MESSAGE_DELAY);
                  return false;
               }
               check = true;
               enemy = findUnitAt(-1, x, y, null);
               if (game.nextRandom(user.values[5]) < enemy.values[5] / 3) {
                  note = view.lineAt(view.strings[17], 12);
               }
               dam = 0;
               list = getSideUnits(user, true);
               for (int idx = 0; idx < list.size(); idx++) {
                  Unit temp;
                  (temp = (Unit) list.elementAt(idx)).values[6] -= 3500 / list.size() / 100;
                  byte[] pace;
                  if ((pace = temp.toBits(0))[10] == 1) {
                     dam += temp.values[5];
                     temp.setAction(temp.state[9], 2, 1, null);
                  }
               }
               if (dam * 2 == enemy.values[5]) {
                  dam = -1;
               } else {
                  // Power 20 against 15 gives 1000 / 25 * 12 = 480.
                  dam = (1000 / (dam * 2 - enemy.values[5])) * 12;
               }
               if (dam < 0) {
                  note = view.lineAt(view.strings[17], 12);
               }
               if (note == "") {
                  Vector v = getSideUnits(enemy, true);
                  for (int idx2 = 0; idx2 < v.size(); idx2++) {
                     Unit temp;
                     (temp = (Unit) v.elementAt(idx2)).attributes[2] -= (dam * 100 / (v.size() * 100));
                  }
                  // 受击画面反应
                  enemy.setAction(enemy.state[9], 6, 2, null);
                  // At the next round step, overlay value 2 turns into 1 and may write 2 onto the
                  // neighbour in direction buffer[1]. Units then standing on value 1 lose 20
                  // percent of attributes[2], and units on value 2 lose half.
                  game.setBits(x, y, 17, 2);
               } else {
                  view.showText(note, null, MESSAGE_DELAY);
                  user.setAction(user.state[9], 5, 5, null);
               }
               break;
            case 10:
               // Costs 45, taken as 4500 / n / 100 per member. Uses the site rule of case 4 and
               // skill bit 11.
               if (user.values[6] < 45) {
                  note += view.lineAt(view.strings[17], 8);
               }
               if (buffer[0] == 1) {

                  if (type == 1) {
                     note += view.lineAt(view.strings[17], 9);
                  }
               } else if (getTerrainType(0, game.cellField(x - 1, y, 0)) != 3
                       && getTerrainType(0, game.cellField(x + 1, y, 0)) != 3
                       && getTerrainType(0, game.cellField(x, y - 1, 0)) != 3
                       && getTerrainType(0, game.cellField(x, y + 1, 0)) != 3) {
                  note += view.lineAt(view.strings[17], 9);
                  note += view.lineAt(view.strings[17], 10);
               }
               if (note != "") {
                  view.showText(note + view.lineAt(view.strings[17], 13), null, MESSAGE_DELAY);
                  return false;
               }
               check = true;
               enemy = findUnitAt(-1, x, y, null);
               if (game.nextRandom(user.values[5]) < enemy.values[5] / 3) {
                  note = view.lineAt(view.strings[17], 12);
               }
               dam = 0;
               list = getSideUnits(user, true);
               for (int idx = 0; idx < list.size(); idx++) {
                  Unit temp;
                  (temp = (Unit) list.elementAt(idx)).values[6] -= 4500 / list.size() / 100;
                  byte[] pace;
                  if ((pace = temp.toBits(0))[11] == 1) {
                     dam += temp.values[5];
                     temp.setAction(temp.state[9], 2, 1, null);
                  }
               }
               if (dam * 2 == enemy.values[5]) {
                  dam = -1;
               } else {
                  // Power 20 against 15 gives 1200 / 25 * 15 = 720.
                  dam = (1200 / (dam * 2 - enemy.values[5])) * 15;
               }
               if (dam < 0) {
                  note = view.lineAt(view.strings[17], 12);
               }
               if (note == "") {
                  Vector v = getSideUnits(enemy, true);
                  for (int idx2 = 0; idx2 < v.size(); idx2++) {
                     Unit temp;
                     (temp = (Unit) v.elementAt(idx2)).attributes[2] -= (dam * 100 / (v.size() * 100));
                  }
                  // 受击画面反应
                  enemy.setAction(enemy.state[9], 6, 2, view.levelData[game.rowData[1][3]][1]);
               } else {
                  view.showText(note, null, MESSAGE_DELAY);
                  user.setAction(user.state[9], 5, 5, null);
               }
               break;
            case 11:
               // Costs 55, taken as 5500 / n / 100 per member. Uses the site rule of case 5 and
               // skill bit 12.
               if (user.values[6] < 55) {
                  note += view.lineAt(view.strings[17], 8);
               }
               if (getTerrainType(1, game.cellField(x - 1, y, 1)) != 1
                       && getTerrainType(1, game.cellField(x + 1, y, 1)) != 1
                       && getTerrainType(1, game.cellField(x, y - 1, 1)) != 1
                       && getTerrainType(1, game.cellField(x, y + 1, 1)) != 1
                       && getTerrainType(0, game.cellField(x - 1, y, 0)) != 2
                       && getTerrainType(0, game.cellField(x + 1, y, 0)) != 2
                       && getTerrainType(0, game.cellField(x, y - 1, 0)) != 2
                       && getTerrainType(0, game.cellField(x, y + 1, 0)) != 2) {
                  note += view.lineAt(view.strings[17], 9);
               }
               if (note != "") {
                  view.showText(note + view.lineAt(view.strings[17], 13), null, MESSAGE_DELAY);
                  return false;
               }
               check = true;
               enemy = findUnitAt(-1, x, y, null);
               if (game.nextRandom(user.values[5]) < enemy.values[5] / 3) {
                  note = view.lineAt(view.strings[17], 12);
               }
               dam = 0;
               list = getSideUnits(user, true);
               for (int idx = 0; idx < list.size(); idx++) {
                  Unit temp;
                  (temp = (Unit) list.elementAt(idx)).values[6] -= 5500 / list.size() / 100;
                  byte[] pace;
                  if ((pace = temp.toBits(0))[12] == 1) {
                     dam += temp.values[5];
                     temp.setAction(temp.state[9], 2, 1, null);
                  }
               }
               if (dam * 2 == enemy.values[5]) {
                  dam = -1;
               } else {
                  // Power 20 against 15 gives 1500 / 25 * 20 = 1200.
                  dam = (1500 / (dam * 2 - enemy.values[5])) * 20;
               }
               if (dam < 0) {
                  note = view.lineAt(view.strings[17], 12);
               }
               if (note == "") {
                  Vector v = getSideUnits(enemy, true);
                  for (int idx2 = 0; idx2 < v.size(); idx2++) {
                     Unit temp;
                     (temp = (Unit) v.elementAt(idx2)).attributes[2] -= (dam * 100 / (v.size() * 100));
                  }
                  // 受击画面反应
                  enemy.setAction(enemy.state[9], 6, 2, view.levelData[game.rowData[1][3]][5]);
               } else {
                  view.showText(note, null, MESSAGE_DELAY);
                  user.setAction(user.state[9], 5, 5, null);
               }
               break;
               case 12:// 气攻
                  // Costs 50, taken as 5000 / n / 100 per member. Runs the two-pass strike of case
                  // 7, but for members whose values[3] is 1.
                  if (user.values[6] < 50) {
                     view.showText(view.lineAt(view.strings[17], 8), null, MESSAGE_DELAY);
                     return false;
                  }
                  // 获得攻击方向
                  d = directionTo(user.state[0], user.state[1], x, y);
                  
             l = list.size();
                  // 逐个判断
                  for (int idx = 0; idx < list.size(); idx++) {
                     Unit temp;
                     // 死了
                     if ((temp = (Unit) list.elementAt(idx)).state[7] < 0) {
                        l--;
                        continue;
                     }
                     if (temp.values[3] != 1) {
                        l--;
                     }
                  }
                  if (l <= 0) {
                     view.showText("非步兵不能使用", null, MESSAGE_DELAY);
                     return false;
                  }
                  
                  // 逐个判断......
                  for (int idx = 0; idx < list.size(); idx++) {
                     Unit temp;
                     (temp = (Unit) list.elementAt(idx)).values[6] -= 5000 / list.size() / 100;
                // 死了
                     if (temp.state[7] < 0 || temp.values[3] != 1) {
                        continue;
                     }
                     byte[] cells = findAttackCell(temp, d);
                     Unit attacked;
                     if (cells == null || (attacked = findUnitAt(-1, cells[0], cells[1], null)) == null) {
                        continue;
                     }
                     // 获得地形 
                     int terrain = getTerrainType(0, game.cellField(attacked.state[0], attacked.state[1], 0));
                     if (terrain == -1) {
                        terrain = getTerrainType(1, game.cellField(attacked.state[0], attacked.state[1], 1));
                     }
                     // 最终伤害
                     dam = computeDamage(temp, attacked, terrain); 
                     Vector v = getSideUnits(attacked, true);
                     for (int i = 0; i < v.size(); i++) {
                        ((Unit) v.elementAt(i)).attributes[2] -= (dam * 100 / (v.size() * 100));
                     }
                     temp.setAction(cells[2], 2, 1, null);
                  attacked.setAction(attacked.state[9], 6, 2, null);
                     check = true;
                  }

                  // 第二轮攻击
                  for (int idx = 0; idx < list.size(); idx++) {
                     Unit u2;
                     // 死了
                     if ((u2 = (Unit) list.elementAt(idx)).state[7] < 0 || u2.values[3] != 1) {
                        continue;
                     }
                     byte[] cells = findAttackCell(u2, d);
                     Unit attacked;
                     if (cells == null || (attacked = findUnitAt(-1, cells[0], cells[1], null)) == null) {
                        continue;
                     }
                     // 获得地形 
                     int terrain = getTerrainType(0, game.cellField(attacked.state[0], attacked.state[1], 0));
                     if (terrain == -1) {
                        terrain = getTerrainType(1, game.cellField(attacked.state[0], attacked.state[1], 1));
                     }
                     // 最终伤害
                     dam = computeDamage(u2, attacked, terrain);
                     Vector v = getSideUnits(attacked, true);
                     for (int i = 0; i < v.size(); i++) {
                        ((Unit) v.elementAt(i)).attributes[2] -= (dam * 100 / (v.size() * 100));
                     }
                     u2.setAction(cells[2], 2, 1, null);
                     attacked.setAction(attacked.state[9], 6, 2, null);
                     check = true;
                  }
                  break;
               case 13:// 音攻
                  // Costs 40, taken as 4000 / n / 100 per member. Makes one pass, by members whose
                  // values[3] is 3.
                  if (user.values[6] < 40) {
                     view.showText(view.lineAt(view.strings[17], 8), null, MESSAGE_DELAY);
                     return false;
                  }
                  // 获得攻击方向
                  d = directionTo(user.state[0], user.state[1], x, y);
                  l = list.size();
                  // 逐个判断
                  for (int idx = 0; idx < list.size(); idx++) {
                     Unit temp;
                     temp = (Unit) list.elementAt(idx);
                     if (temp.state[7] < 0) {
                        l--;
                        continue;
                     }
                     if (temp.values[3] != 3) {
                        l--;
                     }
                  }
                  if (l <= 0) {
                     view.showText("非骑兵不能使用", null, MESSAGE_DELAY);
                     return false;
                  }
                  // 逐个判断
                  for (int idx = 0; idx < list.size(); idx++) {
                     Unit temp;
                     (temp = (Unit) list.elementAt(idx)).values[6] -= 4000 / list.size() / 100;
                     
                if (temp.state[7] < 0 || temp.values[3] != 3) {
                        continue;
                     }
                     byte[] cells = findAttackCell(temp, d);
                     Unit attacked;
                     if (cells == null || (attacked = findUnitAt(-1, cells[0], cells[1], null)) == null) {
                        continue;
                     }
                     int terrain = getTerrainType(0, game.cellField(attacked.state[0], attacked.state[1], 0));
                     if (terrain == -1) {
                        terrain = getTerrainType(1, game.cellField(attacked.state[0], attacked.state[1], 1));
                     }
                     dam = computeDamage(temp, attacked, terrain);
                     // Half again as much damage: 570 becomes 855.
                     dam = dam * 150 / 100;
                     Vector v = getSideUnits(attacked, true);
                     for (int i = 0; i < v.size(); i++) {
                        ((Unit) v.elementAt(i)).attributes[2] -= (dam * 100 / (v.size() * 100));
                     }
                     temp.setAction(cells[2], 2, 1, null);
                  attacked.setAction(attacked.state[9], 6, 2, null);
                     check = true;
                  }
                  break;
         default:
         }
         // In the striking cases, check stays false when no member found a target.
         return check;
      }
      // A target cell that holds no unit in field 13 returns false without any cost.
      return false;
   }

    protected byte[] teams = new byte[2];

    /**
     * Ends the battle. It frees battle graphics, writes side counters and every unit's stats into
     * the Board's records, clears both lists and asks the Board to run step 9. busy is held true
     * for the whole write-back. Each per-battle array is read before it is set to null, so a
     * second call without a new loadScenario would find them gone.
     */
    private void rebuild(int enemyCount) {
        game.busy = true;
        // history is released and layer 2 is reloaded into view.uiLayer before the write-back;
        // busy stays true until after runStep(9, -1).
        view.releaseLayer(history);
        game.view.updateImages(game.imageIds, 2, (byte) -1);
        view.loadLayer(2, view.uiLayer, true);

        // cacheBytes and armies are not read past this point. sideCounts, levelCounts and costs
        // are set to null only after their values have been written below.
        cacheBytes = null;
        armies = null;

        game.persistVectors(false, false);
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        System.out.println(runtime.freeMemory());

        // write the cached values back into the game records
        byte[] armyTypes = {1, 3, 7, 10, 8};
        // Record fields for sideCounts entries 0 to 4, in that order. The field order differs from
        // the array order, so sideCounts[3] goes to field 10 and sideCounts[4] to field 8.
        for (int index = 0; index < armyTypes.length; index++) {
            int[] values = {sideCounts[index]};
            game.accessField(phase, armyTypes[index], values, true);
        }
        sideCounts = null;
        // levelCounts entries 0 to 2 go to fields 2, 5 and 9, and the two costs go to fields 4 and
        // 6.
        byte[] levels = {2, 5, 9};
        for (int index = 0; index < levels.length; index++) {
            int[] values = {levelCounts[index]};
            game.accessField(phase, levels[index], values, true);
        }
        levelCounts = null;
        byte[] costs = {4, 6};
        for (int index = 0; index < costs.length; index++) {
            int[] values = {this.costs[index]};
            game.accessField(phase, costs[index], values, true);
        }
        this.costs = null;

        // update player units from list
        for (int index = 0; index < playerUnits.size(); index++) {
            Unit unit = (Unit) playerUnits.elementAt(index);
            // Stats 0 to 5 go to fields 1 to 6 of the record named by team[0]. Fields 5 and 6 take
            // the base values[8] and values[9] instead of values[4] and values[5], so battle-time
            // changes to those two, such as formation boosts, are not saved.
            for (int stat = 0; stat < 6; stat++) {
                int[] values = {unit.values[stat]};
                if (stat == 4) {
                    values[0] = unit.values[8];
                }
                if (stat == 5) {
                    values[0] = unit.values[9];
                }
                game.fieldValue(unit.team[0], stat + 1, values, true);
            }

            int[] values = {unit.values[6]};
            game.fieldValue(unit.team[0], 8, values, true);
            // Field 9 gets values[7] plus attributes[2] scaled to 0 to 10. A value of 5000 adds
            // 5000 * 100 / 10000 * 10 / 100 = 5, and 10000 adds 10. The divisions truncate at each
            // step, so 999 adds 0.
            values[0] = unit.values[7] + unit.attributes[2] * 100 / 10000 * 10 / 100;
            game.fieldValue(unit.team[0], 9, values, true);
            values[0] = unit.attributes[2];
            // Field 7 is written last, after field 9 has already used attributes[2].
            game.fieldValue(unit.team[0], 7, values, true);
        }
        playerUnits.removeAllElements();

        // update enemy units from list
        for (int index = 0; index < enemyUnits.size(); index++) {
            Unit unit = (Unit) enemyUnits.elementAt(index);
            for (int stat = 0; stat < 6; stat++) {
                int[] values = {unit.values[stat]};
                if (stat == 4) {
                    values[0] = unit.values[8];
                }
                if (stat == 5) {
                    values[0] = unit.values[9];
                }
                game.fieldValue(unit.team[0], stat + 1, values, true);
            }

            // Applies to an enemy unit whose values[0] still equals the starting side value in
            // cursor while record values[2] - 1 no longer has field 1 equal to cursor. For such a
            // unit, the code looks through up to six record bytes from game.getText for one whose
            // field 1 does equal cursor; a zero byte ends that list.
            if (unit.values[0] == cursor && game.accessField(unit.values[2] - 1, 1, null, false) != cursor) {
                byte[] moves = new byte[6];
                game.getText(unit.values[2] - 1, null, moves, false);
                int found = -1;
                for (int move = 0; move < moves.length && moves[move] != 0; move++) {
                    if (game.accessField(moves[move] - 1, 1, null, false) == cursor) {
                        found = move;
                        break;
                    }
                }
                // When no such record is found, field 1 of the unit's record is set to 0.
                // Otherwise field 3 gets the found record number.
                if (found < 0) {
                    int[] values = {0};
                    game.fieldValue(unit.team[0], 1, values, true);
                } else {
                    int[] values = {moves[found]};
                    game.fieldValue(unit.team[0], 3, values, true);
                }
            }

            int[] values = {unit.values[6]};
            game.fieldValue(unit.team[0], 8, values, true);
            values[0] = unit.values[7] + unit.attributes[2] * 100 / 10000 * 10 / 100;
            game.fieldValue(unit.team[0], 9, values, true);
            values[0] = unit.attributes[2];
            game.fieldValue(unit.team[0], 7, values, true);
        }
        enemyUnits.removeAllElements();
        // The enemy count and a zero row offset are stored in game.bounds[2] and game.bounds[3]
        // before runStep(9, -1) reads the new scene.
        game.bounds[2] = (short) enemyCount;
        game.bounds[3] = 0;
        game.fieldValue(44, 3, null, false);
        game.tempData = null;
        game.runStep(9, -1);
        runtime.gc();
        System.out.println(runtime.freeMemory());
        game.busy = false;
    }

    /**
     * Draws up to four layers chosen by game.redrawFlags. Flag 1 draws the map, flags 1 or 2 the
     * info panel, flag 4 the menus, and the thinking banner comes last. state comes from the
     * Board's state byte, menu from header slot 0 and selected from slot 4. The duel state 1 skips
     * the ground, tiles and count text and draws its scene through drawSelection.
     */
    protected final void paint(Graphics render) {
        int state = game.packedByte(7, 0, false);

        int menu = tempValue(0, 0, false);
        int selected = tempValue(4, 0, false);
        if ((game.redrawFlags & 1) != 0) {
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
        if ((game.redrawFlags & 3) != 0) {
            // Three nested fills, each one pixel inside the last, alternate 0x4D1204 and 0xBD933B
            // to form the panel border.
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
                    // Menu 0 shows the player unit being placed and menu 3 the defender being
                    // placed; selected is the list index kept in slot 4.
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
                    // No unit while the defenders are chosen: break leaves this switch only, so
                    // the list below is still drawn.
                    if (unit == null) {
                        break;
                    }
                    // drawInfo fields 0 and 1 go on the first row, 38 pixels apart, with fields 6
                    // and 7 below them. A second column starting 10 pixels past mid-screen shows
                    // fields 5, 10 and 8, one font height apart.
                    unit.drawInfo(render, x, y, 0);
                    x += 38;
                    unit.drawInfo(render, x, y, 1);
                    y += view.font.getHeight();
                    unit.drawInfo(render, x, y, 6);
                    unit.drawInfo(render, x, y + view.font.getHeight(), 7);
                    x = GameCanvas.screenWidth / 2 + 10;
                    y = bounds[1] + 4;
                    unit.drawInfo(render, x, y, 5);
                    y += view.font.getHeight();
                    unit.drawInfo(render, x, y, 10);
                    unit.drawInfo(render, x, y + view.font.getHeight(), 8);
                    break;
                }

                case 1: {
                    int left = GameCanvas.screenWidth / 2;
                    // The centre sprite sits at half the panel height and the two side sprites 7
                    // pixels either side of centre at one third of the height; the bars run
                    // outward from those side sprites.
                    int y = bounds[1] + bounds[3] / 2;
                    view.drawLayerSprite(render, history, left, y, 4, -1, null);
                    int right = left + 7;
                    left -= 7;
                    y = bounds[1] + bounds[3] / 3;
                    view.drawLayerSprite(render, history, left, y, 0, 0, null);
                    view.drawLayerSprite(render, history, right, y, 0, 1, null);
                    render.setColor(0x4D1204);
                    // The left bar grows leftward from the left sprite by tempValue(1) pixels, and
                    // the right bar grows rightward by tempValue(2).
                    render.fillRect(left - tempValue(1, 0, false), y, tempValue(1, 0, false), 5);
                    render.fillRect(right, y, tempValue(2, 0, false), 5);
                    // units must hold both duel units, as startBattle leaves it. The second unit's
                    // name is right-aligned by its string width.
                    Unit first = (Unit) units.elementAt(0);
                    Unit second = (Unit) units.elementAt(1);
                    y += bounds[3] / 3;
                    left -= 37;
                    right += 37;
                    first.drawInfo(render, left, y, 1);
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
                    // Shows the unit under the cursor cell in slots 5 and 6, from either list. An
                    // empty cell ends this case without drawing more.
                    Unit unit = findUnitAt(-1, tempValue(5, 0, false), tempValue(6, 0, false), null);
                    if (unit == null) {
                        break;
                    }
                    unit.drawInfo(render, x, y, 0);
                    x += 38;
                    unit.drawInfo(render, x, y, 1);
                    y += view.font.getHeight();
                    unit.drawInfo(render, x, y, 6);
                    unit.drawInfo(render, x, y + view.font.getHeight(), 7);
                    x = GameCanvas.screenWidth / 2 + 10;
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
        if ((game.redrawFlags & 4) != 0) {
            switch (state) {
                case 0: {
                    switch (menu) {
                        case 2: {
                            // Defender picker. A box covers the middle half of the screen width
                            // and three quarters of its height, 240 pixels on a 320-pixel screen,
                            // with a title and the picked count from bitFlag(-1). It lists
                            // enemyUnits starting at the selected entry, so the selected name is
                            // always the first row.
                            int left = GameCanvas.screenWidth / 4;
                            int top = GameCanvas.screenHeight / 8;
                            int width = GameCanvas.screenWidth / 2;
                            int height = GameCanvas.screenHeight / 4 * 3;
                            render.setColor(0x4D1204);
                            render.fillRect(left - 4, top - 4, width + 8, height + 8);
                            render.setColor(0xBD933B);
                            render.fillRect(left - 3, top - 3, width + 6, height + 6);
                            render.setColor(0x4D1204);
                            render.fillRect(left - 2, top - 2, width + 4, height + 4);
                            int titleX = GameCanvas.screenWidth / 2 - view.font.stringWidth(view.lineAt(view.strings[17], 2)) / 2;
                            GameCanvas.drawShadowText(view.lineAt(view.strings[17], 2), titleX, top, render, 14605532, 0);
                            int y = top + (view.font.getHeight() + 2);
                            String count = "" + bitFlag(-1, 0, false) + view.lineAt(view.strings[17], 3);
                            GameCanvas.drawShadowText(count, GameCanvas.screenWidth / 2 - view.font.stringWidth(count) / 2, y, render, 14605532, 0);
                            y += view.font.getHeight() + 2;
                            int entry = selected;
                            int markerX = GameCanvas.screenWidth / 4 + 4;
                            render.setColor(0xBD933B);
                            // The marker beside the first row bobs 0, 2 or 4 pixels sideways with
                            // counter[0] % 3 * 2.
                            render.fillArc(markerX + game.counter[0] % 3 * 2, y, 6, 6, 0, 360);
                            for (; y < GameCanvas.screenHeight / 8 * 7 && entry < enemyUnits.size(); y += view.font.getHeight() + 2, entry++) {
                                Unit unit = (Unit) enemyUnits.elementAt(entry);
                                int nameX = GameCanvas.screenWidth / 2 - view.font.stringWidth(unit.name) / 2;
                                // Entries whose bitFlag is 1 are drawn bright, and the rest
                                // dimmed.
                                GameCanvas.drawShadowText(unit.name, nameX, y, render, bitFlag(entry, 0, false) == 1 ? 14605532 : 9737364, 0);
                            }
                            // scroll arrows
                            if (selected < enemyUnits.size() - 1) {
                                view.drawLayerSprite(render, icons, GameCanvas.screenWidth / 2 + 5, GameCanvas.screenHeight / 8 * 7, 47, 4, null);
                            }
                            if (selected > 0) {
                                view.drawLayerSprite(render, icons, GameCanvas.screenWidth / 2 - 5, GameCanvas.screenHeight / 8 * 7 + 5, 47, 6, null);
                            }
                            break;
                        }
                    }
                    break;
                }

                case 2: {
                    switch (menu) {
                        case 0: {
                            // Menu 0 draws the icon frame equal to slot 3, which the focus-0 step
                            // counts from 1 to 5. Menu 1 adds 5, so the highlighted command row
                            // picks frames 5 to 8.
                            view.drawLayerSprite(render, icons, GameCanvas.screenWidth / 2, game.infoBarRect[3] / 2, tempValue(3, 0, false), -1, null);
                            break;
                        }

                        case 1: {
                            view.drawLayerSprite(render, icons, GameCanvas.screenWidth / 2, game.infoBarRect[3] / 2, 5 + tempValue(3, 0, false), -1, null);
                            break;
                        }

                        case 5:
                        case 6:
                        case 7: {
                            // The list box takes the middle half of the map area; infoBarRect[2]
                            // and infoBarRect[3] serve as its full width and height here.
                            int left = game.infoBarRect[2] / 4;
                            int top = game.infoBarRect[3] / 4;
                            int width = game.infoBarRect[2] / 2;
                            int height = game.infoBarRect[3] / 2;
                            render.setColor(0x4D1204);
                            render.fillRect(left - 3, top - 3, width + 6, height + 6);
                            render.setColor(0xBD933B);
                            render.fillRect(left - 2, top - 2, width + 4, height + 4);
                            render.setColor(0x4D1204);
                            render.fillRect(left - 1, top - 1, width + 2, height + 2);
                            String[] strings4;
                            // The caption text, entry 5 of strings[17], is wrapped at a third of
                            // its own width. The code reads as[0] to as[3] from the result as row
                            // captions, so that text must wrap into at least four parts.
                            int lineWidth = view.font.stringWidth(view.lineAt(view.strings[17], 5)) / 3;
                            String as[] = view.wrapText(view.lineAt(view.strings[17], 5), lineWidth);
                            // textX centres a column one wrap width wide, and labels are drawn to
                            // its left by their own width.
                            int textX = (game.infoBarRect[2] - lineWidth) / 2;
                            int y = game.infoBarRect[3] / 4;
                            Unit unit;
                            // Field 15 of the cursor cell is 0 under enemyUnits and 1 under
                            // playerUnits, as placeUnit writes it, and that picks the list that
                            // selected indexes.
                            if (game.cellField(tempValue(5, 0, false), tempValue(6, 0, false), 15) == 0) {
                                unit = (Unit) enemyUnits.elementAt(selected);
                            } else {
                                unit = (Unit) playerUnits.elementAt(selected);
                            }
                            switch (menu) {
                                case 5: {
                                    strings4 = new String[3];
                                    // Row 0 shows as[1] while state[4] is above 0, which marks a
                                    // unit in a formation, and as[0] otherwise.
                                    if (unit.state[4] > 0) {
                                        strings4[0] = as[1];
                                    } else {
                                        strings4[0] = as[0];
                                    }
                                    strings4[1] = as[2];
                                    strings4[2] = as[3];
                                    // Rows start at tempValue(3), so the highlighted row is always
                                    // drawn first.
                                    int row = tempValue(3, 0, false);
                                    for (; y < game.infoBarRect[3] / 4 * 3 - view.font.getHeight() && row < strings4.length; y += view.font.getHeight() + 2) {
                                        // The row label is drawn next to row 1, and next to every
                                        // row when row 0 shows as[0].
                                        if (row == 1 || strings4[0] == as[0]) {
                                            GameCanvas.drawShadowText(view.lineAt(view.strings[17], 6), textX - view.font.stringWidth(view.lineAt(view.strings[17], 6)), y, render, row == tempValue(3, 0, false) ? 14605532 : 9737364, 0);
                                            if (row == tempValue(3, 0, false)) {
                                                view.drawLayerSprite(render, icons, textX + lineWidth + 5 + game.counter[0] % 3 * 2, y + 5, 47, 5, null);
                                            }
                                        }
                                        GameCanvas.drawShadowText(strings4[row], textX, y, render, row == tempValue(3, 0, false) ? 14605532 : 9737364, 0);
                                        row++;
                                    }

                                    break;
                                }

                                case 6:
                                case 7: {
                                    int bitCount = 0;
                                    unit.toBits(1);
                                    byte[] bits;
                                    // Menu 6 lists formation bits from toBits(1) and menu 7 skill
                                    // bits from toBits(0). With two set bits, menu 6 rows are the
                                    // caption, two names, as[2] and as[3], while menu 7 rows are
                                    // the caption, as[2], two names and as[3]. These positions
                                    // match the options processKeyAction accepts in focus 6 and 7.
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
                                    strings4 = new String[bitCount + 3];
                                    int middle = 1;
                                    if (menu == 6) {
                                        middle = strings4.length - 2;
                                    }
                                    if (unit.state[4] > 0) {
                                        strings4[0] = as[1];
                                    } else {
                                        strings4[0] = as[0];
                                    }
                                    strings4[middle] = as[2];
                                    strings4[strings4.length - 1] = as[3];
                                    for (int skill = 0; skill < bitCount; skill++) {
                                        // Names come from strings[10] for menu 6 and strings[11]
                                        // for menu 7, indexed by findBit with kind (menu + 1) % 2,
                                        // which is 1 for menu 6 and 0 for menu 7.
                                        strings4[skill + (menu == 6 ? 1 : 2)] = view.lineAt(view.strings[menu == 6 ? 10 : 11], unit.findBit((menu + 1) % 2, skill + 1));
                                    }

                                    for (int row = tempValue(3, 0, false); y < game.infoBarRect[3] / 4 * 3 - view.font.getHeight() && row < strings4.length; y += view.font.getHeight() + 2, row++) {
                                        // Row 0's label is entry 7 - menu % 2 and the middle row's
                                        // label is entry 6 + menu % 2. Menu 6 therefore shows 7
                                        // then 6, and menu 7 shows 6 then 7.
                                        if (row == 0) {
                                            GameCanvas.drawShadowText(view.lineAt(view.strings[17], 7 - menu % 2), textX - view.font.stringWidth(view.lineAt(view.strings[17], 6)), y, render, row == tempValue(3, 0, false) ? 14605532 : 9737364, 0);
                                            if (row == tempValue(3, 0, false)) {
                                                view.drawLayerSprite(render, icons, textX + lineWidth + 5 + game.counter[0] % 3 * 2, y + 5, 47, 5, null);
                                            }
                                        }
                                        if (row == middle) {
                                            GameCanvas.drawShadowText(view.lineAt(view.strings[17], 6 + menu % 2), textX - view.font.stringWidth(view.lineAt(view.strings[17], 6)), y, render, row == tempValue(3, 0, false) ? 14605532 : 9737364, 0);
                                            if (row == tempValue(3, 0, false)) {
                                                view.drawLayerSprite(render, icons, textX + lineWidth + 5 + game.counter[0] % 3 * 2, y + 5, 47, 5, null);
                                            }
                                        }
                                        // Skill rows are indented 6 pixels; the caption, middle
                                        // and last rows are not.
                                        GameCanvas.drawShadowText(strings4[row], textX + (row == 0 || row == middle || row == strings4.length - 1 ? 0 : 6), y, render, row == tempValue(3, 0, false) ? 14605532 : 9737364, 0);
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
                    // Round banner frames 11 to 14 follow the page in slot 3, which the state 7
                    // and state 8 handlers count up to 3.
                    view.drawLayerSprite(render, icons, GameCanvas.screenWidth / 2, game.infoBarRect[3] / 2, 11 + tempValue(3, 0, false), -1, null);
                    // Selection 3 adds a second sprite on top of the first, chosen from state
                    // value 6 in state 7 and from tempValue(14) in state 8.
                    if (tempValue(3, 0, false) == 3) {
                        view.drawLayerSprite(render, icons, GameCanvas.screenWidth / 2, game.infoBarRect[3] / 2, 15 + game.packedByte(6, 0, false), -1, null);
                    }
                    break;
                }

                case 8: {
                    view.drawLayerSprite(render, icons, GameCanvas.screenWidth / 2, game.infoBarRect[3] / 2, 11 + tempValue(3, 0, false), -1, null);
                    if (tempValue(3, 0, false) == 3) {
                        view.drawLayerSprite(render, icons, GameCanvas.screenWidth / 2, game.infoBarRect[3] / 2, tempValue(14, 0, false), -1, null);
                    }
                    break;
                }
            }
        }
        
        // banner shown while the opponent is thinking
        if (state != 1 && thinking) {
            // The fixed banner string is centred in a frame spanning the screen width, extending 4
            // pixels above and below the text.
            String string = "\u601d\u8003\u4e2d";
            int stringWidth = game.view.font.stringWidth(string);
            int x = (GameCanvas.screenWidth - stringWidth) / 2;
            int y = (GameCanvas.screenHeight - game.view.font.getHeight()) / 2;
            game.view.drawFrame(render, 0, y - 4, GameCanvas.screenWidth, game.view.font.getHeight() + 8, 0, 7, null);
            GameCanvas.drawShadowText(string, x, y, render, 16645628, 11118759);
        }
    }

    /**
     * Draws the tile decorations, markers and units of the battle map.
     */
    private void paintTiles(Graphics layer) {
        // Nothing is drawn before a map exists. Tiles are walked row by row from game.bounds[3] up
        // to game.bounds[5], and within a row from column game.bounds[4] - 1 down to
        // game.bounds[2]. events must be sorted in this same order for the unit interleaving below
        // to work.
        if (game.bitTable == null) {
            return;
        }
        // computePosition gets game.bounds, not this class's bounds, as its output. Entries 0 and
        // 1 are then read as the first tile's pixel position, and the scroll offsets in entries 6
        // and 7 are added to them.
        game.computePosition(game.bounds[4] - 1, game.bounds[3], game.bounds);
        int rowX = game.bounds[0] + game.bounds[6];
        int rowY = game.bounds[1] + game.bounds[7];
        int unitIndex = 0;
        // Half the tile size widens the culling test, so a tile partly inside the map area still
        // counts as visible.
        int halfWidth = game.layout[10] >> 1;
        int halfHeight = game.layout[11] >> 1;

        int row = game.bounds[3];
        while (row < game.bounds[5]) {
            int x = rowX;
            int y = rowY;
            // Layout kind 5 shifts even rows by half a tile width, which staggers alternate rows.
            if (game.layout[0] == 5 && row % 2 == 0) {
                x += game.layout[10] >> 1;
            }
            
            int column = game.bounds[4] - 1;
            while (column >= game.bounds[2]) {
                int visible = 0;
                // Tile types below 2 skip culling and draw every tile. infoBarRect holds left, top,
                // right and bottom edges, not a width and height.
                if (game.layout[0] < 2 || (x + halfWidth > game.infoBarRect[0] && y + halfHeight > game.infoBarRect[1] && x - halfWidth < game.infoBarRect[2] && y - halfHeight < game.infoBarRect[3])) {
                    visible = 1;
                    int decor;
                    // Decoration index: the cell bits shifted right by layout[2] and masked with
                    // counts[1]. 0 means no decoration, and row 0, the header, is never decorated.
                    if ((decor = game.bitTable[row][column] >> game.layout[2] & game.counts[1]) > 0 && row > 0) {
                        view.drawSpriteGroup(layer, view.levelData[game.rowData[0][decor - 1]][0], x, y, game.counter[0], -1, game.infoBarRect, -1);
                    }

                    int _animationFrame = game.counter[0] % 3 * 2;
                    // State 6 freezes the bobbing offset of the cursor marker.
                    if (game.packedByte(7, 0, false) == 6) {
                        _animationFrame = 0;
                    }
                    int mark8;
                    // Fields 8, 10 and 12, written by spreadInfluence, findTargets and
                    // updateHighlights, draw icon 10 frame 1. Field 9, the markTargets range,
                    // draws frame 0.
                    if ((mark8 = game.cellField(column, row, 8)) > 0 && row >= 1) {
                        view.drawLayerSprite(layer, icons, x, y, 10, 1, game.infoBarRect);
                    }
                    int mark10;
                    if ((mark10 = game.cellField(column, row, 10)) > 0 && row >= 1) {
                        view.drawLayerSprite(layer, icons, x, y, 10, 1, game.infoBarRect);
                    }
                    int mark9;
                    if ((mark9 = game.cellField(column, row, 9)) > 0 && row >= 1) {
                        view.drawLayerSprite(layer, icons, x, y, 10, 0, game.infoBarRect);
                    }
                    int mark12;
                    if ((mark12 = game.cellField(column, row, 12)) > 0 && row >= 1) {
                        view.drawLayerSprite(layer, icons, x, y, 10, 1, game.infoBarRect);
                    }
                    int mark11;
                    // Field 11 is the cursor. In state 0 it is a marker that bobs upward, using
                    // frame 4 on a field-12 cell and frame 0 elsewhere. In other states it uses
                    // icon 9, alternating frames with counter[0] % 2.
                    if ((mark11 = game.cellField(column, row, 11)) > 0 && row >= 1) {
                        if (game.packedByte(7, 0, false) == 0) {
                            view.drawLayerSprite(layer, icons, x, y - _animationFrame, 47, mark12 > 0 ? 4 : 0, game.infoBarRect);
                        } else {
                            view.drawLayerSprite(layer, icons, x, y, 9, game.counter[0] % 2, game.infoBarRect);
                        }
                    }
                }
                // draw the units standing up to this tile
                Unit unit;
                // Draws every unit whose cell comes at or before this tile in walk order: either
                // an earlier row, or this row at a column not below the current one. Units are
                // consumed even when the tile was culled, so they are skipped there rather than
                // drawn later.
                while (unitIndex < events.size() && ((unit = (Unit) events.elementAt(unitIndex)).state[1] <= row && (unit.state[1] != row || unit.state[0] >= column))) {
                    if (visible != 0) {
                        unit.paint(layer, game.infoBarRect);
                        // In state 2 with focus 9, units on a field-11 cell also get sprite 47
                        // frame state[15] at their pixel offset.
                        if (game.packedByte(7, 0, false) == 2 && tempValue(0, 0, false) == 9 && game.cellField(unit.state[0], unit.state[1], 11) > 0) {
                            view.drawLayerSprite(layer, icons, unit.offset[0] + game.bounds[6], unit.offset[1] + game.bounds[7], 47, unit.state[15], game.infoBarRect);
                        }
                    }
                    unitIndex++;
                }
                
                int overlay;
                // The field-17 overlay is drawn after the units on its tile, so it covers them.
                // Value v uses entry v + 1 of the levelData row that useSkill's effects also draw
                // from.
                if ((overlay = game.cellField(column, row, 17)) > 0 && row >= 1) {
                    view.drawSpriteGroup(layer, view.levelData[game.rowData[1][3]][overlay + 1], x, y, game.counter[0], -1, game.infoBarRect, -1);
                }
                
                column--;
                x -= game.layout[6];
                y += game.layout[7];

            }
            rowX += game.layout[9];
            rowY += game.layout[8];
            row++;
        }

        for (int index = 0; index < events.size(); index++) {
            ((Unit) events.elementAt(index)).paintOverlay(layer, game.infoBarRect);
        }
        
        return;
    }
    
    /**
     * Clears the map area and draws the ground tiles.
     */
    private void paintGround(Graphics layer) {
        layer.setColor(0x000000);
        // The infoBarRect corners are turned into a width and height to clear the map area in black.
        layer.fillRect(game.infoBarRect[0], game.infoBarRect[1], game.infoBarRect[2] - game.infoBarRect[0], game.infoBarRect[3] - game.infoBarRect[1]);
        if (game.bitTable == null) {
            return;
        }
        game.computePosition(game.bounds[4] - 1, game.bounds[3], game.bounds);
        int rowX = game.bounds[0] + game.bounds[6];
        int rowY = game.bounds[1] + game.bounds[7];
        int halfWidth = game.layout[10] >> 1;
        int halfHeight = game.layout[11] >> 1;
        for (int row = game.bounds[3]; row < game.bounds[5]; row++) {
            int x = rowX;
            int y = rowY;
            if (game.layout[0] == 5 && row % 2 == 0) {
                x += game.layout[10] >> 1;
            }
            for (int column = game.bounds[4] - 1; column >= game.bounds[2]; column--) {
                int frame;
                if ((game.layout[0] < 2 || (x + halfWidth > game.infoBarRect[0] && y + halfHeight > game.infoBarRect[1] && x - halfWidth < game.infoBarRect[2] && y - halfHeight < game.infoBarRect[3])) && (frame = (game.bitTable[row][column] >> game.layout[1] & game.counts[0]) * 2) > 0 && frame <= game.points.length && row > 0) {
                    view.drawFrameImage(layer, game.points[frame - 2], x, y, game.infoBarRect, 0, 0, -1);
                }
                x -= game.layout[6];
                y += game.layout[7];
            }
            
            rowX += game.layout[9];
            rowY += game.layout[8];
        }
    }



    /**Classifies a tile index of the given layer.
     * Returns -1 for an empty tile.
     */
    private int getTerrainType(int layer, int index) {
        byte[][] groups = {{27, 29},
            {4, 5, 10, 11, 12, 13, 14, 15, 18, 19, 20, 21, 26},
            {0, 1}
        };
        if (layer == 0) {
            if (index == 0) {
                return -1;
            }
            for (int s = 0; s < 2; s++) {
                for (int g = 0; g < groups[s].length; g++) {
                    if (index == groups[s][g] + 1) {
                        return s + 2;
                    }
                }
            }
            return 0;
        } else {
            if (index == 0) {
                return -1;
            }
            for (int g = 0; g < groups[2].length; g++) {
                if (index == groups[2][g] + 1) {
                    return 1;
                }
            }
            return 4;
        }
    }

    /**Returns packed neighbor offsets: the whole row for the given kind
     * when index is negative, else a single entry.
     * Each byte: bit 5 x sign, bits 3-4 x distance,
     * bit 2 y sign, bits 0-1 y distance.
     */
    protected final byte[] getTerrainEffects(int x, int index) {
        byte[][] terrains = {
            {3, 3, 6, 12, 3},
            {2, 2, 12, 6, 6},
            {1, 8, 5, 40},
            {2, 9, 16, 13, 6, 45, 48, 41}};
        byte[] result = null;
        if (index < 0) {
            result = terrains[x % 2 + 2];
        } else {
            result = new byte[1];
            result[0] = terrains[x / 2][index];
        }
        return result;
    }

    /**Returns the unit list for side code 45 or 46, depending on which side is current. */
    protected final Vector getUnitList(int side) {
        switch (side) {
            case 45:
                return (sideCounts[0] - 1 == game.packedByte(1, 0, false))
                         ? playerUnits :
                        enemyUnits;
            case 46:
                return (sideCounts[0] - 1 == game.packedByte(1, 0, false))
                         ?
                        enemyUnits : playerUnits;
            default:
                return null;
        }
    }

    protected final Unit findUnitAt(int side, int cellX, int cellY, int[] passUnitIndex) {
        Unit unit = null;
        if (side < 0) {
            for (int u = 0; u < playerUnits.size(); u++) {
                unit = (Unit) playerUnits.elementAt(u);
                if (unit.state[7] >= 0
                        && unit.state[0] == cellX
                        && unit.state[1] == cellY) {
                    if (passUnitIndex != null) {
                        passUnitIndex[0] = u;
                    }
                    return unit;
                }
            }
            for (int u = 0; u < enemyUnits.size(); u++) {
                unit = (Unit) enemyUnits.elementAt(u);
                if (unit.state[7] >= 0
                        && unit.state[0] == cellX
                        && unit.state[1] == cellY) {
                    if (passUnitIndex != null) {
                        passUnitIndex[0] = u;
                    }
                    return unit;
                }
            }
        } else {
            switch (tempValue(14, 0, false)) {
                case 45:
                    return (sideCounts[0] - 1 == game.packedByte(1, 0, false))
                             ? (Unit) playerUnits.elementAt(side) :
                            (Unit) enemyUnits.elementAt(side);
                case 46:
                    return (sideCounts[0] - 1 == game.packedByte(1, 0, false))
                            ? (Unit) enemyUnits.elementAt(side) :
                            (Unit) playerUnits.elementAt(side);
            }

        }
        return null;
    }

    protected final byte[] findPath(int capX, int capY, int begX, int begY, int remeasure, int dist, int deep, int ownerIdx) {
        if (deep > 2) {
            return null;
        }
        byte[] stat = null;
        byte[] result = new byte[3];
        if (deep == 0) {
            markEnemyReach(ownerIdx, true);
        }
        byte[] dirs = new byte[Board.directions.length];
        int x;
        int y;
        for (int n = 0; n < Board.directions.length; n++) {
            x = capX + Board.directions[n][0];
            y = capY + Board.directions[n][1];
            if (x == begX && y == begY) {//the neighbor is the target cell
                result[0] = (byte) x;
                result[1] = (byte) y;
                result[2] = (byte) deep;
                return result;
            }
            if (y < 1 || y > game.bitTable.length - 1 || x < 0 || x > game.bitTable[y].length - 1) {
                continue;
            }
            //stop recursion at this tile
            if (!(game.cellField(x, y, 16) != 1)) {
                continue;
            }

            stat = findPath(x, y, begX, begY, remeasure, dist, deep + 1, ownerIdx);
            if (stat == null) {
                continue;//blocked out
            }

            if (stat[0] == begX && stat[1] == begY) {
                dirs[n] = stat[2];
                return stat;//path found
            }
        }//for every neighbor
        if (deep == 0) {
            int select = 0;
            for (int n = 1; n < dirs.length; n++) {
                if (dirs[select] > dirs[n]) {
                    select = n;
                }
            }
            result = new byte[2];
            result[0] = (byte) (capX + Board.directions[select][0]);
            result[1] = (byte) (capY + Board.directions[select][1]);
            return result;
        }
        return null;
    }

    private Vector collectTargets(Unit unit, int oppForce, int offsetX, int offsetY, boolean lock) {
        Vector list = getUnitList(oppForce);
        int units = 0;
        for (int u = 0; u < list.size(); u++) {
            if (!(((Unit) list.elementAt(u)).state[7] >= 0)) {
                continue;
            }
            if (!(((Unit) list.elementAt(u)).team[1] == unit.team[0])) {
                continue;
            }
            units++;
        }
        short[] locX = new short[units];
        short[] locY = new short[units];
        int[] type = new int[units];
        int n = 0;
        for (int u = 0; u < list.size() && n < units; u++) {
            if (!(((Unit) list.elementAt(u)).state[7] >= 0)) {
                continue;
            }
            if (!(((Unit) list.elementAt(u)).team[1] == unit.team[0])) {
                continue;
            }
            type[n] = ((Unit) list.elementAt(u)).values[3];
            locX[n] = (short) (((Unit) list.elementAt(u)).state[0] + offsetX);
            locY[n] = (short) (((Unit) list.elementAt(u)).state[1] + offsetY);
            n++;
        }

        if (oppForce == 46 && lock) {
            markTargets(type, locX, locY, unit.team[0], null);
            return null;
        } else {
            Vector vTargets = new Vector();
            markTargets(type, locX, locY, unit.team[0], vTargets);
            return vTargets;
        }
    }

    private Vector gatherInfluence(Unit unit, int oppForce, int offsetX, int offsetY, boolean lock) {
        Vector list = getUnitList(oppForce);
        int units = 1;
        for (int u = 0; u < list.size(); u++) {
            if (!(((Unit) list.elementAt(u)) != unit)) {
                continue;
            }
            if (!(((Unit) list.elementAt(u)).state[7] >= 0)) {
                continue;
            }
            if (!(((Unit) list.elementAt(u)).team[1] == unit.team[0])) {
                continue;
            }
            units++;
        }
        short[] locX = new short[units];
        short[] locY = new short[units];
        int[] type = new int[units];
        int[] power = new int[units];
        int n = 1;
        for (int u = 0; u < list.size() && n < units; u++) {
            if (!(((Unit) list.elementAt(u)) != unit)) {
                continue;
            }
            if (!(((Unit) list.elementAt(u)).state[7] >= 0)) {
                continue;
            }
            if (!(((Unit) list.elementAt(u)).team[1] == unit.team[0])) {
                continue;
            }
            type[n] = ((Unit) list.elementAt(u)).values[3];
            locX[n] = (short) (((Unit) list.elementAt(u)).state[0] + offsetX);
            locY[n] = (short) (((Unit) list.elementAt(u)).state[1] + offsetY);
            power[n] = 6;
            ((Unit) list.elementAt(u)).setAction(((Unit) list.elementAt(u)).state[9], ((Unit) list.elementAt(u)).state[10], 5, null);
            n++;
        }
        //the unit itself takes the first slot
        type[0] = unit.values[3];
        locX[0] = (short) (unit.state[0] + offsetX);
        locY[0] = (short) (unit.state[1] + offsetY);
        power[0] = 6;

        if (oppForce == 45) {
            Vector vResult = new Vector();
            spreadInfluence(type, locX, locY, power, 0, unit.team[0], vResult, lock);
            return vResult;
        }
        spreadInfluence(type, locX, locY, power, 0, unit.team[0], null, lock);
        return null;
    }

    /**Sets the opposing units' action and adds ten times their average
     * values[5] to attributes[2], capped at 10000.
     */
    private void applyMorale(Unit unit) {
        int value = 0;
        Vector vUnits = getSideUnits(unit, false);

        Unit y;
        for (int x = 0; x < vUnits.size(); x++) {
            y = (Unit) vUnits.elementAt(x);
            y.setAction(y.state[9], 7, 4, null);

            value += y.values[5];
        }
        value = (value * 10) / vUnits.size();

        for (int x = 0; x < vUnits.size(); x++) {
            y = (Unit) vUnits.elementAt(x);
            y.attributes[2] = (short) (y.attributes[2] + value);
            if (y.attributes[2] > 10000) {
                y.attributes[2] = 10000;
            }
        }
        tempValue(0, 0, true);
        game.packedByte(7, 3, true);
    }

    /**Returns the living units of the other list whose team matches the
     * given unit's own team (ownForces) or its opposing team. */
    protected final Vector getSideUnits(Unit unit, boolean ownForces) {
        Vector checked = new Vector();
        Vector unitList = (game.cellField(unit.state[0], unit.state[1], 15) == 0)
                ? enemyUnits : playerUnits;

        Unit y = null;
        for (int x = 0; x < unitList.size(); x++) {
            y = (Unit) unitList.elementAt(x);
            if (!(y.state[7] >= 0)) {
                continue;
            }
            //verify any constraints
            if (ownForces && y.team[1] != unit.team[1]) {
                continue;
            }
            if (!ownForces && y.team[1] != unit.team[0]) {
                continue;
            }
            checked.addElement(y);
        }
        return checked;
    }

    /**Finds a free cell next to the unit, preferring the one in the given
     * direction and otherwise the next free one after it; null when none is free. */
    protected final byte[] findAttackCell(Unit unit, int direction) {
        byte[] result = new byte[3];
        //neighbor offsets in packed form
        byte[] neighbors = getTerrainEffects(unit.values[3] - 1, -1);
        byte[] dirInx = new byte[neighbors.length];
        byte[] buffer = new byte[neighbors.length];
        int x, y;
        for (int z = 0; z < neighbors.length; z++) {
            x = unit.state[0] + ((1 - ((neighbors[z] >> 5) & 1)) * 2 - 1) * ((neighbors[z] >> 3) & 3);
            y = unit.state[1] + ((1 - ((neighbors[z] >> 2) & 1)) * 2 - 1) * (neighbors[z] & 3);
            if (!(game.cellField(x, y, 13) == 1)) {
                buffer[z] = -1;
            } else {
                if (!(game.cellField(x, y, 14) == 1) && tempValue(14, 0, false) == 46) {
                    buffer[z] = -1;
                } else if (!(game.cellField(x, y, 14) == 0) && tempValue(14, 0, false) == 45) {
                    buffer[z] = -1;
                }
            }
            dirInx[z] = directionTo(unit.state[0], unit.state[1], x, y);
        }
        int opposite = -1;
        int success = 0;
        for (int z = 0; z < buffer.length; z++) {
            if (dirInx[z] == direction) {
                opposite = z;
            }
            if (buffer[z] == 0) {
                success++;
                if (dirInx[z] != direction) {
                    continue;
                }
                x = unit.state[0] + ((1 - ((neighbors[z] >> 5) & 1)) * 2 - 1) * ((neighbors[z] >> 3) & 3);
                y = unit.state[1] + ((1 - ((neighbors[z] >> 2) & 1)) * 2 - 1) * (neighbors[z] & 3);
                result[0] = (byte) x;
                result[1] = (byte) y;
                result[2] = (byte) direction;
                return result;
            }
        }
        if (success == 0) {
            return null;
        }
        int next = opposite;
        do {
            next++;
            if (next > buffer.length - 1) {
                next = 0;
            }
            if (buffer[next] == 0) {
                x = unit.state[0] + ((1 - ((neighbors[next] >> 5) & 1)) * 2 - 1) * ((neighbors[next] >> 3) & 3);
                y = unit.state[1] + ((1 - ((neighbors[next] >> 2) & 1)) * 2 - 1) * (neighbors[next] & 3);
                result[0] = (byte) x;
                result[1] = (byte) y;
                result[2] = dirInx[next];
                return result;
            }
        } while (opposite != next);
        return null;
    }

    protected final int computeDamage(Unit offense, Unit defense, int effect) {
        int result = 0;
        int[] bonus = {95, 70, 70, 130, 80};
        int dist = offense.values[3] - defense.values[3];
        // Example: attributes[2] 5000, attacker values[4] 20, defender values[4] 40 give 100 -
        // 4000 / 200 = 80, then 5000 * 1600 / 10000 = 800. Effect 0 gives 760, a type difference
        // of 1 or -2 (2 over 1, 3 over 2, 1 over 3) gives 1140, and halving gives 570.
        result = offense.attributes[2] * (offense.values[4] * (100 - (((defense.values[4] * 100) / 200))));
        result /= 10000;
        result = (result * bonus[effect]) / 100;
        switch (dist) {
            case -2:
            case 1:
                result = (result * 150) / 100;
                break;
        }
        result /= 2;
        if (game.cellField(offense.state[0], offense.state[1], 14) == 1) {
            result += (game.bonusRatio * result);
        }
        if (result <= 0) {
            result = 1;
        }
        return result;
    }

    private void retaliate(int effect, Unit unit) {
        if (game.nextRandom(100) > unit.values[5]) {
            view.showText(view.lineAt(view.strings[17], 12), null, MESSAGE_DELAY);
            unit.setAction(unit.state[9], 5, 5, null);
            tempValue(0, 0, true);
            game.packedByte(7, 3, true);
            return;
        }
        Vector units = getSideUnits(unit, false);
        for (int u = 0; u < units.size(); u++) {
            Unit y = (Unit) units.elementAt(u);
            game.setBits(y.state[0], y.state[1], 17, 0);
            y.setAction(y.state[9], 5, 5, null);
        }
        updateUnitState(effect, unit);
    }
    
    /**Inserts a visible unit into the events list, kept sorted by its value
     * for the primary sort key; returns false when the unit is not visible. */
    private boolean insertSorted(Unit y) {
        if (!y.checkVisible(game.infoBarRect)) {
            return false;
        }
        if (events.size() == 0) {//first element
            events.addElement(y);
        } else {
            //determine position
            int val = y.getValue(game.layout[0]);//primary sort order
            int cur = 0;//first
            int lst = (int) (events.size() - 1);//last(top)
            int mid = (cur + lst) / 2;//mid

            if (val <= ((Unit) events.elementAt(cur)).getValue(game.layout[0])) {
                events.insertElementAt(y, cur);
            } else if (val < ((Unit) events.elementAt(lst)).getValue(game.layout[0])) {
                while (lst - cur > 1) {
                    if (val == ((Unit) events.elementAt(mid)).getValue(game.layout[0])) {
                        cur = mid;
                        break;
                    }
                    if (val > ((Unit) events.elementAt(mid)).getValue(game.layout[0])) {
                        cur = mid;
                    } else {
                        lst = mid;
                    }
                    mid = (cur + lst) / 2;
                }
                events.insertElementAt(y, cur + 1);
            } else {
                events.insertElementAt(y, lst + 1);
            }
        }
        return true;
    }

    private void drawSelection(Graphics f) {
        int 
         state = game.packedByte(7, 0, false);
        int 
         r = tempValue(0, 0, false);
        short[] comPos = game.computePosition(tempValue(5, 0, false), tempValue(6, 0, false), null);
        comPos[0] += game.bounds[6];
        comPos[1] += game.bounds[7];

        switch (state) {
            case 1:
                for (int x = 0; x < game.infoBarRect[2]; x += 24) {
                    view.drawLayerSprite(f, history, x, 0, 1, -1, null);
                    view.drawLayerSprite(f, history, x, game.infoBarRect[3], 2, -1, null);
                }
                for (int x = 0; x < game.infoBarRect[2]; x += 96) {
                    view.drawLayerSprite(f, history, x, game.infoBarRect[3] - 96, 3, 1, null);
                }
                int cursorX = GameCanvas.screenWidth / 2;
                int cursorY = game.infoBarRect[3] / 2;
                switch (r) {
                    case 0:
                    case 2:
                        cursorX = tempValue(7, 0, false);
                        break;
                    case 1:
                    case 3:
                        cursorX = tempValue(8, 0, false);
                        break;
                }

                view.drawSpriteGroup(f, view.levelData[game.rowData[1][4]][r], cursorX, cursorY, game.counter[0], -1, game.infoBarRect, -1);
                switch (r) {
                    case 0:
                    case 1:
                        String hn = view.lineAt(view.strings[20], tempValue(3, 0, false));
                        GameCanvas.drawShadowText(view.lineAt(view.strings[20], tempValue(3, 0, false)), GameCanvas.screenWidth / 2 - view.font.stringWidth(hn) / 2, game.infoBarRect[3] / 2 - 40, f, 0xDEDCDC, 0);
                        break;
                }
                break;
            case 6:
                cursorX = game.infoBarRect[2] / 2;
                cursorY = game.infoBarRect[3] / 2;
                int loc = game.counter[0] % 3 * 2;

                comPos[0] -= game.infoBarRect[2] / 2;
                comPos[1] -= game.infoBarRect[3] / 2;

                view.drawLayerSprite(f, icons, (int) cursorX, (int) (cursorY - 5 - loc), 2, (comPos[1] < 0)
                         ? 2 : 6, game.infoBarRect);
                view.drawLayerSprite(f, icons, (int) cursorX, (int) (cursorY + 5 + loc), 2, (comPos[1] > 0)
                         ? 0 : 4, game.infoBarRect);
                view.drawLayerSprite(f, icons, (int) (cursorX - 5 - loc), (int) (cursorY - 5), 2, (comPos[0] < 0)
                         ? 3 : 7, game.infoBarRect);
                view.drawLayerSprite(f, icons, (int) (cursorX + 5 + loc), (int) (cursorY - 5), 2, (comPos[0] > 0)
                         ? 1 : 5, game.infoBarRect);
                break;
        }
    }

    private void drawCount(Graphics f) {
        GameCanvas.drawShadowText(new StringBuffer().append(view.lineAt(view.strings[19], (int) buffer[0])).append(view.lineAt(view.strings[19], 2 + (int) buffer[1])).toString(), 4, 4,
                 f, 0x949494, 0);
    }

    private byte[] findCellByType(int types, byte[] values, int oppo, boolean apply) {
        byte[] result = new byte[2];
        for (int y = 1; y < game.bitTable.length; y++) {
            for (int x = 0; x < game.bitTable[y].length; x++) {
                switch (types) {
                    case 0:
                        if (!(game.cellField(x, y, 2) == 1)) {
                            continue;
                        }
                        if (!(game.cellField(x, y, 4) == 1)) {
                            continue;
                        }
                        result[0] = (byte) x;
                        result[1] = (byte) y;
                        if (apply) {
                            updateHighlights(1);
                        }
                        return result;

                    case 1:
                        if (!(game.cellField(x, y, 2) == 1)) {
                            continue;
                        }
                        int t = game.cellField(x, y, 3);
                        for (int val = 0; val < values.length; val++) {
                            if ((((t >> (values.length - val - 1)) & 1) == 1) && values[val] == (oppo + 1)) {
                                result[0] = (byte) x;
                                result[1] = (byte) y;
                                game.setBits(result[0], result[1], 0, 0);
                                game.setBits(result[0], result[1], 1, 2);
                                if (apply) {
                                    int active = 0;
                                    for (int b = 5; b < 8; b++) {
                                        if (game.cellField(result[0], result[1], b) == 1) {
                                            active = b - 3;
                                            break;
                                        }
                                    }
                                    updateHighlights(active);
                                }
                                return result;
                            }
                        }
                        break;

                }
            }
        }
        return result;
    }

    /**Reads, and optionally writes, a slot of the header row of the map cells. */
    private int tempValue(int idx, int val, boolean set) {
        if (set) {
            game.bitTable[0][idx] = val;
        }
        return game.bitTable[0][idx];
    }

    /**Reads, and optionally sets, one bit of the flag words kept from header
     * slot 9 on; a negative bit returns the number of set flags. */
    protected final int bitFlag(int bit, int val, boolean set) {
        if (bit < 0) {
            int value = 0;
            for (int x = 0; x < 149; x++) {
                value += bitFlag(x, 0, false);
            }
            return value;
        }
        int offs = (bit / 32);
        byte shft = (byte) (bit % 32);
        int result = tempValue(9 + offs, 0, false);
        if (set) {
            result &= ~(1 << shft);
            result |= (val << shft);
            tempValue(9 + offs, result, true);
        }
        return (result >> shft) & 1;
    }


    protected Vector otherUnits;

    protected final boolean applyActionFlags(Unit unit, int flags, int cell, int army) {
        // Break up the formation led by this unit
        if ((flags & 128) != 0) {
            final Vector group = this.getUnitList(army);
            for (int index = 0; index < group.size(); index++) {
                final Unit other;
                if ((other = (Unit) group.elementAt(index)).state[7] >= 0) {
                    if (other.team[1] == unit.team[0]) {
                        other.team[1] = other.team[0];
                        other.state[4] = 0;
                        other.values[4] = other.values[8];
                        other.values[5] = other.values[9];
                        other.setAction(other.state[9], (byte) 5, (byte) 5, null);
                    }
                }
            }
        }
        if ((flags & 64) != 0) {
            final Vector group = this.getUnitList(army);
            for (int index = 0; index < group.size(); index++) {
                Unit other;
                if ((other = (Unit) group.elementAt(index)).state[7] >= 0) {
                    if (other.team[1] == unit.team[0]) {
                        if (other.state[10] != 3 && other.state[10] != 4) {
                            other.setAction(other.state[9], (byte) 5, (byte) 5, null);
                        }
                    }
                }
            }
        }
        // Change the formation shape: every member must be able to reach its new slot
        if ((flags & 0x20) != 0 && cell != unit.state[15]) {
            final Vector group = this.getUnitList(army);
            boolean ignoreHero = true;
            for (int i = 0; i < group.size(); i++) {
                final Unit hero;
                if ((hero = (Unit) group.elementAt(i)).state[7] >= 0 && hero != unit && hero.team[1] == unit.team[0]) {
                    final byte[] targetOffsets = this.getOffsets(hero.state[4] - 1, cell, true);
                    final byte[] currentOffsets = this.getOffsets(hero.state[4] - 1, unit.state[15], true);
                    int directionIndex = 0;
                    byte offsetx = (byte) (hero.state[0] - unit.state[0]);
                    byte offsety = (byte) (hero.state[1] - unit.state[1]);
                    // Encode as sign bit (bit 2) plus magnitude
                    if (offsetx != 0) offsetx = (byte) ((1 - offsetx / Math.abs(offsetx)) / 2 << 2 | Math.abs(offsetx));
                    if (offsety != 0) offsety = (byte) ((1 - offsety / Math.abs(offsety)) / 2 << 2 | Math.abs(offsety));
                    for (int k = 0; k < currentOffsets.length; k++) {
                        if (currentOffsets[k] == (byte) ((offsetx & 7) << 3 | offsety)) {
                            directionIndex = k;
                            break;
                        }
                    }

                    byte targetX = (byte) (((1 - (targetOffsets[directionIndex] >> 5) & 1) * 2 - 1) * (targetOffsets[directionIndex] >> 3 & 3) + unit.state[0]);
                    byte targetY = (byte) (((1 - (targetOffsets[directionIndex] >> 2) & 1) * 2 - 1) * (targetOffsets[directionIndex] & 3) + unit.state[1]);
                    if (targetY < 1 || targetY > this.game.bitTable.length - 1) {
                        ignoreHero = false;
                        break;
                    }

                    if (targetX < 0 || targetX > this.game.bitTable[targetY].length - 1) {
                        ignoreHero = false;
                        break;
                    }

                    int cell2;
                    if ((cell2 = this.getTerrainType(0, this.game.cellField(targetX, targetY, 0))) == -1) {
                        cell2 = this.getTerrainType(1, this.game.cellField(targetX, targetY, 1));
                    }
                    if (((byte[]) this.getTerrainEffects(hero.values[3] - 1, cell2))[0] > 6) {
                        ignoreHero = false;
                        break;
                    }

                    final Unit occupant;
                    if ((occupant = this.findUnitAt(-1, targetX, targetY, null)) != null && occupant.team[1] != unit.team[0]) {
                        ignoreHero = false;
                        break;
                    }
                }
            }
            if (ignoreHero) {
                // Move every member to its slot in the new shape
                for (int i = 0; i < group.size(); i++) {
                    final Unit unit2;
                    if ((unit2 = (Unit) group.elementAt(i)).state[7] >= 0 && unit2 != unit && unit2.team[1] == unit.team[0]) {
                        final byte[] targetOffsets = this.getOffsets(unit2.state[4] - 1, cell, true);
                        final byte[] currentOffsets = this.getOffsets(unit2.state[4] - 1, unit.state[15], true);
                        int directionIndex = 0;
                        byte offsetx2 = (byte) (unit2.state[0] - unit.state[0]);
                        byte offsety2 = (byte) (unit2.state[1] - unit.state[1]);
                        if (offsetx2 != 0) {
                            offsetx2 = (byte) ((1 - offsetx2 / Math.abs(offsetx2)) / 2 << 2 | Math.abs(offsetx2));
                        }
                        if (offsety2 != 0) {
                            offsety2 = (byte) ((1 - offsety2 / Math.abs(offsety2)) / 2 << 2 | Math.abs(offsety2));
                        }
                        for (int k = 0; k < currentOffsets.length; k++) {
                            if (currentOffsets[k] == ((offsetx2 & 7) << 3 | offsety2)) {
                                directionIndex = k;
                                break;
                            }
                        }
                        final byte targetX = (byte) (((1 - (targetOffsets[directionIndex] >> 5) & 1) * 2 - 1) * (targetOffsets[directionIndex] >> 3 & 3) + unit.state[0]);
                        final byte targetY = (byte) (((1 - (targetOffsets[directionIndex] >> 2) & 1) * 2 - 1) * (targetOffsets[directionIndex] & 3) + unit.state[1]);
                        this.game.setBits(targetX, targetY, 13, 1);
                        if (group == this.enemyUnits) this.game.setBits(targetX, targetY, 15, 0);
                        else this.game.setBits(targetX, targetY, 15, 1);

                        this.game.setBits(targetX, targetY, 14, this.game.cellField(unit2.state[0], unit2.state[1], 14));
                        // A member moved earlier may already stand on the old cell; its mark stays.
                        if (this.findUnitAt(-1, unit2.state[0], unit2.state[1], null) == unit2) {
                            this.game.setBits(unit2.state[0], unit2.state[1], 13, 0);
                        }
                        unit2.state[0] = targetX;
                        unit2.state[1] = targetY;
                        this.game.computePosition(targetX, targetY, unit2.offset);
                        unit2.setAction(cell, unit2.state[10], (byte) 0, null);
                        unit2.state[15] = (byte) cell;
                    }
                }
                unit.setAction(cell, unit.state[10], (byte) 0, null);
                unit.state[15] = (byte) cell;
            }
        }

        if ((flags & 1) != 0) {
            this.updateHighlights(0);
            this.game.setBits(unit.state[0], unit.state[1], 11, 1);
            unit.setAction(unit.state[9], (byte) 0, (byte) 0, null);
            if (unit.state[4] > 0) {
                final Vector group = this.getUnitList(army);
                for (int index = 0; index < group.size(); index++) {
                    final Unit other;
                    if ((other = (Unit) group.elementAt(index)).state[7] >= 0) {
                        if (other != unit) {
                            if (other.team[1] == unit.team[0]) {
                                this.game.setBits(other.state[0], other.state[1], 8, 1);
                            }
                        }
                    }
                }
            }
        }
        if ((flags & 2) != 0) {
            this.game.clampView(unit.state[0], unit.state[1], true, false, this.game.infoBarRect);
            this.tempValue(5, unit.state[0], true);
            this.tempValue(6, unit.state[1], true);
        }
        if ((flags & 4) != 0) {
            this.updateHighlights(0);
            this.gatherInfluence(unit, army, 0, 0, false);
        }
        if ((flags & 8) != 0) {
            this.collectTargets(unit, army, 0, 0, true);
        }
        // 结阵
        if ((flags & 0x10) != 0) {
            boolean succeed = true;
            final byte[] bits = unit.toBits(1);
            int maxDepth = 0;
            for (int index = 0; index < bits.length; index++) {
                if (bits[index] == 1) {
                    maxDepth++;
                    if (maxDepth == this.tempValue(3, 0, false)) {
                        maxDepth = index + 1;
                        break;
                    }
                }
            }
            int generals = 0;
            final Vector group = this.getUnitList(army);
            for (int index = 0; index < group.size(); index++) {
                final Unit hero;
                if ((hero = (Unit) group.elementAt(index)).state[7] >= 0) {
                    if (this.game.cellField(hero.state[0], hero.state[1], 10) == 1 && hero.state[4] <= 0) {
                        generals++;
                        hero.team[1] = unit.team[0];
                        hero.state[4] = (byte) maxDepth;
                    }
                }
            }
            if (generals <= 1) {
                this.view.showText("2名武将以上才可结阵", null, BattleMap.MESSAGE_DELAY);
                succeed = false;
                for (int index = 0; index < group.size(); index++) {
                    final Unit unit2;
                    if ((unit2 = (Unit) group.elementAt(index)).state[7] >= 0) {
                        if (this.game.cellField(unit2.state[0], unit2.state[1], 10) == 1) {
                            if (unit2.team[1] == unit.team[0]) {
                                unit2.team[1] = unit2.team[0];
                                unit2.state[4] = 0;
                            }
                        }
                    }
                }
            } else {
                final Vector collectGroup = this.getSideUnits(unit, false);
                int highest = 0;
                int n2 = 0;
                for (int i = 0; i < collectGroup.size(); i++) {
                    final Unit unit2;
                    if ((unit2 = (Unit) collectGroup.elementAt(i)).values[9] > highest) highest = unit2.values[9];
                    n2 += unit2.attributes[2];
                }
                for (int index = 0; index < collectGroup.size(); index++) {
                    final Unit unit2;
                    (unit2 = (Unit) collectGroup.elementAt(index)).attributes[2] = (short) (n2 / collectGroup.size());
                    unit2.values[5] = (byte) ((unit2.values[9] + highest) / 2);
                    // Orthogonally adjacent members add 10% of their value, capped at 127
                    for (int i = 0; i < collectGroup.size(); i++) {
                        final Unit unit3;
                        if ((unit3 = (Unit) collectGroup.elementAt(i)).state[0] == unit2.state[0] && unit3.state[1] - 1 == unit2.state[1]
                            || unit3.state[0] == unit2.state[0] && unit3.state[1] + 1 == unit2.state[1]
                            || unit3.state[1] == unit2.state[1] && unit3.state[0] - 1 == unit2.state[0]
                            || unit3.state[1] == unit2.state[1] && unit3.state[0] + 1 == unit2.state[0]) {
                            if ((short) (unit2.values[4] + unit3.values[8] * 10 / 100) > 127) {
                                unit2.values[4] = 127;
                            } else unit2.values[4] = (byte) (unit2.values[4] + unit3.values[8] * 10 / 100);
                        }
                    }
                }
            }
            return succeed;
        }
        return true;
    }

    private int shortestPathCost(Unit attacker, int army, int fromX, int fromY, int depth) {
        final int nextDepth = ++depth;
        if (nextDepth > 1) return -1;
        final Vector collectInRange = this.gatherInfluence(attacker, army, fromX - attacker.state[0], fromY - attacker.state[1], true);
        int minCost = 100;
        for (int i = 0; i < collectInRange.size(); i++) {
            final short[] array;
            if (this.game.cellField((array = (short[]) collectInRange.elementAt(i))[0], array[1], 1) == 1) return nextDepth;
            final int n6;
            if (minCost > (n6 = this.shortestPathCost(attacker, army, array[0] - attacker.state[0], array[1] - attacker.state[1], nextDepth))) {
                minCost = n6;
            }
        }
        return minCost;
    }

    protected final void updateUnitState(int unitId, Unit unit) {
        this.applyActionFlags(unit, 64, 0, 46);
        this.updateHighlights(0);
        if (this.autoPlace((byte) (unitId + 1)) < 0) {
            if (this.tempValue(14, 0, false) == 46) {
                switch (this.checkWinner()) {
                    case -1:
                        this.game.packedByte(7, 5, true);
                        break;
                    case 0:
                        this.game.packedByte(7, 8, true);
                        this.tempValue(14, 45, true);
                        this.tempValue(3, 0, true);
                        break;
                    case 1:
                        this.game.packedByte(7, 4, true);
                        break;
                    default:
                        break;
                }
                this.tempValue(0, 0, true);
                this.game.redrawFlags = Byte.MAX_VALUE;
                return;
            }
            int round = this.game.packedByte(6, 0, false);
            if (++round > 29) {
                this.game.packedByte(7, 5, true);
                // The attacker has failed, which is the player's win when the player defends.
                if (this.getUnitList(46) == this.enemyUnits) {
                    this.game.packedByte(7, 4, true);
                }
                return;
            }
            this.game.packedByte(7, 7, true);
            this.tempValue(0, 0, true);
            this.tempValue(3, 0, true);
            this.game.packedByte(6, round, true);
            // Sets bits 0 and 2 of redrawFlags.
            this.game.redrawFlags |= 5;
        }
    }

    // Direction 0..3 from (fromX, fromY) towards (toX, toY)
    protected final byte directionTo(int fromX, int fromY, int toX, int toY) {
        byte direction = 0;
        final int tx = toX - fromX;
        final int ty = toY - fromY;
        if (Math.abs(tx) == Math.abs(ty)) {
            if (tx > 0) {
                if (ty > 0) direction = 0;
                else direction = 1;
            } else if (ty < 0) direction = 2;
            else direction = 3;
        } else if (Math.abs(tx) > Math.abs(ty)) {
            if (tx > 0) direction = 1;
            else direction = 3;
        } else if (Math.abs(tx) < Math.abs(ty)) {
            if (ty > 0) direction = 0;
            else direction = 2;
        }
        return direction;
    }



    /**键处理*/
    protected final void processKeyAction( final int keyCode )
    {
        boolean processed = false;
        // '0' on the player's turn looks round the battlefield (state 6); its '#' restores the
        // state, step and cursor saved here
        if (keyCode == 48 && game.packedByte(7, 0, false) == 2 && tempValue(14, 0, false) == 46) {
            tempValue(1, 2, true);
            tempValue(2, tempValue(0, 0, false), true);
            tempValue(7, tempValue(5, 0, false), true);
            tempValue(8, tempValue(6, 0, false), true);
            game.packedByte(7, 6, true);
        }
        final int state = game.packedByte(7, 0, false);
        final int focus = tempValue(0, 0, false);
        byte cx = (byte) tempValue(5, 0, false);//焦点光标
        byte cy = (byte) tempValue(6, 0, false);
        int sel = tempValue(4, 0, false);//选框指示
        resetUnits();

        if (state != 6) {
            switch (keyCode) {
            case 42: {  //查看战况
                String info = "粮食\n" + "攻:" + armies[1] + "\n" + "守:" +
                              levelCounts[1];
                view.showText(info, null, MESSAGE_DELAY);
                break;
            }
            default:
                break;
            }
        }

        switch (state) {
        case 0:
            if (sideCounts[0] == game.packedByte(1, 0, false) + 1 &&
                focus == 0) {
                Unit unit = (Unit) playerUnits.elementAt(sel);
                planMove(state, unit, playerUnits, sel, focus);
                thinking = false;
            }
            else if (sideCounts[0] != game.packedByte(1, 0, false) + 1 &&
                     focus >= 2) {
                Unit unit = (Unit) enemyUnits.elementAt(sel);
                planMove(state, unit, enemyUnits, sel, focus);
                thinking = false;
            }
            else {
                switch (keyCode) {
                case -6:
                    if (focus == 2 && bitFlag( -1, 0, false) > 0) {
                        tempValue(0, 3, true);
                        // 找到第一个已选中的守城武将
                        int first;
                        for (first = 0; bitFlag(first, 0, false) != 1; first++) {}
                        tempValue(4, first, true);
                        game.redrawFlags = 127;
                    }
                    break;
                case -5:
                case 53:
                    switch (focus) {
                    case 0:
                        if (sel < playerUnits.size() && game.cellField(cx, cy, 12) == 1) {
                            Unit unit = (Unit) playerUnits.elementAt(sel);
                            placeUnit(unit, sel, cx, cy,
                                      playerUnits);
                        }
                        break;
                    case 2: {
                        int count;
                        if ((count = bitFlag( -1, 0, false)) < 15) {
                            bitFlag(sel, (bitFlag(sel, 0, false) + 1) % 2, true);
                            game.redrawFlags |= 0x04;
                            break;
                        }
                        if (count == 15 && bitFlag(sel, 0, false) == 1) {
                            bitFlag(sel, 1, true);
                            game.redrawFlags |= 0x04;
                            break;
                        }
                        view.showText(view.lineAt(view.strings[17], 4), null,
                                      MESSAGE_DELAY);
                        break;
                    }
                    case 3:
                        if (sel < enemyUnits.size() && game.cellField(cx, cy, 12) == 1) {
                            Unit unit = (Unit) enemyUnits.elementAt(sel);
                            placeUnit(unit, sel, cx, cy,
                                      enemyUnits);
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case -4:
                case 54:
                    if (focus != 2) {
                        game.setBits(cx, cy, 11, 0);//清焦点状
                        if (++cx > game.bitTable[cy].length - 1) {
                            cx = (byte) (game.bitTable[cy].length - 1);
                        }
                        game.setBits(cx, cy, 11, 1);//焦点状
                    }
                    break;
                case -3:
                case 52:
                    if (focus != 2) {
                        game.setBits(cx, cy, 11, 0);//清焦点状
                        if (--cx < 0) {
                            cx = 0;
                        }
                        game.setBits(cx, cy, 11, 1);//焦点状
                    }
                    break;
                case -2:
                case 56:
                    if (focus != 2) {
                        game.setBits(cx, cy, 11, 0);//清焦点状
                        if (++cy > game.bitTable.length - 1) {
                            cy = (byte) (game.bitTable.length - 1);
                        }
                        game.setBits(cx, cy, 11, 1);//焦点状
                    }
                    else {
                        sel++;
                        if (sel > enemyUnits.size() - 1) {
                            sel = enemyUnits.size() - 1;
                        }
                        tempValue(4, sel, true);//选框指示
                        game.redrawFlags |= 0x04;
                    }
                    break;
                case -1:
                case 50:
                    if (focus != 2) {
                        game.setBits(cx, cy, 11, 0);//清焦点状
                        if (--cy < 1) {
                            cy = 1;
                        }
                        game.setBits(cx, cy, 11, 1);//焦点状
                    }
                    else {
                        if (--sel < 0) {
                            sel = 0;
                        }
                        tempValue(4, sel, true);//选框指示
                        game.redrawFlags |= 0x04;
                    }
                    break;
                default:
                    break;
                }

                if (focus == 1) {
                    view.showText(view.lineAt(view.strings[17],
                                              1), null, MESSAGE_DELAY);
                    if (enemyUnits.size() > 0) {
                        tempValue(0, 2, true);
                        byte[] track = findCellByType(0, null, 0, true);
                        cx = track[0];
                        cy = track[1];
                        game.setBits(track[0], track[1], 11, 1);//焦点状
                        tempValue(4, 0, true);
                    }
                    else {
                        view.showText("没有守城武将", null, MESSAGE_DELAY);
                        game.packedByte(7, 4, true);
                        // The attacker wins, which is the player's loss when the player defends.
                        if (getUnitList(46) == enemyUnits) {
                            game.packedByte(7, 5, true);
                        }
                    }
                    game.redrawFlags = 127;
                }
                if (cx != tempValue(5, 0, false) || cy != tempValue(6, 0, false)) {
                    tempValue(5, cx, true);//焦点光标
                    tempValue(6, cy, true);
                    game.clampView(cx, cy, true, false, game.infoBarRect);
                }
                if (focus != 2) {
                    game.redrawFlags |= 0x01;
                }
                else {
                    game.redrawFlags |= 0x04;
                }
            }
            break;

        case 1: {
            Unit lord = (Unit) units.elementAt(0);
            Unit oppo = (Unit) units.elementAt(1);
            switch (focus) {
            case 0:
                // Focuses 0 and 1 advance only after counter[0] passes 10, and they reset it.
                if (game.counter[0] > 10) {
                    tempValue(0, 1, true);
                    tempValue(3, 1, true);
                    game.counter[0] = 0;
                }
                break;
            case 1:
                if (game.counter[0] > 10) {
                    tempValue(0, 2, true);
                    game.counter[0] = 0;
                }
                break;
            case 2:
                if (tempValue(7, tempValue(7, 0, false) + 4, true) +
                    GameCanvas.screenWidth / 4 > GameCanvas.screenWidth) {
                    tempValue(0, 3, true);
                }
                game.redrawFlags |= 0x01;
                break;
            case 3:
                if (tempValue(8, tempValue(8, 0, false) - 4, true) < 0) {
                    tempValue(0, 4, true);
                }
                game.redrawFlags |= 0x01;
                break;
            case 4: {
                int oppoRoll = game.nextRandom(oppo.values[4]);
                int lordRoll = game.nextRandom(lord.values[4]);
                // Each side rolls on its own values[4]; the higher roll hits, equal rolls miss.
                if (lordRoll > oppoRoll) {
                    oppo.values[6] -= lord.values[4] *
                            (100 - oppo.values[4] * 100 / 200) / 1000;
                    if (oppo.values[6] < 0) {
                        oppo.setAction(oppo.state[9], 4, 5, null);
                        updateUnitState(sel, lord);
                    }
                }
                if (oppoRoll > lordRoll) {
                    lord.values[6] -= oppo.values[4] *
                            (100 - lord.values[4] * 100 / 200) / 1000;
                    if (lord.values[6] < 0) {
                        lord.setAction(lord.state[9], 4, 5, null);
                        updateUnitState(sel, lord);
                    }
                }
                game.redrawFlags |= 0x03;
                break;
            }
            default:
                break;
            }
            tempValue(1, (100 - lord.values[6]) * 37 / 100, true);
            tempValue(2, (100 - oppo.values[6]) * 37 / 100, true);
            break;
        }

        case 2: {
            Unit uMovable = findUnitAt(sel, -1, -1, null);
            if (tempValue(14, 0, false) == 45) {
                planMove(state, uMovable, getUnitList(45), sel, focus);
                thinking = false;
            }
            else {
                switch (focus) {
                case 0: {
                    int page;
                    if ((page = tempValue(3, 0, false) + 1) > 5) {
                        page = 0;
                        tempValue(0, 1, true);
                    }
                    tempValue(3, page, true);
                    break;
                }
                case 1:
                    switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        switch (tempValue(3, 0, false)) {
                        case 0:
                            applyActionFlags(uMovable, 4, 0, 46);
                            tempValue(0, 2, true);
                            break;
                        case 1:
                            updateUnitState(sel, uMovable);
                            break;
                        case 2:
                            applyActionFlags(uMovable, 8, 0, 46);
                            tempValue(0, 4, true);
                            break;
                        case 3:
                            tempValue(3, 0, true);
                            tempValue(0, 5, true);
                            break;
                        default:
                            break;
                        }
                        break;
                    case -4:
                    case 54:
                        tempValue(3, 2, true);
                        break;
                    case -3:
                    case 52:
                        tempValue(3, 0, true);
                        break;
                    case -2:
                    case 56:
                        tempValue(3, 3, true);
                        break;
                    case -1:
                    case 50:
                        tempValue(3, 1, true);
                        break;
                    default:
                        break;
                    }
                    break;
                case 2: {
                    short cx1 = (short) tempValue(5, 0, false);
                    short cy1 = (short) tempValue(6, 0, false);
                    boolean dispose = true;
                    switch (keyCode) {
                    case -7:
                        autoPlace(sel);
                        dispose = false;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        dispose = false;
                        if (cx1 == uMovable.state[0] &&
                            cy1 == uMovable.state[1]) {
                            tempValue(3, uMovable.state[9], true);
                            updateHighlights(0);
                            game.setBits(uMovable.state[0], uMovable.state[1],
                                              11, 1);
                            tempValue(0, 9, true);
                            break;
                        }
                        if (game.cellField(cx1, cy1, 8) == 1) {
                            adjustAdjacent(uMovable, 46, cx1, cy1);
                            updateHighlights(0);
                            tempValue(0, 12, true);
                        }
                        break;
                    case -4:
                    case 54:
                        if (++cx1 > game.bitTable[cy1].length - 1) {
                            cx1 = 0;
                        }
                        break;
                    case -3:
                    case 52:
                        if (--cx1 < 0) {
                            cx1 = (short) (game.bitTable[cy1].length - 1);
                        }
                        break;
                    case -2:
                    case 56:
                        if (++cy1 > game.bitTable.length - 1) {
                            cy1 = 1;
                        }
                        break;
                    case -1:
                    case 50:
                        if (--cy1 < 1) {
                            cy1 = (short) (game.bitTable.length - 1);
                        }
                        break;
                    default:
                        break;
                    }
                    if (dispose) {
                        game.setBits(tempValue(5, 0, false),
                                          tempValue(6, 0, false), 11, 0);
                        game.setBits(cx1, cy1, 11, 1);
                        tempValue(5, cx1, true);
                        tempValue(6, cy1, true);
                        game.clampView(cx1, cy1, true, false, game.infoBarRect);
                    }
                    break;
                }
                case 3:
                    uMovable.values[6] += 10;
                    if (uMovable.values[6] > 100) {
                        uMovable.values[6] = 100;
                    }
                    updateUnitState(sel, uMovable);
                    break;
                case 4:
                case 13: {
                    short cx1 = (short) tempValue(5, 0, false);
                    short cy1 = (short) tempValue(6, 0, false);
                    boolean dispose1 = true;
                    switch (keyCode) {
                    case -7:
                        if (focus == 4) {
                            autoPlace(sel);
                            game.redrawFlags |= 0x05;
                        }
                        else {
                            updateUnitState(sel + 1, uMovable);
                        }
                        dispose1 = false;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (useSkill(cx1, cy1, uMovable, 0, true)) {
                            game.packedByte(7, 3, true);
                            tempValue(0, 0, true);
                        }
                        break;
                    case -4:
                    case 54:
                        if (++cx1 > game.bitTable[cy1].length - 1) {
                            cx1 = 0;
                        }
                        game.redrawFlags |= 0x01;
                        break;
                    case -3:
                    case 52:
                        if (--cx1 < 0) {
                            cx1 = (short) (game.bitTable[cy1].length - 1);
                        }
                        game.redrawFlags |= 0x01;
                        break;
                    case -2:
                    case 56:
                        if (++cy1 > game.bitTable.length - 1) {
                            cy1 = 1;
                        }
                        game.redrawFlags |= 0x01;
                        break;
                    case -1:
                    case 50:
                        if (--cy1 < 1) {
                            cy1 = (short) (game.bitTable.length - 1);
                        }
                        game.redrawFlags |= 0x01;
                        break;
                    default:
                        break;
                    }
                    if (dispose1) {
                        game.setBits(tempValue(5, 0, false),
                                          tempValue(6, 0, false), 11, 0); //清焦点状
                        game.setBits(cx1, cy1, 11, 1); //焦点状
                        tempValue(5, cx1, true);
                        tempValue(6, cy1, true);
                        game.clampView(cx1, cy1, true, false, game.infoBarRect);
                    }
                    break;
                }
                case 5: {
                    int option = tempValue(3, 0, false);
                    switch (keyCode) {
                    case -7:
                        autoPlace(sel);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        updateHighlights(0);
                        switch (option) {
                        case 0:
                            if (uMovable.state[4] > 0) {
                                applyActionFlags(uMovable, 128, 0, 46);
                                updateUnitState(sel, uMovable);
                                break;
                            }
                            tempValue(0, 6, true);
                            break;
                        case 1:
                            tempValue(0, 7, true);
                            break;
                        case 2:
                            uMovable.state[7] = -3;
                            applyActionFlags(uMovable, 128, 0, 46);
                            updateUnitState(sel, uMovable);
                            break;
                        default:
                            break;
                        }
                        break;
                    case -4:
                    case 54:
                        switch (option) {
                        case 0:
                            if (uMovable.state[4] <= 0) {
                                tempValue(0, 6, true);
                            }
                            break;
                        case 1:
                            tempValue(0, 7, true);
                            break;
                        default:
                            break;
                        }
                        break;
                    case -2:
                    case 56:
                        if (++option > 2) {
                            option = 0;
                        }
                        tempValue(3, option, true);
                        break;
                    case -1:
                    case 50:
                        if (--option < 0) {
                            option = 2;
                        }
                        tempValue(3, option, true);
                        break;
                    default:
                        break;
                    }
                    break;
                }
                case 6: {
                    int option = tempValue(3, 0, false);
                    byte[] uBit = uMovable.toBits(1);
                    int moveOr = 0;
                    for (int i = 0; i < uBit.length; i++) {
                        if (uBit[i] == 1) {
                            moveOr++;
                        }
                    }
                    switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        if (option == 0) {
                            tempValue(0, 5, true);
                            tempValue(3, 0, true);
                        }
                        else if (option == moveOr + 1) {
                            updateHighlights(0);
                            tempValue(0, 7, true);
                            tempValue(3, 1, true);
                        }
                        else if (option == moveOr + 2) {
                            updateHighlights(0);
                            uMovable.state[7] = -3;
                            applyActionFlags(uMovable, 128, 0, 46);
                            updateUnitState(sel, uMovable);
                        }
                        else {
                            int pos = uMovable.findBit(1, option);
                            findTargets(uMovable, (byte) pos, false, uMovable.state[9]);
                            tempValue(0, 8, true);
                        }
                        break;
                    case -4:
                    case 54:
                        if (option == 0) {
                            tempValue(0, 5, true);
                            tempValue(3, 0, true);
                        }
                        else if (option == moveOr + 1) {
                            updateHighlights(0);
                            tempValue(0, 7, true);
                            tempValue(3, 1, true);
                        }
                        break;
                    case -2:
                    case 56:
                        option++;
                        if (option > moveOr + 2) {
                            option = 0;
                        }
                        tempValue(3, option, true);
                        break;
                    case -1:
                    case 50:
                        if (--option < 0) {
                            option = moveOr + 2;
                        }
                        tempValue(3, option, true);
                        break;
                    default:
                        break;
                    }
                    break;
                }
                case 7: {
                    int option = tempValue(3, 0, false);
                    byte[] sBit = uMovable.toBits(0);
                    int spellMoveOr = 0;
                    for (int i = 0; i < sBit.length; i++) {
                        if (sBit[i] == 1) {
                            spellMoveOr++;
                        }
                    }
                    switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        if (option == 0) {
                            if (uMovable.state[4] > 0) {
                                applyActionFlags(uMovable, 128, 0, 46);
                                updateUnitState(sel, uMovable);
                            }
                            else {
                                updateHighlights(0);
                                tempValue(0, 6, true);
                                tempValue(3, 0, true);
                            }
                        }
                        else if (option == 1) {
                            tempValue(0, 5, true);
                            tempValue(3, 1, true);
                        }
                        else if (option == spellMoveOr + 2) {
                            uMovable.state[7] = -3;
                            applyActionFlags(uMovable, 128, 0, 46);
                            updateUnitState(sel, uMovable);
                        }
                        else {
                            switch (tempValue(3, uMovable.findBit(0, option - 1), true)) {
                            case 2:
                                if (uMovable.values[6] < 50) {//不足
                                    view.showText(view.lineAt(view.strings[17], 8),
                                                  null, MESSAGE_DELAY);
                                    updateHighlights(0);
                                    updateUnitState(sel, uMovable);
                                    break;
                                }
                                uMovable.values[6] -= 50;
                                if (!shuffleFlags(false,
                                        game.nextRandom(100) < uMovable.values[5])) {
                                    view.showText(view.lineAt(view.strings[17], 12),
                                                  null, MESSAGE_DELAY);
                                }
                                updateUnitState(sel, uMovable);
                                break;
                            case 6:
                                if (uMovable.values[6] < 25) {//不足
                                    view.showText(view.lineAt(view.strings[17], 8),
                                                  null, MESSAGE_DELAY);
                                    updateHighlights(0);
                                    updateUnitState(sel, uMovable);
                                    break;
                                }
                                uMovable.values[6] -= 25;
                                retaliate(sel, uMovable);
                                break;
                            case 13:
                                if (uMovable.values[6] < 45) {//不足
                                    view.showText(view.lineAt(view.strings[17], 8),
                                                  null, MESSAGE_DELAY);
                                    updateHighlights(0);
                                    updateUnitState(sel, uMovable);
                                    break;
                                }
                                uMovable.values[6] -= 45;
                                applyMorale(uMovable);
                                break;
                            default:
                                applyActionFlags(uMovable, 8, 0, 46);
                                tempValue(0, 10, true);
                                break;
                            }
                        }
                        break;
                    case -4:
                    case 54:
                        if (option == 0) {
                            if (uMovable.state[4] <= 0) {
                                updateHighlights(0);
                                tempValue(0, 6, true);
                                tempValue(3, 0, true);
                            }
                        }
                        else if (option == 1) {
                            tempValue(0, 5, true);
                            tempValue(3, 1, true);
                        }
                        break;
                    case -2:
                    case 56:
                        option++;
                        if (option > spellMoveOr + 2) {
                            option = 0;
                        }
                        tempValue(3, option, true);
                        break;
                    case -1:
                    case 50:
                        if (--option < 0) {
                            option = spellMoveOr + 2;
                        }
                        tempValue(3, option, true);
                        break;
                    default:
                        break;
                    }
                    break;
                }
                case 8:
                    switch (keyCode) {
                    case -7:
                        tempValue(0, 6, true);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (applyActionFlags(uMovable, 16, uMovable.state[15], 46)) {
                            updateUnitState(sel, uMovable);
                        }
                        else {
                            autoPlace(sel);
                        }
                        break;
                    case -4:
                    case 54:
                        uMovable.setAction(1, uMovable.state[10], 0, null);
                        uMovable.state[15] = 1;
                        findTargets(uMovable, uMovable.findBit(1,
                                tempValue(3, 0, false)), false, uMovable.state[15]);
                        break;
                    case -3:
                    case 52:
                        uMovable.setAction(3, uMovable.state[10], 0, null);
                        uMovable.state[15] = 3;
                        findTargets(uMovable, uMovable.findBit(1,
                                tempValue(3, 0, false)), false, uMovable.state[15]);
                        break;
                    case -2:
                    case 56:
                        uMovable.setAction(0, uMovable.state[10], 0, null);
                        uMovable.state[15] = 0;
                        findTargets(uMovable, uMovable.findBit(1,
                                tempValue(3, 0, false)), false, uMovable.state[15]);
                        break;
                    case -1:
                    case 50:
                        uMovable.setAction(2, uMovable.state[10], 0, null);
                        uMovable.state[15] = 2;
                        findTargets(uMovable, uMovable.findBit(1,
                                tempValue(3, 0, false)), false, uMovable.state[15]);
                        break;
                    default:
                        break;
                    }
                    break;
                case 9:
                    switch (keyCode) {
                    case -7:
                        applyActionFlags(uMovable, 32, tempValue(3, 0, false), 46);
                        autoPlace(sel);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        updateUnitState(sel, uMovable);
                        break;
                    case -4:
                    case 54:
                        applyActionFlags(uMovable, 32, 1, 46);
                        break;
                    case -3:
                    case 52:
                        applyActionFlags(uMovable, 32, 3, 46);
                        break;
                    case -2:
                    case 56:
                        applyActionFlags(uMovable, 32, 0, 46);
                        break;
                    case -1:
                    case 50:
                        applyActionFlags(uMovable, 32, 2, 46);
                        break;
                    default:
                        break;
                    }
                    break;
                case 10: {
                    short cx1 = (short) tempValue(5, 0, false);
                    short cy1 = (short) tempValue(6, 0, false);
                    switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        switch (tempValue(3, 0, false)) {
                        case 0:
                            if (!useSkill(cx1, cy1, uMovable, 1, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            if (game.packedByte(7, 0, false) != 1) {
                                tempValue(0, 0, true);
                                game.packedByte(7, 3, true);
                            }
                            break;
                        case 1:
                            if (!useSkill(cx1, cy1, uMovable, 2, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            uMovable.setAction(uMovable.state[9], 5, 5, null);
                            updateUnitState(sel, uMovable);
                            break;
                        case 3:
                            if (!useSkill(cx1, cy1, uMovable, 3, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            tempValue(0, 0, true);
                            game.packedByte(7, 3, true);
                            break;
                        case 4:
                            if (!useSkill(cx1, cy1, uMovable, 4, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            tempValue(0, 0, true);
                            game.packedByte(7, 3, true);
                            break;
                        case 5:
                            if (!useSkill(cx1, cy1, uMovable, 5, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            tempValue(0, 0, true);
                            game.packedByte(7, 3, true);
                            break;
                        case 7:
                            if (!useSkill(cx1, cy1, uMovable, 6, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            tempValue(0, 0, true);
                            game.packedByte(7, 3, true);
                            break;
                        case 8:
                            if (!useSkill(cx1, cy1, uMovable, 7, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            tempValue(0, 0, true);
                            game.packedByte(7, 3, true);
                            break;
                        case 9:
                            if (!useSkill(cx1, cy1, uMovable, 8, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            tempValue(0, 0, true);
                            game.packedByte(7, 3, true);
                            break;
                        case 10:
                            if (!useSkill(cx1, cy1, uMovable, 9, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            tempValue(0, 0, true);
                            game.packedByte(7, 3, true);
                            break;
                        case 11:
                            if (!useSkill(cx1, cy1, uMovable, 10, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            tempValue(0, 0, true);
                            game.packedByte(7, 3, true);
                            break;
                        case 12:
                            if (!useSkill(cx1, cy1, uMovable, 11, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            tempValue(0, 0, true);
                            game.packedByte(7, 3, true);
                            break;
                        case 14:
                            if (!useSkill(cx1, cy1, uMovable, 12, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            tempValue(0, 0, true);
                            game.packedByte(7, 3, true);
                            break;
                        case 15:
                            if (!useSkill(cx1, cy1, uMovable, 13, true)) {
                                updateHighlights(0);
                                autoPlace(sel);
                                break;
                            }
                            tempValue(0, 0, true);
                            game.packedByte(7, 3, true);
                            break;
                        default:
                            break;
                        }
                        break;
                    case -4:
                    case 54:
                        if (++cx1 > game.bitTable[cy1].length - 1) {
                            cx1 = 0;
                        }
                        break;
                    case -3:
                    case 52:
                        if (--cx1 < 0) {
                            cx1 = (short) (game.bitTable[cy1].length - 1);
                        }
                        break;
                    case -2:
                    case 56:
                        if (++cy1 > game.bitTable.length - 1) {
                            cy1 = 1;
                        }
                        break;
                    case -1:
                    case 50:
                        if (--cy1 < 1) {
                            cy1 = (short) (game.bitTable.length - 1);
                        }
                        break;
                    default:
                        break;
                    }
                    game.setBits(tempValue(5, 0, false),
                                      tempValue(6, 0, false), 11, 0); //清焦点状
                    game.setBits(cx1, cy1, 11, 1); //焦点状
                    tempValue(5, cx1, true);
                    tempValue(6, cy1, true);
                    game.clampView(cx1, cy1, true, false, game.infoBarRect);
                    break;
                }
                case 12:
                    if (uMovable.state[10] == 5) {
                        Vector v = collectTargets(uMovable, 46, 0, 0,
                                                  false);
                        int count = 0;
                        for (int i = 0; i < v.size(); i++) {
                            short[] xy = (short[]) v.elementAt(i);
                            Unit u;
                            if ((u = findUnitAt( -1, xy[0], xy[1], null)) != null &&
                                u.state[7] >= 0 &&
                                game.cellField(xy[0], xy[1], 13) == 1 &&
                                game.cellField(xy[0], xy[1], 14) == 1) {
                                count++;
                            }
                        }
                        if (count > 0) {
                            collectTargets(uMovable, 46, 0, 0, true);
                            uMovable.setAction(uMovable.state[9], 0, 0, null);
                            tempValue(0, 13, true);
                        }
                        else {
                            updateUnitState(sel + 1, uMovable);
                        }
                    }
                    break;
                case 20: {
                    short cx1 = (short) tempValue(5, 0, false);
                    short cy1 = (short) tempValue(6, 0, false);
                    switch (keyCode) {
                    case -6:
                    case -5:
                    case 53: {
                        int[] index = {0};
                        if (findUnitAt( -1, cx1, cy1, index) != null) {
                            autoPlace(index[0]);
                            tempValue(0, 0, true);
                        }
                        break;
                    }
                    case -4:
                    case 54: {
                        game.setBits(cx1, cy1, 11, 0);
                        short nx;
                        if ((nx = (short) (cx1 + 1)) > game.bitTable[cy1].length - 1) {
                            nx = (short) (game.bitTable[cy1].length - 1);
                        }
                        tempValue(5, nx, true);
                        tempValue(6, cy1, true);
                        game.clampView(nx, cy1, true, false, game.infoBarRect);
                        game.setBits(nx, cy1, 11, 1);
                        break;
                    }
                    case -3:
                    case 52: {
                        game.setBits(cx1, cy1, 11, 0);
                        short nx;
                        if ((nx = (short) (cx1 - 1)) < 0) {
                            nx = 0;
                        }
                        tempValue(5, nx, true);
                        tempValue(6, cy1, true);
                        game.clampView(nx, cy1, true, false, game.infoBarRect);
                        game.setBits(nx, cy1, 11, 1);
                        break;
                    }
                    case -2:
                    case 56: {
                        game.setBits(cx1, cy1, 11, 0);
                        short ny;
                        if ((ny = (short) (cy1 + 1)) > game.bitTable.length - 1) {
                            ny = (short) (game.bitTable.length - 1);
                        }
                        tempValue(5, cx1, true);
                        tempValue(6, ny, true);
                        game.clampView(cx1, ny, true, false, game.infoBarRect);
                        game.setBits(cx1, ny, 11, 1);
                        break;
                    }
                    case -1:
                    case 50: {
                        game.setBits(cx1, cy1, 11, 0);
                        short ny;
                        if ((ny = (short) (cy1 - 1)) < 1) {
                            ny = 1;
                        }
                        tempValue(5, cx1, true);
                        tempValue(6, ny, true);
                        game.clampView(cx1, ny, true, false, game.infoBarRect);
                        game.setBits(cx1, ny, 11, 1);
                        break;
                    }
                    case 35:
                        autoPlace(sel + 1);
                        break;
                    default:
                        break;
                    }
                    break;
                }
                default:
                    break;
                }
            }
            game.redrawFlags |= 0x05;
            break;
        }
        case 3: {
            Unit unit = findUnitAt(sel, -1, -1, null);
            switch (focus) {
            case 0:
                if (unit.state[10] == 5) {
                    updateUnitState(sel, unit);
                }
                break;
            default:
                break;
            }
            break;
        }
        case 4: {
            Vector v = getUnitList(46);
            if (v == playerUnits) {
                levelCounts[0] += armies[0];
                levelCounts[1] += armies[1];
                costs[0] = ( short) (costs[0] * 70 / 100);
                costs[1] = ( short) (costs[1] * 70 / 100);
                sideCounts[0] = ((Unit) v.elementAt(0)).values[0];
                sideCounts[1] = ( byte) (sideCounts[1] * 70 / 100);
                sideCounts[2] = sideCounts[2] * 70 / 100;
                levelCounts[2] = levelCounts[2] * 70 / 100;
                for (int i = 0; i < enemyUnits.size(); i++) {
                    Unit v1 = ((Unit) enemyUnits.elementAt(i));
                    if (game.nextRandom(100) < 50) {
                        // The branch depends on what the promptChoice call returns. -1 and 1
                        // share one outcome, 0 has another, and any other value leaves the unit
                        // unchanged.
                        int idx = view.promptChoice(v1.name + view.lineAt(view.strings[21], 1),
                                view.wrapText(view.lineAt(view.strings[21], 2),
                                        view.font.stringWidth(view.lineAt(view.strings[21], 2)) / 2));
                        switch (idx) {
                        case -1:
                        case 1:
                            if (v1.values[0] != sideCounts[0]) {
                                v1.values[0] = 8;
                                view.runDialog(v1.name + view.lineAt(view.strings[21], 5), 8, 10, null, null, MESSAGE_DELAY);
                            }
                            break;
                        case 0:
                            if (game.nextRandom(100) > v1.values[1]) {
                                v1.values[1] = 30;
                                v1.values[0] = sideCounts[0];
                                view.runDialog(view.lineAt(view.strings[21], 3), 8, 10, null, null, MESSAGE_DELAY);
                            }
                            else {
                                view.runDialog(v1.name + view.lineAt(view.strings[21], 4) + view.lineAt(view.strings[21], 5), 8, 10, null, null, MESSAGE_DELAY);
                                v1.values[0] = 8;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    else {
                        view.showText(v1.name + view.lineAt(view.strings[21], 0), null, MESSAGE_DELAY);
                    }
                }
                for (int i = 0; i < v.size(); i++) {
                    Unit v1 = ((Unit) playerUnits.elementAt(i));
                    v1.values[2] = ( byte) (phase + 1);
                }
            }
            else {
                levelCounts[0] += armies[0];
                levelCounts[1] += armies[1];
                costs[0] = ( short) (costs[0] * 90 / 100);
                costs[1] = ( short) (costs[1] * 90 / 100);
                sideCounts[1] = ( byte) (sideCounts[1] * 90 / 100);
                sideCounts[2] = sideCounts[2] * 90 / 100;
                levelCounts[2] = levelCounts[2] * 90 / 100;
                for (int i = 0; i < playerUnits.size(); i++) {
                    Unit v1 = ((Unit) playerUnits.elementAt(i));
                    if (game.nextRandom(100) < 50) {
                        int idx = view.promptChoice(v1.name + view.lineAt(view.strings[21], 1),
                                view.wrapText(view.lineAt(view.strings[21], 2),
                                        view.font.stringWidth(view.lineAt(view.strings[21], 2)) / 2));
                        switch (idx) {
                        case -1:
                        case 1:
                            if (v1.values[0] != sideCounts[0]) {
                                v1.values[0] = 8;
                                v1.values[2] = phase + 1;
                                view.runDialog(v1.name + view.lineAt(view.strings[21], 5), 8, 10, null, null, MESSAGE_DELAY);
                            }
                            break;
                        case 0:
                            if (game.nextRandom(100) > v1.values[1]) {
                                v1.values[1] = 30;
                                v1.values[0] = sideCounts[0];
                                v1.values[2] = phase + 1;
                                view.runDialog(view.lineAt(view.strings[21], 3), 8, 10, null, null, MESSAGE_DELAY);
                            }
                            else {
                                view.runDialog(v1.name + view.lineAt(view.strings[21], 4) + view.lineAt(view.strings[21], 5), 8, 10, null, null, MESSAGE_DELAY);
                                v1.values[0] = 8;
                                v1.values[2] = phase + 1;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    else {
                        view.showText(v1.name + view.lineAt(view.strings[21], 0), null, MESSAGE_DELAY);
                    }
                }
            }
            rebuild(phase);
            break;
        }
        case 5: {
            Vector v = getUnitList(46);
            if (v == playerUnits) {
                levelCounts[0] += armies[0];
                levelCounts[1] += armies[1];
                costs[0] = ( short) (costs[0] * 90 / 100);
                costs[1] = ( short) (costs[1] * 90 / 100);
                sideCounts[1] = ( byte) (sideCounts[1] * 90 / 100);
                sideCounts[2] = sideCounts[2] * 90 / 100;
                levelCounts[2] = levelCounts[2] * 90 / 100;
                // Unlike state 4, there is no promptChoice. The first success leaves the loop,
                // so later units are neither rolled nor shown a message.
                for (int i = 0; i < playerUnits.size(); i++) {
                    Unit v1 = ((Unit) playerUnits.elementAt(i));
                    if (game.nextRandom(100) < 50) {
                        if (game.nextRandom(100) > v1.values[1]) {
                            v1.values[1] = 30;
                            v1.values[0] = sideCounts[0];
                            v1.values[2] = ( byte) (phase + 1);
                            view.runDialog(v1.name + view.lineAt(view.strings[21], 6), 8, 10, null, null, MESSAGE_DELAY);
                            // 第一个成功者结束本轮
                            break;
                        }
                        v1.values[0] = 8;
                        v1.values[2] = ( byte) (phase + 1);
                        view.runDialog(v1.name + view.lineAt(view.strings[21], 7), 8, 10, null, null, MESSAGE_DELAY);
                    }
                    else {
                        view.showText(v1.name + view.lineAt(view.strings[21], 0), null, MESSAGE_DELAY);
                    }
                }
            }
            else {
                // The player defended and lost: the attackers (playerUnits) take the city and move
                // in, as the player's army does in state 4.
                v = playerUnits;
                levelCounts[0] += armies[0];
                levelCounts[1] += armies[1];
                costs[0] = ( short) (costs[0] * 70 / 100);
                costs[1] = ( short) (costs[1] * 70 / 100);
                sideCounts[0] = ((Unit) v.elementAt(0)).values[0];
                sideCounts[1] = ( byte) (sideCounts[1] * 70 / 100);
                sideCounts[2] = sideCounts[2] * 70 / 100;
                levelCounts[2] = levelCounts[2] * 70 / 100;
                for (int i = 0; i < enemyUnits.size(); i++) {
                    Unit v1 = ((Unit) enemyUnits.elementAt(i));
                    if (game.nextRandom(100) < 50) {
                        if (game.nextRandom(100) > v1.values[1]) {
                            v1.values[1] = 30;
                            v1.values[0] = sideCounts[0];
                            view.runDialog(v1.name + view.lineAt(view.strings[21], 3), 8, 10, null, null, MESSAGE_DELAY);
                            // 第一个成功者结束本轮
                            break;
                        }
                        v1.values[0] = 8;
                        view.runDialog(v1.name + view.lineAt(view.strings[21], 5), 8, 10, null, null, MESSAGE_DELAY);
                    }
                    else {
                        view.showText(v1.name + view.lineAt(view.strings[21], 0), null, MESSAGE_DELAY);
                    }
                }
                for (int i = 0; i < v.size(); i++) {
                    Unit v1 = ((Unit) playerUnits.elementAt(i));
                    v1.values[2] = ( byte) (phase + 1);
                }
            }
            rebuild(phase);
            break;
        }
        case 6:
            switch (keyCode) {
            case -4:
            case 54:
                if (++cx > game.bitTable[cy].length - 1) {
                    cx = (byte) (game.bitTable[cy].length - 1);
                }
                break;
            case -3:
            case 52:
                if (--cx < 0) {
                    cx = 0;
                }
                break;
            case -2:
            case 56:
                if (++cy > game.bitTable.length - 1) {
                    cy = (byte) (game.bitTable.length - 1);
                }
                break;
            case -1:
            case 50:
                if (--cy < 1) {
                    cy = 1;
                }
                break;
            case 35:
                game.packedByte(7, tempValue(1, 0, false), true); //返回之前的状态
                tempValue(0, tempValue(2, 0, false), true);
                cx = (byte) tempValue(5, tempValue(7, 0, false), true);
                cy = (byte) tempValue(6, tempValue(8, 0, false), true);
                game.clampView(cx, cy, true, false, game.infoBarRect);
                break;
            default:
                break;
            }
            if (cx != tempValue(5, 0, false) ||
                cy != tempValue(6, 0, false)) {
                tempValue(5, cx, true); //自由光标
                tempValue(6, cy, true);
                game.clampView(cx, cy, true, false, game.infoBarRect);
                processed = true;
            }
            game.redrawFlags |= 0x01;
            break;
        case 7:
            switch (focus) {
            case 0: {
                int page;
                if ((page = tempValue(3, 0, false) + 1) > 3) {
                    page = 3;
                    tempValue(0, 1, true);
                    game.counter[0] = 0;
                    shuffleFlags(game.nextRandom(100) > 70, game.nextRandom(100) > 65);

                    for (int y = 1; y < game.bitTable.length; y++) {
                        for (int x = 0; x < game.bitTable[y].length; x++) {
                            switch (game.cellField(x, y, 17)) {
                            case 1:
                                game.setBits(x, y, 17, 0);
                                break;
                            case 2:
                                game.setBits(x, y, 17, 1);
                                if (buffer[1] < Board.directions.length) {
                                    game.setBits(x + Board.directions[buffer[1]][0],
                                                      y + Board.directions[buffer[1]][1],
                                                      17, 2);
                                }
                                break;
                            default:
                                break;
                            }
                        }
                    }

                    switch (checkWinner()) {
                    case -1:
                        page = 3;
                        game.packedByte(7, 5, true);
                        break;
                    case 0: {
                        int total = 0;
                        for (int i = 0; i < playerUnits.size(); i++) {
                            Unit unit1 = (Unit) playerUnits.elementAt(i);
                            if (unit1.state[7] >= 0) {
                                switch (game.cellField(unit1.state[0],
                                        unit1.state[1], 17)) {
                                case 1:
                                    unit1.attributes[2] -= unit1.attributes[2] * 20 / 100;
                                    break;
                                case 2:
                                    unit1.attributes[2] -= unit1.attributes[2] * 50 / 100;
                                    break;
                                default:
                                    break;
                                }
                                total += unit1.attributes[2];
                                unit1.state[5]--;
                                if (unit1.state[5] <= 0) {
                                    unit1.state[5] = 0;
                                    unit1.setAction(unit1.state[9], 0, 0, null);
                                }
                            }
                        }
                        int ix = total / 1000;
                        armies[1] -= ix;
                        total = 0;
                        for (int i = 0; i < enemyUnits.size(); i++) {
                            Unit unit1;
                            if (bitFlag(i, 0, false) == 1 &&
                                (unit1 = (Unit) enemyUnits.elementAt(i)).state[7] >= 0) {
                                switch (game.cellField(unit1.state[0],
                                        unit1.state[1], 17)) {
                                case 1:
                                    unit1.attributes[2] -= unit1.attributes[2] * 20 / 100;
                                    break;
                                case 2:
                                    unit1.attributes[2] -= unit1.attributes[2] * 50 / 100;
                                    break;
                                default:
                                    break;
                                }
                                total += unit1.attributes[2];
                                unit1.state[5]--;
                                if (unit1.state[5] <= 0) {
                                    unit1.state[5] = 0;
                                    unit1.setAction(unit1.state[9], 0, 0, null);
                                }
                            }
                        }
                        ix = total / 1000;
                        levelCounts[1] -= ix;
                        break;
                    }
                    case 1:
                        page = 3;
                        game.packedByte(7, 4, true);
                        break;
                    default:
                        break;
                    }
                }
                tempValue(3, page, true);
                break;
            }
            case 1:
                // The countdown only moves after counter[0] passes 20. Going below 0 enters state 8
                // with focus 0 and slot 14 set to 46.
                if (game.counter[0] > 20) {
                    int page;
                    if ((page = tempValue(3, 0, false) - 1) < 0) {
                        page = 0;
                        game.packedByte(7, 8, true);
                        tempValue(0, 0, true);
                        tempValue(14, 46, true);
                    }
                    tempValue(3, page, true);
                    game.redrawFlags |= 0x01;
                }
                break;
            default:
                break;
            }
            game.redrawFlags |= 0x04;
            break;
        case 8:
            switch (focus) {
            case 0: {
                int page;
                if ((page = tempValue(3, 0, false) + 1) > 3) {
                    page = 3;
                    tempValue(0, 1, true);
                    game.counter[0] = 0;
                }
                tempValue(3, page, true);
                break;
            }
            case 1:
                if (game.counter[0] > 20) {
                    int page;
                    if ((page = tempValue(3, 0, false) - 1) < 0) {
                        page = 0;
                        if (autoPlace(0) < 0) {
                            updateUnitState(0,
                                            (Unit) getUnitList(tempValue(14,
                                    0, false)).elementAt(0));
                        }
                    }
                    tempValue(3, page, true);
                    game.redrawFlags |= 0x01;
                }
                break;
            default:
                break;
            }
            game.redrawFlags |= 0x04;
            break;
        default:
            break;
        }

        if (keyCode != 0 && !processed) {
            view.clearInput();
        }

        if (game.redrawFlags != 0 && (game.redrawFlags & 0x01) != 0) {
            events.removeAllElements();
            if (game.packedByte(2, 0, false) != 37) {
                for (int i = 0; i < enemyUnits.size(); i++) {
                    insertSorted((Unit) enemyUnits.elementAt(i));
                }
                for (int i = 0; i < playerUnits.size(); i++) {
                    insertSorted((Unit) playerUnits.elementAt(i));
                }
            }
        }
    }


    /*
    * 战棋战场地图
    */

    /**
     * 刷新双方所有单位
     */
    private void resetUnits() {
        for (int j = 0; j < playerUnits.size(); j++) {
            ((Unit)playerUnits.elementAt(j)).update();
        }
        for (int l = 0; l < enemyUnits.size(); l++) {
            ((Unit)enemyUnits.elementAt(l)).update();
        }
    }
    
    protected final void markTargets(int ai[], short aword0[], short aword1[],
        int j, Vector vector)
    {
        markEnemyReach(j, false);
        for(int k = 0; k < ai.length; k++)
        {
            byte abyte0[] = getTerrainEffects(ai[k] - 1, -1);
            for(int i3 = 0; i3 < abyte0.length; i3++)
            {
                short word4 = (short)(aword0[k] + ((1 - (abyte0[i3] >> 5) & 1) * 2 - 1) * (abyte0[i3] >> 3 & 3));
                short word3;
                if((word3 = (short)(aword1[k] + ((1 - (abyte0[i3] >> 2) & 1) * 2 - 1) * (abyte0[i3] & 3))) >= 1 && word3 <= game.bitTable.length - 1 && word4 >= 0 && word4 <= game.bitTable[word3].length - 1)
                    if(game.cellField(word4, word3, 21 - 5) != 1)
                        if(vector == null)
                            game.setBits(word4, word3, 21 - 12, 1);
                        else
                        if(game.cellField(word4, word3, 21 - 12) == 0)
                            vector.addElement(new short[] {
                                word4, word3
                            });
            }

        }

    }

    private int autoPlace(int startIndex) {
        switch(tempValue(14, 0, false)) {
            case 45: {
                if(sideCounts[0] - 1 == game.packedByte(1, 0, false)) {
                    while(startIndex < playerUnits.size()
                        && (((Unit)playerUnits.elementAt(startIndex)).state[10] == 5 || ((Unit)playerUnits.elementAt(startIndex)).state[10] == 3 || ((Unit)playerUnits.elementAt(startIndex)).state[10] == 4 || ((Unit)playerUnits.elementAt(startIndex)).team[0] != ((Unit)playerUnits.elementAt(startIndex)).team[1]))
                    {
                        startIndex++;
                    }
                    if(startIndex > playerUnits.size() - 1)
                    {
                        return -1;
                    }
                    tempValue(4, startIndex, true);
                    Unit unit2;
                    game.setBits((unit2 = (Unit)playerUnits.elementAt(startIndex)).state[0], unit2.state[1], 21 - 6, 1);
                    applyActionFlags(unit2,  3, 0, 46);
                } else {
                    while(startIndex < enemyUnits.size()
                        && (bitFlag(startIndex, 0, false) != 1 || ((Unit)enemyUnits.elementAt(startIndex)).state[7] < 0 || ((Unit)enemyUnits.elementAt(startIndex)).team[0] != ((Unit)enemyUnits.elementAt(startIndex)).team[1] || ((Unit)enemyUnits.elementAt(startIndex)).state[10] == 3 || ((Unit)enemyUnits.elementAt(startIndex)).state[10] == 4 || ((Unit)enemyUnits.elementAt(startIndex)).state[10] == 5))
                    {
                        startIndex++;
                    }
                    if(startIndex > enemyUnits.size() - 1)
                    {
                        return -1;
                    }
                    tempValue(4, startIndex, true);
                    applyActionFlags((Unit)enemyUnits.elementAt(startIndex), 3, 0, 45 + 1);
                }
                tempValue(0, 11, true);
                break;
            }
            case 46:
            {
                if(sideCounts[0] - 1 == game.packedByte(1, 0, false)) {
                    int attempts = 0;
                    do {
                        if(startIndex < 0)
                            startIndex = enemyUnits.size() - 1;
                        if(startIndex > enemyUnits.size() - 1)
                            startIndex = 0;
                        Unit unit = (Unit)enemyUnits.elementAt(startIndex);
                        if(bitFlag(startIndex, 0, false) == 1 && unit.state[7] >= 0 && unit.team[0] == unit.team[1]
                            && unit.state[10] != 3 && unit.state[10] != 4 && unit.state[10] != 5)
                            break;
                        if(bitFlag(startIndex, 0, false) == 1)
                            attempts++;
                        startIndex++;
                    } while(attempts < bitFlag(-1, 0, false));

                    if(attempts >= bitFlag(-1, 0, false))
                        return -1;
                    tempValue(4, startIndex, true);
                    applyActionFlags((Unit)enemyUnits.elementAt(startIndex), 3, 0, 45 + 1);
                } else {
                    int attempts = 0;
                    do {
                        if(startIndex < 0)
                            startIndex = playerUnits.size() - 1;
                        if(startIndex > playerUnits.size() - 1)
                            startIndex = 0;
                        Unit unit = (Unit)playerUnits.elementAt(startIndex);
                        if(unit.state[7] >= 0 && unit.state[10] != 5 && unit.state[10] != 3 && unit.state[10] != 4
                            && unit.team[0] == unit.team[1])
                            break;
                        startIndex++;
                        attempts++;
                    } while(attempts < playerUnits.size());

                    if(attempts > playerUnits.size() - 1)
                        return -1;
                    tempValue(4, startIndex, true);
                    applyActionFlags((Unit)playerUnits.elementAt(startIndex), 3, 0, 46);
                }
                tempValue(0, 20, true);
                break;
            }
            default:
                break;
        }
        tempValue(3, 0, true);
        game.packedByte(7, 2, true);
        game.redrawFlags = 127;
        return 0;
    }
    private void updateHighlights(int shouldClear) {
        for (int y = 1; y < game.bitTable.length; y++) {
            for (int x = 0; x < game.bitTable[y].length; x++) {
                switch (shouldClear) {
                    case 0:
                        {
                            for (int j = 8; j < 13; j++) {
                                game.setBits(x, y, j, 0);
                            }
                            break;
                        }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        {
                            if(game.cellField(x, y, 3 + shouldClear) == 1) {
                                game.setBits(x, y, 12, 1);
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }
    /**
     * 放置布阵地图上的单位
     */
    private void placeUnit(Unit unit, int index, int x, int y, Vector group) {
        byte level = game.rowData[1][unit.values[3] - 1];
        unit.init(x, y, view.levelData[level], view.levelIds[level]);
        unit.setAction(0, 3, 5, null);
        game.setBits(x, y, 21 - 9, 0);
        game.setBits(x, y, 21 - 8, 1);
        if (group == playerUnits) {
            if (sideCounts[0] - 1 == game.packedByte(1, 0, false)) {
                game.setBits(x, y, 21 - 7, 1);
            } else {
                game.setBits(x, y, 21 - 7, 0);
            }
            game.setBits(unit.state[0], unit.state[1], 21 - 6, 1);
        } else {
            if (sideCounts[0] - 1 == game.packedByte(1, 0, false)) {
                game.setBits(x, y, 21 - 7, 0);
            } else {
                game.setBits(x, y, 21 - 7, 1);
            }
            game.setBits(unit.state[0], unit.state[1], 21 - 6, 0);
        }
        index++;
        if (group == enemyUnits) {
            while (bitFlag(index, 0, false) != 1 && index < enemyUnits.size()) {
                index++;
            }
        }
        if (index > group.size() - 1) {
            if (group == playerUnits) {
                tempValue(0, 1, true);
                updateHighlights(0);
            } else {
                game.packedByte(7, 7, true);
                tempValue(0, 0, true);
                tempValue(3, 0, true);
                game.packedByte(6, 0, true);
                game.redrawFlags |= 1 << 2;
            }
        } else {
            tempValue(4, index, true);
            game.redrawFlags |= 1 << 1;
        }
    }

    /* Spread influence to nearby tiles */
    protected final void spreadInfluence(int ai[], short aword0[], short aword1[],
        int ai1[], int j, int k, Vector vector, boolean flag)
    {
        if(j > 2) {
            return;
        }
        if(j == 0) {
            markEnemyReach(k, true);
        }
        for(int l = 0; l < Board.directions.length; l++)
        {
            int j1 = -1;
            for(int k1 = 0; k1 < ai1.length; k1++)
            {
                short word2 = (short)(aword0[k1] + Board.directions[l][0]);
                short word1;
                if((word1 = (short)(aword1[k1] + Board.directions[l][1])) < 1 || word1 > game.bitTable.length - 1)
                {
                    j1++;
                    break;
                }
                if(word2 < 0 || word2 > game.bitTable[word1].length - 1)
                {
                    j1++;
                    break;
                }
                Unit unit;
                if((unit = findUnitAt(-1, word2, word1, null)) != null && unit.team[1] != k)
                {
                    j1++;
                    break;
                }
                int i2;
                if((i2 = getTerrainType(0, game.cellField(word2, word1, 0))) == -1)
                    i2 = getTerrainType(1, game.cellField(word2, word1, 1));
                if(i2 == -1)
                {
                    j1++;
                    break;
                }
                byte abyte0[] = getTerrainEffects(ai[k1] - 1, i2);
                if(ai1[k1] < abyte0[0])
                {
                    j1++;
                    break;
                }
            }

            if(j1 >= 0)
                continue;
            short aword2[] = new short[aword0.length];
            short aword3[] = new short[aword1.length];
            int ai2[] = new int[ai1.length];
            for(int l1 = 0; l1 < ai1.length; l1++) {
                aword2[l1] = (short)(aword0[l1] + Board.directions[l][0]);
                aword3[l1] = (short)(aword1[l1] + Board.directions[l][1]);
                int j2;
                // The step costs the terrain checked above: layer 1 where layer 0 gives -1.
                if((j2 = getTerrainType(0, game.cellField(aword2[l1], aword3[l1], 0))) == -1)
                    j2 = getTerrainType(1, game.cellField(aword2[l1], aword3[l1], 1));
                byte abyte1[] = getTerrainEffects(ai[l1] - 1, j2);
                ai2[l1] = (byte)(ai1[l1] - abyte1[0]);
            }

            spreadInfluence(ai, aword2, aword3, ai2, j + 1, k, vector, flag);
            short aword4[] = {aword2[0], aword3[0]};
            if(vector!=null && game.cellField(aword2[0], aword3[0], 8)==0) {
                vector.addElement(aword4);
            }
            if (vector == null) {
                game.setBits(aword2[0], aword3[0], 8, 1);
            }
        }
    }

    protected final void markEnemyReach(int i, boolean flag)
    {
        for(int j = 1; j < game.bitTable.length; j++) {
            for(int l = 0; l < game.bitTable[j].length; l++)
                game.setBits(l, j, 16, 0);
        }
        for(int k = 0; k < playerUnits.size(); k++)
        {
            Unit unit1;
            if((unit1 = (Unit)playerUnits.elementAt(k)).state[7] >= 0)
                if(flag) {
                    if(unit1.team[1] != i)
                        game.setBits(unit1.state[0], unit1.state[1], 16, 1);
                } else
                if(unit1.team[1] == i)
                    game.setBits(unit1.state[0], unit1.state[1], 16, 1);
        }
        for(int i1 = 0; i1 < enemyUnits.size(); i1++)
        {
            Unit unit2;
            if((unit2 = (Unit)enemyUnits.elementAt(i1)).state[7] >= 0)
                if(flag) {
                    if(unit2.team[1] != i)
                        game.setBits(unit2.state[0], unit2.state[1], 16, 1);
                } else
                if(unit2.team[1] == i)
                    game.setBits(unit2.state[0], unit2.state[1], 16, 1);
        }
    }

    protected final boolean shuffleFlags(boolean flag, boolean flag1)
    {
        boolean flag2 = false;
        if(flag) {
            buffer[0] = (byte)((buffer[0] + 1) % 2);
            flag2 = true;
        }
        if(flag1) {
            byte byte0 = buffer[1];
            do
                buffer[1] = (byte)game.nextRandom(5);
            while(byte0 == buffer[1]);
            flag2 = true;
        }
        return flag2;
    }
    protected final void startBattle(Unit unit, Unit unit1) {
        units.removeAllElements();
        units.addElement(unit);
        units.addElement(unit1);

        tempValue(1, 0, true);
        tempValue(2, 0, true);
        tempValue(7, GameCanvas.screenWidth / 4, true);
        tempValue(8, GameCanvas.screenWidth - GameCanvas.screenWidth / 4, true);
        tempValue(3, 0, true);
        tempValue(0, 0, true);
        game.counter[0] = 0;
        game.packedByte(7, 1, true);
        game.redrawFlags = 127;
    }

    protected final void loadScenario(int sideId,
        String[] unitNames, int[][] statValues, short[][] itemList, int[] levelPoints,
        String nativeName, byte[] nativeType, int[] nativeFlags, int[] nativeCount, short[] costs,
        String[] enemyNames, int[][] enemyStats, short[][] enemyItems, int enemyExtra,
        int[] unitLevelPoints, int[] enemyLevelPoints)
    {
        view.releaseLayer(game.pieces);
        view.releaseLayer(game.sprites);
        view.loadLayer(8, history, true);
        this.phase = (byte)sideId;
        cacheBytes = new byte[nativeType.length];
        for(int i = 0; i < cacheBytes.length; i++)
            cacheBytes[i] = nativeType[i];
        sideCounts = new int[nativeFlags.length];
        for(int i = 0; i < sideCounts.length; i++)
            sideCounts[i] = nativeFlags[i];
        levelCounts = new int[nativeCount.length];
        for(int i = 0; i < levelCounts.length; i++)
            levelCounts[i] = nativeCount[i];
        this.costs = new short[costs.length];
        for(int i = 0; i < this.costs.length; i++)
            this.costs[i] = costs[i];
        cursor = sideCounts[0];
        armyType = (byte)enemyExtra;
        view.loadLayer(9, icons, true);
        playerUnits.removeAllElements();
        for(int i = 0; i < unitLevelPoints.length; i++)
        {
            Unit unit = new Unit(this, (short)unitLevelPoints[i], unitNames[i], statValues[i], itemList[i]);
            if(unit.values[0] == game.packedByte(1, 0, false) + 1)
                unit.facing = 46;
            else
                unit.facing = 45;
            playerUnits.addElement(unit);
        }

        armies = new int[levelPoints.length];
        for(int i = 0; i < armies.length; i++)
            armies[i] = levelPoints[i];
        game.persistVectors(true, true);
        enemyUnits.removeAllElements();
        for(int i = 0; i < enemyLevelPoints.length; i++)
        {
            Unit unit = new Unit(this, (short)enemyLevelPoints[i], enemyNames[i],enemyStats[i], enemyItems[i]);
            if(unit.values[0] == game.packedByte(1, 0, false) + 1)
                unit.facing = 46;
            else
                unit.facing = 45;
            enemyUnits.addElement(unit);
        }

        byte byte1 = (byte)(statValues[0][0] - 1 << 3 | nativeFlags[0] - 1);
        game.packedByte(0, 11 + 1, true);
        game.packedByte(7, 0, true);
        game.tryEnter(this.phase + 1, byte1);
        tempValue(0, 0, true);
        tempValue(4, 0, true);
        
        byte cache[] = findCellByType(1, cacheBytes, armyType, true);
        tempValue(5, cache[0], true);
        tempValue(6, cache[1], true);
        game.clampView(cache[0], cache[1], true, false, game.infoBarRect);
        game.setBits(cache[0], cache[1], 21 - 10, 1);
        game.redrawFlags = 127;
        view.redraw();
        view.showText(view.lineAt(view.strings[17], 0), null, MESSAGE_DELAY);
    }
    protected final short[][] findTargets(Unit unit, byte i, boolean flag, int j)
    {
        updateHighlights(0);
        byte abyte0[] = getOffsets(i, j, true);
        game.setBits(unit.state[0], unit.state[1], 21 - 11, 1);
        short aword0[][] = new short[abyte0.length][2];
        for(int i1 = 0; i1 < abyte0.length; i1++)
        {
            short word1 = (short)(unit.state[0] + ((1 - (abyte0[i1] >> 5) & 1) * 2 - 1) * (abyte0[i1] >> 3 & 3));
            short word0;
            if((word0 = (short)(unit.state[1] + ((1 - (abyte0[i1] >> 2) & 1) * 2 - 1) * (abyte0[i1] & 3))) >= 1 && word0 <= game.bitTable.length - 1 && word1 >= 0 && word1 <= game.bitTable[word0].length - 1)
                if(!flag) {
                    game.setBits(word1, word0, 21 - 11, 1);
                } else {
                    aword0[i1][0] = word1;
                    aword0[i1][1] = word0;
                }
        }

        if(!flag)
            return null;
        else
            return (aword0);
    }

    protected final byte checkWinner() {
        int i2 = 0;
        for(int unitColour = 46; unitColour > 44; unitColour--) {
            Vector army = getUnitList(unitColour);
            if(armies[1]<= 0 && army == playerUnits) {
                i2 = unitColour;
                view.showText("进攻方没有粮草失败", null, MESSAGE_DELAY);
                break;
            }
            if(levelCounts[1] <= 0 && army == enemyUnits) {
                i2 = unitColour;
                view.showText("防守方没有粮草失败", null, MESSAGE_DELAY);
                break;
            }
            int unitCount = 0;
            for(int l = 0; l < army.size(); l++)
            {
                Unit unit;
                if(!(unit = (Unit)army.elementAt(l)).isDead())
                {
                    unitCount++;
                    switch(game.cellField(unit.state[0], unit.state[1], 21 - 20) - 1)
                    {
                        case 0:
                            if(army == playerUnits)
                                return 1;
                            break;
                        case 1:
                            if(army == enemyUnits)
                                return -1;
                            break;
                    }
                }
            }
            if(unitCount == 0) {
                i2 = unitColour;
                break;
            }
        }
        if(i2 == 0) {
            return 0;
        }
        return (byte)((i2 % 2) * 2 - 1);
    }

    // forward 为 true 时返回该方向的偏移编码 (第5位/第2位为 x/y 方向符号, 第3-4位/第0-1位为 x/y 距离)
    protected final byte[] getOffsets(int terrainType, int direction, boolean forward)
    {
        switch(terrainType)
        {
        case 0:
        {
            byte oneStep[][] = {
                {
                    101 - 61, 69 - 61
                }, {
                    62 - 61, 66 - 61
                }, {
                    69 - 61, 101 - 61
                }, {
                    66 - 61, 62 - 61
                }

            };
            byte noAdj[] = {
                62 - 61, 62 - 61, 62 - 61
            };
            if(forward) {
                return oneStep[direction];
            } else {
                return noAdj;
            }
        }

        case 1:
        {
            byte twoStep[][] = {
                {
                    66 - 61, 101 - 61, 62 - 61, 69 - 61
                }, {
                    101 - 61, 62 - 61, 69 - 61, 66 - 61
                }, {
                    62 - 61, 69 - 61, 66 - 61, 101 - 61
                }, {
                    69 - 61, 66 - 61, 101 - 61, 62 - 61
                }
            };
            byte initialCost[] = {
                63 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61
            };
            if(forward) {
                return twoStep[direction];
            } else {
                return initialCost;
            }
        }

        case 2:
        {
            byte multiAdj[][] = {
                {
                    106 - 61, 66 - 61, 74 - 61, 101 - 61, 69 - 61, 102 - 61,
                    62 - 61, 70 - 61
                }, {
                    102 - 61, 101 - 61, 106 - 61, 62 - 61, 66 - 61, 70 - 61,
                    69 - 61, 74 - 61
                }, {
                    70 - 61, 62 - 61, 102 - 61, 69 - 61, 101 - 61, 74 - 61,
                    66 - 61, 106 - 61
                }, {
                    74 - 61, 69 - 61, 70 - 61, 66 - 61, 62 - 61, 106 - 61,
                    101 - 61, 102 - 61
                }
            };
            byte multiInit[] = {
                63 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61,
                62 - 61, 62 - 61
            };
            if(forward) {
                return multiAdj[direction];
            } else {
                return multiInit;
            }
        }

        case 3:
        {
            byte surroundingTerrain[][] = {
                {
                    115 - 61, 67 - 61, 83 - 61, 66 - 61, 109 - 61, 101 - 61, 69 - 61, 77 - 61,
                    62 - 61, 111 - 61, 63 - 61, 79 - 61
                }, {
                    111 - 61, 109 - 61, 115 - 61, 101 - 61, 63 - 61, 62 - 61, 66 - 61, 67 - 61,
                    69 - 61, 79 - 61, 77 - 61, 83 - 61
                }, {
                    79 - 61, 63 - 61, 111 - 61, 62 - 61, 77 - 61, 69 - 61, 101 - 61, 109 - 61,
                    66 - 61, 83 - 61, 67 - 61, 115 - 61
                }, {
                    83 - 61, 77 - 61, 79 - 61, 69 - 61, 67 - 61, 66 - 61, 62 - 61, 63 - 61,
                    101 - 61, 115 - 61, 109 - 61, 111 - 61
                }
            };
            byte step1Cost[] = {
                63 - 61, 62 - 61, 62 - 61, 62 - 61, 61 - 61, 62 - 61, 61 - 61, 61 - 61,
                62 - 61, 61 - 61, 62 - 61, 62 - 61, 62 - 61
            };
            if(forward) {
                return surroundingTerrain[direction];
            } else {
                return step1Cost;
            }
        }

        case 4:
        {
            byte neighborTerrain[][] = {
                {
                    71 - 61, 103 - 61, 78 - 61, 70 - 61, 102 - 61, 110 - 61
                }, {
                    82 - 61, 78 - 61, 75 - 61, 74 - 61, 70 - 61, 71 - 61
                }, {
                    107 - 61, 75 - 61, 114 - 61, 106 - 61, 74 - 61, 82 - 61
                }, {
                    110 - 61, 114 - 61, 103 - 61, 102 - 61, 106 - 61, 107 - 61
                }
            };

            byte initialCost[] = {
                62 - 61, 62 - 61, 62 - 61, 62 - 61, 61 - 61, 61 - 61, 62 - 61
            };

            if(forward) {
                return neighborTerrain[direction];
            } else {
                return initialCost;
            }
        }

        case 5:
        {
            byte behavior[][] = {
                {
                    66 - 61, 75 - 61, 67 - 61, 107 - 61
                }, {
                    101 - 61, 114 - 61, 109 - 61, 110 - 61
                }, {
                    62 - 61, 103 - 61, 63 - 61, 71 - 61
                }, {
                    69 - 61, 78 - 61, 77 - 61, 82 - 61
                }
            };
            byte movement2[] = {
                62 - 61, 61 - 61, 62 - 61, 61 - 61, 62 - 61
            };
            if(forward) {
                return behavior[direction];
            } else {
                return movement2;
            }
        }

        case 6:
        {
            byte behavior[][] = {
                {
                    72 - 61, 104 - 61, 71 - 61, 63 - 61, 103 - 61, 70 - 61, 102 - 61
                }, {
                    90 - 61, 86 - 61, 82 - 61, 77 - 61, 78 - 61, 74 - 61, 70 - 61
                }, {
                    108 - 61, 76 - 61, 107 - 61, 67 - 61, 75 - 61, 106 - 61, 74 - 61
                }, {
                    118 - 61, 122 - 61, 110 - 61, 109 - 61, 114 - 61, 102 - 61, 106 - 61
                }
            };
            byte step2Behavior[] = {
                62 - 61, 62 - 61, 62 - 61, 62 - 61, 61 - 61, 62 - 61, 62 - 61, 62 - 61
            };
            if(forward) {
                return behavior[direction];
            } else {
                return step2Behavior;
            }
        }

        case 7:
        {
            byte neighborCost[][] = {
                {
                    79 - 61, 111 - 61, 78 - 61, 70 - 61, 62 - 61, 102 - 61, 110 - 61, 69 - 61,
                    101 - 61
                }, {
                    83 - 61, 79 - 61, 75 - 61, 74 - 61, 69 - 61, 70 - 61, 71 - 61, 66 - 61, 62 - 61
                }, {
                    115 - 61, 83 - 61, 114 - 61, 106 - 61, 66 - 61, 74 - 61, 82 - 61, 101 - 61,
                    69 - 61
                }, {
                    111 - 61, 115 - 61, 103 - 61, 102 - 61, 101 - 61, 106 - 61, 107 - 61, 62 - 61, 66 - 61
                }
            };
            byte step2Fwd[] = {
                61 - 61, 62 - 61, 62 - 61, 62 - 61, 61 - 61, 61 - 61, 61 - 61, 62 - 61, 61 - 61,
                61 - 61
            };
            if(forward) {
                return neighborCost[direction];
            } else {
                return step2Fwd;
            }
        }

        case 8:
        {
            byte movementVectors[][] = {
                {
                    63 - 61, 78 - 61, 70 - 61, 62 - 61, 102 - 61, 110 - 61, 69 - 61, 101 - 61
                }, {
                    77 - 61, 75 - 61, 74 - 61, 69 - 61, 70 - 61, 71 - 61, 66 - 61, 62 - 61
                }, {
                    67 - 61, 114 - 61, 106 - 61, 66 - 61, 74 - 61, 82 - 61, 101 - 61, 69 - 61
                }, {
                    109 - 61, 103 - 61, 102 - 61, 101 - 61, 106 - 61, 107 - 61, 62 - 61, 66 - 61
                }
            };

            byte adjacentCost[] = {
                61 - 61, 62 - 61, 62 - 61, 62 - 61, 63 - 61, 62 - 61, 62 - 61, 61 - 61, 61 - 61
            };

            if(forward) {
                return movementVectors[direction];
            } else {
                return adjacentCost;
            }
        }

        case 9:
        {
            byte dirs[][] = {
                {
                    70 - 61, 62 - 61, 102 - 61, 74 - 61, 66 - 61, 106 - 61
                }, {
                    74 - 61, 69 - 61, 70 - 61, 106 - 61, 101 - 61, 102 - 61
                }, {
                    106 - 61, 66 - 61, 74 - 61, 102 - 61, 62 - 61, 70 - 61
                }, {
                    102 - 61, 101 - 61, 106 - 61, 70 - 61, 69 - 61, 74 - 61
                }
            };

            byte valid[] = {
                61 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61
            };

            if(forward) {
                return dirs[direction];
            } else {
                return valid;
            }
        }

        case 10:
        {
            byte behavior[][] = {
                {
                    74 - 61, 66 - 61, 106 - 61, 83 - 61, 75 - 61, 67 - 61, 107 - 61, 115 - 61
                }, {
                    106 - 61, 101 - 61, 102 - 61, 115 - 61, 114 - 61, 109 - 61, 110 - 61, 111 - 61
                }, {
                    102 - 61, 62 - 61, 70 - 61, 111 - 61, 103 - 61, 63 - 61, 71 - 61, 79 - 61
                }, {
                    70 - 61, 69 - 61, 74 - 61, 79 - 61, 78 - 61, 77 - 61, 82 - 61, 83 - 61
                }
            };
            byte oneStep[] = {
                62 - 61, 61 - 61, 63 - 61, 61 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61
            };
            if(forward) {
                return behavior[direction];
            } else {
                return oneStep;
            }
        }

        case 11:
        {
            byte directions[][] = {
                {
                    78 - 61, 110 - 61, 69 - 61, 101 - 61, 82 - 61, 114 - 61
                }, {
                    75 - 61, 71 - 61, 66 - 61, 62 - 61, 107 - 61, 103 - 61
                }, {
                    114 - 61, 82 - 61, 101 - 61, 69 - 61, 110 - 61, 78 - 61
                }, {
                    103 - 61, 107 - 61, 62 - 61, 66 - 61, 71 - 61, 75 - 61
                }
            };
            byte allowed[] = {
                61 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61
            };

            if(forward) {
                return directions[direction];
            } else {
                return allowed;
            }
        }

        case 12:
        {
            byte behavior[][] = {
                {
                    70 - 61, 62 - 61, 102 - 61, 77 - 61, 109 - 61, 74 - 61, 66 - 61, 106 - 61
                }, {
                    74 - 61, 69 - 61, 70 - 61, 67 - 61, 63 - 61, 106 - 61, 101 - 61, 102 - 61
                }, {
                    106 - 61, 66 - 61, 74 - 61, 109 - 61, 77 - 61, 102 - 61, 62 - 61, 70 - 61
                }, {
                    102 - 61, 101 - 61, 106 - 61, 63 - 61, 67 - 61, 70 - 61, 69 - 61, 74 - 61
                }
            };
            byte movements[] = {
                63 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61
            };

            if(forward) {
                return behavior[direction];
            } else {
                return movements;
            }
        }

        case 13:
        {
            byte deviceClasses[][] = {
                {
                    79 - 61, 111 - 61, 70 - 61, 62 - 61, 102 - 61
                }, {
                    83 - 61, 79 - 61, 74 - 61, 69 - 61, 70 - 61
                }, {
                    115 - 61, 83 - 61, 106 - 61, 66 - 61, 74 - 61
                }, {
                    111 - 61, 115 - 61, 102 - 61, 101 - 61, 106 - 61
                }
            };

            byte movementCost[] = {
                61 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61
            };

            if(forward) {
                return deviceClasses[direction];
            } else {
                return movementCost;
            }
        }

        case 14:
        {
            byte flags[][] = {
                {
                    63 - 61, 70 - 61, 102 - 61, 77 - 61, 109 - 61
                }, {
                    77 - 61, 74 - 61, 70 - 61, 67 - 61, 63 - 61
                }, {
                    67 - 61, 106 - 61, 74 - 61, 109 - 61, 77 - 61
                }, {
                    109 - 61, 102 - 61, 106 - 61, 63 - 61, 67 - 61
                }
            };

            byte costs[] = {
                62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61
            };

            if(forward) {
                return flags[direction];
            } else {
                return costs;
            }
        }

        case 15:
        {
            byte directions[][] = {
                {
                    78 - 61, 102 - 61, 77 - 61, 109 - 61, 74 - 61, 114 - 61
                }, {
                    75 - 61, 70 - 61, 67 - 61, 63 - 61, 106 - 61, 103 - 61
                }, {
                    114 - 61, 74 - 61, 109 - 61, 77 - 61, 102 - 61, 78 - 61
                }, {
                    103 - 61, 106 - 61, 63 - 61, 67 - 61, 70 - 61, 75 - 61
                }
            };

            byte fwd[] = {
                62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61, 62 - 61
            };

            if(forward) {
                return directions[direction];
            } else {
                return fwd;
            }
        }
        
        default:
            return null;
        }
    }

    static final short SCREEN_OFFSET = (short) (GameCanvas.screenWidth / 3 - 8);
    protected Vector effects;
    protected Vector queue;


    // Chooses and carries out the computer's action for one unit.
    private void planMove(final int type, final Unit unit, final Vector units, final int unitId, final int mode) {
        this.thinking = true;
        this.game.view.redraw();

        switch (type) {
            case 0: {
                final byte[] xy = new byte[2];
                final byte[] baseXY = new byte[2];
                int playerCount = 0;
                for (int row = 1; row < this.game.bitTable.length; ++row) {
                    for (int col = 0; col < this.game.bitTable[row].length; ++col) {
                        playerCount += this.game.cellField(col, row, 12);
                        if (this.game.cellField(col, row, 1) - 1 == 1) {
                            xy[0] = (byte) col;
                            xy[1] = (byte) row;
                        }
                        if (this.game.cellField(col, row, 1) - 1 == 0) {
                            baseXY[0] = (byte) col;
                            baseXY[1] = (byte) row;
                        }
                    }
                }

                final byte[][] playerPositions = new byte[playerCount][2];
                int index = 0;
                for (int row = 1; row < this.game.bitTable.length; ++row) {
                    for (int col = 0; col < this.game.bitTable[row].length; ++col) {
                        if (this.game.cellField(col, row, 12) == 1) {
                            playerPositions[index][0] = (byte) col;
                            playerPositions[index][1] = (byte) row;
                            ++index;
                        }
                    }
                }

                if (units == this.playerUnits) {
                    switch (mode) {
                        case 0: {
                            final int[] distances = new int[playerPositions.length];
                            for (int m = 0; m < playerPositions.length; ++m) {
                                distances[m] = Math.abs(playerPositions[m][0] - xy[0]) + Math.abs(playerPositions[m][1] - xy[1]);
                            }
                            // sort positions by distance, nearest first
                            for (int n = 0; n < distances.length - 1; ++n) {
                                for (int n2 = n + 1; n2 < distances.length; ++n2) {
                                    if (distances[n] > distances[n2]) {
                                        final int n3 = distances[n];
                                        distances[n] = distances[n2];
                                        distances[n2] = n3;
                                        final byte b = playerPositions[n][0];
                                        playerPositions[n][0] = playerPositions[n2][0];
                                        playerPositions[n2][0] = (byte) b;
                                        final byte b2 = playerPositions[n][1];
                                        playerPositions[n][1] = playerPositions[n2][1];
                                        playerPositions[n2][1] = (byte) b2;
                                    }
                                }
                            }
                            this.placeUnit(unit, unitId, playerPositions[0][0], playerPositions[0][1], units);
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                switch (mode) {
                    case 2: {
                        for (int n4 = 0; n4 < units.size() && n4 < 15; ++n4) {
                            this.bitFlag(n4, 1, true);
                        }
                        this.tempValue(0, 3, true);
                        this.tempValue(4, 0, true);
                        this.game.redrawFlags = 127;
                        return;
                    }
                    case 3: {
                        final int[] distances2 = new int[playerPositions.length];
                        for (int n5 = 0; n5 < playerPositions.length; ++n5) {
                            distances2[n5] = Math.abs(playerPositions[n5][0] - baseXY[0]) + Math.abs(playerPositions[n5][1] - baseXY[1]);
                        }
                        for (int n6 = 0; n6 < distances2.length - 1; ++n6) {
                            for (int n7 = n6 + 1; n7 < distances2.length; ++n7) {
                                if (distances2[n6] > distances2[n7]) {
                                    final int n8 = distances2[n6];
                                    distances2[n6] = distances2[n7];
                                    distances2[n7] = n8;
                                    final byte b3 = playerPositions[n6][0];
                                    playerPositions[n6][0] = playerPositions[n7][0];
                                    playerPositions[n7][0] = (byte) b3;
                                    final byte b4 = playerPositions[n6][1];
                                    playerPositions[n6][1] = playerPositions[n7][1];
                                    playerPositions[n7][1] = (byte) b4;
                                }
                            }
                        }
                        this.placeUnit(unit, unitId, playerPositions[0][0], playerPositions[0][1], units);
                        return;
                    }
                    default:
                        return;
                }
            }
            case 2:
                if (mode != 12) {
                    final Vector reachable = this.gatherInfluence(unit, 45, 0, 0, false);
                    final Vector ranges = new Vector<>();
                    for (int i3 = 0; i3 < reachable.size(); ++i3) {
                        final short[] cell = (short[]) reachable.elementAt(i3);
                        ranges.addElement(this.collectTargets(unit, 45, cell[0] - unit.state[0], cell[1] - unit.state[1], false));
                        if (this.game.cellField(cell[0], cell[1], 1) - 1 == 0 && this.game.cellField(cell[0], cell[1], 13) == 0) {
                            this.adjustAdjacent(unit, 45, cell[0], cell[1]);
                            this.tempValue(0, 12, true);
                            return;
                        }
                    }
                    final int[] bestDamage = new int[ranges.size()];
                    for (int i3 = 0; i3 < reachable.size(); ++i3) {
                        final short[] cell = (short[]) reachable.elementAt(i3);
                        switch (unit.state[8]) {
                            case 0:
                            case 1:
                                if (unit.state[11] == cell[0] && unit.state[12] == cell[1]
                                        && this.game.cellField(cell[0], cell[1], 13) == 0) {
                                    this.adjustAdjacent(unit, 45, cell[0], cell[1]);
                                    this.tempValue(0, 12, true);
                                    return;
                                }
                                break;
                            case 2: {
                                // each pattern byte packs a signed x offset (bits 3-5) and y offset (bits 0-2)
                                final byte[] pattern = this.getOffsets(unit.state[13], unit.state[14], true);
                                for (int p = 0; p < pattern.length; ++p) {
                                    final short x = (short) (unit.state[0]
                                            + ((1 - (pattern[p] >> 5) & 1) * 2 - 1) * (pattern[p] >> 3 & 3));
                                    short y;
                                    Unit ally;
                                    if ((y = (short) (unit.state[1] + ((1 - (pattern[p] >> 2) & 1) * 2 - 1) * (pattern[p] & 3)))
                                            >= 1 && y <= this.game.bitTable.length - 1 && x >= 0 && x <= this.game.bitTable[y].length - 1
                                            && (ally = this.findUnitAt(-1, x, y, null)) != null && ally.state[0] == unit.state[0]
                                            && ally.state[4] <= 0) {
                                        ally.team[1] = unit.team[0];
                                        ally.state[4] = (byte) (unit.state[13] + 1);
                                    }
                                }
                                final Vector allies = this.getSideUnits(unit, false);
                                int count = 0;
                                int total = 0;
                                for (int n = 0; n < allies.size(); ++n) {
                                    final Unit ally = (Unit) allies.elementAt(n);
                                    if (ally.values[9] > count) {
                                        count = ally.values[9];
                                    }
                                    total += ally.attributes[2];
                                }
                                for (int n = 0; n < allies.size(); ++n) {
                                    final Unit ally = (Unit) allies.elementAt(n);
                                    ally.state[8] = -1;
                                    ally.attributes[2] = (short) (total / allies.size());
                                    // Halving truncates, so a values[9] of 25 and a highest of 40 give 32.
                                    ally.values[5] = (byte) ((ally.values[9] + count) / 2);
                                    for (int m = 0; m < allies.size(); ++m) {
                                        final Unit other = (Unit) allies.elementAt(m);
                                        // orthogonal neighbours raise this unit's stat
                                        if (other.state[0] == ally.state[0] && other.state[1] - 1 == ally.state[1]
                                                || other.state[0] == ally.state[0] && other.state[1] + 1 == ally.state[1]
                                                || other.state[1] == ally.state[1] && other.state[0] - 1 == ally.state[0]
                                                || other.state[1] == ally.state[1] && other.state[0] + 1 == ally.state[0]) {
                                            int boosted = ally.values[4] + other.values[8] * 10 / 100;
                                            if (boosted > 127) {
                                                boosted = 127;
                                            }
                                            ally.values[4] = (byte) boosted;
                                        }
                                    }
                                }
                                this.updateUnitState(unitId, unit);
                                return;
                            }
                            default:
                                break;
                        }
                    }
                    final Vector friends = this.getSideUnits(unit, false);
                    for (int i6 = 0; i6 < friends.size(); ++i6) {
                        final Unit friend = (Unit) friends.elementAt(i6);
                        if (this.game.cellField(friend.state[0], friend.state[1], 17) == 2
                                && unit.toBits(0)[6] == 1 && unit.values[6] >= 25) {
                            this.retaliate(unitId, unit);
                            return;
                        }
                    }
                    if (unit.attributes[2] < 5000 && unit.toBits(0)[13] == 1 && unit.values[6] >= 45) {
                        this.applyMorale(unit);
                        return;
                    }

                    // best damage reachable from each cell, and how many cells reach it
                    int best = 0;
                    int bestCount = 0;
                    for (int r = 0; r < ranges.size(); ++r) {
                        final Vector range = (Vector) ranges.elementAt(r);
                        bestDamage[r] = 0;
                        for (int c = 0; c < range.size(); ++c) {
                            final short[] cell = (short[]) range.elementAt(c);
                            Unit target;
                            if (this.game.cellField(cell[0], cell[1], 13) == 1 && this.game.cellField(cell[0], cell[1], 14) == 0
                                    && (target = this.findUnitAt(-1, cell[0], cell[1], null)) != null) {
                                int terrain = this.getTerrainType(0, this.game.cellField(cell[0], cell[1], 0));
                                if (terrain < 0) {
                                    terrain = this.getTerrainType(1, this.game.cellField(cell[0], cell[1], 1));
                                }
                                final int damage = this.computeDamage(unit, target, terrain);
                                if (bestDamage[r] < damage) {
                                    bestDamage[r] = damage;
                                }
                            }
                        }
                        if (best < bestDamage[r]) {
                            best = bestDamage[r];
                            bestCount = 0;
                        }
                        if (best == bestDamage[r]) {
                            ++bestCount;
                        }
                    }

                    if (best > 0) {
                        final int[] candidates = new int[bestCount];
                        int current = -1;
                        int found = 0;
                        for (int r = 0; r < ranges.size(); ++r) {
                            final short[] cell = (short[]) reachable.elementAt(r);
                            if (bestDamage[r] == best) {
                                candidates[found] = r;
                                ++found;
                                if (cell[0] == unit.state[0] && cell[1] == unit.state[1]) {
                                    current = r;
                                }
                            }
                        }
                        if (current < 0) {
                            final short[] cell = (short[]) reachable.elementAt(candidates[this.game.nextRandom(bestCount)]);
                            this.adjustAdjacent(unit, 45, cell[0], cell[1]);
                            this.tempValue(0, 12, true);
                            return;
                        }
                        final Vector range = (Vector) ranges.elementAt(current);
                        short[] spot = new short[2];
                        int maxDamage = 0;
                        for (int c = 0; c < range.size(); ++c) {
                            final short[] cell = (short[]) range.elementAt(c);
                            Unit target;
                            if (this.game.cellField(cell[0], cell[1], 13) == 1 && this.game.cellField(cell[0], cell[1], 14) == 0
                                    && (target = this.findUnitAt(-1, cell[0], cell[1], null)) != null) {
                                int terrain = this.getTerrainType(0, this.game.cellField(cell[0], cell[1], 0));
                                if (terrain < 0) {
                                    terrain = this.getTerrainType(1, this.game.cellField(cell[0], cell[1], 1));
                                }
                                final int damage = this.computeDamage(unit, target, terrain);
                                if (maxDamage < damage) {
                                    maxDamage = damage;
                                    spot = cell;
                                }
                            }
                        }
                        final byte[] skills = unit.toBits(0);
                        final int[] skillScore = new int[skills.length];
                        final Unit target = this.findUnitAt(-1, spot[0], spot[1], null);
                        for (int s = 0; s < skills.length; ++s) {
                            if (skills[s] != 0) {
                                switch (s) {
                                    case 0: {
                                        if (unit.state[6] < 20 || this.game.nextRandom(100) <= target.values[4] * 100 / unit.values[4]) {
                                            break;
                                        }
                                        this.useSkill(spot[0], spot[1], unit, 1, true);
                                        if (this.game.packedByte(7, 0, false) != 1) {
                                            this.tempValue(0, 0, true);
                                            this.game.packedByte(7, 3, true);
                                        }
                                        return;
                                    }
                                    case 3: {
                                        // Skill 3 needs state[6] of at least 25 and an orthogonal
                                        // neighbour of spot that maps to 0 under table 0 or to 4
                                        // under table 1, each table reading its own layer.
                                        if (unit.state[6] < 25 || this.getTerrainType(0, this.game.cellField(spot[0] - 1, spot[1], 0)) != 0
                                                && this.getTerrainType(0, this.game.cellField(spot[0] + 1, spot[1], 0)) != 0
                                                && this.getTerrainType(0, this.game.cellField(spot[0], spot[1] - 1, 0)) != 0
                                                && this.getTerrainType(0, this.game.cellField(spot[0], spot[1] + 1, 0)) != 0
                                                && this.getTerrainType(1, this.game.cellField(spot[0] - 1, spot[1], 1)) != 4
                                                && this.getTerrainType(1, this.game.cellField(spot[0] + 1, spot[1], 1)) != 4
                                                && this.getTerrainType(1, this.game.cellField(spot[0], spot[1] - 1, 1)) != 4
                                                && this.getTerrainType(1, this.game.cellField(spot[0], spot[1] + 1, 1)) != 4) {
                                            break;
                                        }
                                        final Vector team = this.getSideUnits(unit, true);
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            if (member.toBits(0)[3] == 1) {
                                                skillScore[s] += member.values[5];
                                                member.setAction(member.state[9], 2, 1, null);
                                            }
                                        }
                                        // The division runs before the multiplier, so the score
                                        // moves in steps. A team sum of 20 against a target of 15
                                        // gives 500 / 25 * 5 = 100, and a sum of 30 gives 500 / 45
                                        // * 5 = 55. A higher team total lowers the score.
                                        // A sum of exactly half the target's values[5] would divide by zero; it
                                        // scores below 0, as a smaller sum does.
                                        if (skillScore[s] * 2 == target.values[5]) {
                                            skillScore[s] = -1;
                                        } else {
                                            skillScore[s] = 500 / (skillScore[s] * 2 - target.values[5]) * 5;
                                        }
                                        break;
                                    }
                                    case 4: {
                                        if (unit.state[6] < 30) {
                                            break;
                                        }
                                        byte terrain;
                                        if ((terrain = (byte) this.getTerrainType(0, this.game.cellField(spot[0], spot[1], 0))) == -1) {
                                            terrain = (byte) this.getTerrainType(1, this.game.cellField(spot[0], spot[1], 1));
                                        }
                                        if (this.buffer[0] == 1 ? terrain == 1
                                                : this.getTerrainType(0, this.game.cellField(spot[0] - 1, spot[1], 0)) != 3
                                                && this.getTerrainType(0, this.game.cellField(spot[0] + 1, spot[1], 0)) != 3
                                                && this.getTerrainType(0, this.game.cellField(spot[0], spot[1] - 1, 0)) != 3
                                                && this.getTerrainType(0, this.game.cellField(spot[0], spot[1] + 1, 0)) != 3) {
                                            break;
                                        }
                                        final Vector team = this.getSideUnits(unit, true);
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            if (member.toBits(0)[4] == 1) {
                                                skillScore[s] += member.values[5];
                                                member.setAction(member.state[9], 2, 1, null);
                                            }
                                        }
                                        if (skillScore[s] * 2 == target.values[5]) {
                                            skillScore[s] = -1;
                                        } else {
                                            skillScore[s] = 600 / (skillScore[s] * 2 - target.values[5]) * 7;
                                        }
                                        break;
                                    }
                                    case 5: {
                                        // Skill 5 needs stats[6] of at least 40 and a neighbour
                                        // that maps to 1 under table 1 or to 2 under table 0,
                                        // each table reading its own layer.
                                        if (unit.values[6] < 40 || this.getTerrainType(1, this.game.cellField(spot[0] - 1, spot[1], 1)) != 1
                                                && this.getTerrainType(1, this.game.cellField(spot[0] + 1, spot[1], 1)) != 1
                                                && this.getTerrainType(1, this.game.cellField(spot[0], spot[1] - 1, 1)) != 1
                                                && this.getTerrainType(1, this.game.cellField(spot[0], spot[1] + 1, 1)) != 1
                                                && this.getTerrainType(0, this.game.cellField(spot[0] - 1, spot[1], 0)) != 2
                                                && this.getTerrainType(0, this.game.cellField(spot[0] + 1, spot[1], 0)) != 2
                                                && this.getTerrainType(0, this.game.cellField(spot[0], spot[1] - 1, 0)) != 2
                                                && this.getTerrainType(0, this.game.cellField(spot[0], spot[1] + 1, 0)) != 2) {
                                            break;
                                        }
                                        final Vector team = this.getSideUnits(unit, true);
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            if (member.toBits(0)[5] == 1) {
                                                skillScore[s] += member.values[5];
                                                member.setAction(member.state[9], 2, 1, null);
                                            }
                                        }
                                        if (skillScore[s] * 2 == target.values[5]) {
                                            skillScore[s] = -1;
                                        } else {
                                            skillScore[s] = 750 / (skillScore[s] * 2 - target.values[5]) * 10;
                                        }
                                        break;
                                    }
                                    case 7: {
                                        if (unit.values[6] < 30) {
                                            break;
                                        }
                                        final byte direction = this.directionTo(unit.state[0], unit.state[1], spot[0], spot[1]);
                                        final Vector team = this.getSideUnits(unit, true);
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            byte[] step;
                                            Unit victim;
                                            if (member.state[7] >= 0 && member.values[3] == 2
                                                    && (step = this.findAttackCell(member, direction)) != null
                                                    && (victim = this.findUnitAt(-1, step[0], step[1], null)) != null && victim != null) {
                                                int terrain;
                                                if ((terrain = this.getTerrainType(0, this.game.cellField(victim.state[0], victim.state[1], 0))) == -1) {
                                                    terrain = this.getTerrainType(1, this.game.cellField(victim.state[0], victim.state[1], 1));
                                                }
                                                skillScore[s] += this.computeDamage(member, victim, terrain);
                                            }
                                        }
                                        break;
                                    }
                                    case 8: {
                                        if (unit.values[6] < 55) {
                                            break;
                                        }
                                        final byte direction = this.directionTo(unit.state[0], unit.state[1], spot[0], spot[1]);
                                        final Vector team = this.getSideUnits(unit, true);
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            byte[] step;
                                            Unit victim;
                                            if (member.state[7] >= 0 && member.values[3] == 2
                                                    && (step = this.findAttackCell(member, direction)) != null
                                                    && (victim = this.findUnitAt(-1, step[0], step[1], null)) != null) {
                                                int terrain;
                                                if ((terrain = this.getTerrainType(0, this.game.cellField(victim.state[0], victim.state[1], 0))) == -1) {
                                                    terrain = this.getTerrainType(1, this.game.cellField(victim.state[0], victim.state[1], 1));
                                                }
                                                skillScore[s] += this.computeDamage(member, victim, terrain);
                                            }
                                        }
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            byte[] step;
                                            Unit victim;
                                            if (member.state[7] >= 0 && member.values[3] == 2
                                                    && (step = this.findAttackCell(member, direction)) != null
                                                    && (victim = this.findUnitAt(-1, step[0], step[1], null)) != null) {
                                                int terrain;
                                                if ((terrain = this.getTerrainType(0, this.game.cellField(victim.state[0], victim.state[1], 0))) == -1) {
                                                    terrain = this.getTerrainType(1, this.game.cellField(victim.state[0], victim.state[1], 1));
                                                }
                                                skillScore[s] += this.computeDamage(member, victim, terrain);
                                            }
                                        }
                                        break;
                                    }
                                    case 9: {
                                        if (unit.values[6] < 45) {
                                            break;
                                        }
                                        final Vector team = this.getSideUnits(unit, true);
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            if (member.state[7] >= 0 && member.values[3] == 2) {
                                                final byte[] offsets = this.getTerrainEffects(member.values[3] - 1, -1);
                                                for (int o = 0; o < offsets.length; ++o) {
                                                    Unit victim;
                                                    if ((victim = this.findUnitAt(-1,
                                                            (byte) (member.state[0] + ((1 - (offsets[o] >> 5) & 1) * 2 - 1)
                                                            * (offsets[o] >> 3 & 3)),
                                                            (byte) (member.state[1]
                                                            + ((1 - (offsets[o] >> 2) & 1) * 2 - 1) * (offsets[o] & 3)),
                                                            null)) != null) {
                                                        int terrain;
                                                        if ((terrain = this.getTerrainType(0, this.game.cellField(victim.state[0], victim.state[1], 0))) == -1) {
                                                            terrain = this.getTerrainType(1, this.game.cellField(victim.state[0], victim.state[1], 1));
                                                        }
                                                        skillScore[s] = this.computeDamage(member, victim, terrain);
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    case 10: {
                                        Unit victim;
                                        if (unit.values[6] < 35 || this.getTerrainType(0, this.game.cellField(spot[0] - 1, spot[1], 0)) != 0
                                                && this.getTerrainType(0, this.game.cellField(spot[0] + 1, spot[1], 0)) != 0
                                                && this.getTerrainType(0, this.game.cellField(spot[0], spot[1] - 1, 0)) != 0
                                                && this.getTerrainType(0, this.game.cellField(spot[0], spot[1] + 1, 0)) != 0
                                                && this.getTerrainType(1, this.game.cellField(spot[0] - 1, spot[1], 1)) != 4
                                                && this.getTerrainType(1, this.game.cellField(spot[0] + 1, spot[1], 1)) != 4
                                                && this.getTerrainType(1, this.game.cellField(spot[0], spot[1] - 1, 1)) != 4
                                                && this.getTerrainType(1, this.game.cellField(spot[0], spot[1] + 1, 1)) != 4
                                                || (victim = this.findUnitAt(-1, spot[0], spot[1], null)) == null) {
                                            break;
                                        }
                                        final Vector team = this.getSideUnits(unit, true);
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            if (member.toBits(0)[10] == 1) {
                                                skillScore[s] += member.values[5];
                                                member.setAction(member.state[9], 2, 1, null);
                                            }
                                        }
                                        if (skillScore[s] * 2 == victim.values[5]) {
                                            skillScore[s] = -1;
                                        } else {
                                            skillScore[s] = 1000 / (skillScore[s] * 2 - victim.values[5]) * 12;
                                        }
                                        break;
                                    }
                                    case 11: {
                                        if (unit.values[6] < 45) {
                                            break;
                                        }
                                        byte terrain;
                                        if ((terrain = (byte) this.getTerrainType(0, this.game.cellField(spot[0], spot[1], 0))) == -1) {
                                            terrain = (byte) this.getTerrainType(1, this.game.cellField(spot[0], spot[1], 1));
                                        }
                                        Unit victim;
                                        if ((this.buffer[0] == 1 ? terrain == 1
                                                : this.getTerrainType(0, this.game.cellField(spot[0] - 1, spot[1], 0)) != 3
                                                && this.getTerrainType(0, this.game.cellField(spot[0] + 1, spot[1], 0)) != 3
                                                && this.getTerrainType(0, this.game.cellField(spot[0], spot[1] - 1, 0)) != 3
                                                && this.getTerrainType(0, this.game.cellField(spot[0], spot[1] + 1, 0)) != 3)
                                                || (victim = this.findUnitAt(-1, spot[0], spot[1], null)) == null) {
                                            break;
                                        }
                                        final Vector team = this.getSideUnits(unit, true);
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            if (member.toBits(0)[11] == 1) {
                                                skillScore[s] += member.values[5];
                                                member.setAction(member.state[9], 2, 1, null);
                                            }
                                        }
                                        if (skillScore[s] * 2 == victim.values[5]) {
                                            skillScore[s] = -1;
                                        } else {
                                            skillScore[s] = 1200 / (skillScore[s] * 2 - victim.values[5]) * 15;
                                        }
                                        break;
                                    }
                                    case 12: {
                                        Unit victim;
                                        if (unit.values[6] < 55 || this.getTerrainType(1, this.game.cellField(spot[0] - 1, spot[1], 1)) != 1
                                                && this.getTerrainType(1, this.game.cellField(spot[0] + 1, spot[1], 1)) != 1
                                                && this.getTerrainType(1, this.game.cellField(spot[0], spot[1] - 1, 1)) != 1
                                                && this.getTerrainType(1, this.game.cellField(spot[0], spot[1] + 1, 1)) != 1
                                                && this.getTerrainType(0, this.game.cellField(spot[0] - 1, spot[1], 0)) != 2
                                                && this.getTerrainType(0, this.game.cellField(spot[0] + 1, spot[1], 0)) != 2
                                                && this.getTerrainType(0, this.game.cellField(spot[0], spot[1] - 1, 0)) != 2
                                                && this.getTerrainType(0, this.game.cellField(spot[0], spot[1] + 1, 0)) != 2
                                                || (victim = this.findUnitAt(-1, spot[0], spot[1], null)) == null) {
                                            break;
                                        }
                                        final Vector team = this.getSideUnits(unit, true);
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            if (member.toBits(0)[12] == 1) {
                                                skillScore[s] += member.values[5];
                                                member.setAction(member.state[9], 2, 1, null);
                                            }
                                        }
                                        if (skillScore[s] * 2 == victim.values[5]) {
                                            skillScore[s] = -1;
                                        } else {
                                            skillScore[s] = 1500 / (skillScore[s] * 2 - victim.values[5]) * 20;
                                        }
                                        break;
                                    }
                                    case 14: {
                                        if (unit.values[6] < 50) {
                                            break;
                                        }
                                        final byte direction = this.directionTo(unit.state[0], unit.state[1], spot[0], spot[1]);
                                        final Vector team = this.getSideUnits(unit, true);
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            byte[] step;
                                            Unit victim;
                                            if (member.state[7] >= 0 && member.values[3] == 1
                                                    && (step = this.findAttackCell(member, direction)) != null
                                                    && (victim = this.findUnitAt(-1, step[0], step[1], null)) != null) {
                                                int terrain;
                                                if ((terrain = this.getTerrainType(0, this.game.cellField(victim.state[0], victim.state[1], 0))) == -1) {
                                                    terrain = this.getTerrainType(1, this.game.cellField(victim.state[0], victim.state[1], 1));
                                                }
                                                skillScore[s] += this.computeDamage(member, victim, terrain);
                                            }
                                        }
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            byte[] step;
                                            Unit victim;
                                            if (member.state[7] >= 0 && member.values[3] == 1
                                                    && (step = this.findAttackCell(member, direction)) != null
                                                    && (victim = this.findUnitAt(-1, step[0], step[1], null)) != null) {
                                                int terrain;
                                                if ((terrain = this.getTerrainType(0, this.game.cellField(victim.state[0], victim.state[1], 0))) == -1) {
                                                    terrain = this.getTerrainType(1, this.game.cellField(victim.state[0], victim.state[1], 1));
                                                }
                                                skillScore[s] += this.computeDamage(member, victim, terrain);
                                            }
                                        }
                                        break;
                                    }
                                    case 15: {
                                        if (unit.values[6] < 40) {
                                            break;
                                        }
                                        final byte direction = this.directionTo(unit.state[0], unit.state[1], spot[0], spot[1]);
                                        final Vector team = this.getSideUnits(unit, true);
                                        for (int t = 0; t < team.size(); ++t) {
                                            final Unit member = (Unit) team.elementAt(t);
                                            byte[] step;
                                            Unit victim;
                                            if (member.state[7] >= 0 && member.values[3] == 3
                                                    && (step = this.findAttackCell(member, direction)) != null
                                                    && (victim = this.findUnitAt(-1, step[0], step[1], null)) != null) {
                                                int terrain;
                                                if ((terrain = this.getTerrainType(0, this.game.cellField(victim.state[0], victim.state[1], 0))) == -1) {
                                                    terrain = this.getTerrainType(1, this.game.cellField(victim.state[0], victim.state[1], 1));
                                                }
                                                skillScore[s] += this.computeDamage(member, victim, terrain) * 150 / 100;
                                            }
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                        int topScore = 0;
                        int topSkill = -1;
                        for (int n54 = 0; n54 < skillScore.length; ++n54) {
                            if (topScore < skillScore[n54]) {
                                topScore = skillScore[n54];
                                topSkill = n54;
                            }
                        }
                        // a plain attack wins unless some skill scores at least as high
                        if (topScore < bestDamage[current]) {
                            this.useSkill(spot[0], spot[1], unit, 0, false);
                        } else {
                            switch (topSkill) {
                                case 0: {
                                    this.useSkill(spot[0], spot[1], unit, 1, false);
                                    break;
                                }
                                case 3: {
                                    this.useSkill(spot[0], spot[1], unit, 3, false);
                                    break;
                                }
                                case 4: {
                                    this.useSkill(spot[0], spot[1], unit, 4, false);
                                    break;
                                }
                                case 5: {
                                    this.useSkill(spot[0], spot[1], unit, 5, false);
                                    break;
                                }
                                case 7: {
                                    this.useSkill(spot[0], spot[1], unit, 6, false);
                                    break;
                                }
                                case 8: {
                                    this.useSkill(spot[0], spot[1], unit, 7, false);
                                    break;
                                }
                                case 9: {
                                    this.useSkill(spot[0], spot[1], unit, 8, false);
                                    break;
                                }
                                case 10: {
                                    this.useSkill(spot[0], spot[1], unit, 9, false);
                                    break;
                                }
                                case 11: {
                                    this.useSkill(spot[0], spot[1], unit, 10, false);
                                    break;
                                }
                                case 12: {
                                    this.useSkill(spot[0], spot[1], unit, 11, false);
                                    break;
                                }
                                case 14: {
                                    this.useSkill(spot[0], spot[1], unit, 12, false);
                                    break;
                                }
                                case 15: {
                                    this.useSkill(spot[0], spot[1], unit, 13, false);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        this.tempValue(0, 0, true);
                        this.game.packedByte(7, 3, true);
                        return;
                    }

                    int shortest = 100;
                    int nearest = -1;
                    for (int i13 = 0; i13 < reachable.size(); ++i13) {
                        final short[] cell = (short[]) reachable.elementAt(i13);
                        final int cost = this.shortestPathCost(unit, 45, cell[0] - unit.state[0], cell[1] - unit.state[1], 0);
                        if (shortest > cost && cost >= 0) {
                            shortest = cost;
                            nearest = i13;
                        }
                    }
                    if (nearest >= 0) {
                        final short[] cell = (short[]) reachable.elementAt(nearest);
                        this.adjustAdjacent(unit, 45, cell[0], cell[1]);
                        this.tempValue(0, 12, true);
                        return;
                    }
                    if (units == this.enemyUnits && unit.state[4] <= 0) {
                        final byte[] areaSkills = unit.toBits(1);
                        int bestSkill = -1;
                        int bestHits = 0;
                        int bestDir = 0;
                        int active = 0;
                        for (int i14 = 0; i14 < units.size(); ++i14) {
                            final Unit member = (Unit) units.elementAt(i14);
                            if (member.state[7] >= 0) {
                                ++active;
                            }
                        }
                        for (int skill = 0; skill < areaSkills.length; ++skill) {
                            if (areaSkills[skill] != 0) {
                                for (int dir = 0; dir < 4; ++dir) {
                                    final short[][] area = this.findTargets(unit, (byte) skill, true, dir);
                                    int hits = 0;
                                    for (int h = 0; h < area.length; ++h) {
                                        if (this.game.cellField(area[h][0], area[h][1], 13) == 1
                                                && this.game.cellField(area[h][0], area[h][1], 14) == 1
                                                && this.findUnitAt(-1, area[h][0], area[h][1], null).state[4] <= 0) {
                                            ++hits;
                                        }
                                    }
                                    if (hits > bestHits && hits + 1 < active) {
                                        bestSkill = skill;
                                        bestHits = hits;
                                        bestDir = dir;
                                    }
                                }
                            }
                        }
                        if (bestSkill > -1) {
                            unit.setAction(bestDir, unit.state[10], 0, null);
                            this.findTargets(unit, (byte) bestSkill, false, bestDir);
                            this.tempValue(3, bestSkill, true);
                            this.applyActionFlags(unit, 16, 0, 45);
                            this.updateHighlights(0);
                        }
                    }
                    this.updateUnitState(unitId, unit);
                    return;
                }
                if (unit.state[10] == 5) {
                    final Vector range = this.collectTargets(unit, 45, 0, 0, false);
                    short[] spot = new short[2];
                    int maxDamage = 0;
                    for (int i15 = 0; i15 < range.size(); ++i15) {
                        final short[] cell = (short[]) range.elementAt(i15);
                        Unit target;
                        if (this.game.cellField(cell[0], cell[1], 13) == 1 && this.game.cellField(cell[0], cell[1], 14) == 0
                                && (target = this.findUnitAt(-1, cell[0], cell[1], null)) != null) {
                            int terrain = this.getTerrainType(0, this.game.cellField(cell[0], cell[1], 0));
                            if (terrain < 0) {
                                terrain = this.getTerrainType(1, this.game.cellField(cell[0], cell[1], 1));
                            }
                            final int damage = this.computeDamage(unit, target, terrain);
                            if (maxDamage < damage) {
                                maxDamage = damage;
                                spot = cell;
                            }
                        }
                    }
                    this.useSkill(spot[0], spot[1], unit, 0, false);
                    this.tempValue(0, 0, true);
                    this.game.packedByte(7, 3, true);
                    return;
                }
                return;
            default:
                break;
        }
    }
}
