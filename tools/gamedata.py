"""Game data: tables 9000-9003, 2020/2021, event, the chapter maps m/<n>.map with their events m/<n>b,
and the content texts (skills, items, unit names, special service, base menu, chapter story and dialogue).

gendata.py imports this module and calls build(); the encoders below write exactly what ResourceReader,
DataFile/TileMap and the game classes read, and check() reads it back the way the Java code does.
"""
import os
import struct
import sys

T = 28  # map cell, pixels


def _g():
    m = sys.modules.get("gendata") or sys.modules.get("__main__")
    if m is None or not hasattr(m, "texts"):
        import gendata as m
    return m


# ---------------------------------------------------------------- encoders

def table(rows):
    """ResourceReader.readShortTable: a 5-byte row per table (unused byte, offset, count), then shorts."""
    head, body = b"", b""
    for r in rows:
        off = 5 * len(rows) + len(body)
        assert off < 32768
        head += struct.pack(">bhh", 0, off, len(r))
        body += struct.pack(">%dh" % len(r), *r)
    return head + body


def int_table(vals):
    """ResourceReader.readIntTable: row 0 only, big-endian ints."""
    return struct.pack(">bhh", 0, 5, len(vals)) + struct.pack(">%di" % len(vals), *vals)


def columns(grid):
    """BattleData reads its grids column by column."""
    return [grid[j][i] for i in range(len(grid[0])) for j in range(len(grid))]


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def section(sid, body):
    assert b"\xff" not in body, "a 0xFF data byte would make a false section marker"
    return bytes([0xFF, sid]) + body


