#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources (they land at the jar root).

Run from the repo root:  python3 tools/gendata.py
Helpers (write, png, packed_png, texts, ani, midi) are also used by tools/gamedata.py.
Images are plain placeholders: flat fills, cell grids, frames and a 3x5 digit font.
"""
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(HERE, "..", "src", "main", "resources")
TILE = 28  # map cell size in pixels (BattleScene steps the cursor by 28)


def write(path, data):
    """Write bytes to src/main/resources/<path>, making folders."""
    full = os.path.join(RES, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- images

def _chunk(kind, body):
    return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)


def png_px(w, h, px):
    """PNG (8-bit RGBA) of w x h; px(x, y) gives (r, g, b, a)."""
    raw = b"".join(b"\0" + bytes(c for x in range(w) for c in px(x, y)) for y in range(h))
    return (b"\x89PNG\r\n\x1a\n" + _chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + _chunk(b"IDAT", zlib.compress(raw, 9)) + _chunk(b"IEND", b""))


def png(w, h, rgb=(40, 40, 40)):
    """A valid PNG, flat fill of that size."""
    return png_px(w, h, lambda x, y: tuple(rgb) + (255,))


def pack(data):
    """PNG bytes -> the packed form ResourceReader.toImage() reads (no 16-byte head, every 8th byte -5)."""
    out = bytearray(data[16:])
    for i in range(7, len(out), 8):
        out[i] = (out[i] - 5) & 0xFF
    return bytes(out)


def unpack(data):
    """Mirror of ResourceReader.toImage(): packed bytes -> PNG bytes."""
    out = bytearray(data)
    for i in range(7, len(out), 8):
        out[i] = (out[i] + 5) & 0xFF
    return b"\x89PNG\r\n\x1a\n\0\0\0\x0dIHDR" + bytes(out)


def packed_png(w, h, rgb=(40, 40, 40)):
    return pack(png(w, h, rgb))


def dark(rgb, f=0.5):
    return tuple(int(c * f) for c in rgb)


def cells(cw, ch, rgb, inner=255):
    """Pixel function: cw x ch cells with a darker 1px border (inner = alpha inside the border)."""
    def px(x, y):
        if x % cw in (0, cw - 1) or y % ch in (0, ch - 1):
            return dark(rgb) + (255,)
        return tuple(rgb) + (inner,)
    return px


def frame(w, h, rgb, b=2):
    """Pixel function: a border b px wide, transparent inside."""
    return lambda x, y: tuple(rgb) + (255 if x < b or y < b or x >= w - b or y >= h - b else 0,)


def box(w, h, rgb, m=3):
    """Pixel function: a filled box with a darker outline, m px transparent margin."""
    def px(x, y):
        if x < m or y < m or x >= w - m or y >= h - m:
            return (0, 0, 0, 0)
        if x in (m, w - m - 1) or y in (m, h - m - 1):
            return dark(rgb) + (255,)
        return tuple(rgb) + (255,)
    return px


FONT = ["111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
        "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"]


def digits(dw, dh, colours, rows=None):
    """Pixel function: a strip of digits 0-9 (dw x dh each), one row per colour, transparent ground.
    The 3x5 font is scaled to the cell; rows maps cell y -> font row."""
    rows = rows or [y * 5 // dh for y in range(dh)]
    def px(x, y):
        d, fx, fy, c = x // dw, (x % dw) * 3 // dw, rows[y % dh], colours[y // dh]
        return tuple(c) + (255,) if FONT[d][fy * 3 + fx] == "1" else (0, 0, 0, 0)
    return px


ANIS = []


def wani(path, data):
    """Write an .ani and remember it for the self-check."""
    write(path, data)
    ANIS.append(path)


def ps(path, w, h, rgb_or_px):
    """Write a packed image; rgb_or_px is a colour or a pixel function."""
    px = rgb_or_px if callable(rgb_or_px) else (lambda x, y: tuple(rgb_or_px) + (255,))
    write(path, pack(png_px(w, h, px)))


# ---------------------------------------------------------------- texts

def read_strings(data):
    """Mirror of ResourceReader.readStrings()."""
    n = 0
    for i in range(len(data) - 2, -1, -2):
        if data[i] == 10 and data[i - 2] == 13:
            n += 1
    out, buf, j = [None] * (n + 1), "", 2
    n = 0
    while j < len(data):
        if data[j] == 13 and data[j + 1] == 0:
            out[n], buf, n, j = buf, "", n + 1, j + 4
        else:
            buf += chr(data[j] + (data[j + 1] << 8))
            j += 2
    out[n] = buf
    return out


def texts(lines):
    """Bytes in ResourceReader.readStrings format: FF FE, UTF-16LE, CR LF between lines."""
    lines = list(lines)
    data = b"\xff\xfe" + "\r\n".join(lines).encode("utf-16-le")
    got = read_strings(data)
    if got != lines:
        raise ValueError("readStrings would not round-trip (a char with low byte 0x0D before one with low "
                         "byte 0x0A miscounts lines, and lines may hold no CR/LF): %r" % (got,))
    return data


# ---------------------------------------------------------------- sprite sheets (.ani)

def ani(w, h, image_name, frames, dx=0, dy=0):
    """SpriteSheet .ani: one image, one part (the whole w x h image) drawn at (x+dx, y+dy);
    frames[i] = number of steps of frame i (drawFrame returns the next step, 0 after the last)."""
    name = image_name.encode("utf-8")
    images = struct.pack(">bH", 1, len(name)) + name
    parts = struct.pack(">Hb", 1, 1) + struct.pack(">BhhBBB", 0, 0, 0, w, h, 0)
    blocks = (struct.pack(">H", 1) + struct.pack(">HBHB", 0, 1, 0, 1)
              + struct.pack(">H", 1) + struct.pack(">hhB", dx, dy, 0) + struct.pack(">H", 0))
    starts, total = [], 0
    for n in frames:
        starts.append(total)
        total += n
    fr = struct.pack(">H", len(frames)) + b"".join(struct.pack(">HH", s, n) for s, n in zip(starts, frames))
    fr += struct.pack(">H", total + 8) + bytes(total + 8)  # 8 spare steps: callers may pass a step past the end
    body = b""
    for kind, sec in ((0xA0, images), (0xA1, parts), (0xA2, blocks), (0xA3, fr)):
        body += struct.pack(">BH", kind, len(sec)) + sec
    return bytes([4]) + body


def parse_ani(data):
    """Mirror of SpriteSheet.parse(): returns (image names, parts, comps, blocks, frames, frame map)."""
    pos = [0]

    def rb():
        v = data[pos[0]] - (256 if data[pos[0]] > 127 else 0)
        pos[0] += 1
        return v

    def rs():
        v = struct.unpack(">h", data[pos[0]:pos[0] + 2])[0]
        pos[0] += 2
        return v

    names, parts, comps, blocks, frames, fmap = [], [], [], [], [], b""
    for _ in range(rb()):
        kind, size = rb() & 0xFF, rs()
        if kind == 0xA0:
            p = pos[0] + 1
            for _ in range(data[pos[0]]):
                n = struct.unpack(">H", data[p:p + 2])[0]
                names.append(data[p + 2:p + 2 + n].decode("utf-8"))
                p += 2 + n
            pos[0] += size
        elif kind == 0xA1:
            count, zoom = rs(), rb()
            for _ in range(count):
                parts.append([rb() & 0xFF, rs() if zoom == 1 else rb() & 0xFF, rs() if zoom == 1 else rb() & 0xFF,
                              rb() & 0xFF, rb() & 0xFF, rb() & 0xFF])
        elif kind == 0xA2:
            comps = [(rs(), rb(), rs(), rb()) for _ in range(rs())]
            blocks = [(rs(), rs(), rb() & 0xFF) for _ in range(rs())]
            for _ in range(rs()):
                rs(), rs(), rb(), rb(), rb()
        elif kind == 0xA3:
            frames = [(rs(), rs()) for _ in range(rs())]
            n = rs()
            fmap, pos[0] = data[pos[0]:pos[0] + n], pos[0] + n
        else:
            pos[0] += size
            if pos[0] >= len(data):
                pos[0] = 0
    return names, parts, comps, blocks, frames, fmap


def check_ani(path, prefix):
    """Step through every frame as drawFrame does; check the regions lie inside the referenced images."""
    with open(os.path.join(RES, path), "rb") as f:
        names, parts, comps, blocks, frames, fmap = parse_ani(f.read())
    sizes = []
    for n in names:
        with open(os.path.join(RES, prefix + n), "rb") as f:
            d = f.read()
        d = d if n.lower().endswith(".png") else unpack(d)
        sizes.append(struct.unpack(">II", d[16:24]))
    for fi, (start, steps) in enumerate(frames):
        step, seen = 0, 0
        while True:
            comp = fmap[start + step]
            off, cnt = comps[comp][0], comps[comp][1]
            for i in range(cnt):
                img, x, y, w, h, _ = parts[blocks[off + i][2]]
                iw, ih = sizes[img]
                assert x >= 0 and y >= 0 and x + w <= iw and y + h <= ih, (path, fi)
            step, seen = step + 1, seen + 1
            if step >= steps:
                step = 0
            if step == 0:
                break
        assert seen == steps, (path, fi)
    return [s for _, s in frames]


# ---------------------------------------------------------------- music

def midi():
    """Smallest valid MIDI file: format 0, one track holding only end-of-track."""
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"


# ---------------------------------------------------------------- content

CHAPTERS = ["边境烽火", "黑石要塞", "暮色森林", "兽人南侵", "王城危机",
            "银月余烬", "冰原远征", "恶魔之门", "世界之树", "最终决战"]

HELP = ["【操作说明】", "方向键/2468移动", "5键或确认键选择", "左软键打开菜单", "右软键返回取消",
        "【战役玩法】", "选中我方单位后", "可移动、攻击、", "施放技能和道具", "占领金矿伐木场",
        "可获得更多资源", "回城建造和训练", "击溃敌军即胜利", "英雄阵亡则失败", "上下键翻页阅读"]

ABOUT = ["【关于游戏】", "魔兽战役", "版本 1.0.0", "战棋策略游戏", "十章战役征程", "三位英雄出征",
         "两个存档位置", "【制作】", "策划：战役工作室", "程序：战役工作室", "美术：战役工作室", "感谢您的游玩！"]

WHITE, RED, GREEN = (255, 255, 255), (255, 0, 0), (0x50, 0xEA, 0x96)
BLUE, YELLOW = (0x63, 0x8B, 0xC0), (255, 255, 0)


def images():
    T = TILE
    # GameCanvas: message-box frame tiles (3x3 of 16x16), save-slot screen and its overlay
    ps("1010", 48, 48, (90, 70, 40))
    ps("1011", 32, 48, (60, 50, 80))            # BattleScene menu frame: 2 columns x 3 rows of 16x16
    ps("1021", 128, 160, (150, 140, 110))       # black / red text drawn on it
    ps("1022", 128, 160, frame(128, 160, (100, 80, 50), 4))
    # title: cover, menu strip (7 entries of 93x38 shown through a clip), logo animation
    ps("l/fengmian001.ps", 128, 160, (30, 40, 60))
    bands = [(70, 50, 40), (40, 70, 50), (40, 50, 80), (70, 60, 30), (60, 40, 70), (40, 80, 80), (80, 40, 40)]
    ps("l/fengmian002.ps", 93, 7 * 38, lambda x, y: dark(bands[y // 38], 1 if 2 < y % 38 < 35 else 0.5) + (255,))
    ps("l/logo.ps", 120, 28, (120, 90, 30))
    wani("l/logo.ani", ani(120, 28, "logo.ps", [4]))
    ps("legame.ps", 96, 40, (60, 80, 120))
    wani("legame.ani", ani(96, 40, "legame.ps", [12], -48, -20))
    # BattleScene: map overlays and digit strips
    ps("2001", T, T, lambda x, y: (20, 20, 30, 170))                       # fog
    ps("2002", 30, 30, digits(3, 5, [RED, GREEN, BLUE, YELLOW, WHITE, WHITE]))  # drawNumber: rows 0,5,..,25
    ps("2003", 60, 18, digits(6, 9, [GREEN, RED], [0, 0, 1, 1, 2, 3, 3, 4, 4]))  # drawLargeNumber: rows 0, 9
    ps("load", 116, 20, (50, 50, 70))
    ps("load2", 112, 7, (60, 140, 60))
    ps("lvup", 128, 106, (50, 60, 80))
    ps("lvup2", 14, 14, (150, 120, 40))
    ps("baoxiang.ps", T, T, box(T, T, (170, 130, 40), 7))
    ps("yang.ps", T, T, box(T, T, (180, 180, 170), 4))
    ps("background.ps", 128, 80, (40, 60, 40))
    ps("background2.ps", 128, 80, (60, 40, 40))
    ps("chenggong.ps", 100, 40, (40, 90, 40))
    ps("shibai.ps", 100, 40, (100, 30, 30))
    ps("guochang1.ps", 12, 152, (80, 60, 40))
    ps("guochang2.ps", 128, 148, (30, 30, 50))
    # BattleScene icons 3001-3019 (icons[0..18])
    icons = [
        (128, 63, frame(128, 63, (110, 90, 60))),     # 0 panel frame, drawn over the panel
        (132, 11, cells(11, 11, (100, 60, 60))),      # 1 attack/defence type icons
        (33, 11, cells(11, 11, (60, 100, 60))),       # 2 hp/mp/atk icons
        (52, 7, frame(52, 7, (120, 120, 120), 1)),    # 3 exp bar frame
        (50, 5, (60, 160, 60)),                       # 4 exp bar fill
        (10, 10, cells(10, 5, (100, 100, 140))),      # 5 label
        (12, 5, (140, 60, 60)),                       # 6 label
        (128, 12, (50, 40, 30)),                      # 7 resource bar
        (44, 22, cells(11, 11, (90, 90, 40))),        # 8 action icons (4 actions x on/off)
        (90, 14, (45, 45, 60)),                       # 9 action bar
        (78, 33, (45, 55, 45)),                       # 10 list panel
        (40, 30, (55, 45, 45)),                       # 11 cost panel
        (112, 40, (40, 40, 55)),                      # 12 description panel (width - 12 = wrap width)
        (280, T, cells(T, T, (200, 60, 60), 0)),      # 13 path cells 1..10
        (96, 128, cells(32, 32, (90, 70, 60))),       # 14 portraits 32x32, 3 per row
        (128, 63, (35, 35, 45)),                      # 15 panel ground
        (23, 44, cells(23, 11, (80, 60, 90))),        # 16 action names
        (9, 12, cells(9, 6, (150, 150, 150))),        # 17 up/down arrows
        (23, 22, cells(23, 11, (90, 80, 40))),        # 18 item kind
    ]
    for i, (w, h, c) in enumerate(icons):
        ps(str(3001 + i), w, h, c)
    # BaseMenu 4001-4009
    base = [
        (310, 62, cells(31, 31, (70, 60, 40))),       # 0 unit icons (10, on/off rows)
        (124, 62, cells(31, 31, (80, 50, 50))),       # 1 tabs
        (128, 39, (40, 35, 30)),                      # 2 bottom panel
        (16, 16, (40, 40, 40)),                       # 3 unused
        (16, 16, (40, 40, 40)),                       # 4 unused
        (16, 16, (25, 25, 30)),                       # 5 ground tile
        (248, 62, cells(31, 31, (50, 70, 50))),       # 6 building icons (8, on/off rows)
        (128, 105, (35, 40, 50)),                     # 7 main panel
        (45, 10, cells(15, 10, (100, 90, 40))),       # 8 cost icons
    ]
    for i, (w, h, c) in enumerate(base):
        ps(str(4001 + i), w, h, c)


def sprites():
    T = TILE
    # cursor / range boxes, drawn centred on a cell; frame index 0 only (slotStates stay 0);
    # 2 and 3 are drawn with a step held at 2
    ui = [((200, 180, 60), 4), ((200, 60, 60), 4), ((60, 120, 200), 3), ((200, 90, 60), 3)]
    for i, (c, steps) in enumerate(ui):
        ps("ui/%d.ps" % i, T, T, frame(T, T, c))
        wani("ui/%d.ani" % i, ani(T, T, "%d.ps" % i, [steps], -T // 2, -T // 2))
    # units: c/<kind>.ps is drawn at the cell's top-left (heroes 38x38 at -5,-5);
    # c/<kind>.ani frame = MonsterData.race (0 idle, 1-4 facing), anchored at the cell's bottom centre
    friendly = (1, 2, 3, 15, 16, 17)
    for k in range(1, 40):
        s = T + 10 if k in friendly else T
        c = (50, 70 + k * 3, 150) if k in friendly else (90 + k * 37 % 80, 40 + k * 23 % 60, 40 + k * 11 % 50)
        ps("c/%d.ps" % k, s, s, box(s, s, c, 3))
        wani("c/%d.ani" % k, ani(s, s, "%d.ps" % k, [6] * 5, -s // 2, -s + (s - T) // 2))
    # effects drawn at the cell's bottom centre, frame 0, waited on until drawFrame returns 0
    ps("c/dead.ps", 24, 24, box(24, 24, (70, 70, 70), 2))
    for i in (1, 2, 3):
        wani("c/dead%d.ani" % i, ani(24, 24, "dead.ps", [6], -12, -26))
    ps("s/fx.ps", 24, 24, box(24, 24, (160, 110, 200), 2))
    for i in range(0, 41):
        wani("s/%d.ani" % i, ani(24, 24, "fx.ps", [6], -12, -26))
    ps("s/lvup.ps", 24, 24, box(24, 24, (220, 200, 80), 2))
    wani("s/lvup.ani", ani(24, 24, "lvup.ps", [8], -12, -26))
    ps("s/105.ps", T, T, box(T, T, (120, 200, 220), 1))
    wani("s/105.ani", ani(T, T, "105.ps", [6], -T // 2, -T))


def main():
    images()
    sprites()
    for name in ("5001", "5002", "5003", "5004"):
        write(name, midi())
    write("eTxt", texts(CHAPTERS))
    write("2009", texts(HELP))
    write("2010", texts(ABOUT))
    # self-checks
    assert unpack(packed_png(3, 2)) == png(3, 2)
    for path in ANIS:
        check_ani(path, path[:path.rfind("/") + 1])
    print("gendata: resources written to", os.path.normpath(RES))
    if os.path.exists(os.path.join(HERE, "gamedata.py")):
        sys.path.insert(0, HERE)
        sys.modules.setdefault("gendata", sys.modules[__name__])
        import gamedata
        gamedata.build()


if __name__ == "__main__":
    main()
