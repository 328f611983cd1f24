package jdev;

import java.util.Vector;

public final class BattleMap {

   protected byte phase;
   protected byte armyType;
   protected Vector units, events;
   protected byte[] cacheBytes;

   protected GameCanvas view;
   protected Board game;

   protected byte[] buffer = new byte[2];
   protected Vector icons;
   protected Vector history;
   private int cursor;
   /**
    * Computed once, when the class is initialised, so GameCanvas.screenHeight must already hold
    * its final value by then. With a 320-pixel screen it is 320 / 3 - 8 = 98.
    */
   static final short MESSAGE_DELAY = (short) (GameCanvas.screenHeight / 3 - 8);

   protected int[] levelCounts;
   short[] bounds;
   protected int[] sideCounts = new int[5];
   protected Vector playerUnits = new Vector();
   protected Vector enemyUnits = new Vector();
   protected short[] costs;
   protected int[] armies;

   boolean thinking = false;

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
      // panelSizes[3]. With a 320-pixel screen it is 2 * 320 / 3 = 213.
      this.game.panelSizes[3] = (short) (GameCanvas.screenHeight * 2 / 3);
      // 定位面板
      bounds[0] = 0;
      // bounds hold x, y, width, height of the panel below that line. A 320-pixel screen gives (0,
      // 213, width, 107).
      bounds[1] = this.game.panelSizes[3];
      bounds[2] = GameCanvas.screenWidth;
      bounds[3] = (short) (GameCanvas.screenHeight - bounds[1]);

   }

   /**
    * 让与 u 同组的单位按给定偏移重新设定相对位置并开始移动。
    */
   private void adjustAdjacent(Unit u, int type, int offsetX, int offsetY) {
      // Only living units (state[7] >= 0) in the list for this type are moved.
      Vector units = getUnitList(type);
      for (int idx = 0; idx < units.size(); idx++) {
         Unit temp;
         if ((temp = (Unit) units.elementAt(idx)).state[7] >= 0) {
            // 如果是同一组
            if (temp.team[1] == u.team[0]) {
               // The new target stays relative to u plus the offset. temp at (5, 7), u at (4, 7)
               // and offset (1, 0) give state[2..3] = (2, 0). The byte cast wraps values outside
               // -128..127.
               temp.state[2] = (byte) (temp.state[0] - u.state[0] + offsetX);
               temp.state[3] = (byte) (temp.state[1] - u.state[1] + offsetY);
               // Each matched unit takes u's facing state[9], so the group moves turned the same
               // way.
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
      if (needRange && game.getCell(x, y, 9) != 1) {
         return false;
      }
      boolean check = false;
      String note = "";
      // 选中的地方恰好有敌人
      if (game.getCell(x, y, 13) == 1) {
         // Skill value 46 requires layer 14 of the target cell to be 1; value 45 requires it to be
         // 0.
         if (game.getCell(x, y, 14) != 1 && tempValue(14, 0, false) == 46) {
            return false;
         }
         if (game.getCell(x, y, 14) != 0 && tempValue(14, 0, false) == 45) {
            return false;
         }
         // 获得地形
         byte type = (byte) getTerrainType(0, game.getCell(user.state[0], user.state[1], 0));
         if (type == -1) {
            type = (byte) getTerrainType(1, game.getCell(user.state[0], user.state[1], 1));
         }
         // type ends as the target cell's terrain, from layer 0, or layer 1 when layer 0 gives -1.
         // Cases 4 and 10 read it when buffer[0] is 1.
         type = (byte) getTerrainType(0, game.getCell(x, y, 0));
         // 获得地形
         if (type == -1) {
            type = (byte) getTerrainType(1, game.getCell(x, y, 1));
         }
         int dam;
         // list is the user's whole squad, reused by the cases below.
         Vector list = getSquad(user, true);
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
                  // takes its own cell from getAttackCell along direction d. A null cell or an
                  // empty cell only skips that member.
                  byte[] cells = { (byte) x, (byte) y, (byte) d };
                  // 只有一个单位直接攻击
                  if (list.size() > 1) {
                     cells = getAttackCell(temp, d);
                  }

                  Unit attacked;
                  if (cells == null || (attacked = findUnitAt(-1, cells[0], cells[1], null)) == null) {
                     continue;
                  }
                  // 获得地形 
                  int terrain = getTerrainType(0, game.getCell(attacked.state[0], attacked.state[1], 0));
                  if (terrain == -1) {
                     terrain = getTerrainType(1, game.getCell(attacked.state[0], attacked.state[1], 1));
                  }
                  // 最终伤害
                  dam = calcDamage(temp, attacked, terrain);
                  Vector v = getSquad(attacked, true);
                  for (int i = 0; i < v.size(); i++) {
                     ((Unit) v.elementAt(i)).attributes[2] -= (dam * 100 / (v.size() * 100));
                  }
                  // The first setAction argument is a facing: attackers turn to cells[2], the hit
                  // unit keeps its own state[9].
                  temp.setAction(cells[2], 2, 1, null);
                  attacked.setAction(attacked.state[9], 6, 2, null);
                  // check turns true only when at least one member landed a hit, so a turn with no
                  // hits returns false.
                  check = true;
               }
               break;
            case 1:// 计穿
               if (user.values[6] < 20) {
                  view.showText(view.lineAt(view.strings[17], 8), null, MESSAGE_DELAY);
                  return false;
               }
               // The cost is paid before the success roll, so a failed attempt still spends 20 and
               // returns true.
               user.values[6] -= 20;
               check = true;
               // 敌方
               Unit enemy = findUnitAt(-1, x, y, null);
               // 成功率
               if (game.roll(user.values[5]) < enemy.values[5] / 3) {
                  view.showText(view.lineAt(view.strings[17], 12), null, MESSAGE_DELAY);
                  user.setAction(user.state[9], 5, 5, null);
                  return true;
               }
               // 战场
               startBattle(user, enemy);
               break;
            case 2:// 内对分断
               if (user.values[6] < 40) {
                  view.showText(view.lineAt(view.strings[17], 8), null, MESSAGE_DELAY);
                  return false;
               }
               user.values[6] -= 40;
               check = true;
               enemy = findUnitAt(-1, x, y, null);
               // Same pattern with a cost of 40 and a quarter threshold: an enemy value of 90
               // gives 22.
               if (game.roll(user.values[5]) < enemy.values[5] / 4) {
                  note = view.lineAt(view.strings[17], 12);
               }
               if (note == "") {
                  // On success the enemy plays action 3 and its state[5] becomes 2. On failure the
                  // message shows and the user plays action 5.
                  enemy.setAction(enemy.state[9], 3, 3, null);
                  enemy.state[5] = 2;
               } else {
                  view.showText(note, null, MESSAGE_DELAY);
                  user.setAction(user.state[9], 5, 5, null);
               }
               break;
            case 3:// 直内決断
               if (user.values[6] < 25) {
                  // Messages are gathered first, so one text can report both too little values[6]
                  // and an unmet terrain rule. Nothing is spent while any message is present, and
                  // line 13 is appended when it is shown.
                  note += view.lineAt(view.strings[17], 8);
               }
               // Terrain rule: at least one of the four orthogonal neighbours must give layer-0
               // type 0 or layer-1 type 4.
               if (getTerrainType(0, game.getCell(x - 1, y, 0)) != 0
                       && getTerrainType(0, game.getCell(x + 1, y, 0)) != 0
                       && getTerrainType(0, game.getCell(x, y - 1, 0)) != 0
                       && getTerrainType(0, game.getCell(x, y + 1, 0)) != 0
                       && getTerrainType(1, game.getCell(x - 1, y, 0)) != 4
                       && getTerrainType(1, game.getCell(x + 1, y, 0)) != 4
                       && getTerrainType(1, game.getCell(x, y - 1, 0)) != 4
                       && getTerrainType(1, game.getCell(x, y + 1, 0)) != 4) {
                  note += view.lineAt(view.strings[17], 9);
                  note += view.lineAt(view.strings[17], 10);
               }
               if (note != "") {
                  view.showText(note + view.lineAt(view.strings[17], 13), null, MESSAGE_DELAY);
                  return false;
               }
               check = true;
               enemy = findUnitAt(-1, x, y, null);
               if (game.roll(user.values[5]) < enemy.values[5] / 4) {
                  note = view.lineAt(view.strings[17], 12);
               }
               dam = 0;
               list = getSquad(user, true);
               for (int idx = 0; idx < list.size(); idx++) {
                  Unit temp;
                  (temp = (Unit) list.elementAt(idx)).values[6] -= 2500 / list.size() / 100;
                  byte[] pace;
                  // Only members whose toBits(0) entry 3 is 1 add their values[5] and animate.
                  // Case 4 reads entry 4, case 5 entry 5, case 9 entry 10, case 10 entry 11 and
                  // case 11 entry 12.
                  if ((pace = temp.toBits(0))[3] == 1) {
                     dam += temp.values[5];
                     temp.setAction(temp.state[9], 2, 1, null);
                  }
               }
               // 简单估算为伤害
               dam = (500 / (dam * 2 - enemy.values[5])) * 5;
               // A negative result replaces any message with line 12, and the user plays action 5
               // instead of the enemy taking damage.
               if (dam < 0) {
                  note = view.lineAt(view.strings[17], 12);
               }
               if (note == "") {
                  Vector v = getSquad(enemy, true);
                  // 承受伤害
                  for (int idx2 = 0; idx2 < v.size(); idx2++) {
                     Unit temp;
                     (temp = (Unit) v.elementAt(idx2)).attributes[2] -= (dam * 100 / (v.size() * 100));
                  }
                  // 受击画面反应
                  enemy.setAction(enemy.state[9], 6, 2, null);
                  // After a hit the target cell gets 1 on layer 17; case 9 writes 2.
                  game.setCell(x, y, 17, 1);
               } else {
                  view.showText(note, null, MESSAGE_DELAY);
                  user.setAction(user.state[9], 5, 5, null);
               }
               break;
            case 4:// 直付決断
               if (user.values[6] < 30) {
                  note += view.lineAt(view.strings[17], 8);
               }
               // With buffer[0] equal to 1, the rule rejects a target whose own terrain type is 1.
               // Otherwise a neighbour must have layer-0 type 3.
               if (buffer[0] == 1) {

                  if (type == 1) {
                     note += view.lineAt(view.strings[17], 9);
                  }
               } else if (getTerrainType(0, game.getCell(x - 1, y, 0)) != 3
                       && getTerrainType(0, game.getCell(x + 1, y, 0)) != 3
                       && getTerrainType(0, game.getCell(x, y - 1, 0)) != 3
                       && getTerrainType(0, game.getCell(x, y + 1, 0)) != 3) {
                  note += view.lineAt(view.strings[17], 9);
                  note += view.lineAt(view.strings[17], 10);
               }
               if (note != "") {
                  view.showText(note + view.lineAt(view.strings[17], 13), null, MESSAGE_DELAY);
                  return false;
               }
               check = true;
               enemy = findUnitAt(-1, x, y, null);
               if (game.roll(user.values[5]) < enemy.values[5] / 3) {
                  note = view.lineAt(view.strings[17], 12);
               }
               dam = 0;
               list = getSquad(user, true);
               for (int idx = 0; idx < list.size(); idx++) {
                  Unit temp;
                  (temp = (Unit) list.elementAt(idx)).values[6] -= 3000 / list.size() / 100;
                  byte[] pace;
                  if ((pace = temp.toBits(0))[4] == 1) {
                     dam += temp.values[5];
                     temp.setAction(temp.state[9], 2, 1, null);
                  }
               }
               // Same shape as case 3 with 600 and a factor of 7: a sum of 100 against 150 gives
               // 600 / 50 = 12, times 7 = 84.
               dam = (600 / (dam * 2 - enemy.values[5])) * 7;
               if (dam < 0) {
                  note = view.lineAt(view.strings[17], 12);
               }
               if (note == "") {
                  Vector v = getSquad(enemy, true);
                  for (int idx2 = 0; idx2 < v.size(); idx2++) {
                     Unit temp;
                     (temp = (Unit) v.elementAt(idx2)).attributes[2] -= (dam * 100 / (v.size() * 100));
                  }
                  // 受击画面反应
                  enemy.setAction(enemy.state[9], 6, 2, view.levelData[game.indices[1][3]][0]);
               } else {
                  view.showText(note, null, MESSAGE_DELAY);
                  user.setAction(user.state[9], 5, 5, null);
               }
               break;
            case 5:// 強襲攻法
               if (user.values[6] < 40) {
                  note += view.lineAt(view.strings[17], 8);
               }
               // Terrain rule: a neighbour with layer-1 type 1 or layer-0 type 2.
               if (getTerrainType(1, game.getCell(x - 1, y, 0)) != 1
                       && getTerrainType(1, game.getCell(x + 1, y, 0)) != 1
                       && getTerrainType(1, game.getCell(x, y - 1, 0)) != 1
                       && getTerrainType(1, game.getCell(x, y + 1, 0)) != 1
                       && getTerrainType(0, game.getCell(x - 1, y, 0)) != 2
                       && getTerrainType(0, game.getCell(x + 1, y, 0)) != 2
                       && getTerrainType(0, game.getCell(x, y - 1, 0)) != 2
                       && getTerrainType(0, game.getCell(x, y + 1, 0)) != 2) {
                  note += view.lineAt(view.strings[17], 9);
               }
               if (note != "") {
                  view.showText(note + view.lineAt(view.strings[17], 13), null, MESSAGE_DELAY);
                  return false;
               }
               check = true;
               enemy = findUnitAt(-1, x, y, null);
               if (game.roll(user.values[5]) < enemy.values[5] / 3) {
                  note = view.lineAt(view.strings[17], 12);
               }
               dam = 0;
               list = getSquad(user, true);
               for (int idx = 0; idx < list.size(); idx++) {
                  Unit temp;
                  (temp = (Unit) list.elementAt(idx)).values[6] -= 4000 / list.size() / 100;
                  byte[] pace;
                  if ((pace = temp.toBits(0))[5] == 1) {
                     dam += temp.values[5];
                     temp.setAction(temp.state[9], 2, 1, null);
                  }
               }
               // A sum of 100 against 150 gives 750 / 50 = 15, times 10 = 150.
               dam = (750 / (dam * 2 - enemy.values[5])) * 10;
               if (dam < 0) {
                  note = view.lineAt(view.strings[17], 12);
               }
               if (note == "") {
                  Vector v = getSquad(enemy, true);
                  for (int idx2 = 0; idx2 < v.size(); idx2++) {
                     Unit temp;
                     (temp = (Unit) v.elementAt(idx2)).attributes[2] -= (dam * 100 / (v.size() * 100));
                  }
                  // 受击画面反应
                  enemy.setAction(enemy.state[9], 6, 2, view.levelData[game.indices[1][3]][4]);
               } else {
                  view.showText(note, null, MESSAGE_DELAY);
                  user.setAction(user.state[9], 5, 5, null);
               }
               break;
            case 6:// 炮击
               if (user.values[6] < 30) {
                  view.showText(view.lineAt(view.strings[17], 8), null, MESSAGE_DELAY);
                  return false;
               }
                  // 获得攻击方向
               d = directionTo(user.state[0], user.state[1], x, y);
                  // l ends as the count of living members with values[3] equal to 2. A dead member
                  // lowers it once and skips the second test; a living member of another kind
                  // lowers it once. When none is left the skill is refused before any cost is
                  // spent.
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
                     Unit temp;
                     (temp = (Unit) list.elementAt(idx)).values[6] -= 3000 / list.size() / 100;
                     // 死了
                     if (temp.state[7] < 0 || temp.values[3] != 2) {
                        continue;
                     }
                     byte[] cells = getAttackCell(temp, d);
                     Unit attacked;
                     if (cells == null || (attacked = findUnitAt(-1, cells[0], cells[1], null)) == null) {
                        continue;
                     }
                     // 获得地形 
                     int terrain = getTerrainType(0, game.getCell(attacked.state[0], attacked.state[1], 0));
                     if (terrain == -1) {
                        terrain = getTerrainType(1, game.getCell(attacked.state[0], attacked.state[1], 1));
                     }
                     // 最终伤害
                     dam = calcDamage(temp, attacked, terrain);
                     Vector v = getSquad(attacked, true);
                     for (int i = 0; i < v.size(); i++) {
                        ((Unit) v.elementAt(i)).attributes[2] -= (dam * 100 / (v.size() * 100));
                     }
                     temp.setAction(cells[2], 2, 1, null);
                  attacked.setAction(attacked.state[9], 6, 2, null);
                     // 自身命中率
                     if (game.roll(100) < temp.values[5]) {
                     game.setCell(attacked.state[0], attacked.state[1], 17, 1);
                     }
                     check = true;
                  }
                  break;
         case 7:// 三段炮击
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
                     byte[] cells = getAttackCell(temp, d);
                     Unit attacked;
                     if (cells == null || (attacked = findUnitAt(-1, cells[0], cells[1], null)) == null) {
                        continue;
                     }
                     // 获得地形 
                     int terrain = getTerrainType(0, game.getCell(attacked.state[0], attacked.state[1], 0));
                     if (terrain == -1) {
                        terrain = getTerrainType(1, game.getCell(attacked.state[0], attacked.state[1], 1));
                     }
                     // 最终伤害
                     dam = calcDamage(temp, attacked, terrain); 
                     Vector v = getSquad(attacked, true);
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
                if ((u2 = (Unit) list.elementAt(idx)).state[7] < 0 || u2.values[3] != 2) {
                        continue;
                     }
                     byte[] cells = getAttackCell(u2, d);
                Unit attacked;
                     if (cells == null || (attacked = findUnitAt(-1, cells[0], cells[1], null)) == null) {
                        continue;
                     }
                     // 获得地形 
                     int terrain = getTerrainType(0, game.getCell(attacked.state[0], attacked.state[1], 0));
                     if (terrain == -1) {
                        terrain = getTerrainType(1, game.getCell(attacked.state[0], attacked.state[1], 1));
                     }
                     // 最终伤害
                     dam = calcDamage(u2, attacked, terrain);
                     Vector v = getSquad(attacked, true);
                     for (int i = 0; i < v.size(); i++) {
                        ((Unit) v.elementAt(i)).attributes[2] -= (dam * 100 / (v.size() * 100));
                     }
                     u2.setAction(cells[2], 2, 1, null);
                  attacked.setAction(attacked.state[9], 6, 2, null);
                     check = true;
                  }
                  break;
               case 8:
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
                     // Each archer reads its offset list from getTerrainEffects for values[3] - 1
                     // and hits whatever unit findUnitAt reports at each offset from its own
                     // position.
                     byte[] cellsIn = getTerrainEffects(u.values[3] - 1, -1);
                     for (int j = 0; j < cellsIn.length; j++) {
                        Unit temp;
                        // 每个字节是一个相对偏移：位5、位2为 x、y 的符号，位3-4、位0-1为距离
                        if ((temp = findUnitAt(-1, (byte) (u.state[0] + (2 * (1 - (cellsIn[j] >> 5 & 1)) - 1) * ((cellsIn[j] >> 3) & 3)), (byte) (u.state[1] + (2 * (1 - (cellsIn[j] >> 2 & 1)) - 1) * (cellsIn[j] & 3)), null)) == null) {
                           continue;
                        }
                        int terrain = getTerrainType(0, game.getCell(temp.state[0], temp.state[1], 0));
                        if (terrain == -1) {
                           terrain = getTerrainType(1, game.getCell(temp.state[0], temp.state[1], 1));
                        }
                        dam = calcDamage(u, temp, terrain);
                        Vector v = getSquad(temp, true);
                        for (int idx2 = 0; idx2 < v.size(); idx2++) {
                           // 承受伤害
                           ((Unit) v.elementAt(idx2)).attributes[2] -= (dam * 100 / (v.size() * 100));
                        }
                        u.setAction(temp.state[9], 2, 1, null);
                        temp.setAction(temp.state[9], 6, 2, null);
                        check = true;
                     }
                  }
                  break;
            case 9:
               if (user.values[6] < 35) {
                  note += view.lineAt(view.strings[17], 8);
               }
               if (getTerrainType(0, game.getCell(x - 1, y, 0)) != 0
                       && getTerrainType(0, game.getCell(x + 1, y, 0)) != 0
                       && getTerrainType(0, game.getCell(x, y - 1, 0)) != 0
                       && getTerrainType(0, game.getCell(x, y + 1, 0)) != 0
                       && getTerrainType(1, game.getCell(x - 1, y, 0)) != 4
                       && getTerrainType(1, game.getCell(x + 1, y, 0)) != 4
                       && getTerrainType(1, game.getCell(x, y - 1, 0)) != 4
                       && getTerrainType(1, game.getCell(x, y + 1, 0)) != 4) {
                  note += view.lineAt(view.strings[17], 9);
                  note += view.lineAt(view.strings[17], 10);
               }
               if (note != "") {
                  view.showText(note + view.lineAt(view.strings[17], 13), null, MESSAGE_DELAY);
                  return false;
               }
               check = true;
               enemy = findUnitAt(-1, x, y, null);
               if (game.roll(user.values[5]) < enemy.values[5] / 3) {
                  note = view.lineAt(view.strings[17], 12);
               }
               dam = 0;
               list = getSquad(user, true);
               for (int idx = 0; idx < list.size(); idx++) {
                  Unit temp;
                  (temp = (Unit) list.elementAt(idx)).values[6] -= 3500 / list.size() / 100;
                  byte[] pace;
                  if ((pace = temp.toBits(0))[10] == 1) {
                     dam += temp.values[5];
                     temp.setAction(temp.state[9], 2, 1, null);
                  }
               }
               // A sum of 100 against 150 gives 1000 / 50 = 20, times 12 = 240.
               dam = (1000 / (dam * 2 - enemy.values[5])) * 12;
               if (dam < 0) {
                  note = view.lineAt(view.strings[17], 12);
               }
               if (note == "") {
                  Vector v = getSquad(enemy, true);
                  for (int idx2 = 0; idx2 < v.size(); idx2++) {
                     Unit temp;
                     (temp = (Unit) v.elementAt(idx2)).attributes[2] -= (dam * 100 / (v.size() * 100));
                  }
                  // 受击画面反应
                  enemy.setAction(enemy.state[9], 6, 2, null);
                  game.setCell(x, y, 17, 2);
               } else {
                  view.showText(note, null, MESSAGE_DELAY);
                  user.setAction(user.state[9], 5, 5, null);
               }
               break;
            case 10:
               if (user.values[6] < 45) {
                  note += view.lineAt(view.strings[17], 8);
               }
               if (buffer[0] == 1) {

                  if (type == 1) {
                     note += view.lineAt(view.strings[17], 9);
                  }
               } else if (getTerrainType(0, game.getCell(x - 1, y, 0)) != 3
                       && getTerrainType(0, game.getCell(x + 1, y, 0)) != 3
                       && getTerrainType(0, game.getCell(x, y - 1, 0)) != 3
                       && getTerrainType(0, game.getCell(x, y + 1, 0)) != 3) {
                  note += view.lineAt(view.strings[17], 9);
                  note += view.lineAt(view.strings[17], 10);
               }
               if (note != "") {
                  view.showText(note + view.lineAt(view.strings[17], 13), null, MESSAGE_DELAY);
                  return false;
               }
               check = true;
               enemy = findUnitAt(-1, x, y, null);
               if (game.roll(user.values[5]) < enemy.values[5] / 3) {
                  note = view.lineAt(view.strings[17], 12);
               }
               dam = 0;
               list = getSquad(user, true);
               for (int idx = 0; idx < list.size(); idx++) {
                  Unit temp;
                  (temp = (Unit) list.elementAt(idx)).values[6] -= 4500 / list.size() / 100;
                  byte[] pace;
                  if ((pace = temp.toBits(0))[11] == 1) {
                     dam += temp.values[5];
                     temp.setAction(temp.state[9], 2, 1, null);
                  }
               }
               // A sum of 100 against 150 gives 1200 / 50 = 24, times 15 = 360.
               dam = (1200 / (dam * 2 - enemy.values[5])) * 15;
               if (dam < 0) {
                  note = view.lineAt(view.strings[17], 12);
               }
               if (note == "") {
                  Vector v = getSquad(enemy, true);
                  for (int idx2 = 0; idx2 < v.size(); idx2++) {
                     Unit temp;
                     (temp = (Unit) v.elementAt(idx2)).attributes[2] -= (dam * 100 / (v.size() * 100));
                  }
                  // 受击画面反应
                  enemy.setAction(enemy.state[9], 6, 2, view.levelData[game.indices[1][3]][1]);
               } else {
                  view.showText(note, null, MESSAGE_DELAY);
                  user.setAction(user.state[9], 5, 5, null);
               }
               break;
            case 11:
               if (user.values[6] < 55) {
                  note += view.lineAt(view.strings[17], 8);
               }
               if (getTerrainType(1, game.getCell(x - 1, y, 0)) != 1
                       && getTerrainType(1, game.getCell(x + 1, y, 0)) != 1
                       && getTerrainType(1, game.getCell(x, y - 1, 0)) != 1
                       && getTerrainType(1, game.getCell(x, y + 1, 0)) != 1
                       && getTerrainType(0, game.getCell(x - 1, y, 0)) != 2
                       && getTerrainType(0, game.getCell(x + 1, y, 0)) != 2
                       && getTerrainType(0, game.getCell(x, y - 1, 0)) != 2
                       && getTerrainType(0, game.getCell(x, y + 1, 0)) != 2) {
                  note += view.lineAt(view.strings[17], 9);
               }
               if (note != "") {
                  view.showText(note + view.lineAt(view.strings[17], 13), null, MESSAGE_DELAY);
                  return false;
               }
               check = true;
               enemy = findUnitAt(-1, x, y, null);
               if (game.roll(user.values[5]) < enemy.values[5] / 3) {
                  note = view.lineAt(view.strings[17], 12);
               }
               dam = 0;
               list = getSquad(user, true);
               for (int idx = 0; idx < list.size(); idx++) {
                  Unit temp;
                  (temp = (Unit) list.elementAt(idx)).values[6] -= 5500 / list.size() / 100;
                  byte[] pace;
                  if ((pace = temp.toBits(0))[12] == 1) {
                     dam += temp.values[5];
                     temp.setAction(temp.state[9], 2, 1, null);
                  }
               }
               // A sum of 100 against 150 gives 1500 / 50 = 30, times 20 = 600.
               dam = (1500 / (dam * 2 - enemy.values[5])) * 20;
               if (dam < 0) {
                  note = view.lineAt(view.strings[17], 12);
               }
               if (note == "") {
                  Vector v = getSquad(enemy, true);
                  for (int idx2 = 0; idx2 < v.size(); idx2++) {
                     Unit temp;
                     (temp = (Unit) v.elementAt(idx2)).attributes[2] -= (dam * 100 / (v.size() * 100));
                  }
                  // 受击画面反应
                  enemy.setAction(enemy.state[9], 6, 2, view.levelData[game.indices[1][3]][5]);
               } else {
                  view.showText(note, null, MESSAGE_DELAY);
                  user.setAction(user.state[9], 5, 5, null);
               }
               break;
               case 12:// 气攻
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
                     // This case counts members with values[3] equal to 1 and fires two volleys,
                     // as case 7 does.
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
                     byte[] cells = getAttackCell(temp, d);
                     Unit attacked;
                     if (cells == null || (attacked = findUnitAt(-1, cells[0], cells[1], null)) == null) {
                        continue;
                     }
                     // 获得地形 
                     int terrain = getTerrainType(0, game.getCell(attacked.state[0], attacked.state[1], 0));
                     if (terrain == -1) {
                        terrain = getTerrainType(1, game.getCell(attacked.state[0], attacked.state[1], 1));
                     }
                     // 最终伤害
                     dam = calcDamage(temp, attacked, terrain); 
                     Vector v = getSquad(attacked, true);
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
                     byte[] cells = getAttackCell(u2, d);
                     Unit attacked;
                     if (cells == null || (attacked = findUnitAt(-1, cells[0], cells[1], null)) == null) {
                        continue;
                     }
                     // 获得地形 
                     int terrain = getTerrainType(0, game.getCell(attacked.state[0], attacked.state[1], 0));
                     if (terrain == -1) {
                        terrain = getTerrainType(1, game.getCell(attacked.state[0], attacked.state[1], 1));
                     }
                     // 最终伤害
                     dam = calcDamage(u2, attacked, terrain);
                     Vector v = getSquad(attacked, true);
                     for (int i = 0; i < v.size(); i++) {
                        ((Unit) v.elementAt(i)).attributes[2] -= (dam * 100 / (v.size() * 100));
                     }
                     u2.setAction(cells[2], 2, 1, null);
                     attacked.setAction(attacked.state[9], 6, 2, null);
                     check = true;
                  }
                  break;
               case 13:// 音攻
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
                     (temp = (Unit) list.elementAt(idx)).values[6] -= 4000 / list.size() / 100;
                     if (temp.state[7] < 0) {
                        l--;
                        continue;
                     }
                     // This case counts members with values[3] equal to 3.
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
                     byte[] cells = getAttackCell(temp, d);
                     Unit attacked;
                     if (cells == null || (attacked = findUnitAt(-1, cells[0], cells[1], null)) == null) {
                        continue;
                     }
                     int terrain = getTerrainType(0, game.getCell(attacked.state[0], attacked.state[1], 0));
                     if (terrain == -1) {
                        terrain = getTerrainType(1, game.getCell(attacked.state[0], attacked.state[1], 1));
                     }
                     dam = calcDamage(temp, attacked, terrain);
                     // Raises the hit by half before it is split across the squad: 80 becomes 120.
                     dam = dam * 150 / 100;
                     Vector v = getSquad(attacked, true);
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
         return check;
      }
      return false;
   }
}