def map_file(rows, units):
    """DataFile / TileMap map: header, one tile image, tile frames, terrain layer, units, blocks."""
    n = len(rows)
    assert all(len(r) == n for r in rows), "maps are square: the game mixes [col][row] and [row][col]"
    out = section(1, struct.pack(">hhBB", n * T, n * T, T, T))
    out += section(2, bytes([1, 1]) + utf("tiles.png"))                     # image type 1 -> m/tiles.png
    out += section(3, bytes([len(TILES)]) + b"".join(
        struct.pack(">bbhhhhbb", i + 1, 1, i * T, 0, T, T, 0, 0) for i in range(len(TILES))))
    out += section(4, bytes([0]))
    out += section(7, bytes([1]) + struct.pack(">h", n * n) + b"".join(    # layer 0: (col, row, tile)
        bytes([c, r, TILE_OF[rows[r][c]]]) for r in range(n) for c in range(n)))
    nodes = b""
    for uid, col, row, side, kind in units:                               # id = pixel x, size = pixel y
        props = [("id", uid)] + ([("zy", side), ("sx", kind)] if uid > 3 else [])
        nodes += struct.pack(">hhbb", col * T + T // 2, row * T + T // 2, 0, len(props))
        nodes += b"".join(utf(k) + bytes([1, v]) for k, v in props)
    out += section(8, bytes([1]) + struct.pack(">h", len(units)) + nodes)
    blocks = [(c, r, BLOCK_OF[rows[r][c]]) for r in range(n) for c in range(n) if BLOCK_OF[rows[r][c]]]
    out += section(9, bytes([1]) + struct.pack(">h", len(blocks)) + b"".join(bytes(b) for b in blocks))
    out += section(11, bytes([0]))
    return out


# ---------------------------------------------------------------- map tiles

# char: (name, colour, block value for blockGrid: 1 impassable, 2 chest, 3 gold mine, 4 lumber camp)
TILES = [("g", (70, 130, 60), 0), ("r", (150, 120, 80), 0), ("T", (30, 80, 40), 1), ("R", (110, 110, 110), 1),
         ("W", (50, 80, 170), 1), ("M", (200, 170, 50), 3), ("L", (120, 80, 40), 4), ("B", (90, 90, 150), 0),
         ("X", (120, 60, 50), 0), ("C", (70, 130, 60), 2)]
TILE_OF = {c: i + 1 for i, (c, _, _) in enumerate(TILES)}
BLOCK_OF = {c: b for c, _, b in TILES}


def tiles_png():
    g = _g()
    cols = [rgb for _, rgb, _ in TILES]
    if hasattr(g, "png_px"):
        def px(x, y):
            rgb = cols[x // T]
            edge = x % T in (0, T - 1) or y in (0, T - 1)
            return tuple(v * 3 // 4 for v in rgb) + (255,) if edge else tuple(rgb) + (255,)
        return g.png_px(len(TILES) * T, T, px)
    return g.png(len(TILES) * T, T, cols[0])


# Chapter 1 (reused by 2-10): g grass, r road, T trees, R rock, W water (impassable), M gold mine,
# L lumber camp, B base (2x2 at col 1,row 1), X enemy camp (the second zone), C chest
MAP = ["TTggggggTT",
       "TBBggMgggT",
       "gBBgrrrggg",
       "ggggrgrggg",
       "ggWgrgrrrg",
       "gLWgrCggrg",
       "ggggrgRgrg",
       "TgggrrrXXg",
       "TTgRgggXXg",
       "TTTggggggg"]
# (unit id, col, row, side zy, kind sx): ids 1-3 heroes, 4-14 own, 15-34 enemy (victory counts these),
# 35-60 third side
UNITS = [(1, 3, 2, 1, 1), (2, 2, 3, 1, 2), (3, 3, 3, 1, 3), (4, 3, 1, 1, 4),
         (15, 8, 8, 2, 15), (18, 7, 5, 2, 18), (19, 6, 7, 2, 19), (20, 9, 6, 2, 20), (21, 7, 8, 2, 18),
         (35, 8, 1, 3, 24)]


# ---------------------------------------------------------------- 9001 units (row = kind - 1)

H1 = [1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14]          # hero skill ids: levels of skills 1-4
H2 = list(range(15, 29))
H3 = list(range(29, 43))


def unit(name, pop, hp, mp, move, atk, dfn, rng, dodge, atype, dtype, sight, hpreg, mpreg, style, skills,
         bonus, ext, ai, extra=()):
    """Columns as MonsterData.loadStats reads them; extra = loadExtra's columns for heroes."""
    atk = atk if isinstance(atk, list) else [atk] * 4
    dfn = dfn if isinstance(dfn, list) else [dfn] * 4
    row = ([0, pop, hp, mp, move] + atk + dfn + [rng, 0, dodge, atype, dtype, sight, hpreg, mpreg, style,
           len(skills)] + list(skills) + [bonus, ext, ai] + list(extra))
    return name, row


# hp/mp: maximum HP/MP (current = maximum at start); move: cells at a distance below it are reachable;
# atk/dfn: attack and defence % per weapon/armour level; sight: fog clears below that distance;
# attack types 1 normal 2 pierce 3 magic 4 siege 5 hero; defence types 1 none 2 light 3 medium 4 heavy
# 5 fortified 6 hero; style 3 = ranged (hits at exactly the range), else melee (up to the range);
# bonus: experience for the heroes when killed (kinds >= 15 only); ext: attack effect s/<ext>.ani;
# ai (enemies): 2 heroes first, 3 priests/knights first, 4 any, 5 nearest
# extra: level, exp, strength, intelligence, agility, growth of the three, revive gold, revive wood
UNITS_9001 = [
    unit("大法师", 3, 136, 120, 5, 27, 2, 2, 5, 5, 6, 5, 0, 2, 3, H1, 100, 3, 0, [1, 0, 8, 14, 6, 1, 3, 1, 300, 100]),
    unit("圣骑士", 3, 160, 90, 5, 33, 3, 1, 5, 5, 6, 5, 1, 1, 1, H2, 100, 1, 0, [1, 0, 12, 8, 10, 2, 1, 2, 300, 100]),
    unit("山丘之王", 3, 154, 75, 5, 36, 3, 1, 5, 5, 6, 5, 1, 1, 1, H3, 100, 2, 0, [1, 0, 14, 5, 9, 3, 1, 1, 300, 100]),
    unit("步兵", 1, 120, 0, 5, [14, 17, 20, 23], [8, 11, 14, 17], 1, 0, 1, 4, 4, 1, 0, 1, [], 30, 1, 5),
    unit("弓箭手", 1, 80, 0, 5, [13, 16, 19, 22], [2, 4, 6, 8], 2, 5, 2, 2, 5, 1, 0, 3, [], 30, 4, 5),
    unit("火枪手", 1, 90, 0, 4, [16, 19, 22, 25], [3, 5, 7, 9], 2, 0, 2, 3, 5, 1, 0, 3, [], 35, 5, 5),
    unit("牧师", 1, 70, 80, 4, [8, 10, 12, 14], [0, 2, 4, 6], 2, 5, 3, 1, 4, 1, 3, 3, [15], 30, 6, 5),
    unit("骑士", 2, 180, 0, 6, [22, 26, 30, 34], [10, 13, 16, 19], 1, 0, 1, 4, 5, 1, 0, 1, [], 50, 1, 5),
    unit("法师", 2, 75, 100, 4, [12, 14, 16, 18], [0, 2, 4, 6], 2, 5, 3, 1, 5, 1, 3, 3, [1], 40, 7, 5),
    unit("狮鹫骑士", 3, 200, 0, 7, [28, 32, 36, 40], [6, 9, 12, 15], 1, 10, 1, 3, 6, 1, 0, 1, [], 70, 8, 5),
    unit("水元素", 0, 100, 0, 4, 15, 3, 2, 0, 2, 3, 4, 0, 0, 3, [], 20, 9, 5),
    unit("水元素", 0, 150, 0, 4, 20, 5, 2, 0, 2, 3, 4, 0, 0, 3, [], 20, 9, 5),
    unit("水元素", 0, 200, 0, 4, 25, 7, 2, 0, 2, 3, 4, 0, 0, 3, [], 20, 9, 5),
    unit("水元素", 0, 250, 0, 4, 30, 9, 2, 0, 2, 3, 4, 0, 0, 3, [], 20, 9, 5),
    unit("剑圣", 3, 170, 142, 5, 28, 5, 1, 15, 5, 6, 5, 1, 1, 1, H3, 100, 10, 2, [2, 0, 14, 5, 8, 2, 1, 1, 0, 0]),
    unit("牛头人酋长", 3, 200, 124, 4, 30, 6, 1, 0, 5, 6, 5, 1, 1, 1, H3, 100, 14, 5, [1, 0, 16, 4, 10, 2, 1, 2, 0, 0]),
    unit("暗影猎手", 3, 146, 172, 5, 21, 4, 2, 5, 5, 6, 5, 1, 2, 3, H3, 100, 12, 5, [1, 0, 10, 12, 8, 1, 2, 1, 0, 0]),
    unit("兽人步兵", 1, 100, 0, 5, [15, 18, 21, 24], [5, 8, 11, 14], 1, 0, 1, 4, 4, 1, 0, 1, [], 40, 11, 5),
    unit("巨魔猎头者", 1, 70, 0, 5, [13, 16, 19, 22], [2, 4, 6, 8], 2, 5, 2, 3, 5, 1, 0, 3, [], 40, 12, 5),
    unit("狼骑兵", 2, 120, 0, 6, [17, 20, 23, 26], [4, 6, 8, 10], 1, 5, 1, 3, 5, 1, 0, 1, [], 50, 13, 2),
    unit("兽人苦工", 1, 60, 0, 4, [6, 8, 10, 12], [0, 1, 2, 3], 1, 0, 1, 1, 3, 1, 0, 1, [], 15, 11, 5),
    unit("食人魔", 2, 180, 0, 4, [22, 26, 30, 34], [6, 9, 12, 15], 1, 0, 1, 3, 4, 1, 0, 1, [], 70, 14, 4),
    unit("狗头人", 1, 60, 0, 4, [9, 11, 13, 15], [1, 2, 3, 4], 1, 5, 1, 2, 4, 1, 0, 1, [], 20, 11, 5),
    unit("森林狼", 1, 80, 0, 6, [12, 14, 16, 18], [2, 3, 4, 5], 1, 10, 1, 2, 5, 2, 0, 1, [], 30, 15, 5),
]


# ---------------------------------------------------------------- 9002 skills (row = id - 1)

def k1(rng, dmg, mp, area, heal, ground, enemy, fx):       # damage / heal
    return [1, rng, dmg, mp, 0, area, heal, ground, enemy, fx]


def k2(rng, dmg, mp, status, turns, area, atk, dfn, ground, enemy, fx, atk_down=0, def_down=0):  # buff / debuff
    return [2, rng, dmg, mp, 0, status, turns, area, atk, dfn, atk_down, def_down, ground, enemy, fx]


def k4(slots, chance, bonus, fx):                          # aura, set as a party buff when learned
    return [4, 0, slots, 0, chance, bonus, fx]


def k5(mp, kind, fx):                                      # summon beside the caster
    return [5, 0, mp, 0, kind, fx]


# (name, description, row) per id; area 0 single 1 cross 2 square 3 line of 3 5 line of 2;
# status 1 stun 2 slow 4 untouchable 6 faster 7 no attack 8 no move
SKILLS = [
    ("暴风雪", "召唤冰雹砸向3x3范围内的敌人，造成%d点伤害", [k1(4, d, m, 2, 0, 1, 1, 20) for d, m in ((40, 30), (60, 35), (80, 40), (100, 45))]),
    ("召唤水元素", "在身边召唤一个水元素为你作战，等级越高越强", [k5(m, k, 21) for m, k in ((40, 11), (50, 12), (60, 13), (70, 14))]),
    ("辉煌光环", "学会后我方单位每回合额外恢复%d点魔法", [k4(0, 0, b, 22) for b in (1, 2, 3, 4)]),
    ("烈焰风暴", "降下烈焰焚烧3x3范围内的敌人，造成%d点伤害", [k1(5, d, m, 2, 0, 1, 1, 23) for d, m in ((120, 75), (180, 100))]),
    ("圣光术", "用圣光治疗一名友军，恢复%d点生命", [k1(3, 0, m, 0, h, 0, 0, 24) for h, m in ((80, 25), (130, 30), (180, 35), (230, 40))]),
    ("虔诚光环", "学会后我方英雄受到的伤害减少，护甲提高%d", [k4(30 * i, 0, 2 * i, 25) for i in (1, 2, 3, 4)]),
    ("神圣护盾", "自身进入无敌状态%d回合，敌人无法攻击", [k2(0, 0, m, 4, t, 0, 0, 0, 0, 0, 26) for t, m in ((1, 30), (1, 35), (2, 40), (2, 45))]),
    ("神圣之光", "强大的圣光治疗一名友军，恢复%d点生命", [k1(4, 0, m, 0, h, 0, 0, 27) for h, m in ((300, 60), (500, 80))]),
    ("风暴之锤", "掷出锤子造成%d点伤害并使敌人眩晕", [k2(3, d, m, 1, t, 0, 0, 0, 0, 1, 28) for d, m, t in ((50, 25, 1), (70, 30, 1), (90, 35, 2), (110, 40, 2))]),
    ("雷霆一击", "重击地面，对十字范围内的敌人造成%d点伤害", [k1(1, d, m, 1, 0, 1, 1, 29) for d, m in ((40, 30), (55, 35), (70, 40), (85, 45))]),
    ("战斗怒吼", "怒吼激励自己，攻击力提高%d", [k2(0, 0, m, 0, t, 0, a, 0, 0, 0, 30) for a, m, t in ((10, 20, 2), (15, 25, 2), (20, 30, 3), (25, 35, 3))]),
    ("天神下凡", "化身巨人，攻击力提高%d，护甲大幅提高", [k2(0, 0, m, 0, t, 0, a, d, 0, 0, 31) for a, d, m, t in ((20, 10, 60, 3), (35, 20, 80, 4))]),
]
LEVEL = ["一级", "二级", "三级", "四级"]


def skill_rows():
    rows, names, descs = [], [], []
    for name, desc, levels in SKILLS:
        for i, r in enumerate(levels):
            value = r[5] if r[0] == 4 else r[2] or (r[8] if r[0] == 2 else 0) or r[6]
            rows.append(r)
            names.append(name + LEVEL[i])
            descs.append((desc % value) if "%d" in desc else desc)
    return rows, names, descs


# ---------------------------------------------------------------- 9003 items (row = item id)

def item(name, desc, kind=0, mpreg=0, atk=0, hp=0, mp=0, str_=0, int_=0, agi=0, dfn=0, move=0, hpreg=0):
    """PetData columns: 2 kind (0 worn, 1 used up), 5 MP regen, 6 attack, 7 max HP (used: HP healed),
    8 max MP (used: MP restored), 9 strength, 10 intelligence, 11 agility (worn), 12 defence,
    13 move (used: agility), 14 attack range (left 0: recalcStats keeps adding it), 15 HP regen."""
    return name, desc, [0, 0, kind, 0, 0, mpreg, atk, hp, mp, str_, int_, agi, dfn, move, 0, hpreg]


ITEMS = [
    item("短剑", "攻击力+5", atk=5), item("长剑", "攻击力+10", atk=10), item("战斧", "攻击力+15", atk=15),
    item("符文剑", "攻击力+20", atk=20), item("皮甲", "护甲+3", dfn=3), item("锁子甲", "护甲+6", dfn=6),
    item("板甲", "护甲+9", dfn=9), item("秘银甲", "护甲+12", dfn=12), item("力量手套", "力量+2", str_=2),
    item("力量腰带", "力量+4", str_=4), item("敏捷便鞋", "敏捷+2", agi=2), item("敏捷之靴", "敏捷+4", agi=4),
    item("智力斗篷", "智力+2", int_=2), item("法师长袍", "智力+4", int_=4), item("生命护符", "生命上限+50", hp=50),
    item("活力宝珠", "生命上限+100", hp=100), item("魔法吊坠", "魔法上限+40", mp=40),
    item("能量宝珠", "魔法上限+80", mp=80), item("再生戒指", "每回合恢复3点生命", hpreg=3),
    item("清晰护符", "每回合恢复2点魔法", mpreg=2), item("速度之靴", "移动力+1", move=1),
    item("勇士头盔", "护甲+4，生命上限+30", dfn=4, hp=30), item("王者之冠", "力量、智力、敏捷各+2", str_=2, int_=2, agi=2),
    item("守护指环", "护甲+5", dfn=5), item("攻击之爪", "攻击力+8", atk=8), item("圣骑士盾", "护甲+8", dfn=8),
    item("精灵之弓", "攻击力+12", atk=12), item("巨人腰带", "力量+6", str_=6),
    item("龙鳞甲", "护甲+15", dfn=15), item("霜之哀伤", "传说之剑，攻击力+30", atk=30),
    item("神圣护甲", "护甲+18，生命上限+100", dfn=18, hp=100), item("永恒之戒", "每回合恢复5点生命和3点魔法", hpreg=5, mpreg=3),
    item("疾风之靴", "移动力+2", move=2), item("雷霆之锤", "攻击力+25", atk=25), item("贤者之石", "智力+8", int_=8),
    item("不朽之心", "生命上限+200", hp=200), item("暗影斗篷", "敏捷+8", agi=8), item("泰坦之力", "力量+8", str_=8),
    item("治疗药水", "恢复100点生命", 1, hp=100), item("大治疗药水", "恢复250点生命", 1, hp=250),
    item("魔法药水", "恢复60点魔法", 1, mp=60), item("大魔法药水", "恢复150点魔法", 1, mp=150),
    item("恢复卷轴", "恢复150点生命和80点魔法", 1, hp=150, mp=80), item("力量之书", "永久增加1点力量", 1, str_=1),
    item("智力之书", "永久增加1点智力", 1, int_=1), item("敏捷之书", "永久增加1点敏捷", 1, move=1),
]
FILLERS = [item("草药", "恢复50点生命", 1, hp=50), item("蓝莓", "恢复30点魔法", 1, mp=30),
           item("面包", "恢复80点生命", 1, hp=80), item("清泉水", "恢复50点魔法", 1, mp=50)]
ITEMS += [FILLERS[i % 4] for i in range(70 - len(ITEMS))]
ITEMS.append(item("经验之书", "使用后立即提升一级", 1))   # id 70: BattleScene's level-up item
SHOP = [(0, 150, 0), (4, 150, 0), (8, 200, 0), (10, 200, 0), (12, 200, 0), (14, 250, 0), (16, 250, 0),
        (18, 300, 50), (20, 400, 100), (1, 400, 100), (38, 100, 0), (40, 100, 0), (42, 250, 0)]


# ---------------------------------------------------------------- 9000 base

BUILD = [  # (description, required base level, required building index or 7 = none, gold, wood)
    ("兵营：训练步兵和骑士", 1, 7, 150, 50), ("箭塔：训练弓箭手", 1, 0, 150, 80),
    ("商店：出售各种道具，英雄需在基地附近", 1, 7, 100, 50), ("伐木场：每回合额外获得10木材", 1, 7, 100, 30),
    ("铁匠铺：研究武器和护甲，训练火枪手", 1, 0, 200, 100), ("法师塔：训练牧师和法师，需二级基地", 2, 4, 250, 150),
    ("狮鹫笼：训练狮鹫骑士，需三级基地", 3, 0, 300, 200)]
BASE_UP = "基地升级：提高收入，解锁高级建筑和科技"
TRAIN = [  # slot -> kind 4, 5, 8, 7, 9, 10, 6 (BaseMenu): (description, base level, building, gold, wood, population)
    ("步兵：坚固的近战士兵", 1, 0, 120, 0, 1), ("弓箭手：远程攻击，射程2格", 1, 1, 130, 20, 1),
    ("骑士：强大的骑兵，需二级基地", 2, 0, 250, 60, 2), ("牧师：可用圣光术治疗友军", 2, 5, 150, 40, 1),
    ("法师：可施放暴风雪", 2, 5, 200, 60, 2), ("狮鹫骑士：空中精锐，需三级基地", 3, 6, 350, 120, 3),
    ("火枪手：远程攻击，威力强大", 1, 4, 160, 40, 1)]
REVIVE = ["复活大法师", "复活圣骑士", "复活山丘之王"]
UPGRADES = [("铜剑术：我方攻击提升至一级", 100, 50), ("铜甲术：我方护甲提升至一级", 100, 50),
            ("铁剑术：攻击提升至二级，需二级基地", 200, 100), ("铁甲术：护甲提升至二级，需二级基地", 200, 100),
            ("钢剑术：攻击提升至三级，需三级基地", 300, 150), ("钢甲术：护甲提升至三级，需三级基地", 300, 150)]


def base_table():
    t = [400, 200, 800, 400]                 # base upgrade costs (gold, wood) from level 1 and 2
    t += [150, 40, 200, 60, 250, 80]         # income per turn (gold, wood) at base level 1-3
    t += [30]                                # population cap
    t += [0, 0, 0, 0]                        # header[3] and one skipped column
    t += columns([list(b[1:]) for b in BUILD])
    t += columns([list(b[1:]) for b in TRAIN])
    t += columns([[k, 100, 50] for k in (4, 5, 8, 7, 9, 10, 6)] + [[4, g, w] for _, g, w in UPGRADES])
    t += columns([list(s) for s in SHOP])
    return t


# ---------------------------------------------------------------- experience, damage table

EXP = [0, 100, 250, 450, 700, 1000, 1350, 1750, 2200, 2700, 3250, 3850, 4500, 5200, 6000]
DAMAGE = [100, 100, 150, 100, 70, 100,       # normal  vs none light medium heavy fortified hero (percent)
          150, 200, 75, 90, 35, 50,          # pierce
          100, 125, 75, 200, 35, 50,         # magic
          150, 100, 50, 100, 150, 50,        # siege
          100, 100, 100, 100, 50, 100]       # hero


# ---------------------------------------------------------------- chapters: events and texts

def events(chapter):
    """ActionData rows: type 1 turn / 2 a hero near (col,row) / 3 unit (hurt or fallen) / 4 an enemy near;
    then subtype, (speaker kind or 0, text line) pairs, subtype data."""
    return [
        [1, 1, 1, 4, 1, 1, 2, 2, 3, 3, 0, 4],                    # turn 1: dialogue
        [2, 6, 4, 2, 0, 2, 2, 15, 5, 0, 6, 2, 9, 3, 18, 2, 9, 4, 19, 2],   # heroes near col 6,row 4: enemies appear
        [2, 5, 5, 0, 0, 5, 1, 0, 7, 39, 41],                     # a hero on the chest: item 38-40
        [3, 15, 1, 1, 1, 15, 8],                                 # enemy hero hurt: dialogue
        [3, 19, 1, 6, 1, 0, 9, 19],                              # troll hurt: it leaves the field
        [3, 1, 0, 4, 1, 0, 10],                                  # the archmage falls: defeat
        [1, 3, 2, 1, 2, 11, 2, 0, 2, 4, 1, 0, 3, 5, 1],          # turn 3: own reinforcements
        [4, 2, 2, 3, 0, 1, 1, 0, 12],                            # an enemy near the base: warning
    ]


def chapter_row(chapter):
    # base zone col,row (kept equal: BaseMenu reads them as row,col), second zone, event count,
    # (unit id, level) pairs, cursor col,row
    return [1, 1, 7, 7, len(events(chapter)), 1, 15, min(chapter + 1, 10), 3, 2]


STORY = [
    "兽人部落的先锋越过了边境，烽火在山岗上燃起。大法师、圣骑士和山丘之王奉命赶到边境哨所，他们必须守住这里，等待王国的援军。",
    "击退先锋之后，英雄们追击到黑石要塞。兽人在这里囤积了大量粮草，摧毁它就能拖住部落的脚步。",
    "残余的兽人逃进了暮色森林。森林里雾气弥漫，狼群出没，英雄们必须小心前进。",
    "部落的主力开始南侵，村庄接连陷落。英雄们在河谷设下防线，迎击来犯之敌。",
    "兽人绕过防线直逼王城。城墙下火光冲天，英雄们必须在援军到来之前守住城门。",
    "王城得救了，但银月城只剩一片余烬。英雄们在废墟中寻找幸存者，也发现了兽人背后的阴影。",
    "线索指向北方的冰原。英雄们顶着风雪远征，去寻找操纵部落的黑暗力量。",
    "冰原尽头是一扇燃烧的恶魔之门。原来恶魔在背后驱使着兽人，必须在门完全打开前将它封印。",
    "恶魔的大军涌向世界之树。英雄们与觉醒的兽人并肩作战，守护这片大地的生命之源。",
    "最终决战结束了。恶魔被赶回了扭曲虚空，人类与兽人放下了刀剑。英雄们的名字将被永远传颂。感谢您的游玩！",
]
INTRO = ["兽人的先锋已经越过边境，我们必须在这里挡住他们！", "黑石要塞就在前方，烧掉他们的粮草！",
         "这片森林太安静了，大家小心埋伏。", "守住河谷，绝不能让他们再前进一步！",
         "城门就在我们身后，为了王国！", "银月城……我们来晚了。找找还有没有幸存者。",
         "好冷的风……黑暗的力量就在北方。", "那扇门里传来恶魔的气息，必须封印它！",
         "世界之树是大地的根，绝不能让恶魔碰它！", "一切都结束了，回家吧。"]


def chapter_texts(chapter):
    name = _g().CHAPTERS[chapter - 1] if hasattr(_g(), "CHAPTERS") else "第%d章" % chapter
    return [
        "【%s】任务：消灭所有敌军。失败：大法师阵亡。提示：占领金矿和伐木场可增加收入。" % name,
        INTRO[chapter - 1],
        "圣光与我们同在。先占领附近的金矿和伐木场吧。",
        "哈！让我的锤子先去会会那些绿皮！",
        "提示：站在基地上按确认键可以建造、训练和购买道具。东南方似乎有一个宝箱。",
        "愚蠢的人类，你们已经落入部落的包围！",
        "兽人援军出现了！",
        "英雄打开了宝箱。",
        "有点本事……但部落是不会退缩的！",
        "巨魔猎头者受了伤，逃回了森林。",
        "大法师倒下了……人类的防线崩溃了。",
        "援军从基地赶到了！",
        "敌军正在逼近我们的基地！",
    ]


# ---------------------------------------------------------------- special service (2022, 2023)

PROMPTS = ["购买道具", "经验加倍", "获得资源", "等级上限", "扩充背包", "购买",
           "使获得的经验值成倍增加", "获得1000金钱和300木材", "提升英雄的等级上限",
           "使背包从3格提高到6格", "立即学会终极技能", "购买成功", "购买失败，请稍后再试"]
OFFERS = ["特殊服务：购买强力的传说道具", "购买后获得双倍经验", "购买后获得四倍经验", "购买后获得六倍经验",
          "购买后获得八倍经验", "经验倍数已达上限", "立即获得1000金钱和300木材", "等级上限5级，可提升至9级",
          "等级上限9级，可提升至14级", "等级上限已达最高", "背包从3格扩充到6格", "英雄立即学会终极技能",
          "：请选择获得道具的英雄", "背包已扩充至最大"]


# ---------------------------------------------------------------- build

def build():
    g = _g()
    skills, skill_names, skill_descs = skill_rows()
    g.write("9000", table([base_table()]))
    g.write("9001", table([r for _, r in UNITS_9001]))
    g.write("9002", table(skills))
    g.write("9003", table([r for _, _, r in ITEMS]))
    g.write("2020", int_table(EXP))
    g.write("2021", table([DAMAGE]))
    g.write("event", table([chapter_row(c) for c in range(1, 11)]))
    g.write("2013", g.texts(skill_descs))
    g.write("2016", g.texts(skill_names))
    g.write("2014", g.texts([d for _, d, _ in ITEMS]))
    g.write("2017", g.texts([n for n, _, _ in ITEMS]))
    g.write("2018", g.texts([n for n, _ in UNITS_9001]))
    g.write("2022", g.texts(PROMPTS))
    g.write("2023", g.texts(OFFERS))
    g.write("2030", g.texts([b[0] for b in BUILD] + [BASE_UP]))
    g.write("2031", g.texts([u[0] for u in UPGRADES]))
    g.write("2032", g.texts([t[0] for t in TRAIN] + REVIVE))
    g.write("m/tiles.png", tiles_png())
    for c in range(1, 11):
        g.write("m/%d.map" % c, map_file(MAP, UNITS))
        g.write("m/%db" % c, table(events(c)))
        g.write("m/%ds" % c, g.texts([STORY[c - 1]]))
        g.write("m/%dt" % c, g.texts(chapter_texts(c)))
    check()
    print("gamedata: tables, 10 chapters and their texts written")


# ---------------------------------------------------------------- read-back, as the Java readers do

def read_table(data, index):
    _, off, n = struct.unpack(">bhh", data[index * 5:index * 5 + 5])
    return list(struct.unpack(">%dh" % n, data[off:off + 2 * n]))


def read_ints(data):
    _, off, n = struct.unpack(">bhh", data[:5])
    return list(struct.unpack(">%di" % n, data[off:off + 4 * n]))


def sb(v):
    return (v & 0xFF) - 256 if v & 0x80 else v & 0xFF


def read_map(data):
    """DataFile: each section is found by the first 0xFF,id pair in the file."""
    def at(sid):
        for i in range(1, len(data)):
            if data[i - 1] == 0xFF and data[i] == sid:
                return i + 1
        return -1
    assert at(12) == -1
    p = at(1)
    w, h, tw, th = struct.unpack(">hhbb", data[p:p + 6])
    p = at(2)
    n, p = data[p], p + 1
    imgs = []
    for _ in range(n):
        ln = struct.unpack(">H", data[p + 1:p + 3])[0]
        imgs.append((sb(data[p]), data[p + 3:p + 3 + ln].decode()))
        p += 3 + ln
    p = at(3)
    frames = [struct.unpack(">bbhhhhbb", data[p + 1 + 12 * i:p + 13 + 12 * i]) for i in range(data[p])]
    p = at(7)
    assert data[p] == 1
    ns = struct.unpack(">h", data[p + 1:p + 3])[0]
    slots = [tuple(sb(b) for b in data[p + 3 + 3 * i:p + 6 + 3 * i]) for i in range(ns)]
    p = at(8)
    nn, p = struct.unpack(">h", data[p + 1:p + 3])[0], p + 3
    nodes = []
    for _ in range(nn):
        x, y, _, cnt = struct.unpack(">hhbB", data[p:p + 6])
        p += 6
        props = {}
        for _ in range(cnt):
            ln = struct.unpack(">H", data[p:p + 2])[0]
            key = data[p + 2:p + 2 + ln].decode()
            p += 2 + ln
            assert data[p] == 1
            props[key], p = data[p + 1], p + 2
        nodes.append((x, y, props))
    p = at(9)
    nb = struct.unpack(">h", data[p + 1:p + 3])[0]
    blocks = [tuple(sb(b) for b in data[p + 3 + 3 * i:p + 6 + 3 * i]) for i in range(nb)]
    assert at(11) > 0 and at(4) > 0
    return w, h, tw, th, imgs, frames, slots, nodes, blocks


def parse_action(t):
    """ActionData(id)."""
    e, p = {"type": t[0]}, 1
    if t[0] in (2, 4):
        e["col"], e["row"], e["radius"], e["triggerTurn"], p = t[1], t[2], t[3], t[4], 5
    elif t[0] == 1:
        e["triggerTurn"], p = t[1], 2
    elif t[0] == 3:
        e["unitId"], e["onHurt"], p = t[1], t[2], 3
    e["subtype"], n = t[p], t[p + 1]
    e["dialogue"] = [(t[p + 2 + 2 * i], t[p + 3 + 2 * i]) for i in range(n)]
    p += 2 + 2 * n
    if e["subtype"] == 2:
        e["spawns"] = [(t[p + 2 + 4 * i], t[p + 1 + 4 * i], t[p + 3 + 4 * i], t[p + 4 + 4 * i]) for i in range(t[p])]
        p += 1 + 4 * t[p]
    elif e["subtype"] == 5:
        e["items"], p = (t[p] - 1, t[p + 1] - 1), p + 2
    elif e["subtype"] == 6:
        e["leavingUnit"], p = t[p], p + 1
    assert p == len(t), t
    return e


def check():
    g = _g()
    def res(name):
        with open(os.path.join(g.RES, name), "rb") as f:
            return f.read()

    def rd(name):
        return g.read_strings(res(name))
    # 9000 as BattleData() reads it
    t, pos = read_table(res("9000"), 0), 15
    grids = []
    for rows, cols in ((7, 4), (7, 5), (13, 3), (13, 3)):
        grid = [[0] * cols for _ in range(rows)]
        for i in range(cols):
            for j in range(rows):
                grid[j][i], pos = t[pos], pos + 1
        grids.append(grid)
    assert pos == len(t) and t[10] == 30
    build_, train, upg, shop = grids
    assert [r[1:] for r in BUILD] == [tuple(r) for r in build_] and [tuple(r) for r in shop] == SHOP
    # 9001 as MonsterData reads it
    units = res("9001")
    for k, (name, _) in enumerate(UNITS_9001, 1):
        r = read_table(units, k - 1)
        pc = r[22]
        assert len(r) == 26 + pc + (10 if k in (1, 2, 3, 15, 16, 17) else 0), name
        if k in (1, 2, 3, 15, 16, 17):
            parts = r[23:23 + pc]
            assert pc >= 13 and all(parts[4 * i] > 0 for i in range(4)) and r[26 + pc] >= 1
        assert 1 <= r[16] <= 5 and 1 <= r[17] <= 6 and 0 <= r[24 + pc] <= 40   # types, effect s/<ext>.ani
    # trained units: kinds and population agree with BaseMenu
    for slot, kind in enumerate((4, 5, 8, 7, 9, 10, 6)):
        assert train[slot][4] == read_table(units, kind - 1)[1]
    # 9002 as PlayerData reads it; hero skill levels exist
    sk = res("9002")
    nsk = len(skill_rows()[0])
    widths = {1: 10, 2: 15, 3: 6, 4: 7, 5: 6}
    for i in range(nsk):
        r = read_table(sk, i)
        assert len(r) == widths[r[0]] and 0 <= r[-1] <= 40, i + 1     # effect s/<checksum>.ani
        if r[0] == 5:
            assert 11 <= r[4] <= len(UNITS_9001)
    for k in (1, 2, 3, 15, 16, 17):
        parts = read_table(units, k - 1)[23:]
        for i, top in enumerate((4, 4, 4, 2)):
            assert parts[4 * i] + top - 1 <= nsk
    for uk in (7, 9):
        assert all(0 < p <= nsk for p in read_table(units, uk - 1)[23:23 + read_table(units, uk - 1)[22]])
    assert len(rd("2013")) == nsk and len(rd("2016")) == nsk
    # 9003 as PetData reads it: every item id a hero can hold
    it = res("9003")
    assert len(rd("2017")) == len(rd("2014")) == len(ITEMS) == 71
    for i in range(71):
        r = read_table(it, i)
        assert len(r) == 16 and r[2] in (0, 1) and r[14] == 0
    assert all(s[0] < 71 for s in SHOP) and all(i < 71 for i in (29, 30, 31, 32, 35, 70))
    assert len(rd("2018")) == len(UNITS_9001)
    assert len(read_ints(res("2020"))) >= 15 and len(read_table(res("2021"), 0)) == 30
    assert len(rd("2022")) == 13 and len(rd("2023")) == 14
    assert len(rd("2030")) == 8 and len(rd("2031")) == 6 and len(rd("2032")) == 10
    # chapters: event rows, maps, events, texts
    ev = res("event")
    for c in range(1, 11):
        row = read_table(ev, c - 1)
        bx, by, _, _, nev, npair = row[:6]
        assert bx == by and len(row) == 8 + 2 * npair
        w, h, tw, th, imgs, frames, slots, nodes, blocks = read_map(res("m/%d.map" % c))
        n = w // tw
        assert (w, h, tw, th) == (n * T, n * T, T, T) and imgs == [(1, "tiles.png")]
        ids = [f[0] for f in frames]
        assert all(f[1] == 1 and f[2] + f[4] <= len(TILES) * T for f in frames)
        assert len(slots) == n * n and all(s[2] in ids for s in slots)
        grid = [[None] * n for _ in range(n)]
        for col, r, tile in slots:
            grid[r][col] = tile
        blk = [[0] * n for _ in range(n)]
        for col, r, v in blocks:
            blk[r][col] = v                       # blockGrid[second][first] = third
        occ = {}
        for x, y, pr in nodes:
            uid = pr["id"]
            assert uid <= 3 or (pr["zy"] in (1, 2, 3) and 1 <= pr["sx"] <= len(UNITS_9001))
            assert uid <= 3 or (uid <= 14) == (pr["zy"] == 1)
            assert blk[y // T][x // T] != 1 and (y // T, x // T) not in occ
            occ[(y // T, x // T)] = uid           # occupancy[size / tw][id / th]
        assert sorted(u for u in occ.values() if u <= 3) == [1, 2, 3]
        assert any(blk[r][cc] == 3 for r in range(n) for cc in range(n))
        assert any(blk[r][cc] == 4 for r in range(n) for cc in range(n))
        texts = rd("m/%dt" % c)
        acts = [parse_action(read_table(res("m/%db" % c), i)) for i in range(nev)]
        for e in acts:
            assert all(0 <= s <= 3 or s == 15 for s, _ in e["dialogue"]) and all(l < len(texts) for _, l in e["dialogue"])
            if e["subtype"] == 5:
                assert e["radius"] == 0 and blk[e["row"]][e["col"]] == 2 and e["items"][1] < 71
            for row_, col_, kind, side in e.get("quads", []):
                assert blk[row_][col_] != 1 and (row_, col_) not in occ and 1 <= kind <= len(UNITS_9001)
            if e["type"] == 3:
                assert e["unitId"] in occ.values()
        assert len(rd("m/%ds" % c)) >= 1
